/*
 * Renews an expired bearer token when OkHttp calls this authenticator after a 401 response, and
 * rebuilds the failed request with the new token. authenticate acts only on requests that sent a
 * Bearer Authorization header while a stored access token exists. Holding a lock on this instance,
 * it first checks whether the stored token already differs from the one that was sent, and only
 * otherwise calls fetchAccessToken. fetchAccessToken calls the refresh endpoint with its own plain
 * client and saves both new tokens on success. On a refresh-expired status it sets a shared flag
 * and sends a local broadcast. Returning null tells OkHttp to stop and hand the 401 response to
 * the caller.
 */
package com.cyvitix.smartLink.Interceptor;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvitix.smartLink.ApplicationSettings;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONObject;

public class AccessTokenAuthenticator implements Authenticator {
    /**
     * Built with no authenticator or interceptor, so the refresh call cannot re-enter authenticate
     * or get the old bearer header added by HeaderInterceptor.
     */
    private final OkHttpClient client;
    /**
     * Static, so it holds the context passed to the most recently built instance.
     */
    private static Context context;

    public AccessTokenAuthenticator(Context context1) {
        client=new OkHttpClient.Builder().build();
        context=context1;

    }

    @Override
    public Request authenticate( Route route,Response response) {
        ApplicationSettings applicationSettings = new ApplicationSettings(context);
        final String accessToken=applicationSettings.getAppSettingString(applicationSettings.ACCESS_TOKEN);
        // Requests sent without a Bearer header, or made when no token is stored, get null and are
        // not retried.
        if (isRequestWithAccessToken(response) && accessToken!=null) {
            // The lock lets only one refresh run at a time; calls that fail together wait here and
            // then take the shortcut below.
            synchronized (this) {
                // A request that failed with a token another call has renewed meanwhile is retried
                // with the renewed one, with no second refresh.
                String storedToken = applicationSettings.getAppSettingString(applicationSettings.ACCESS_TOKEN);
                if (!("Bearer " + storedToken).equals(response.request().header("Authorization"))) {
                    return newRequestWithAccessToken(response.request(), storedToken);
                }

                // The token read before the lock is sent as the bearer credential on the refresh
                // call.
                final String newAccessToken = fetchAccessToken(applicationSettings.getAppSettingString(applicationSettings.REFRESH_TOKEN), accessToken);


                // A null result or an unchanged token counts as a failed refresh; returning null
                // stops OkHttp from retrying the same 401 in a loop.
                if (accessToken.equals(newAccessToken)||newAccessToken==null) {
                    return null;
                }
                return newRequestWithAccessToken(response.request(), newAccessToken);
            }
        }

        return null;
    }

    private boolean isRequestWithAccessToken(Response response) {
        String header = response.request().header("Authorization");
        // The prefix test has no space, so any value starting with "Bearer" qualifies.
        return (header != null) && header.startsWith("Bearer");
    }

    private Request newRequestWithAccessToken(Request request, String accessToken) {
        // header() replaces the existing Authorization value rather than adding a second one.
        return request.newBuilder()
                .header("Authorization", "Bearer "+accessToken)
                .build();
    }

    /**
     * Returns the new access token on success, after saving both tokens. Returns null when the
     * refresh fails (the response body reports 401, another answer, or no answer).
     */
    private String fetchAccessToken(String refreshToken, String accessToken) {
        ApplicationSettings applicationSettings = new ApplicationSettings(context);
        Request request = new Request.Builder()
                .url("https://api.company.example/external/refresh/" + refreshToken)
                .addHeader("Authorization", "Bearer " + accessToken)
                .get()
                .build();
        // try-with-resources closes the response and its body on every path, including exceptions.
        try (Response response = client.newCall(request).execute()) {

            // Both the HTTP code and the JSON status must be 200; an HTTP 200 whose status is
            // neither "200" nor "401" falls through to null.
            if (response.code() == 200) {
                JSONObject jsonResponse = new JSONObject(response.body().string());
                String status = jsonResponse.get("status").toString();
                if (status.equals("200")) {

                    JSONObject dataObject = jsonResponse.getJSONObject("data");
                    String newAccessToken = dataObject.getString("accessToken");

                    String newRefreshToken = dataObject.getString("refreshToken");


                    // Both tokens are saved before returning, so calls waiting on the lock find
                    // the new token and skip their own refresh.
                    applicationSettings.setAppSetting(applicationSettings.ACCESS_TOKEN, newAccessToken);
                    applicationSettings.setAppSetting(applicationSettings.REFRESH_TOKEN, newRefreshToken);
                    return newAccessToken;
                }
                else if(status.equals("401")){
                    // REFRESH_TOKEN_FLAG is static on ApplicationSettings; the intent reaches only
                    // in-process receivers registered for this action.
                    ApplicationSettings.REFRESH_TOKEN_FLAG = true;
                    Intent intent = new Intent("refresh_Token_Expired");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    return null;
                }
            }
        } catch (Exception e) {
            // Network, HTTP, JSON parsing and missing-field errors are logged and end in null, the
            // same as a failed refresh.
            Log.d("Refresh exception",e.toString());
        }
        return null;
    }
}
