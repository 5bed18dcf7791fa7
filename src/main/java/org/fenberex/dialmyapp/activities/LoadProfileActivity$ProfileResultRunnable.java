package org.fenberex.dialmyapp.activities;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.obfuscated.ProfileEntry;

/**
 * Runs on the UI thread after a successful lookup. It passes the activity's own starting intent,
 * so "duration" and "ignoreOpenAfterDelay" come from it.
 */
public class LoadProfileActivity$ProfileResultRunnable implements Runnable {
	
	public final LoadProfileActivity$ProfileLookupCallback callback;
	public final ProfileEntry entry;

	public LoadProfileActivity$ProfileResultRunnable(LoadProfileActivity$ProfileLookupCallback callback, ProfileEntry entry) {
		this.callback = callback;
		this.entry = entry;
	}

	@Override
	public void run() {
		callback.activity.logInfo("result received, will process");
		
		final LoadProfileActivity activity = callback.activity;
		
		final BaseApplication application = LoadProfileActivity.getApplication(activity);
		final boolean ifCallInterceptionIsEnabled = LoadProfileActivity.getNetworkManager(callback.activity).ifCallInterceptionIsEnabled();
		
		LoadProfileActivity.onPhoneFoundFrom(activity, application, ifCallInterceptionIsEnabled, callback.phoneNumber, entry, callback.activity.getIntent(), callback.originalPhoneNumber);
	}
}
