package com.talvetec.isecurity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
		return Host.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == count, 15000);
	}

	static boolean longPress(android.app.ListActivity list, int position)
	{
		ListView view = list.getListView();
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
		Host.peer.sensorTrip();
		Thread.sleep(1100);
		Host.peer.sensorTrip();
		Host.press(main, R.id.list_alerts);
		ListActivity list = Host.opened(ListActivity.class, 15000);
		assertNotNull(list);
		assertTrue(rows(list, 2));
		assertTrue(((String) list.getListAdapter().getItem(0)).startsWith("Alert @ "));

		assertTrue(longPress(list, 1));
		assertTrue(Host.waitFor(() -> Host.peer.getAlertIDs().size() == 2, 5000));

		selectAllAndDelete(list);
		assertEquals(0, list.getListAdapter().getCount());
		assertTrue(Host.waitFor(() -> Host.peer.getAlertIDs().isEmpty(), 5000));
	}

	@Test
	public void imageList() throws Exception
	{
		aJOrionMain main = Host.launchConnected();
		Host.peer.sensorTrip();
		String[] images = Host.peer.getImageDir().list();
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
		assertTrue(new File(XMPPConnectionService.externalImageStore, images[0]).isFile());

		selectAllAndDelete(list);
		assertTrue(Host.waitFor(() -> Host.peer.getImageDir().list().length == 0, 5000));
	}
}
