/*
 * Tests the alert and image lists that the app fetches from the peer, and holds helpers that other
 * screen tests reuse. rows waits for an adapter with an exact row count, longPress calls the
 * list's long-click listener directly for one row, and selectAllAndDelete runs the two menu
 * commands in order. Each test lists what the peer holds, opens one entry by long press, then
 * deletes every entry and waits until the peer's own store is empty.
 */
package com.talvetec.isecurity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.talvetec.isecurity.android.service.XMPPConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ListsTest
{
	static boolean rows(android.app.ListActivity list, int count)
	{
		// The adapter may still be null while the list loads, so it is checked before its count.
		return Host.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == count, 15000);
	}

	static boolean longPress(android.app.ListActivity list, int position)
	{
		ListView view = list.getListView();
		// A row view is built from the adapter and handed to the listener, and the position is
		// also passed as the row id.
		View row = view.getAdapter().getView(position, null, view);
		return view.getOnItemLongClickListener().onItemLongClick(view, row, position, position);
	}

	static void selectAllAndDelete(android.app.ListActivity list)
	{
		Host.press(list, R.id.list_menu_select_all);
		Host.press(list, R.id.list_menu_delete);
	}

	@Test
	public void alertList() throws Exception
	{
		aJOrionMain main = Host.launchConnected();
		// This baseline must be reached again once the list has its replies.
		int collectors = ConsoleTest.collectors();
		// Alerts a second apart list as rows of their own.
		for (int i = 0; i < 2; i++)
		{
			Thread.sleep(1100);
			Host.peer.sensorTrip();
		}
		Host.press(main, R.id.list_alerts);
		ListActivity list = Host.opened(ListActivity.class, 15000);
		assertNotNull(list);
		// The expected count is whatever the peer reports holding, not a fixed 2.
		assertTrue(rows(list, Host.peer.getAlertIDs().size()));
		assertTrue(((String) list.getListAdapter().getItem(0)).startsWith("Alert @ "));
		// Once no more replies come, the list lets go of its reply collector.
		assertTrue(Host.waitFor(() -> ConsoleTest.collectors() == collectors, 15000));

		// A long press asks the peer for that alert, which comes back as an alert notification.
		NotificationManager manager = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
		// Row 1 is used, so this also works when the first row was not the latest alert.
		assertTrue(longPress(list, 1));
		assertTrue(Host.waitFor(() -> shadowOf(manager).getNotification(aJOrionMain.XMPP_ALERT_NOTIFICATION_ID) != null, 5000));

		selectAllAndDelete(list);
		// The adapter empties at once, while the peer's deletion happens later and is waited for.
		assertEquals(0, list.getListAdapter().getCount());
		assertTrue(Host.waitFor(() -> Host.peer.getAlertIDs().isEmpty(), 5000));
	}

	@Test
	public void imageList() throws Exception
	{
		aJOrionMain main = Host.launchConnected();
		Host.peer.sensorTrip();
		String[] images = Host.peer.getImageDir().list();
		// Sorting by name puts the name expected in row 0 at images[0].
		java.util.Arrays.sort(images);
		Host.press(main, R.id.list_images);
		ListActivity list = Host.opened(ListActivity.class, 15000);
		assertNotNull(list);
		assertTrue(rows(list, images.length));
		assertEquals(ImageActivity.dateFromFilename(images[0]), list.getListAdapter().getItem(0));

		assertTrue(longPress(list, 0));
		ImageActivity image = Host.opened(ImageActivity.class, 20000);
		assertNotNull(image);
		assertEquals(images[0], image.getIntent().getStringExtra("imageFileName"));
		// Opening the image also leaves a copy of it in the local image store.
		assertTrue(new File(XMPPConnectionService.externalImageStore, images[0]).isFile());

		selectAllAndDelete(list);
		assertTrue(Host.waitFor(() -> Host.peer.getImageDir().list().length == 0, 5000));
	}
}
