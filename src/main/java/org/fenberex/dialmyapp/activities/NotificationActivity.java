/*
 * Web view screen that also clears notification id 1 after base initialization.
 */
package org.fenberex.dialmyapp.activities;

import org.fenberex.dialmyapp.webview.WebViewActivity;

public class NotificationActivity extends WebViewActivity
{
	@Override
	public void initialize() {
		super.initialize();
		
        application.getNotificationManager().cancel(1);
	}

}
