/*
 * Builds and holds one shared OkHttpClient that attaches the stored token to each request and
 * renews it on 401 through AccessTokenAuthenticator. getInstanceTemp creates the instance on its
 * first call with that call's context; later calls return the same instance and ignore their
 * context.
 */
package com.cyvitix.smartLink.Interceptor;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkhttpSingletonAuthenticator {

    private OkHttpClient mOkHttpClient;
    private static OkhttpSingletonAuthenticator ourInstance;

    public static OkhttpSingletonAuthenticator getInstanceTemp(Context context) {
        if (ourInstance == null) {
            ourInstance = new OkhttpSingletonAuthenticator(context);
        }
        return ourInstance;

    }

    private OkhttpSingletonAuthenticator(Context context) {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

                // Connecting may take up to 20 seconds; each read and each write may take up to 15
                // seconds.
                builder.connectTimeout(20, TimeUnit.SECONDS);
                builder.readTimeout(15, TimeUnit.SECONDS);
                builder.writeTimeout(15, TimeUnit.SECONDS);

        mOkHttpClient = builder.authenticator(new AccessTokenAuthenticator(context))
                .addInterceptor(new HeaderInterceptor(context))
                .build();

        // Stores the same client again; the public setter also lets callers replace the shared
        // client later.
        setOkHttpClient(mOkHttpClient);
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    public void setOkHttpClient(OkHttpClient okHttpClient) {
        this.mOkHttpClient = okHttpClient;
    }
}
