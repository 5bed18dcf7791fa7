package org.fenberex.obfuscated;

import android.app.KeyguardManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.Receiver;
import org.fenberex.dialmyapp.app.ReceivingManager;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.services.IncommingCallService;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.InterceptUtils;

/**
 * The call-interception engine of the incoming, outgoing and after-call receivers: it looks the
 * number up, lets the subclass decide whether the entry is handled in its phase and posts message 0
 * (data: contact_point, hangup_call, url, profile json, intent, originalPhoneNumber,
 * forceDropNotification) to the main thread, where handleInterceptMessage opens the screen. Daily
 * counters and the host's custom interception numbers live in the "AbstractCallReceiverPreferences"
 * file.
 */
public abstract class AbstractCallReceiver implements Receiver {
    public static final String PREFERENCES = "AbstractCallReceiverPreferences";
    public static final String SAME_CALL_COUNTER = "SAME_CALL_COUNTER_";

    public final String tag;
    public BaseApplication application;
    public TelephonyManager telephonyManager;
    public KeyguardManager keyguardManager;
    public PhoneManager phoneManager;
    public PhoneUtils phoneUtils;
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handleInterceptMessage(msg, this);
        }
    };

    public AbstractCallReceiver(PhoneManager phoneManager, String tag) {
        this.tag = tag;
        this.phoneManager = phoneManager;
        this.application = phoneManager.application;
        this.telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        this.keyguardManager = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);
        this.phoneUtils = application.get(PhoneUtils.class);
    }

    public abstract void handleInterceptMessage(Message msg, Handler handler);

    public abstract boolean shouldProcessState(ProfileEntry entry);

    public abstract String getWorkingUrl(ProfileEntry entry);

    /** 0 outgoing, 1 incoming, 2 after the call finished. */
    public abstract int getCallType();

    public abstract String extractPhoneNumber(Intent intent);

    public abstract void onProfileFound(ProfileEntry entry, Context context);

    public void info(String msg) {
        BaseApplication.i("@" + tag + " " + msg);
    }

    public void warn(String msg) {
        BaseApplication.w("@" + tag + " " + msg);
    }

    public void error(String msg) {
        BaseApplication.e("@" + tag + " " + msg);
    }

    /** True when this app holds the call-redirection role (Android 10+). */
    public boolean isCallRedirectionAvailable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return false;
        RoleManager roleManager = (RoleManager) application.getSystemService(Context.ROLE_SERVICE);
        return roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION);
    }

    @Override
    public void onReceive(ReceivingManager manager, AppReceiver receiver, Intent intent, ReceiverContext receiverContext) {
        final String phoneNumber = extractPhoneNumber(intent);
        info("lookup " + phoneNumber + " callType=" + getCallType());
        if (TextUtils.isEmpty(phoneNumber)) {
            receiverContext.complete(false);
            return;
        }
        if (!InterceptUtils.shouldDoInterception(application, phoneNumber, null, getCallType())) {
            receiverContext.complete(true);
            return;
        }
        final long duration = intent.getLongExtra("duration", 0);
        application.get(CompanyProfileManager.class).requestProfile(phoneNumber, new ITypedCallback<ProfileEntry>() {
            @Override
            public void onSucceed(ProfileEntry entry) {
                onLookupResult(phoneNumber, entry, duration);
            }
        });
        receiverContext.complete(true);
    }

    /**
     * Valid only with a non-empty title and subTitle.
     */
    public final boolean isValidForceDropData(JSONObject data) {
        return data != null && data.length() != 0 && !TextUtils.isEmpty(data.optString("title")) && !TextUtils.isEmpty(data.optString("subTitle"));
    }

    /**
     * The after-call phase (type 2) shows its page only within the entry's time limit after the
     * call and only reports calls of silent-mode entries. An incoming call whose entry has only an
     * after-call page is watched by IncommingCallService, which reports its end.
     */
    public void onLookupResult(String phoneNumber, ProfileEntry entry, long duration) {
        if (entry == null) {
            info("no profile for " + phoneNumber);
            return;
        }
        if (!shouldProcessState(entry)) {
            info("state is not processed for " + phoneNumber);
            if (getCallType() == 1 && entry.hasOutgoingAfterFinish()) {
                ContextCompat.startForegroundService(application, new Intent(application, IncommingCallService.class).putExtra("phoneNumber", phoneNumber));
            }
            return;
        }
        if (getCallType() == 2) {
            if (entry.isSilentMode()) {
                long step = entry.getSilentModeRp();
                long rpTime = step != 0 ? (duration / step / 1000 + 1) * step : duration;
                GAManager.reportEvent(application, entry.profile.getProfileKeyValue(), "called " + phoneNumber, rpTime + "", "", "");
                return;
            }
            long maxTime = entry.getMaxTimeAfterFinish();
            if (maxTime <= 0) {
                maxTime = application.getPreferences().getLong("DMA_MAX_TIME_SHOW_PROFILE_AFTER_FINISH", 15000L);
            }
            if (duration > maxTime) {
                info("call ended too long ago: " + duration);
                return;
            }
        }
        // Silent mode only reports the call (above, after it ended). It never intercepts.
        if (entry.isSilentMode()) {
            return;
        }
        if (application.getPreferences().getBoolean("dma_do_not_intercept_after_x_calls_within_day", FeatureFlags.doNotInterceptAfterXCallsWithinDay)
                && isOverDailyCallLimit(phoneNumber, application) && !phoneNumber.startsWith("**")) {
            info("over the daily limit of calls to " + phoneNumber);
            return;
        }
        JSONObject outgoingIntent = null;
        if (getCallType() == 0) {
            outgoingIntent = entry.getJson().optJSONObject("outgoing-intent");
            if (outgoingIntent == null) {
                outgoingIntent = entry.profile.getProfile().optJSONObject("outgoing-intent");
            }
        }
        String url = getWorkingUrl(entry);
        if (outgoingIntent == null && TextUtils.isEmpty(url)) {
            return;
        }
        onProfileFound(entry, application);

        Bundle data = new Bundle();
        data.putString("contact_point", phoneNumber);
        data.putBoolean("hangup_call", entry.isHangup());
        data.putString("url", url);
        data.putString("profile json", entry.profile.getProfileKeyValue());
        data.putString("originalPhoneNumber", phoneNumber);
        if (outgoingIntent != null) {
            data.putString("intent", outgoingIntent.toString());
        }
        JSONObject forceDropNotification = entry.getJson().optJSONObject("forceDropNotification");
        if (!isValidForceDropData(forceDropNotification)) {
            forceDropNotification = entry.profile.getProfile().optJSONObject("forceDropNotification");
        }
        if (isValidForceDropData(forceDropNotification)) {
            data.putString("forceDropNotification", forceDropNotification.toString());
        }
        Message msg = handler.obtainMessage(0, 0, 0, application);
        msg.setData(data);
        handler.sendMessage(msg);

        Bundle event = new Bundle();
        event.putString("phone_number", phoneNumber);
        WakeUpServiceJob.scheduleImmediateJobWithData("IntercommunicationWorkHelper", event, application);
    }

    /**
     * Counts this call to the number for today; true once the count passes
     * "dma_max_calls_within_day" (default 3).
     */
    public static boolean isOverDailyCallLimit(String phone, BaseApplication application) {
        SharedPreferences sp = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        String[] stored = sp.getString(SAME_CALL_COUNTER + phone, "").split(":");
        int count = stored.length == 2 && today.equals(stored[0]) ? Integer.parseInt(stored[1]) + 1 : 1;
        sp.edit().putString(SAME_CALL_COUNTER + phone, today + ":" + count).apply();
        return count > application.getPreferences().getInt("dma_max_calls_within_day", 3);
    }

    public static void clearSameCallCounter(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        for (String key : sp.getAll().keySet()) {
            if (key.startsWith(SAME_CALL_COUNTER))
                editor.remove(key);
        }
        editor.apply();
    }
}
