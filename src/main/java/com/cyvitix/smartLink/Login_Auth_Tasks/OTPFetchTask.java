/*
 * Requests an OTP on a background thread and reports the outcome to the context, which must
 * implement OTPGeneratedListener. doInBackground returns 102 without a connection; otherwise
 * getOTP posts a JSON body with a phone or email field and a country code taken from userChoice,
 * using the company name as the tenantid header. From the response it keeps the transaction id on
 * success, or a user-facing message for 456 and 500. It calls the success listener directly for
 * 200 and 201 and returns the HTTP status, or 104 on any exception. onPostExecute maps that code
 * to a toast or to onOTPGenerationFailed.
 */
package com.cyvitix.smartLink.Login_Auth_Tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.cyvitix.smartLink.ApplicationSettings;
import com.cyvitix.smartLink.Interceptor.OkHttpSingleton;
import com.cyvitix.smartLink.Utils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class OTPFetchTask extends AsyncTask<Void, Void, Integer> {

    private String userChoice, userInput, companyName;
    /**
     * Only stored by the constructor, then overwritten in onPostExecute with the result from
     * doInBackground.
     */
    private Integer returnCode;
    private Context context;
    private OTPGeneratedListener otpGeneratedListener;
    private String transactionId;
    /**
     * Stays empty unless a 456 or 500 response sets it; those are the only cases in onPostExecute
     * that pass it on.
     */
    private String toastMessage = "";

    private String ipAddress;

    private OkHttpClient client = OkHttpSingleton.getInstance().getOkHttpClient();

    public OTPFetchTask(String userChoice, String userInput, String companyName, Integer returnCode,
                        Context context) {

        this.userChoice = userChoice;
        this.userInput = userInput;
        this.companyName = companyName;
        this.context = context;
        this.returnCode = returnCode;
        // Used only to build the URL in registerUser.
        this.ipAddress ="api.service.example";
        // The context must implement OTPGeneratedListener, or this cast throws ClassCastException.
        this.otpGeneratedListener = (OTPGeneratedListener) context;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if(!Utils.checkInternetConnection(context)){
            // 102 marks no connection. onPostExecute has no case for it, so it gets the default
            // message.
            return 102;
        }
        return getOTP(userChoice,userInput,companyName);

    }

    private int getOTP(String userChoice, String userInput, String companyName) {
        JSONObject requestBodyOTP = new JSONObject();
        // userChoice must contain a hyphen, since index 1 is read before the try block. A choice
        // of "Mobile No.-44" sends a phone field and the code "+44", while any choice without
        // "Mobile No." sends an email field.
        String[] userChoiceSplit = userChoice.split("-");
        System.out.println("GetOTPcODE" + userChoiceSplit[1]);
        try {
            if(userChoice.contains("Mobile No.")){
                requestBodyOTP.put("phone", userInput);
            }
            else {
                requestBodyOTP.put("email", userInput);
            }
            requestBodyOTP.put("appId", "YOUR_APP_ID");
            requestBodyOTP.put("authType", "phone-email");
            requestBodyOTP.put("code", "+" +userChoiceSplit[1]);
        } catch (Exception e) {
            System.out.println("GetOTP "+e);
        }

        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, requestBodyOTP.toString());

        Request request = new Request.Builder()
                .url("https://api.service.example/external/mobile/otp/v3/generate")
                .addHeader("tenantid", companyName)
                .addHeader("Content-Type", "application/json")
                .method("POST", body)
                .post(body)
                .build();


        Log.d("requestBody_Func", requestBodyOTP.toString());
        try (Response response = client.newCall(request).execute()) {
            Log.d("response", response.code() + response.message());
            int responseCode = response.code();

            // peekBody copies at most 2048 bytes without consuming the body, so each branch below
            // can read it again. A longer body is cut off, its JSON parse throws, and the task
            // returns 104.
            Log.d("responseOTP2",response.peekBody(2048).string());
            if(response.code() ==200 || response.code() == 201){
                JSONObject responseBody = new JSONObject(response.peekBody(2048).string());
                // transactionId stays null unless status equals "success" in any letter case. The
                // callback below still runs for 200 or 201 with that value.
                if(responseBody.get("status").toString().equalsIgnoreCase("success")){
                    transactionId = responseBody.getJSONArray("data").getJSONObject(0).getString("txnId");
                }
            }
            else if(response.code() == 456){
                JSONObject responseBody = new JSONObject(response.peekBody(2048).string());
                String ErrorMessage = responseBody.get("message").toString();

                // The server text is compared case-insensitively, and any other 456 message gets
                // the SMS error text.
                if(ErrorMessage.equalsIgnoreCase("Unable to find user.")){
                    if(userChoice.contains("Mobile No.")){
                        toastMessage ="Invalid Mobile Number";
                    }
                    else{
                        toastMessage ="Invalid Email ID";
                    }
                }
                else{
                    toastMessage = "Error in Sending SMS.Please Check your Input and Country Code";
                }
            }
            else if(response.code() ==500){
                JSONObject responseBody = new JSONObject(response.peekBody(2048).string());
                String ErrorMessage = responseBody.get("message").toString();
                if(ErrorMessage.equalsIgnoreCase("Tenant Not Recognised.")){
                    toastMessage = "Invalid Company Name";
                }
                else{
                    // Either 500 message maps to the same text.
                    toastMessage = "Invalid Company Name";
                }

            }
            
            // 200 and 201 trigger the success callback. The callback runs on the background
            // thread, not in onPostExecute.
            if(responseCode == 200 || responseCode == 201){
                otpGeneratedListener.onOTPGenerated(userChoice,userInput,companyName,transactionId);
            }
            // The raw status is returned. Codes without a case in onPostExecute get the default
            // message.
            return responseCode;

        } catch (Exception exception) {
            Log.d("login exception", exception.toString());
            // Any exception, including a non-JSON error body or a missing field, is reported as
            // 104 and so gets the default failure message.
            return 104;
        }
    }

    protected void onPostExecute(Integer result) {
        returnCode = result;
        // For 200 and 201 the listener has already been called in doInBackground, so this only
        // shows a toast.
        switch (returnCode){
            case 200:
            case 201:
                Toast.makeText(context,"Enter otp",Toast.LENGTH_LONG).show();
                break;
            case 456:
                otpGeneratedListener.onOTPGenerationFailed(toastMessage);
                break;
            case 400:
                //The given user Input is not valid
                otpGeneratedListener.onOTPGenerationFailed("Invalid Input");
                break;
            case 500:
                otpGeneratedListener.onOTPGenerationFailed(toastMessage);
                break;
            default:
                otpGeneratedListener.onOTPGenerationFailed("Please try again later! If issue persist email us at contactus@service.example");
                break;
        }

        super.onPostExecute(result);
    }

    /**
     * Registers a phone number using the username and tenant ID stored in ApplicationSettings,
     * with the tenant ID sent as a tenantID header. A body of "success" in any letter case returns
     * the status plus 4, so 200 becomes 204. Any other body returns 1, and an exception returns
     * 104.
     */
    private int registerUser(String phoneNumber) {
        Log.d("registerUser",phoneNumber);
        ApplicationSettings settings = new ApplicationSettings(context);
        String loginUsername = settings.getAppSettingString(ApplicationSettings.STRING_LOGIN_USERNAME);
        int tenantID = settings.getAppSettingInt(ApplicationSettings.TENANT_ID);

        JSONObject requestBodyOTP = new JSONObject();
        try {
            requestBodyOTP.put("type", "taglink");
            requestBodyOTP.put("phoneNumber", phoneNumber);
            requestBodyOTP.put("userName", loginUsername);
        } catch (Exception e) {
        }

        MediaType mediaType = MediaType.parse("text/plain");
        RequestBody body = RequestBody.create(mediaType, requestBodyOTP.toString());

        Request request = new Request.Builder()
                .url("http://" + ipAddress + ":9009/api/v1/user/register")
                .addHeader("tenantID" , "" + tenantID)
                .method("POST", body)
                .post(body)
                .build();


        Log.d("user",request.toString());
        try (Response loginStatusResponse = client.newCall(request).execute()) {

            Log.d("response", loginStatusResponse.code() + loginStatusResponse.message());
            int responseCode = loginStatusResponse.code();
            // the body can be read only once
            String responseBody = loginStatusResponse.body().string();
            Log.d("response", responseBody);

            boolean isSuccess = responseBody.toLowerCase().equals("success");

            if(isSuccess) {
                responseCode = responseCode + 4;
            }
            else {
                responseCode = 1;
            }
            return responseCode;


        } catch (Exception exception) {
            Log.d("login exceptionS", exception.toString());
            return 104;
        }
    }

    /**
     * This is a call-back interface, which is implemented by the container
     */
    public interface OTPGeneratedListener {
        void onOTPGenerated(String userGroup, String userEmailIDMobile, String companyname, String transactionId);
        void onOTPGenerationFailed(String otpGenStatusMessage);
    }

}
