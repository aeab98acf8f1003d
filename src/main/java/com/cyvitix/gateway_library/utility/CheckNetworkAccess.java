package com.cyvitix.gateway_library.utility;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Probes whether the cloud can be reached: a TCP connection to the app's cloud host on the HTTPS
 * port. Callers run doInBackground directly, on their own worker thread.
 */
public class CheckNetworkAccess extends AsyncTask<Void, Void, Boolean> {

    private static final String CLOUD_HOST = "api.service.example";
    private static final int TIMEOUT_MS = 3000;

    @Override
    public Boolean doInBackground(Void... voids) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(CLOUD_HOST, 443), TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
