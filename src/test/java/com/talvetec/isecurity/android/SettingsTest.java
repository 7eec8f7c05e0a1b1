/*
 * Opens the settings screen against a connected peer and checks the values it loads. It then
 * rejects an out-of-range entry, saves a valid one, and shows the failure toast once the peer is
 * gone.
 */
package com.talvetec.isecurity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.talvetec.isecurity.android.service.XMPPConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	private static EditText field(SettingsActivity settings, int id)
	{
		return (EditText) settings.findViewById(id);
	}

	@Test
	public void loadValidateAndSave() throws Exception
	{
		aJOrionMain main = Host.launchConnected();
		Host.press(main, R.id.settings);
		SettingsActivity settings = Host.opened(SettingsActivity.class, 15000);
		assertNotNull(settings);
		// The peer's default tocalImageCaptures is 3; the field fills once the reply to the
		// properties request arrives.
		assertTrue(Host.waitFor(() -> field(settings, R.id.totalPhotos).getText().toString().equals("3"), 10000));
		// The peer holds monitorTimeout=300000, shown here as 5: the milliseconds as minutes.
		assertEquals("5", field(settings, R.id.monitorTimeout).getText().toString());
		assertTrue(Host.waitFor(() -> settings.getString(R.string.settings_check_succeeded).equals(ShadowToast.getTextOfLatestToast()), 5000));

		field(settings, R.id.totalPhotos).setText("11");
		Host.press(settings, R.id.settings_menu_save);
		// A condition that is never true makes waitFor a plain 500 ms run of the looper, enough
		// for the validation dialog to appear; its result is ignored.
		Host.waitFor(() -> false, 500);
		assertEquals("Value must be from 1 to 10",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// 11 is outside 1 to 10, so nothing reached the peer and it still holds 3.
		assertEquals("3", Host.peer.getProperties().getProperty("tocalImageCaptures"));

		field(settings, R.id.totalPhotos).setText("4");
		field(settings, R.id.imageDelayTimeout).setText("20");
		Host.press(settings, R.id.settings_menu_save);
		assertTrue(Host.waitFor(() -> settings.getString(R.string.settings_save_succeeded).equals(ShadowToast.getTextOfLatestToast()), 15000));
		assertEquals("4", Host.peer.getProperties().getProperty("tocalImageCaptures"));
		// The 20 typed into imageDelayTimeout is kept as 20000 in alertImageDelay, seconds times
		// 1000.
		assertEquals(20000, AlertFileTransferListener.alertImageDelay);
	}

	@Test
	public void saveFailsWithoutReplyOrService() throws Exception
	{
		aJOrionMain main = Host.launchConnected();
		Host.press(main, R.id.settings);
		SettingsActivity settings = Host.opened(SettingsActivity.class, 15000);
		assertNotNull(settings);
		assertTrue(Host.waitFor(() -> settings.getString(R.string.settings_check_succeeded).equals(ShadowToast.getTextOfLatestToast()), 15000));

		// The peer is gone, so nothing confirms the save.
		Host.peer.stop();
		// With Host.peer null, the next launchConnected starts a fresh peer instead of reusing
		// this one.
		Host.peer = null;
		Host.press(settings, R.id.settings_menu_save);
		assertTrue(Host.waitFor(() -> settings.getString(R.string.settings_save_failed).equals(ShadowToast.getTextOfLatestToast()), 15000));

		// The service is gone as well: saving sends nothing and does not fail the screen.
		main.stopService(new Intent(main, XMPPConnectionService.class));
		Host.hostServices();
		// hostServices destroys the stopped service. The save item is still enabled, so press
		// returns true, and the press must not throw.
		assertTrue(Host.press(settings, R.id.settings_menu_save));
	}
}
