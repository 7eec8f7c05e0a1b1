/*
 * Exercises the console screen. Each menu command goes out to the peer, and its reply appears in
 * the console list as a line prefixed with "> ". Besides the echo, ping, position and map
 * commands, the test checks that an alert logged by the service shows up there too. It also checks
 * that the connection's reply collectors, which collectors() counts by reflection, return to their
 * starting count.
 */
package com.talvetec.isecurity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.talvetec.isecurity.android.service.XMPPConnectionService;

import org.jivesoftware.smack.Connection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest
{
	/**
	 * The reply collectors that the service's connection still holds.
	 */
	static int collectors()
	{
		try
		{
			// The field is looked up by name and made accessible. If the library's Connection has
			// no such field, the call fails with IllegalStateException.
			Field field = Connection.class.getDeclaredField("collectors");
			field.setAccessible(true);
			return ((Collection<?>) field.get(XMPPConnectionService.getInstance().getXMPPConnection())).size();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static List<String> lines(ConsoleActivity console)
	{
		ListView list = (ListView) console.findViewById(R.id.consoleList);
		List<String> lines = new ArrayList<String>();
		// Copies every adapter row into a list so tests can search it. Each row is cast to String.
		for (int i = 0; i < list.getAdapter().getCount(); i++) lines.add((String) list.getAdapter().getItem(i));
		return lines;
	}

	private static boolean shows(ConsoleActivity console, String line)
	{
		// Console lines carry a "> " prefix, so the expected text is matched with that prefix
		// added.
		return Host.waitFor(() -> lines(console).contains("> " + line), 15000);
	}

	@Test
	public void echoPingPositionAndMessages() throws Exception
	{
		aJOrionMain main = Host.launchConnected();
		Host.press(main, R.id.console);
		ConsoleActivity console = Host.opened(ConsoleActivity.class, 5000);
		assertNotNull(console);
		// The count taken before any command is the baseline that must be restored at the end.
		int collectors = collectors();

		Host.press(console, R.id.console_menu_echo);
		assertTrue(shows(console, console.getString(R.string.console_echo_success)));
		assertTrue(shows(console, "Target received signal strength: -67 dBm."));
		assertTrue(shows(console, "Target firmware version: stand-in 1.0"));
		assertTrue(Host.waitFor(() -> main.isOrionEchoing(), 5000));

		Host.press(console, R.id.console_menu_ping);
		assertTrue(shows(console, console.getString(R.string.console_ping_success)));

		Host.press(console, R.id.console_menu_show_position);
		assertTrue(shows(console, "Target position: 33.1284', -117.2571'"));
		// The time mark's value differs from run to run, so only its prefix is matched.
		assertTrue(Host.waitFor(() -> lines(console).stream().anyMatch(l -> l.startsWith("> Position time mark: ")), 5000));

		Host.press(console, R.id.console_menu_map_position);
		Intent[] map = new Intent[1];
		assertTrue(Host.waitFor(() -> (map[0] = shadowOf(console).getNextStartedActivity()) != null, 20000));
		assertEquals(Intent.ACTION_VIEW, map[0].getAction());
		// The geo URI centres on 0,0 and puts the coordinates in its query, followed by a label in
		// parentheses.
		assertEquals("geo:0,0?q=33.1284 , -117.2571 (aJ-Orion)", map[0].getData().toString());

		// A line from another part: the service logs an alert from the peer.
		Host.peer.sensorTrip();
		assertTrue(Host.waitFor(() -> lines(console).stream().anyMatch(l -> l.startsWith("> " + console.getString(R.string.alert_ticker))), 15000));
		// Each request lets go of its reply collector once it is done.
		assertTrue(Host.waitFor(() -> collectors() == collectors, 15000));
	}
}
