package org.fenberex.dialmyapp.activities;

public class NotificationActivity extends LucyAwareActivity
{
	@Override
	public void initialize() {
		super.initialize();
		
        // Clears the notification with id 1 when this screen initializes.
        application.getNotificationManager().cancel(1);
	}

}
