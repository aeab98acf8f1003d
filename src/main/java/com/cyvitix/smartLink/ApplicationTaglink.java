package com.cyvitix.smartLink;

import android.app.Application;

/**
 * The app's Application, and the states a tag goes through in the tag list.
 */
public class ApplicationTaglink extends Application {

    public enum Tag_State {
        ADVERTISING,
        SYNCED
    }
}
