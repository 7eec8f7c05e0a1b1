/*
 * Walks a connected app's configuration screen through a refused LAN setup, a refused WLAN
 * channel, and an accepted WLAN setup that reaches the peer. After each refused transmit the test
 * checks the validation toast and that the peer's property is still unset. After the accepted one
 * it waits for the saved toast and reads the values back from the peer. It then opens a fresh
 * screen and the private shared preferences to show the settings were also kept on the device.
 */
package com.talvetec.isecurity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigureTest
{
	private static void type(ConfigureActivity configure, int id, String text)
	{
		((EditText) configure.findViewById(id)).setText(text);
	}

	private static String message(ConfigureActivity configure)
	{
		// Reads the message line, whose text changes with the chosen section: general, LAN or
		// WLAN.
		return ((TextView) configure.findViewById(R.id.configureMessage)).getText().toString();
	}

	@Test
	public void badValuesRefusedWlanTransmittedAndKept() throws Exception
	{
		aJOrionMain main = Host.launchConnected();
		Host.press(main, R.id.configure);
		ConfigureActivity configure = Host.opened(ConfigureActivity.class, 5000);
		assertNotNull(configure);
		assertEquals(configure.getString(R.string.configure_message_general), message(configure));
		assertTrue(((RadioButton) configure.findViewById(R.id.config_radio_LAN)).isChecked());

		// Clicking LAN is what switches the message to the LAN text, even though LAN was already
		// checked.
		configure.findViewById(R.id.config_radio_LAN).performClick();
		assertEquals(configure.getString(R.string.configure_message_lan), message(configure));
		((RadioButton) configure.findViewById(R.id.config_DHCP_disabled)).setChecked(true);
		// 300 is above 255, so the IP address check refuses the address before anything is sent.
		type(configure, R.id.config_IPAddress, "192.168.1.300");
		type(configure, R.id.config_netmask, "255.255.255.0");
		type(configure, R.id.config_gateway, "192.168.1.1");
		Host.press(configure, R.id.config_menu_transmit);
		assertEquals(configure.getString(R.string.configure_validation_ipaddress), ShadowToast.getTextOfLatestToast());
		// Nothing was sent, so the peer still has no Ethernet address property.
		assertEquals(null, Host.peer.getProperties().getProperty(ConfigProperties.ETHERNET0_IPADDRESS_KEY));
		Host.press(configure, R.id.config_menu_general);
		configure.findViewById(R.id.config_radio_WLAN).performClick();
		assertEquals(configure.getString(R.string.configure_message_wlan), message(configure));
		assertEquals("Auto", ((EditText) configure.findViewById(R.id.config_WLANchannel)).getText().toString());
		type(configure, R.id.config_WLANnetworkSSID, "home");
		// Channel 15 is refused by the channel check, while 6 on the next try is accepted.
		type(configure, R.id.config_WLANchannel, "15");
		((RadioButton) configure.findViewById(R.id.config_WLAN_security_WPA)).setChecked(true);
		type(configure, R.id.config_WLANsecurityKey, "s3cret");
		Host.press(configure, R.id.config_menu_transmit);
		assertEquals(configure.getString(R.string.configure_validation_channel), ShadowToast.getTextOfLatestToast());

		type(configure, R.id.config_WLANchannel, "6");
		Host.press(configure, R.id.config_menu_transmit);
		// The transmit goes to the peer over the connection, so the test waits for the saved toast
		// before it reads the peer's properties.
		assertTrue(Host.waitFor(() -> configure.getString(R.string.configure_saving_saved).equals(ShadowToast.getTextOfLatestToast()), 15000));
		assertEquals("home", Host.peer.getProperties().getProperty(ConfigProperties.WLAN_RS9110_SSID_KEY));
		assertEquals("6", Host.peer.getProperties().getProperty(ConfigProperties.WLAN_RS9110_CHANNEL_KEY));
		assertEquals(ConfigProperties.WLAN_MODE_WPA, Host.peer.getProperties().getProperty(ConfigProperties.WLAN_RS9110_MODE_KEY));
		// Choosing WLAN also makes its interface the peer's default network interface.
		assertEquals(ConfigProperties.NETWORK_INTERFACE_WLAN_RS9110,
				Host.peer.getProperties().getProperty(ConfigProperties.NETWORK_INTERFACE_DEFAULT_KEY));

		// A screen built from scratch must come up with WLAN checked, so that choice is read from
		// stored state and not from the first screen's widgets.
		ConfigureActivity again = Robolectric.buildActivity(ConfigureActivity.class).setup().get();
		assertTrue(((RadioButton) again.findViewById(R.id.config_radio_WLAN)).isChecked());
		again.findViewById(R.id.config_radio_WLAN).performClick();
		assertEquals("home", ((EditText) again.findViewById(R.id.config_WLANnetworkSSID)).getText().toString());
		assertEquals("home", main.getSharedPreferences(PersistedProperties.PRIVATE_PROPERTIES_FILE, Context.MODE_PRIVATE)
				.getString(ConfigProperties.WLAN_RS9110_SSID_KEY, null));

		// The WLAN DHCP and DNS settings are stored with the others.
		ConfigProperties config = ConfigProperties.getConfigPropertiesInstance();
		// These two keys are set directly rather than through the screen. storeLocally must write
		// them into the same private preferences file as the other settings.
		config.setProperty(ConfigProperties.WLAN_RS9110_DHCP_KEY, "false");
		config.setProperty(ConfigProperties.WLAN_RS9110_DNS_KEY, "false");
		config.storeLocally();
		assertEquals("false", main.getSharedPreferences(PersistedProperties.PRIVATE_PROPERTIES_FILE, Context.MODE_PRIVATE)
				.getString(ConfigProperties.WLAN_RS9110_DHCP_KEY, null));
		assertEquals("false", main.getSharedPreferences(PersistedProperties.PRIVATE_PROPERTIES_FILE, Context.MODE_PRIVATE)
				.getString(ConfigProperties.WLAN_RS9110_DNS_KEY, null));
	}
}
