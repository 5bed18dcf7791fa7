package org.fenberex.dialmyapp.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import org.fenberex.dialmyapp.SdkTestSupport;
import org.fenberex.dialmyapp.webview.Page;
import org.fenberex.dialmyapp.webview.WebViewActivity;

import stubs.backend.BackendServer;

/**
 * SMS verification as the page runs it (VerificationSmsPlugin through the web screen's bridge)
 * against the backend stand-in. Google Play services' SMS Retriever is the device's: a shadow
 * that accepts the start, and the SMS_RETRIEVED broadcast Play services sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsVerificationTest.ShadowSmsRetriever.class)
public class SmsVerificationTest {
    private static final String PHONE = "+5521987654321";

    @Implements(SmsRetriever.class)
    public static class ShadowSmsRetriever {
        static int started;

        @Implementation
        public static SmsRetrieverClient getClient(Context context) {
            return new SmsRetrieverClient(context) {
                @Override
                public Task<Void> startSmsRetriever() {
                    started++;
                    return Tasks.forResult(null);
                }
            };
        }
    }

    private Application app;
    private BackendServer server;
    private Page page;

    @Before
    public void setUp() throws Exception {
        app = SdkTestSupport.setUp();
        server = SdkTestSupport.startBackend(app);
        ReflectionHelpers.setStaticField(DmaVerificationBySmsProvider.class, "instance", null);
        ShadowSmsRetriever.started = 0;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        String url = server.url("https", "/assets/lucy/standard.html?profile=acme-telecom");
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("url", url)).setup().get();
        page = new Page(screen, server.url("https", "/"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** What Play services sends when the SMS with this app's hash arrives. */
    private void smsArrives(String text) {
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(app.getPackageName())
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject error(String callbackId) throws Exception {
        Page.Reply reply = page.await(callbackId, 1);
        assertFalse(reply.toString(), reply.ok);
        return new JSONObject(reply.payload);
    }

    private String ok(String callbackId) throws Exception {
        Page.Reply reply = page.await(callbackId, 1);
        assertTrue(reply.toString(), reply.ok);
        return reply.payload;
    }

    @Test
    public void codeRequestedReadFromTheSmsAndConfirmed() throws Exception {
        assertEquals("onStartWaitingSms", ok(page.exec("VerificationSmsPlugin", "requestOtp", PHONE, false)));
        assertEquals(1, ShadowSmsRetriever.started);
        assertEquals(PHONE, server.sentSms().get(0)[0]);
        String code = server.sentSms().get(0)[1];

        String wait = page.exec("VerificationSmsPlugin", "startWaitOtp");
        smsArrives("<#> Your code is " + code + "\nFA+9qCX9VSu");
        assertEquals(code, new JSONObject(ok(wait)).getString("otp"));

        String wrong = code.equals("0000") ? "1111" : "0000";
        JSONObject refused = error(page.exec("VerificationSmsPlugin", "confirmOtp", wrong));
        assertEquals(401, refused.getInt("errCode"));

        assertFalse(ok(page.exec("VerificationSmsPlugin", "confirmOtp", code)).isEmpty());   // the server's token
        assertEquals(PHONE, DmaVerificationBySmsProvider.getVerifiedNumber(app));
    }

    @Test
    public void inTestModeTheSmsCodeIsConfirmedAlone_serverAndDeviceErrorsReachThePage() throws Exception {
        String background = page.exec("VerificationSmsPlugin", "requestOtp", PHONE, true);
        SdkTestSupport.await(() -> ShadowSmsRetriever.started == 1);
        smsArrives("Code " + server.sentSms().get(0)[1]);
        ok(background);
        assertEquals(PHONE, DmaVerificationBySmsProvider.getVerifiedNumber(app));

        assertEquals(400, error(page.exec("VerificationSmsPlugin", "requestOtp", "", false)).getInt("errCode"));

        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(DmaVerificationBySmsProvider.ERROR_SIM_STATE_ABSENT,
                error(page.exec("VerificationSmsPlugin", "requestOtp", PHONE, false)).getInt("errCode"));
    }

    @Test
    public void confirmationFailuresReachThePage() throws Exception {
        ok(page.exec("VerificationSmsPlugin", "requestOtp", PHONE, false));
        server.handle("/frontier-api/verifySMS/confirmOtp", ex -> ex.json(200,
                new JSONObject().put("status", "ERROR").put("code", "E-17").put("message", "session locked")));
        JSONObject refused = error(page.exec("VerificationSmsPlugin", "confirmOtp", "1234"));
        assertEquals("session locked", refused.getString("errMsg"));
        assertEquals(0, refused.getInt("errCode"));

        server.close();   // the confirmation cannot be sent
        assertEquals(0, error(page.exec("VerificationSmsPlugin", "confirmOtp", "1234")).getInt("errCode"));
    }
}
