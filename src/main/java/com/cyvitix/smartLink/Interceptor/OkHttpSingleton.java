/*
 * Holds one OkHttpClient for the whole process, created on first use with fixed timeouts.
 */
package com.cyvitix.smartLink.Interceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The plain shared client of the OTP and login calls, which set their own headers.
 */
public class OkHttpSingleton {

    private static OkHttpSingleton ourInstance;
    private final OkHttpClient mOkHttpClient;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized OkHttpSingleton getInstance() {
        if (ourInstance == null) {
            ourInstance = new OkHttpSingleton();
        }
        return ourInstance;
    }

    private OkHttpSingleton() {
        // Connecting may take up to 20 s; each read or write may stall up to 15 s before the call
        // fails with a timeout.
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }
}
