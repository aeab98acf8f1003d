package com.cyvitix.gateway_library.utility.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import java.io.File;

/**
 * Opens a database given by path: an absolute path as it is, a relative one under the shared
 * external storage, where the scanner that writes the scan databases keeps them.
 */
public class DatabaseContext extends ContextWrapper {

    public DatabaseContext(Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(String name) {
        File file = new File(name);
        if (!file.isAbsolute()) {
            file = new File(Environment.getExternalStorageDirectory(), name);
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file;
    }
}
