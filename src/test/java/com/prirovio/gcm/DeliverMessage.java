/*
 * Builds one broadcast from JVM system properties, delivers it through the helpers in
 * GcmIntentServiceTest, runs any queued picture downloads, and prints every active notification.
 * The localnotification property chooses between a local alarm and a cloud message, and that
 * choice also picks which list of extra keys is copied from the properties.
 */
package com.prirovio.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Delivers one message built from the -D values and prints what is posted; run by name (README). */
@RunWith(RobolectricTestRunner.class)
public class DeliverMessage {

	/**
	 * Cloud keys carry the gcm.notification. prefix, while local alarms use bare keys plus the
	 * localnotification flag, so only the list for the chosen kind is read.
	 */
	private static final String[] CLOUD_EXTRAS = { "gcm.notification.title", "gcm.notification.msg",
			"gcm.notification.ticker", "gcm.notification.bigText", "gcm.notification.imageURL", "message_type" };
	private static final String[] LOCAL_EXTRAS = { "localnotification", "title", "msg", "ticker", "bigText", "imageURL" };

	@Test
	public void deliver() {
		Context app = RuntimeEnvironment.getApplication();
		// Only the exact string "true" selects a local alarm; any other value, or no property,
		// sends a cloud message.
		boolean local = "true".equals(System.getProperty("localnotification"));
		// A local alarm names the receiver class directly, while a cloud message carries only the
		// RECEIVE action and relies on the manifest's receiver matching it.
		Intent intent = local
				? new Intent(app, GcmBroardcastReceiver.class)
				: new Intent(GcmIntentServiceTest.RECEIVE);
		// notiID is parsed as an int, so a non-numeric value throws NumberFormatException here.
		if (System.getProperty("notiID") != null)
			intent.putExtra("notiID", Integer.parseInt(System.getProperty("notiID")));
		for (String key : local ? LOCAL_EXTRAS : CLOUD_EXTRAS)
			if (System.getProperty(key) != null)
				intent.putExtra(key, System.getProperty(key));

		// Downloads run before listing, so picture notifications are already posted when printed.
		GcmIntentServiceTest.downloadPictures(GcmIntentServiceTest.deliver(intent));

		StatusBarNotification[] posted = app.getSystemService(NotificationManager.class).getActiveNotifications();
		if (posted.length == 0)
			System.out.println("no notification was posted");
		for (StatusBarNotification s : posted) {
			Notification n = s.getNotification();
			// EXTRA_TEMPLATE holds a class name such as android.app.Notification$BigTextStyle,
			// which the substring after '$' cuts to BigTextStyle; with no '$', indexOf gives -1
			// and substring(0) keeps the whole name.
			String style = n.extras.getString(Notification.EXTRA_TEMPLATE);
			System.out.println("notification " + s.getId()
					+ ": title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ ", text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ ", ticker=" + n.tickerText
					+ ", style=" + (style == null ? "plain" : style.substring(style.indexOf('$') + 1))
					+ ", picture=" + (n.extras.get(Notification.EXTRA_PICTURE) != null ? "yes" : "no"));
		}
	}
}
