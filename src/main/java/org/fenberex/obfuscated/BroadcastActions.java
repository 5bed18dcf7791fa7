package org.fenberex.obfuscated;

import android.app.DownloadManager;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BroadcastActions {

	/**
	 * The list is read-only: the unmodifiable wrapper makes any add or remove throw at run time.
	 */
	@SuppressWarnings("serial")
	static public final List<String> actions = Collections.unmodifiableList(new ArrayList<String>() {{
		add(Intent.ACTION_PACKAGE_REMOVED);
		add(Intent.ACTION_MY_PACKAGE_REPLACED);
		add(ConnectivityManager.CONNECTIVITY_ACTION);
		add(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		add(Intent.ACTION_MEDIA_MOUNTED);
		add(Intent.ACTION_MEDIA_REMOVED);
		add(LocationManager.PROVIDERS_CHANGED_ACTION);
	}});


}
