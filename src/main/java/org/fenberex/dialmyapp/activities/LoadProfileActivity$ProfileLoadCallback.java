package org.fenberex.dialmyapp.activities;

import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.webview.R;
import org.fenberex.obfuscated.CompanyProfile;

/**
 * Plays the optional notification sound, schedules the profile screen and finishes the activity
 * straight away.
 */
public class LoadProfileActivity$ProfileLoadCallback extends ITypedCallback<CompanyProfile> {
	
	public final LoadProfileActivity activity;
	public final String originalPhoneNumber;
	public final String queryParameters;

	public LoadProfileActivity$ProfileLoadCallback(LoadProfileActivity activity, String originalPhoneNumber, String queryParameters) {
		this.activity = activity;
		this.originalPhoneNumber = originalPhoneNumber;
		this.queryParameters = queryParameters;
	}
	
	@Override
	public void onSucceed(final CompanyProfile profile) {
		activity.logInfo("Profile=" + profile + " loaded, showing activity");

		if (LoadProfileActivity.getAppForConfiguration(activity).getConfiguration().shouldPlayFirstSoundDuringInterception()) {
			final AsyncPlayer player = new AsyncPlayer(LoadProfileActivity.getAppForResources(activity).getString(R.string.dialmyapp_name));
			final Uri notification = Settings.System.DEFAULT_NOTIFICATION_URI;
			player.play(LoadProfileActivity.getAppForSound(activity), notification, false, AudioManager.STREAM_NOTIFICATION);
		}

		int delay = LoadProfileActivity.getAppForPreferences(activity).getPreferences().getInt("DMA_KEY_SHOW_PROFILE_DELAY_LPA", 0);
		// The default delay of 0 shows the profile on the next UI pass. The runnable reads only
		// the activity's fields and intent, not its window.
		LoadProfileActivity.getAppForDelayedUi(activity).runOnUiThreadDelayed(new LoadProfileActivity$ShowProfileRunnable(this, profile), delay, TimeUnit.MILLISECONDS);
		LoadProfileActivity.finishFrom(activity);
	}
}
