/*
 * Checks an entered OTP against the transaction id from OTP generation and reports the outcome to
 * the host, which must implement AuthenticationListener because the constructor casts the context.
 * doInBackground returns 102 without a connection. Otherwise validateOTP posts the token and txnId
 * with the company name as the tenantid header and returns the HTTP status, or 104 on any
 * exception. While the response is open, it also keeps the userId header and, for 457, a
 * user-facing message. onPostExecute then maps the code to onAuthenticated or to
 * onValidationFailed.
 */
package com.cyvitix.smartLink.Login_Auth_Tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cyvitix.smartLink.Interceptor.OkHttpSingleton;
import com.cyvitix.smartLink.Utils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class OTPValidationTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Activity (fragment container) invoking this Task
     */
    private Context context;
    private AuthenticationListener authenticationListener;

    //Otp validation API details
    private String transactionId, userInfo, otp, companyName, ipAddress, toastMessage;

    private OkHttpClient client = OkHttpSingleton.getInstance().getOkHttpClient();

    /**
     * Constructor for OTPValidationTask to validate the given OTP
     * */
    public OTPValidationTask(String otp, String transactionId, String companyName, Context context) {
        super();
        this.context = context;
        this.otp = otp;
        this.companyName = companyName;
        this.ipAddress = "apis.service.example";
        this.authenticationListener = (AuthenticationListener) context;
        this.transactionId = transactionId;
    }

    /**
     * Method to be executed on the background thread.
     */
    @Override
    protected Integer doInBackground(Void... params) {
        if (!Utils.checkInternetConnection(context)) {
            return 102;
        }
        return validateOTP();

    }

    //Function to validate OTP entered by user
    private int validateOTP() {
        JSONObject requestBodyOTP = new JSONObject();
        try {
            requestBodyOTP.put("token", otp);
            requestBodyOTP.put("txnId", transactionId);
        } catch (Exception e) {
            // A failed put is only logged, and the request is still sent.
            System.out.println("GetOTP "+e);
        }

        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, requestBodyOTP.toString());

        Request request = new Request.Builder()
                .url("https://api.service.example/external/mobile/otp/v2/validate")
                .addHeader("tenantid", companyName)
                .addHeader("Content-Type", "application/json")
                .method("POST", body)
                .post(body)
                .build();
        Log.d("requestBody_Func", "txnId: " + transactionId);

        try (Response response = client.newCall(request).execute()) {

            Log.d("responseCodeValidate", response.code() + response.message());
            int responseCode = response.code();
            // Read for every status but passed on only for 200; it is null if the header is
            // absent.
            userInfo = response.header("userId");
            if(response.code() == 457){
                // peekBody reads up to 2048 bytes. A body that is not JSON, or that lacks
                // "message", throws and the task returns 104.
                JSONObject responseBody = new JSONObject(response.peekBody(2048).string());
                String ErrorMessage = responseBody.get("message").toString();
                if(ErrorMessage.equalsIgnoreCase("Token could not be validated")) {
                    toastMessage = "OTP Mismatch";
                }
                else if(ErrorMessage.equalsIgnoreCase("Txn Id sent is invalid or expired.")){
                        toastMessage = "OTP has expired. Please click on RESEND OTP";
                }
                else{
                    toastMessage = "Failed to validate OTP";
                }
            }
            // For 457, toastMessage now holds one of three texts; other statuses return without
            // setting it.
            return responseCode;


        } catch (Exception exception) {
            Log.d("login exception", exception.toString());
            return 104;
        }
    }

    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Only 200 authenticates. 201 and any unlisted code fall to the default message.
        switch (result){
            case 200:
                authenticationListener.onAuthenticated(companyName,userInfo);
                break;
            case 457:
                authenticationListener.onValidationFailed(toastMessage);
                break;
            case 456:
                authenticationListener.onValidationFailed("OTP validation Failed. Email us at contactus@service.example");
                break;
            case 459:
                authenticationListener.onValidationFailed("OTP has been generated recently");
                break;
            case 104:
                // 104 comes from any exception in validateOTP, not only a timeout.
                authenticationListener.onValidationFailed("Connection timed out while validating otp. If this persists, email us at contactus@service.example");
                break;
            case 102:
                authenticationListener.onValidationFailed("Connectivity issue.Please Retry");
                break;
            default:
                authenticationListener.onValidationFailed("Failed to validate OTP");
                break;
        }

    }


    public interface AuthenticationListener {
        void onAuthenticated(String companyname, String userInfo);

        void onValidationFailed(String authStatusMessage);
    }
}
