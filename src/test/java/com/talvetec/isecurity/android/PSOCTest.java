/*
 * Opens the PSOC dialog from the main menu and checks which choices and confirmations send a
 * command to the peer. The result is read back from the properties the peer keeps from each
 * PropertiesPacket it receives.
 */
package com.talvetec.isecurity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.RadioButton;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PSOCTest
{
	@Test
	public void sendCommandFromMenu() throws Exception
	{
		aJOrionMain main = Host.launchConnected();
		Host.press(main, R.id.psoc);
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PSOCDialog, 15000));
		PSOCDialog psoc = (PSOCDialog) ShadowDialog.getLatestDialog();
		// The peer can outlive earlier tests when it is launched with the same options, so an old
		// PSOCCommand is removed before checking what this run sends.
		Host.peer.getProperties().remove("PSOCCommand");

		// A command answered No, then no group on and Yes: nothing is sent.
		((ToggleButton) psoc.findViewById(R.id.toggleBPF_ATH)).setChecked(true);
		((RadioButton) psoc.findViewById(R.id.radioBPF_ATH_F)).setChecked(true);
		// The confirmation is answered No, then the group is switched off and the confirmation
		// answered Yes; neither path may send anything.
		psoc.findViewById(R.id.psoc_ok).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		((ToggleButton) psoc.findViewById(R.id.toggleBPF_ATH)).setChecked(false);
		psoc.findViewById(R.id.psoc_ok).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A 2 s wait that runs out returns false, which is the expected outcome here.
		assertFalse(Host.waitFor(() -> Host.peer.getProperties().containsKey("PSOCCommand"), 2000));

		((ToggleButton) psoc.findViewById(R.id.toggleBPF_ATH)).setChecked(true);
		((RadioButton) psoc.findViewById(R.id.radioBPF_ATH_F)).setChecked(true);
		((ToggleButton) psoc.findViewById(R.id.toggleBPLP_DLY)).setChecked(true);
		((RadioButton) psoc.findViewById(R.id.radioBPLP_DLY_appostrophe)).setChecked(true);
		psoc.findViewById(R.id.psoc_ok).performClick();

		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Send Command?", org.robolectric.Shadows.shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With BPF_ATH on F and BPLP_DLY on the apostrophe choice, the peer receives PSOCCommand
		// "Fz" and PSOCPacket "true" in the same properties.
		assertTrue(Host.waitFor(() -> "Fz".equals(Host.peer.getProperties().getProperty("PSOCCommand")), 5000));
		assertEquals("true", Host.peer.getProperties().getProperty("PSOCPacket"));
	}
}
