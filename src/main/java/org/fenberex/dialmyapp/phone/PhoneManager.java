package org.fenberex.dialmyapp.phone;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.fenberex.dialmyapp.app.ReceivingSubsystem;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.obfuscated.ContactInfo;
import org.fenberex.obfuscated.EmailEntry;
import org.fenberex.obfuscated.FinishCallReceiver;
import org.fenberex.obfuscated.IncomingCallReceiver;
import org.fenberex.obfuscated.OutgoingCallReceiver;
import org.fenberex.obfuscated.PhoneEntry;

/**
 * Call control and the owner's phone number.
 */
public class PhoneManager extends ReceivingSubsystem {
    public static final String OWNER_PHONE_NUMBER = "DMA_OWNER_PHONE_NUMBER";
    public static final String OWNER_PHONE_NUMBER_SOURCE = "DMA_OWNER_PHONE_NUMBER_SOURCE";

    public PhoneManager(Context context) {
        super(context, "PhoneManager");
    }

    /**
     * Keeps a detected owner number and where it came from.
     */
    public void handlePhoneNumber(String phone, String hint) {
        if (TextUtils.isEmpty(phone))
            return;
        i("owner phone number from " + hint);
        preferences.putString(OWNER_PHONE_NUMBER, phone);
        preferences.putString(OWNER_PHONE_NUMBER_SOURCE, hint);
    }

    public static final String VERIFIED_PHONE_NUMBER = "DMA_VERIFIED_PHONE_NUMBER";
    public static final String VERIFIED_SIGNATURE = "DMA_VERIFIED_PHONE_SIGNATURE";
    public static final String VERIFIED_SIGN_TYPE = "DMA_VERIFIED_PHONE_SIGN_TYPE";
    public static final String SERVICE_CALL_STATE = "org.fenberex.dialmyapp.SERVICE_CALL_STATE";

    /**
     * The call receivers: the outgoing one sees NEW_OUTGOING_CALL and the call states, the incoming
     * one the ringing state, the after-call one the idle state and the end reported by
     * IncommingCallService.
     */
    @Override
    public void configureReceivers() {
        super.configureReceivers();
        registerReceiver(Arrays.asList(Intent.ACTION_NEW_OUTGOING_CALL, TelephonyManager.ACTION_PHONE_STATE_CHANGED), new OutgoingCallReceiver(this));
        registerReceiver(TelephonyManager.ACTION_PHONE_STATE_CHANGED, new IncomingCallReceiver(this));
        registerReceiver(Arrays.asList(TelephonyManager.ACTION_PHONE_STATE_CHANGED, SERVICE_CALL_STATE), new FinishCallReceiver(this));
    }

    /** Hangs up the current call; needs ANSWER_PHONE_CALLS on Android 9+. True when the call was ended. */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public boolean endCall() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (!PermissionUtils.checkPermissionGranted(application, Manifest.permission.ANSWER_PHONE_CALLS)) {
                    w("endCall: ANSWER_PHONE_CALLS is not granted");
                    return false;
                }
                return ((TelecomManager) application.getSystemService(Context.TELECOM_SERVICE)).endCall();
            }
            // before Android 9 only the hidden ITelephony can hang up
            TelephonyManager tm = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
            Method getITelephony = TelephonyManager.class.getDeclaredMethod("getITelephony");
            getITelephony.setAccessible(true);
            Object telephony = getITelephony.invoke(tm);
            return (Boolean) telephony.getClass().getMethod("endCall").invoke(telephony);
        } catch (Exception e) {
            e("endCall", e);
            return false;
        }
    }

    /** True when no call is active (idle); false also when the state cannot be read. */
    public boolean isCallEnded() {
        try {
            return ((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() == TelephonyManager.CALL_STATE_IDLE;
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("MissingPermission")
    public void answerCall() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && PermissionUtils.checkPermissionGranted(application, Manifest.permission.ANSWER_PHONE_CALLS)) {
            ((TelecomManager) application.getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
        } else {
            w("answerCall: not possible");
        }
    }

    /**
     * Places a call (CALL_PHONE). Separators and other symbols are dropped unless allowed,
     * emergency numbers are refused unless allowed, sim (1-based) picks the SIM's account. A voip-only
     * call uses a call-capable account that is no SIM's, and none is placed without one.
     */
    @SuppressWarnings("MissingPermission")
    public void callNumber(String number, boolean allowEmergency, boolean allowExcessiveSymbols, boolean voipOnly, int sim) {
        if (!allowExcessiveSymbols) {
            number = PhoneNumberUtils.stripSeparators(number);
        }
        if (!allowEmergency && PhoneNumberUtils.isEmergencyNumber(number)) {
            w("callNumber: emergency number refused");
            return;
        }
        if (!PermissionUtils.checkPermissionGranted(application, Manifest.permission.CALL_PHONE)) {
            w("callNumber: CALL_PHONE is not granted");
            return;
        }
        TelecomManager telecom = (TelecomManager) application.getSystemService(Context.TELECOM_SERVICE);
        Bundle extras = new Bundle();
        List<PhoneAccountHandle> accounts = telecom.getCallCapablePhoneAccounts();
        PhoneAccountHandle account = null;
        if (voipOnly) {
            for (PhoneAccountHandle handle : accounts) {
                if (!telecom.getPhoneAccount(handle).hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION))
                    account = handle;
            }
            if (account == null) {
                w("callNumber: no voip account");
                return;
            }
        } else if (sim > 0 && sim <= accounts.size()) {
            account = accounts.get(sim - 1);
        }
        if (account != null) {
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account);
        }
        telecom.placeCall(Uri.fromParts("tel", number, null), extras);
    }

    @SuppressWarnings("deprecation")
    public void sendSms(String number, String text) {
        if (!PermissionUtils.checkPermissionGranted(application, Manifest.permission.SEND_SMS)) {
            w("sendSms: SEND_SMS is not granted");
            return;
        }
        SmsManager sms = SmsManager.getDefault();
        sms.sendMultipartTextMessage(number, null, sms.divideMessage(text), null, null);
    }

    /** The owner's contact data; refresh is not needed, the numbers are read from the store each time. */
    public ContactInfo getOwnContactInfo(boolean refresh) {
        return new ContactInfo(this);
    }

    /**
     * The owner's numbers: the verified one (with its signature) and the detected one. With
     * READ_CONTACTS, the e-mails (with their type) and the name of the owner's own contact.
     */
    public void loadOwnerInfo(LinkedHashSet<PhoneEntry> phones, LinkedHashSet<EmailEntry> emails, ITypedCallback<String> name) {
        String verified = getVerifiedNumber();
        if (!TextUtils.isEmpty(verified)) {
            phones.add(new PhoneEntry(verified, "verified", preferences.getString(VERIFIED_SIGNATURE, null), preferences.getString(VERIFIED_SIGN_TYPE, null)));
        }
        String detected = preferences.getString(OWNER_PHONE_NUMBER, null);
        if (!TextUtils.isEmpty(detected)) {
            phones.add(new PhoneEntry(detected, "detected", null, preferences.getString(OWNER_PHONE_NUMBER_SOURCE, null)));
        }
        if (!PermissionUtils.checkPermissionGranted(application, Manifest.permission.READ_CONTACTS))
            return;
        Cursor data = application.getContentResolver().query(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, Email.ADDRESS, Email.TYPE}, null, null, null);
        for (boolean first = true; data != null && data.moveToNext(); first = false) {
            if (first)
                name.onSucceed(data.getString(0));
            if (Email.CONTENT_ITEM_TYPE.equals(data.getString(1))) {
                EmailEntry email = new EmailEntry();
                email.email = data.getString(2);
                email.type = data.getString(3);
                emails.add(email);
            }
        }
        if (data != null)
            data.close();
    }

    public Object getPhoneNumber() {
        return getOwnNumber();
    }

    public void deletePhoneNumbers() {
        preferences.remove(OWNER_PHONE_NUMBER);
        preferences.remove(OWNER_PHONE_NUMBER_SOURCE);
        clearVerifiedNumber(false);
    }

    public void setVerifiedNumber(String number, String signature, String signType) {
        preferences.putString(VERIFIED_PHONE_NUMBER, number);
        preferences.putString(VERIFIED_SIGNATURE, signature);
        preferences.putString(VERIFIED_SIGN_TYPE, signType);
    }

    public String getVerifiedNumber() {
        return preferences.getString(VERIFIED_PHONE_NUMBER, "");
    }

    /** The verified number, else the detected one, else "". */
    public String getOwnNumber() {
        String verified = getVerifiedNumber();
        return !TextUtils.isEmpty(verified) ? verified : preferences.getString(OWNER_PHONE_NUMBER, "");
    }

    /** Forgets the verified number; with forcePhoneUpdate the owner number is detected again. */
    public void clearVerifiedNumber(boolean forcePhoneUpdate) {
        preferences.remove(VERIFIED_PHONE_NUMBER);
        preferences.remove(VERIFIED_SIGNATURE);
        preferences.remove(VERIFIED_SIGN_TYPE);
        if (forcePhoneUpdate) {
            new PhoneNumberDetectionManager(application).startDetection();
        }
    }
}
