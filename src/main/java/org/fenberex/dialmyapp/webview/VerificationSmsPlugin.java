/*
 * Connects SMS phone-number verification to the web page: requestOtp starts verification through
 * the shared DmaVerificationBySmsProvider instance, confirmOtp submits a typed code, and
 * clearSmsVerifiedPhoneNumber resets the stored number. A single callback object, built in
 * initialize, passes each provider event to whichever CallbackContext the latest action stored, as
 * a string, a phone number or a JSON object. initialize must run before handleAction, since
 * smsApplication and verificationCallback are set there.
 */
package org.fenberex.dialmyapp.webview;

import android.text.TextUtils;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.sms.DmaVerificationBySmsProvider;

public class VerificationSmsPlugin extends SubscribePlugin {
    private static final String TAG = "SmsVerification";
    public static final String ACTION_REQUEST_OTP = "requestOtp";
    public static final String ACTION_CONFIRM_OTP = "confirmOtp";
    public static final String ACTION_CLEAR_VERIFIED_PHONE_NUMBER = "clearSmsVerifiedPhoneNumber";
    public static final String ACTION_START_WAIT_OTP = "startWaitOtp";

    /**
     * Injected application, passed as the context to the provider calls.
     */
    public BaseApplication smsApplication;
    /**
     * Replaced by each action, so provider events answer the most recent call; while it is null,
     * events are only logged.
     */
    public CallbackContext callbackContext;
    public DmaVerificationBySmsProvider.OnVerificationCallbackClass verificationCallback;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        smsApplication = InjectingRef.getApplicationInstance(webView.getContext());
        smsApplication.inject(this);
        // The waiting and code-received overrides call super before replying, but the failure and
        // completion overrides do not.
        this.verificationCallback = new DmaVerificationBySmsProvider.OnVerificationCallbackClass() {

            @Override
            public void onStartWaitingSms() {
                super.onStartWaitingSms();
                Log.d(TAG, "onStartWaitingSms");
                if (callbackContext != null) {
                    callbackContext.success("onStartWaitingSms");
                }
            }

            @Override
            public void onCodeReceived(String otpCode) {
                super.onCodeReceived(otpCode);
                Log.d(TAG, "onCodeReceived");
                if (callbackContext != null) {
                    // The code reaches the page as {"otp": code}.
                    callbackContext.success(createOtpJson(otpCode));
                }
            }

            @Override
            public void onVerificationFailed(int errCode, String errMsg) {
                Log.d(TAG, "onVerificationFailed: " + errMsg);
                if (callbackContext != null) {
                    // Failures reach the page as {"errCode": n, "errMsg": text}.
                    callbackContext.error(createErrorJson(errCode, errMsg));
                }
            }

            @Override
            public void onVerificationCompleted(String phoneNumber) {
                Log.d(TAG, "onVerificationCompleted: " + phoneNumber);
                if (callbackContext != null) {
                    callbackContext.success(phoneNumber);
                }

            }
        };
    }

    @Override
    public ActionResult handleAction(String action, CordovaArgs args, CallbackContext callbackContext, boolean uiThread) throws JSONException {
        Log.d(TAG, "handle: action-> " + action);
        this.callbackContext = callbackContext;

        if (ACTION_REQUEST_OTP.equals(action)) {
            String phoneNumber = args.optString(0);
            // Argument 1 is a test flag handed straight to the provider.
            boolean verificationForTest = args.optBoolean(1);
            Log.d(TAG, "ACTION_REQUEST_OTP: phone = " + phoneNumber + ", doInBg = " + verificationForTest);
            DmaVerificationBySmsProvider.getInstance()
                    .verifyPhoneNumber(smsApplication, phoneNumber, verificationCallback, verificationForTest);
            return ActionResult.ASYNC;
        }

        if (ACTION_CONFIRM_OTP.equals(action)) {
            String otp = args.optString(0);
            Log.d(TAG, "ACTION_CONFIRM_OTP otp.isEmpty == " + otp);

            // A missing or empty code never reaches the provider; it fails through the same
            // callback, e.g. the page gets {"errCode":13,"errMsg":"OTP is empty, should be
            // filled"}.
            if (TextUtils.isEmpty(otp)) {
                verificationCallback.onVerificationFailed(13, "OTP is empty, should be filled");
            } else {
                DmaVerificationBySmsProvider.getInstance().confirmOtpCode(otp);
            }
            return ActionResult.ASYNC;
        }

        if (ACTION_CLEAR_VERIFIED_PHONE_NUMBER.equals(action)) {
            boolean verificationForTest = args.optBoolean(0);
            Log.d(TAG, "ACTION_CLEAR_VERIFIED_PHONE_NUMBER");

            DmaVerificationBySmsProvider.clearSmsVerifiedPhoneNumber(smsApplication, verificationForTest);
            return ActionResult.ASYNC;
        }

        if (ACTION_START_WAIT_OTP.equals(action)) {
            // Only logs; the call stays open, and any reply comes from a later provider event.
            Log.d(TAG, "ACTION_START_WAIT_OTP");
            return ActionResult.ASYNC;
        }

        return ActionResult.WRONG;
    }


    /**
     * The object is returned even if put fails, so the page may get an empty object.
     */
    public final JSONObject createOtpJson(String otp) {
        JSONObject result = new JSONObject();
        try {
            result.put("otp", otp);
        } catch (JSONException e) {
            Log.d(TAG, "onCodeReceived: prepareOtpJson err:" + e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Builds the error payload; on a put failure the partly filled object is still returned.
     */
    public final JSONObject createErrorJson(int errorCode, String errMsg) {
        JSONObject result = new JSONObject();
        try {
            result.put("errCode", errorCode);
            result.put("errMsg", errMsg);
        } catch (JSONException e) {
            Log.d(TAG, "onVerificationFailed: prepareErrorJson err:" + e.getLocalizedMessage());
        }
        return result;
    }

}
