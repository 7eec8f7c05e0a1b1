/*
 * Drives the alert flow end to end under Robolectric against a running peer. The peer trips its
 * sensor, the app posts an alert notification, and each test opens that notification's screen the
 * way a tap would. tapAlert checks which activity the notification targets before building it, so
 * each test pins down both the routing and what the screen lists. The tests then open images by
 * long press, check the map link, refuse a file name that climbs out of the image store, and
 * rotate a received image.
 */
package com.talvetec.isecurity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetec.isecurity.android.service.XMPPConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest
{
	/**
	 * Trips the peer's sensor and opens the alert notification as the user taps it.
	 */
	private static <T extends Activity> ActivityController<T> tapAlert(Class<T> screen) throws Exception
	{
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Any earlier alert notification is cancelled first, so the wait below can only be met by
		// the notification that this sensor trip produces.
		manager.cancel(aJOrionMain.XMPP_ALERT_NOTIFICATION_ID);
		Host.peer.sensorTrip();
		Notification[] alert = new Notification[1];
		// The found notification goes into a one-slot array because a lambda cannot assign a local
		// variable.
		assertTrue(Host.waitFor(() -> (alert[0] = shadowOf(manager).getNotification(aJOrionMain.XMPP_ALERT_NOTIFICATION_ID)) != null, 15000));
		// The intent the notification would fire is read back rather than sent. Its component must
		// be the screen the caller asked for.
		Intent intent = shadowOf(alert[0].contentIntent).getSavedIntent();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	@Test
	public void alertImagesByDate() throws Exception
	{
		// With an empty latitude option this test expects the alert to open AlertActivity, while
		// locationAndImages launches without the option and expects LocationActivity.
		Host.launchConnected("--latitude=");
		ActivityController<AlertActivity> alertScreen = tapAlert(AlertActivity.class);
		AlertActivity alert = alertScreen.get();
		String[] images = alert.getIntent().getStringArrayExtra("images");
		// The two rows are the alert's image dates, and row 0 must equal the date that
		// ImageActivity derives from the first image name.
		assertEquals(2, alert.getListAdapter().getCount());
		assertEquals(ImageActivity.dateFromFilename(images[0]), alert.getListAdapter().getItem(0));

		// longPress returns whether the row's listener handled the press. Here it must, and
		// handling it opens ImageActivity for that image.
		assertTrue(ListsTest.longPress(alert, 0));
		ImageActivity image = Host.opened(ImageActivity.class, 20000);
		assertNotNull(image);
		assertEquals(images[0], image.getIntent().getStringExtra("imageFileName"));

		// Once the alert screen is gone, a later alert image starts nothing from it.
		alertScreen.pause().stop().destroy();
		File later = new File(XMPPConnectionService.externalImageStore, images[1]);
		// The later image is removed from the local store first, so a nonzero length below can
		// only come from the transfer that follows.
		later.delete();
		Host.peer.send(XMPPConnectionService.localUser, images[1], java.nio.file.Files.readAllBytes(
				new File(Host.peer.getImageDir(), images[1]).toPath()), "ALERT");
		assertTrue(Host.waitFor(() -> later.length() > 0, 15000));
		// A condition that never holds turns waitFor into a fixed pause. This gives the app time
		// to react to the delivered image before the check that no activity was started.
		Host.waitFor(() -> false, 2500);
		assertNull(shadowOf(alert).getNextStartedActivity());
	}

	@Test
	public void locationAndImages() throws Exception
	{
		Host.launchConnected();
		LocationActivity location = tapAlert(LocationActivity.class).get();
		String[] images = location.getIntent().getStringArrayExtra("images");
		assertEquals(3, location.getListAdapter().getCount());
		assertEquals("33.1284,-117.2571", location.getListAdapter().getItem(0));
		// There are three rows: the position first, then image dates, with row 2 mapping to
		// images[1].
		assertEquals(ImageActivity.dateFromFilename(images[1]), location.getListAdapter().getItem(2));

		// The position row does not take a long press, while image rows do.
		assertFalse(ListsTest.longPress(location, 0));
		assertTrue(ListsTest.longPress(location, 2));
		ImageActivity image = Host.opened(ImageActivity.class, 20000);
		assertNotNull(image);
		assertEquals(images[1], image.getIntent().getStringExtra("imageFileName"));

		location.findViewById(R.id.location_button).performClick();
		Intent map = shadowOf(location).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The coordinates are URL-encoded into the maps query, so the comma becomes %2C.
		assertEquals("http://maps.google.com/maps?q=" + URLEncoder.encode("33.1284,-117.2571", "UTF-8"), map.getDataString());
	}

	@Test
	public void transferOutsideStoreRefusedAndImageShown() throws Exception
	{
		Host.launchConnected();
		Host.peer.sensorTrip();
		// outside.jpg would sit beside the image store, not inside it, which is exactly where the
		// name ../outside.jpg sent below points.
		File outside = new File(XMPPConnectionService.externalImageStore.getParentFile(), "outside.jpg");
		// The send runs on its own thread with any exception ignored, so the test goes on whether
		// the transfer ends in an error or never completes. Only the file system is checked
		// afterwards.
		new Thread(() -> {
			try
			{
				Host.peer.send(XMPPConnectionService.localUser, "../outside.jpg", new byte[] { 1, 2, 3 }, "ALERT");
			}
			catch (Exception refused)
			{
			}
		}).start();
		Host.waitFor(() -> false, 3000);
		assertFalse(outside.exists());

		// Any image the peer holds will do, so the first listed name is sent as a normal alert
		// image.
		String name = Host.peer.getImageDir().list()[0];
		Host.peer.send(XMPPConnectionService.localUser, name, java.nio.file.Files.readAllBytes(
				new File(Host.peer.getImageDir(), name).toPath()), "ALERT");
		assertTrue(Host.waitFor(() -> new File(XMPPConnectionService.externalImageStore, name).length() > 0, 15000));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class).putExtra("imageFileName", name);
		ImageActivity image = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
		assertEquals(ImageActivity.dateFromFilename(name), ((TextView) image.findViewById(R.id.alertTimeStamp)).getText().toString());
		ImageView view = (ImageView) image.findViewById(R.id.imageViewStub);
		int width = ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
		// ROTATE is static, so it is reset to 0 before the press. One left turn must leave it at
		// -90 and move the bitmap's old width into its height.
		ImageActivity.ROTATE = 0;
		Host.press(image, R.id.image_menu_left);
		assertEquals(-90, ImageActivity.ROTATE);
		assertEquals(width, ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight());
	}
}
