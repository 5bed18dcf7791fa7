package org.fenberex.dialmyapp.activities;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.obfuscated.ProfileEntry;

public class LoadProfileActivity$ProfileLookupCallback extends ITypedCallback<ProfileEntry> {
	
	public final LoadProfileActivity activity;
	public final String phoneNumber;
	public final String originalPhoneNumber;

	public LoadProfileActivity$ProfileLookupCallback(LoadProfileActivity activity, String phoneNumber, String originalPhoneNumber) {
		this.activity = activity;
		this.phoneNumber = phoneNumber;
		this.originalPhoneNumber = originalPhoneNumber;
	}
	
	@Override
	public void onSucceed(final ProfileEntry entry) {
		
		if (entry != null) {
			// When the number matched by operator code DDD, only entries flagged as nation-wide
			// DDD are processed.
			if (activity.getIntent().getBooleanExtra("matchedWithOperatorCodeDDD", false) && !entry.isNationalWideNumberDdd()) {
				activity.logInfo("phone number is not eligible for processing with DDD");
				LoadProfileActivity.finishFrom(activity);
				return;
			}

			final BaseApplication application = LoadProfileActivity.getAppForUiThread(activity);
			final LoadProfileActivity$ProfileResultRunnable profileResultRunnable = new LoadProfileActivity$ProfileResultRunnable(this, entry);
			
			application.runOnUiThread(profileResultRunnable);
		}
		
		// Reached for null entries and skipped ones too, so the activity always finishes on
		// success.
		LoadProfileActivity.finishFrom(activity);
	}
}
