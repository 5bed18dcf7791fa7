package org.fenberex.dialmyapp.activities;

import android.content.Intent;

import org.fenberex.dialmyapp.company.CompanyProfileManager;
import org.fenberex.obfuscated.CompanyProfile;

/**
 * Shows the loaded profile, then sends the end-call request if the intent asked for one. It hangs
 * up unless dontDropCall is set.
 */
public class LoadProfileActivity$ShowProfileRunnable implements Runnable {
	
	public final LoadProfileActivity$ProfileLoadCallback callback;
	public final CompanyProfile profile;

	public LoadProfileActivity$ShowProfileRunnable(LoadProfileActivity$ProfileLoadCallback callback, CompanyProfile profile) {
		this.callback = callback;
		this.profile = profile;
	}
	
	@Override
	public void run() {
		final CompanyProfileManager profileManager = LoadProfileActivity.getProfileManager(callback.activity);
		
		ViewProfileActivity.showProfileWithUrl(
				profile,
				profileManager,
				false,
				Intent.FLAG_ACTIVITY_CLEAR_TOP,
				null,
				callback.originalPhoneNumber,
				LoadProfileActivity.getIntentSetPropsFrom(callback.activity),
				callback.queryParameters);

		LoadProfileActivity.sendEndCallFrom(callback.activity);

		if (!LoadProfileActivity.isDontDropCall(callback.activity)) {
			callback.activity.phoneManager.endCall();
		}
	}
}
