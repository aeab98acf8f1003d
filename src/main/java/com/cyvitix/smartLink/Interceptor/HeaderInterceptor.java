/*
 * Adds a bearer Authorization header and a JSON Content-Type header to each request that passes
 * through the OkHttp chain. The token is read from ApplicationSettings on every call, so the next
 * request picks up a token saved by a refresh.
 */
package com.cyvitix.smartLink.Interceptor;

import android.content.Context;

import androidx.annotation.NonNull;

import com.cyvitix.smartLink.ApplicationSettings;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {
    Context context;
    String accessToken="";

    public HeaderInterceptor(Context context){
        this.context = context;
        ApplicationSettings applicationSettings = new ApplicationSettings(context);
        this.accessToken= applicationSettings.getAppSettingString(applicationSettings.ACCESS_TOKEN);
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        ApplicationSettings applicationSettings = new ApplicationSettings(context);
        String accessToken= applicationSettings.getAppSettingString(applicationSettings.ACCESS_TOKEN);
        Request.Builder builder = chain.request().newBuilder();
        // Application interceptors run once per call, before OkHttp's retry handling, so a retry
        // built by the authenticator keeps the header it set and does not pass through here again.
        builder.addHeader("Authorization", "Bearer "+ accessToken);
        builder.addHeader("Content-Type", "application/json");
        return chain.proceed(builder.build());
    }
}
