/*
 * Checks the main screen's service controls against a server and peer started before each test.
 * The first test starts the service from the button, reconnects, then stops it through the
 * confirmation dialog, reading the status texts, the button label and the settings menu item at
 * each stage. The second stores a wrong password with the start-service flag set, so launching
 * alone starts the service, and it expects connection state 5 and the credentials failure toast.
 */
package com.talvetec.isecurity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.talvetec.isecurity.android.service.XMPPConnectionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	@Before
	public void serverAndPeer() throws Exception
	{
		Host.startServerAndPeer();
	}

	private static String text(aJOrionMain main, int id)
	{
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void launchStartReconnectAndStop() throws Exception
	{
		Host.settings("orion", "secret");
		aJOrionMain main = Host.launch();
		assertEquals(main.getString(R.string.main_network_off), text(main, R.id.networkStatusText));
		assertEquals(main.getString(R.string.main_orion_off), text(main, R.id.orionStatusText));
		assertEquals(main.getString(R.string.menu_start_service), text(main, R.id.service));
		assertEquals("1.0", text(main, R.id.versionName));
		// The settings item stays disabled until the service is connected, and becomes enabled
		// after state 4.
		assertFalse(Host.menuItem(main, R.id.settings).isEnabled());

		main.findViewById(R.id.service).performClick();
		// The network status text updates after the connection state does, so it gets its own
		// wait.
		assertTrue(Host.waitFor(() -> XMPPConnectionService.getConnectionState() == 4, 20000));
		assertTrue(Host.waitFor(() -> text(main, R.id.networkStatusText).equals(main.getString(R.string.main_network_on)), 5000));
		assertTrue(Host.menuItem(main, R.id.settings).isEnabled());
		assertEquals(main.getString(R.string.menu_stop_service), text(main, R.id.service));

		// The old connection object is kept so the reconnect can be recognised by identity: a
		// different object in state 4 means a fresh login.
		Object before = XMPPConnectionService.getInstance().getXMPPConnection();
		main.findViewById(R.id.reconnect).performClick();
		assertTrue(Host.waitFor(() -> XMPPConnectionService.getInstance().getXMPPConnection() != before
				&& XMPPConnectionService.getConnectionState() == 4, 20000));

		main.findViewById(R.id.service).performClick();
		// Stopping asks for confirmation, and the positive button goes through with it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> XMPPConnectionService.getInstance() == null, 5000));
		assertEquals(0, XMPPConnectionService.getConnectionState());
		assertEquals(main.getString(R.string.menu_start_service), text(main, R.id.service));
		// Stopping stores orion.start.service as false. Passing true as the default means a
		// missing key also fails this check.
		assertFalse(main.getSharedPreferences(PersistedProperties.PRIVATE_PROPERTIES_FILE, Context.MODE_PRIVATE).getBoolean("orion.start.service", true));
	}

	@Test
	public void wrongPasswordFails() throws Exception
	{
		Host.settings("orion", "wrong");
		// The flag is set before launch so the app starts the service on its own, without the
		// button.
		main().getSharedPreferences(PersistedProperties.PRIVATE_PROPERTIES_FILE, Context.MODE_PRIVATE).edit()
			.putBoolean("orion.start.service", true).commit();
		aJOrionMain main = Host.launch();
		assertTrue(Host.waitFor(() -> XMPPConnectionService.getConnectionState() == 5, 20000));
		assertTrue(Host.waitFor(() -> main.getString(R.string.credentials_failed).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(main.getString(R.string.main_network_off), text(main, R.id.networkStatusText));
	}

	private static android.content.Context main()
	{
		return org.robolectric.RuntimeEnvironment.getApplication();
	}
}
