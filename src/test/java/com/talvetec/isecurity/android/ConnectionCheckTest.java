/*
 * Checks that main-menu items open their screens only while the peer answers an echo. With the
 * peer stopped, the same item starts nothing and shows the echo failure toast.
 */
package com.talvetec.isecurity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionCheckTest
{
	private static Intent opens(aJOrionMain main, int item)
	{
		Intent[] started = new Intent[1];
		// The assert message carries the service state, which tells a disabled menu item apart
		// from a screen that never opened.
		assertTrue("menu item enabled, service state " + com.talvetec.isecurity.android.service.XMPPConnectionService.getConnectionState(),
				Host.press(main, item));
		// If no activity starts within the wait, opens returns null, and that is what the
		// stopped-peer case expects.
		Host.waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null, 45000);
		return started[0];
	}

	@Test
	public void screensOpenAfterEchoAndNotWithoutPeer() throws Exception
	{
		aJOrionMain main = Host.launchConnected();
		assertEquals(SettingsActivity.class.getName(), opens(main, R.id.settings).getComponent().getClassName());
		assertTrue(main.isOrionEchoing());
		assertEquals(MonitorActivity.class.getName(), opens(main, R.id.monitor_mode).getComponent().getClassName());
		Intent alerts = opens(main, R.id.list_alerts);
		assertEquals(ListActivity.class.getName(), alerts.getComponent().getClassName());
		// Alerts and images share ListActivity and differ only in the listType extra: 1 for alerts
		// and 0 for images.
		assertEquals(1, alerts.getIntExtra("listType", -1));
		assertEquals(0, opens(main, R.id.list_images).getIntExtra("listType", -1));
		assertEquals(NodesActivity.class.getName(), opens(main, R.id.list_nodes).getComponent().getClassName());

		Host.peer.stop();
		assertNull(opens(main, R.id.settings));
		assertEquals(main.getString(R.string.console_echo_failure), ShadowToast.getTextOfLatestToast());
	}
}
