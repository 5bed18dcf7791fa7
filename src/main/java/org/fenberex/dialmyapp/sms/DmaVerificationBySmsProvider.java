/*
 * Runs an SMS-based phone number check through one shared instance. Calling verifyPhoneNumber
 * first checks for telephony support and a SIM. It then POSTs the number to the OTP endpoint and
 * keeps the returned sessionKey. After that it starts an SMS listener and takes a four-digit code
 * from the first message passed back. In background mode the code is confirmed at once. Otherwise
 * it goes to the callback, and the caller later passes it to confirmOtpCode, which exchanges code
 * and sessionKey for a token. The static helpers delegate number storage to PhoneManager.
 */
package org.fenberex.dialmyapp.sms;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.obfuscated.HttpMethod;
import org.fenberex.obfuscated.HttpRequest;
import org.fenberex.obfuscated.HttpResult;
import org.fenberex.obfuscated.JsonResponseParser;
import org.fenberex.obfuscated.RequestCallback;
import org.fenberex.obfuscated.RequestClient;

/**
 * All verification state lives in instance fields of the singleton. A new verifyPhoneNumber call
 * therefore replaces the callback, mode, number and session key of any run still in progress.
 */
public class DmaVerificationBySmsProvider {

    /**
     * Set on the first verifyPhoneNumber call and reused afterwards. Response handlers do nothing
     * when it is null, because they need it to reach the UI thread.
     */
    private BaseApplication application;
    private static DmaVerificationBySmsProvider instance;
    /**
     * verifyPhoneNumber resets this to "", and only a successful OTP response with a non-empty key
     * fills it. confirmOtpCode refuses to send while it is empty.
     */
    private String sessionKey;
    /**
     * Receives every progress and failure report. It is replaced on each verifyPhoneNumber call,
     * so late responses from an earlier run are reported to the newest callback.
     */
    private VerificationCallback onVerificationCallback;
    /**
     * Holds the last token returned by a successful confirmation. It is reported to the callback
     * and, when a number is known, stored through PhoneManager.
     */
    private String verificationToken;
    private RequestClient requestClient;
    /**
     * The number being checked. It is saved as verified only after confirmation succeeds with a
     * non-empty token.
     */
    private String tempPhoneNumber;
    private String tag = "DmaVerificationBySmsProvider";
    /**
     * When true, the SMS code is confirmed without caller involvement, and beforeRequestOtp and
     * onStartWaitingSms are not called. When false, the caller gets the code and decides when to
     * confirm.
     */
    private boolean doAllInBackgroundFlag = false;

    /**
     * Local error codes are listed here. Server-supplied codes are passed through unchanged, and 0
     * is reported when the request fails or the server gives no integer code.
     */
    public static final int ERROR_REQUEST_OTP_TOO_MANY_REQUESTS = 1;
    /**
     * Codes 21 and 22 come from the device check before any request is made, and they are reported
     * to the callback passed in.
     */
    public static final int ERROR_HAS_NO_FEATURE_TELEPHONY = 21;
    public static final int ERROR_SIM_STATE_ABSENT = 22;
    public static final int ERROR_REQUEST_OTP_NO_SMS_SERVICE = 2;
    public static final int ERROR_REQUEST_OTP_NO_DATA = 31;
    public static final int ERROR_REQUEST_OTP_SESSION_EMPTY = 32;
    public static final int ERROR_REQUEST_OTP_SMS_SERVICE_ERROR = 37;

    public static final int ERROR_CONFIRM_OTP_NO_DATA = 33;
    public static final int ERROR_CONFIRM_OTP_TOKEN_EMPTY = 34;
    public static final int ERROR_CONFIRM_OTP_INCORRECT = 35;
    public static final int ERROR_CONFIRM_OTP_TIMEOUT = 36;

    /**
     * Private so that all callers go through getInstance and share one state.
     */
    private DmaVerificationBySmsProvider() {
    }

    /**
     * requestClient and application are resolved from the first context only and then reused. If
     * the device check fails, nothing is requested and the failure goes straight to the given
     * callback.
     */
    public void verifyPhoneNumber(Context context, String tempPhoneNumber,
                                  OnVerificationCallbackClass onVerificationCallback, boolean doAllInBackgroundFlag) {
        if (needToStartVerifyPhoneNumber(context, onVerificationCallback)) {
            if (requestClient == null) {
                requestClient = RequestClient.getInstance(context);
            }
            if (application == null) {
                application = InjectingRef.getApplicationInstance(context);
            }
            // Clearing the key first means a confirmOtpCode call made before the new OTP response
            // arrives is ignored. Without this it would be sent with the previous run's key.
            sessionKey = "";
            this.onVerificationCallback = onVerificationCallback;
            this.doAllInBackgroundFlag = doAllInBackgroundFlag;
            this.tempPhoneNumber = tempPhoneNumber;

            // The listener starts only after the server replies SUCCESS with a non-empty
            // sessionKey. Any earlier failure ends the run through onVerificationFailed.
            requestOtp(tempPhoneNumber, new RequestOtpCallback() {
                @Override
                public void onSuccess() {
                    startSmsListener(context);
                }
            });
        }
    }

    /**
     * Created lazily on first call, and the same object is returned after that.
     */
    public static DmaVerificationBySmsProvider getInstance() {
        if (instance == null) {
            instance = new DmaVerificationBySmsProvider();
        }

        return instance;
    }

    /**
     * Logs the failure in every case, but forwards it only if a callback has been registered.
     */
    private void onVerificationFailed(int errorCode, String errorMsg) {
        if (this.onVerificationCallback != null) {
            this.onVerificationCallback.onVerificationFailed(errorCode, errorMsg);
        }
        BaseApplication.i(tag + ": onVerificationFailed: errorCode == " + errorCode + ", errorMsg == " + errorMsg);
    }

    /**
     * Both outcomes are moved onto the UI thread with application.runOnUiThread. A null message or
     * a missing application is ignored, so nothing is reported in that case.
     */
    private void startSmsListener(Context context) {
        DMASMSBroadcastReceiver.startSMSRetriever(context, new ITypedCallback<String>() {
            @Override
            public void onSucceed(final String message) {
                if (application != null && message != null) {
                    application.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BaseApplication.i(tag + ": Retrieve sms message:" + message);
                            if (doAllInBackgroundFlag) {
                                BaseApplication.i(tag + ": invoke confirmOtpCode in background");
                                // If the message has no standalone four-digit group, parseCode
                                // returns "". confirmOtpCode then only logs and returns, so
                                // neither success nor failure is reported.
                                confirmOtpCode(parseCode(message));
                            } else {
                                if (onVerificationCallback != null) {
                                    onVerificationCallback.onCodeReceived(parseCode(message));
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(final int code, final String message) {
                super.onError(code, message);
                // Retriever errors are passed on with the retriever's own code and message, so
                // those codes do not come from the constants above.
                application.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseApplication.i(tag + ": SMSReceiver error:" + message);
                        onVerificationFailed(code, message);
                    }
                });
            }
        });
    }

    // Returns the last standalone 4-digit group of the message, or "" if there is none
    private static String parseCode(String message) {
        // \b needs a non-word character or the string edge on both sides. "code 4821, ref 7713"
        // yields "7713". "A1234" and "123456" contain no match, so they yield "".
        Pattern p = Pattern.compile("\\b\\d{4}\\b");
        Matcher m = p.matcher(message);
        String code = "";
        while (m.find()) {
            code = m.group(0);
        }
        return code;
    }

    /**
     * Only an absent SIM stops the run. Other SIM states, such as not ready or locked, pass the
     * check.
     */
    private boolean needToStartVerifyPhoneNumber(Context context, OnVerificationCallbackClass onVerificationCallback) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            onVerificationCallback.onVerificationFailed(ERROR_HAS_NO_FEATURE_TELEPHONY, "Has no feature telephony. Skip start SMSRetriever");
            return false;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();

        if (simState == TelephonyManager.SIM_STATE_ABSENT) {
            onVerificationCallback.onVerificationFailed(ERROR_SIM_STATE_ABSENT, "Sim state absent. Skip start SMSRetriever");
            return false;
        }
        return true;
    }

    private void requestOtp(final String tempPhoneNumber, final RequestOtpCallback callback) {
        // This hook fires only in foreground mode and before the request body is built.
        if (this.onVerificationCallback != null && !doAllInBackgroundFlag) {
            this.onVerificationCallback.beforeRequestOtp();
        }
        final JSONObject jsonObject = createGetOtpRequestJson(tempPhoneNumber);
        this.tempPhoneNumber = tempPhoneNumber;
        BaseApplication.i(tag + ": jsonObject for request one time password: " + jsonObject);

        HttpRequest request = new HttpRequest(HttpMethod.POST, "/frontier-api/verifySMS/otp");
        request.setBody(jsonObject.toString());
        request.setStreaming(true);
        request.setParser(new JsonResponseParser());
        request.setCallback(new RequestCallback() {
            @Override
            public void onResponse(final HttpResult result) {
                // The response is dropped when application is null. verifyPhoneNumber sets it
                // before calling here.
                if (application != null) {
                    application.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The body is assumed to be the JSONObject produced by
                            // JsonResponseParser. A missing body is reported as code 31.
                            JSONObject body = (JSONObject) result.getBody();

                            if (body == null) {
                                onVerificationFailed(ERROR_REQUEST_OTP_NO_DATA, "requestOtp: no response data");
                            } else {
                                String status = body.optString("status", "");
                                BaseApplication.i(tag + ": requestOtp: status == " + status);

                                // Matching ignores case, so "success" and "SUCCESS" both pass. A
                                // missing status becomes "" and goes down the error branch.
                                if (ResponseStatus.SUCCESS.name().equalsIgnoreCase(status)) {
                                    sessionKey = body.optString("sessionKey", "");
                                    if (sessionKey.isEmpty()) {
                                        onVerificationFailed(ERROR_REQUEST_OTP_SESSION_EMPTY, "requestOtp: sessionKey is empty");
                                    } else {
                                        if (onVerificationCallback != null && !doAllInBackgroundFlag) {
                                            onVerificationCallback.onStartWaitingSms();
                                        }
                                        BaseApplication.i(tag + ": requestOtp: onStartWaitingSms");
                                        callback.onSuccess();
                                    }
                                } else {
                                    // The server's code is passed through unchanged. A missing or
                                    // non-integer code becomes 0 and a missing message becomes
                                    // "requestOtp error".
                                    int errorCode = body.optInt("code", 0);
                                    String errorMessage = body.optString("message", "requestOtp error");
                                    onVerificationFailed(errorCode, errorMessage);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Transport failures are reported with code 0 and the exception message, which may
                // be null. Unlike onResponse, this is not posted to the UI thread.
                onVerificationFailed(0, e.getMessage());
            }
        });

        requestClient.executeAsync(request);
    }

    /**
     * This must follow a verifyPhoneNumber run whose OTP request succeeded, because that run
     * supplies sessionKey. It is called either by the SMS listener in background mode or by the
     * caller after onCodeReceived.
     */
    public void confirmOtpCode(String smsCode) {
        if (smsCode.isEmpty() || sessionKey.isEmpty()) {
            BaseApplication.i(tag + " confirmOtpCode: (smsCode.isEmpty() || sessionKey.isEmpty())");
            return;
        }

        final JSONObject jsonObject = createConfirmOtpCodeRequestJson(smsCode, sessionKey);
        BaseApplication.i(tag + ": jsonObject for validate phone number: " + jsonObject);

        HttpRequest request = new HttpRequest(HttpMethod.POST, "/frontier-api/verifySMS/confirmOtp");
        request.setBody(jsonObject.toString());
        request.setStreaming(true);
        request.setParser(new JsonResponseParser());
        request.setCallback(new RequestCallback() {
            @Override
            public void onResponse(final HttpResult result) {
                // The body is read on the callback's own thread, and only the handling is posted
                // to the UI thread.
                final JSONObject body = (JSONObject) result.getBody();
                if (application != null) {
                    application.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (body == null) {
                                onVerificationFailed(ERROR_CONFIRM_OTP_NO_DATA, "confirmOtpCode, no response data");
                            } else {
                                String status = body.optString("status", "");
                                BaseApplication.i(tag + ": confirmOtpCode: status == " + status);

                                if (ResponseStatus.SUCCESS.name().equalsIgnoreCase(status)) {
                                    verificationToken = body.optString("token", "");

                                    if (verificationToken.isEmpty()) {
                                        onVerificationFailed(ERROR_CONFIRM_OTP_TOKEN_EMPTY, "confirmOtpCode: verificationToken is empty");
                                    } else {
                                        // The completion callback runs before the number is
                                        // stored, so code inside the callback that reads the
                                        // verified number from PhoneManager may still see the old
                                        // value.
                                        if (onVerificationCallback != null) {
                                            onVerificationCallback.onVerificationCompleted(verificationToken);
                                        }
                                        // With an empty or null number, the token is still
                                        // reported, but nothing is saved.
                                        if (!TextUtils.isEmpty(tempPhoneNumber)) {
                                            setVerifiedNumber(application, tempPhoneNumber, verificationToken, "sign_dma_sms_token");
                                        }
                                    }
                                } else {
                                    int errorCode = body.optInt("code", 0);
                                    String errorMessage = body.optString("message", "confirmOtpCode error");
                                    onVerificationFailed(errorCode, errorMessage);
                                }
                            }
                        }
                    });

                }
            }

            @Override
            public void onFailure(Exception e) {
                onVerificationFailed(0, e.getMessage());
            }
        });

        requestClient.executeAsync(request);
    }

    /**
     * put with a fixed non-null key and a String value cannot throw here, so the empty catch is
     * never reached. On Android's org.json, a null phone removes the key instead of sending null.
     */
    private JSONObject createGetOtpRequestJson(String tempPhoneNumber) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", tempPhoneNumber);
            jsonObject.put("buildType", "release");
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    private JSONObject createConfirmOtpCodeRequestJson(String smsCode, String sessionKey) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", smsCode);
            jsonObject.put("sessionKey", sessionKey);
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    /**
     * Called only after a SUCCESS response that carried a non-empty sessionKey.
     */
    public interface RequestOtpCallback {
        void onSuccess();
    }

    /**
     * Only SUCCESS is compared against. Any other status text, including an empty one, counts as
     * failure.
     */
    public enum ResponseStatus {SUCCESS, ERROR}

    /**
     * Call order in one run: beforeRequestOtp, then onStartWaitingSms, then onCodeReceived, then
     * onVerificationCompleted or onVerificationFailed. The first three happen only in foreground
     * mode. A failure can end the run at any step.
     */
    public interface VerificationCallback {
        void onCodeReceived(String code);

        void beforeRequestOtp();

        void onStartWaitingSms();

        void onVerificationCompleted(String signature);

        void onVerificationFailed(int errorCode, String errorMsg);
    }

    /**
     * Stores the number with no signature or sign type, both passed as null.
     */
    public static void setVerifiedNumber(final Context context, final String number) throws IllegalArgumentException {
        setVerifiedNumber(context, number, null, null);
    }

    public static void setVerifiedNumber(final Context context, final String number, String signature, String signType) throws IllegalArgumentException {
        // The log shows the number but replaces any non-null signature with "***".
        BaseApplication.i("DmaVerificationBySmsProvider: trying to set sms verified phone number " + number + "signature: " + (signature == null ? null : "***"));
        InjectingRef.getManager(context).get(PhoneManager.class).setVerifiedNumber(number, signature, signType);
    }

    /**
     * If the lookup throws, the error is logged and "" is returned. Otherwise this returns
     * whatever PhoneManager returns.
     */
    public static String getOwnNumber(final Context context) {
        String phoneNumber = "";
        try {
            BaseApplication.i("DmaVerificationBySmsProvider: trying to getOwnNumber");
            phoneNumber = InjectingRef.getManager(context).get(PhoneManager.class).getOwnNumber();
        } catch (Exception e) {
            BaseApplication.i("DmaVerificationBySmsProvider: getOwnNumber " + e.getLocalizedMessage());
        }
        return phoneNumber;
    }

    public static String getVerifiedNumber(final Context context) {
        String phoneNumber = "";
        try {
            BaseApplication.i("DmaVerificationBySmsProvider: trying to getVerifiedSmsNumber");
            phoneNumber = InjectingRef.getManager(context).get(PhoneManager.class).getVerifiedNumber();
        } catch (Exception e) {
            BaseApplication.i("DmaVerificationBySmsProvider: getVerifiedSmsNumber " + e.getLocalizedMessage());
        }
        return phoneNumber;
    }

    /**
     * Exceptions are logged and swallowed, so the caller cannot tell whether clearing took effect.
     */
    public static void clearSmsVerifiedPhoneNumber(final Context context, boolean forcePhoneUpdate) {
        try {
            BaseApplication.i("DmaVerificationBySmsProvider: clearSmsVerifiedPhoneNumber; forcePhoneUpdate = " + forcePhoneUpdate);
            InjectingRef.getManager(context).get(PhoneManager.class).clearVerifiedNumber(forcePhoneUpdate);
        } catch (Exception e) {
            BaseApplication.i("exception DmaVerificationBySmsProvider: clearSmsVerifiedPhoneNumber " + e.getLocalizedMessage());
        }
    }

    /**
     * verifyPhoneNumber takes this type, not the interface. The three progress hooks default to
     * logging only, and subclasses must implement completion and failure.
     */
    public static abstract class OnVerificationCallbackClass implements VerificationCallback {

        @Override
        public void onCodeReceived(String code) {
            BaseApplication.i("OnAutoVerificationCallback: onCodeReceived");
        }

        @Override
        public abstract void onVerificationCompleted(String token);

        @Override
        public void beforeRequestOtp() {
            BaseApplication.i("OnAutoVerificationCallback: beforeRequestOtp");
        }

        @Override
        public void onStartWaitingSms() {
            BaseApplication.i("OnAutoVerificationCallback: onStartWaitingSms");
        }

        public abstract void onVerificationFailed(int errorcode, String message);
    }


}
