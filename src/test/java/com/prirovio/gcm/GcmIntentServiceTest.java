/*
 * Runs GcmIntentService under Robolectric against a loopback HTTP server that serves a 3x2 PNG and
 * a non-image body. deliver broadcasts an intent, runs the receiver and then the service it
 * started, and returns the paused executor that holds queued AsyncTask downloads; downloadPictures
 * later runs them. This split lets tests observe the state before and after a picture arrives. The
 * tests check which notifications are posted, under which ids and with what content, and whether
 * the wake lock is released; separate tests check getBitmapFromURL and the manifest's permission.
 */
package com.prirovio.gcm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import com.prirovio.foodfighter.Manifest;
import com.prirovio.pandorabase.PandoraMainActivity;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

	/**
	 * GoogleCloudMessaging.getMessageType returns null for any intent without this action, so a
	 * local alarm is never typed as a cloud message.
	 */
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private HttpServer server;
	/**
	 * Root URL with the port that the server actually bound, set in startPictureServer.
	 */
	private String base;

	/** Broadcasts to the receiver that the manifest registers and runs the service it started. */
	static PausedExecutorService deliver(Intent broadcast) {
		Application app = RuntimeEnvironment.getApplication();
		// The executor is installed before the broadcast so that any AsyncTask the service starts
		// queues here instead of running at once.
		PausedExecutorService downloads = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(downloads);
		app.sendBroadcast(broadcast);
		// sendBroadcast only queues on the main looper; idling runs the receiver, which records
		// the service it starts.
		shadowOf(getMainLooper()).idle();
		// If the receiver started nothing, this returns null and the next line fails.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// The service is driven directly; the tests expect its text notifications to be posted by
		// the time deliver returns.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().startCommand(0, 1);
		return downloads;
	}

	static void downloadPictures(PausedExecutorService downloads) {
		// runAll does the queued background work; the idle then runs the completion callbacks that
		// were posted to the main looper.
		downloads.runAll();
		shadowOf(getMainLooper()).idle();
	}

	static ShadowNotificationManager notifications() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
	}

	static Intent cloudMessage(String title, String msg) {
		return new Intent(RECEIVE).putExtra("gcm.notification.title", title).putExtra("gcm.notification.msg", msg);
	}

	/**
	 * The local flag is the string "true", not a boolean, matching what DeliverMessage sends.
	 */
	static Intent localAlarm(int id, String title, String msg) {
		return new Intent(RuntimeEnvironment.getApplication(), GcmBroardcastReceiver.class)
				.putExtra("localnotification", "true").putExtra("notiID", id)
				.putExtra("title", title).putExtra("msg", msg);
	}

	@Before
	public void startPictureServer() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 3x2 size lets the tests tell width from height in the decoded bitmap.
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 0 makes the system pick a free port on the loopback address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Only these two paths are registered, so any other path, such as /missing.png, gets the
		// server's 404 response.
		for (String path : new String[] { "/pic.png", "/text" }) {
			// /text answers 200 with a non-image body, exercising a decode failure instead of an
			// HTTP failure.
			byte[] body = path.equals("/text") ? "no picture".getBytes() : png.toByteArray();
			server.createContext(path, exchange -> {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		}
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopPictureServer() {
		// Delay 0 closes the server at once, so the next test binds a fresh one.
		server.stop(0);
	}

	@Test
	public void cloudMessageBecomesBigTextNotificationThatOpensTheGame() {
		deliver(cloudMessage("Hi", "Hello").putExtra("gcm.notification.ticker", "Tick")
				.putExtra("gcm.notification.bigText", "Long hello"));

		Notification n = notifications().getNotification(0);
		assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Tick", n.tickerText.toString());
		assertEquals("Long hello", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(com.google.unity.R.drawable.abc_ab_share_pack_mtrl_alpha, n.getSmallIcon().getResId());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(PandoraMainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Hello", open.getStringExtra("msg"));
		// With no picture to fetch, the wake lock is already released when delivery ends.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void pictureIsDownloadedBeforeBigPictureNotificationIsPosted() {
		PausedExecutorService downloads = deliver(cloudMessage("Hi", "Look")
				.putExtra("gcm.notification.imageURL", base + "/pic.png"));
		// Until the download runs, nothing is posted and the wake lock stays held, so release
		// waits for the picture.
		assertEquals(0, notifications().size());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		downloadPictures(downloads);
		Notification n = notifications().getNotification(0);
		assertEquals("Look", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(3, ((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void failedDownloadStillPostsTheText() {
		downloadPictures(deliver(cloudMessage("Hi", "No pic")
				.putExtra("gcm.notification.imageURL", base + "/missing.png")));

		Notification n = notifications().getNotification(0);
		assertEquals("No pic", n.extras.getString(Notification.EXTRA_TEXT));
		// A 404 leaves the notification without a picture but still posts its text.
		assertNull(n.extras.get(Notification.EXTRA_PICTURE));
	}

	@Test
	public void sendErrorsAndDeletedMessagesPostNothing() {
		deliver(cloudMessage("Hi", "Err").putExtra("message_type", "send_error"));
		deliver(cloudMessage("Hi", "Gone").putExtra("message_type", "deleted_messages"));

		// Neither message type posts anything, yet the wake lock is still released.
		assertEquals(0, notifications().size());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/**
	 * Alarm 7 is posted under its own id, but picture alarm 8 is expected under id 0.
	 */
	@Test
	public void localAlarmUsesItsIdAndPictureAlarmsUseZero() {
		deliver(localAlarm(7, "Lives", "Full again"));
		downloadPictures(deliver(localAlarm(8, "Gift", "Open it").putExtra("imageURL", base + "/pic.png")));

		Notification text = notifications().getNotification(7);
		assertEquals("Lives", text.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Full again", text.extras.getString(Notification.EXTRA_TEXT));
		// No template means a plain notification with no style attached.
		assertNull(text.extras.getString(Notification.EXTRA_TEMPLATE));
		Notification picture = notifications().getNotification(0);
		assertEquals("Gift", picture.extras.getString(Notification.EXTRA_TITLE));
		assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));
	}

	@Test
	public void switchedOffNotificationsDropEveryIntent() {
		// commit writes synchronously, so the switch is off before deliver runs.
		RuntimeEnvironment.getApplication().getSharedPreferences("noti", Context.MODE_PRIVATE)
				.edit().putBoolean("NotiEnable", false).commit();

		deliver(cloudMessage("Hi", "Hello"));

		assertEquals(0, notifications().size());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void bitmapFromUrlIsNullUnlessAPictureComesBack() {
		// Built with new rather than through Robolectric, so getBitmapFromURL is exercised without
		// the service's lifecycle.
		GcmIntentService service = new GcmIntentService();

		assertEquals(2, service.getBitmapFromURL(base + "/pic.png").getHeight());
		assertNull(service.getBitmapFromURL(base + "/text"));
		assertNull(service.getBitmapFromURL(base + "/missing.png"));
		// A malformed URL gives null as well, not an exception.
		assertNull(service.getBitmapFromURL("not a url"));
	}

	@Test
	public void manifestDeclaresAndUsesTheCloudMessagePermission() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);

		// The test expects the C2D permission to be the first one the manifest declares.
		PermissionInfo declared = info.permissions[0];
		assertEquals(Manifest.permission.C2D_MESSAGE, declared.name);
		assertEquals(PermissionInfo.PROTECTION_SIGNATURE, declared.getProtection());
		assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.C2D_MESSAGE));
	}
}
