/*
 * Drives the monitor screen under Robolectric against the peer that Host starts, once for each
 * monitor mode given as --monitor=MONITOR, IMAGESTREAM or VIDEO. Each test launches a logged-in
 * main screen and opens MonitorActivity through open(), then reads the shown frame and the
 * timestamp text. Every asynchronous result is polled with Host.waitFor, which runs the main
 * looper and hands started or stopped services to Robolectric between checks. The peer's
 * isMonitoring flag shows what Start and Stop did on the other side.
 */
package com.talvetec.isecurity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

@RunWith(RobolectricTestRunner.class)
public class MonitorTest
{
	/**
	 * Opens the monitor screen from main's menu and starts monitoring. Host.opened waits up to 15
	 * s for the last started intent to name MonitorActivity and builds it; null means it never
	 * came. The click on monitorStart counts only once the peer has received a Monitor request
	 * with active set, which turns its isMonitoring flag on.
	 */
	private static MonitorActivity open(aJOrionMain main)
	{
		Host.press(main, R.id.monitor_mode);
		MonitorActivity monitor = Host.opened(MonitorActivity.class, 15000);
		assertNotNull(monitor);
		monitor.findViewById(R.id.monitorStart).performClick();
		assertTrue(Host.waitFor(() -> Host.peer.isMonitoring(), 5000));
		return monitor;
	}

	private static String timestamp(MonitorActivity monitor)
	{
		return ((TextView) monitor.findViewById(R.id.monitorTimeStamp)).getText().toString();
	}

	private static BitmapDrawable shown(MonitorActivity monitor)
	{
		// Null until the image view has a drawable, because a cast of null stays null.
		return (BitmapDrawable) ((ImageView) monitor.findViewById(R.id.monitorViewImage)).getDrawable();
	}

	@Test
	public void monitorFramesRotateAndStop() throws Exception
	{
		MonitorActivity monitor = open(Host.launchConnected("--monitor=MONITOR"));
		assertEquals(monitor.getString(R.string.monitor_stop), ((TextView) monitor.findViewById(R.id.monitorStart)).getText().toString());
		// && binds tighter than ||, so this holds when a frame is shown with " GMT " in the
		// timestamp, or when the timestamp holds any hh:mm:ss time.
		assertTrue(Host.waitFor(() -> shown(monitor) != null && timestamp(monitor).contains(" GMT ") || timestamp(monitor).matches(".*\\d\\d:\\d\\d:\\d\\d.*"), 20000));
		int width = shown(monitor).getBitmap().getWidth();
		int height = shown(monitor).getBitmap().getHeight();

		// ROTATE is static and outlives earlier tests, so it is reset so that one right press
		// gives exactly 90.
		ImageActivity.ROTATE = 0;
		Host.press(monitor, R.id.image_menu_right);
		assertEquals(90, ImageActivity.ROTATE);
		// A quarter turn swaps the sides: a w×h bitmap is shown as h×w.
		assertEquals(height, shown(monitor).getBitmap().getWidth());
		assertEquals(width, shown(monitor).getBitmap().getHeight());
		Host.press(monitor, R.id.image_menu_left);

		// The same button now stops, so the label goes back to monitor_start and the peer's flag
		// drops.
		monitor.findViewById(R.id.monitorStart).performClick();
		assertTrue(Host.waitFor(() -> !Host.peer.isMonitoring(), 5000));
		assertEquals(monitor.getString(R.string.monitor_start), ((TextView) monitor.findViewById(R.id.monitorStart)).getText().toString());
	}

	@Test
	public void imageStreamFramesShowAndLeavingStops() throws Exception
	{
		aJOrionMain main = Host.launchConnected("--monitor=IMAGESTREAM");
		MonitorActivity monitor = open(main);
		// currentBitmap is static and may still hold a frame from an earlier run, so it is cleared
		// before waiting for a fresh one.
		MonitorActivity.currentBitmap = null;
		assertTrue(Host.waitFor(() -> MonitorActivity.currentBitmap != null && shown(monitor) != null, 20000));
		// Leaving the screen through pause, stop and destroy, without pressing Stop, must also end
		// the peer's monitoring.
		Host.leave(monitor);
		assertTrue(Host.waitFor(() -> !Host.peer.isMonitoring(), 5000));
	}

	@Test
	public void withoutServiceOnlyTheButtonChanges()
	{
		// The service is stopped and hostServices handles the stop by destroying it, so the screen
		// below is built with no service to talk to.
		RuntimeEnvironment.getApplication().stopService(new Intent(RuntimeEnvironment.getApplication(), XMPPConnectionService.class));
		Host.hostServices();
		ActivityController<MonitorActivity> screen = Robolectric.buildActivity(MonitorActivity.class).setup();
		screen.get().findViewById(R.id.monitorStart).performClick();
		assertEquals(screen.get().getString(R.string.monitor_stop), ((TextView) screen.get().findViewById(R.id.monitorStart)).getText().toString());
		// Destroying the screen turns the label back to monitor_start although no request could be
		// sent.
		screen.pause().stop().destroy();
		assertEquals(screen.get().getString(R.string.monitor_start), ((TextView) screen.get().findViewById(R.id.monitorStart)).getText().toString());
	}

	@Test
	public void videoRateShows() throws Exception
	{
		MonitorActivity monitor = open(Host.launchConnected("--monitor=VIDEO"));
		// In VIDEO mode the peer sends one raw stream, and the timestamp view shows a data rate
		// instead of a time; the rate must not start with 0.0.
		assertTrue(Host.waitFor(() -> timestamp(monitor).endsWith(" kBits/second"), 20000));
		assertFalse(timestamp(monitor).startsWith("0.0 "));
		Host.leave(monitor);
		assertTrue(Host.waitFor(() -> !Host.peer.isMonitoring(), 5000));
	}
}
