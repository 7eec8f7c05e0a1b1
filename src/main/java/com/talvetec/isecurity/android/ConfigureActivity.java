/*
 * Each page is inflated into one container, filled from the shared ConfigProperties instance, and
 * recorded in pageLayout, which validatePage and storePage switch on. On the general page, the
 * interface radios save the update choice, set the default interface and swap in that interface's
 * page. The menu returns to the general page or transmits. Transmit validates and stores only the
 * page shown and saves locally. It then sends a copy of every property in a PropertiesPacket on a
 * worker thread, waits up to eight seconds for the peer's PropertiesPacket, and shows the outcome
 * through the handler on the UI thread.
 */
package com.talvetec.isecurity.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetec.isecurity.android.service.XMPPConnectionService;
import com.talvetec.xmpp.packet.PropertiesPacket;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;

import java.util.Properties;

/**
 * Edits the peer's network configuration held in ConfigProperties: a general page with the
 * default interface and automatic update, and one page for each interface. Transmit validates the
 * page shown, stores the configuration locally and sends it to the peer.
 */
public class ConfigureActivity extends Activity
{
	private static final String IPV4 =
		"((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
	/**
	 * With matches, the whole field must be Auto or a channel from 1 to 14: 14 passes, while 0 and
	 * 15 fail.
	 */
	private static final String CHANNEL = "Auto|[1-9]|1[0-4]";

	/**
	 * Made while the activity is constructed on the main thread, so runnables posted from the
	 * transmit thread run there, where the dialog and Toast may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * One shared instance, so values set on one page are still there when another page or a later
	 * activity reads them.
	 */
	private final ConfigProperties config = ConfigProperties.getConfigPropertiesInstance();
	private ViewGroup container;
	/**
	 * The view now inflated into the container; pageLayout names its layout so validatePage and
	 * storePage know which fields exist.
	 */
	private View page;
	private int pageLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configure_layout);
		container = (ViewGroup) findViewById(R.id.configure_layout);
		// The general page is shown first on every creation.
		showPage(R.layout.general_configure_layout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.configure_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.config_menu_general:
				showPage(R.layout.general_configure_layout);
				return true;
			case R.id.config_menu_transmit:
				transmit();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Replaces the page shown and fills it from ConfigProperties.
	 */
	private void showPage(int layout)
	{
		// The old page is removed before the new one is added, so the container holds one page and
		// findViewById resolves ids to the new page's fields.
		if (page != null) container.removeView(page);
		pageLayout = layout;
		page = View.inflate(this, layout, null);
		container.addView(page);
		TextView message = (TextView) findViewById(R.id.configureMessage);
		String defaultInterface = config.getProperty(ConfigProperties.NETWORK_INTERFACE_DEFAULT_KEY);
		// An interface radio is checked only when the stored default equals its constant; an unset
		// or unknown value leaves all three unchecked.
		if (layout == R.layout.general_configure_layout)
		{
			message.setText(R.string.configure_message_general);
			check(ConfigProperties.NETWORK_INTERFACE_ETHERNET0.equals(defaultInterface), R.id.config_radio_LAN);
			check(ConfigProperties.NETWORK_INTERFACE_WLAN_RS9110.equals(defaultInterface), R.id.config_radio_WLAN);
			check(ConfigProperties.NETWORK_INTERFACE_PPP0.equals(defaultInterface), R.id.config_radio_CELL);
			// A missing value or anything but "true" counts as disabled, and exactly one of the
			// two update radios ends up checked.
			boolean update = "true".equals(config.getProperty(ConfigProperties.AUTOMATIC_UPDATE_ENABLE_KEY));
			check(update, R.id.config_version_update_enabled);
			check(!update, R.id.config_version_update_disabled);
			// The listeners are set again on every inflation of the general page, because each
			// inflation makes new radio buttons.
			onInterface(R.id.config_radio_LAN, ConfigProperties.NETWORK_INTERFACE_ETHERNET0, R.layout.lan_configure_layout);
			onInterface(R.id.config_radio_WLAN, ConfigProperties.NETWORK_INTERFACE_WLAN_RS9110, R.layout.wlan_configure_layout);
			onInterface(R.id.config_radio_CELL, ConfigProperties.NETWORK_INTERFACE_PPP0, R.layout.cell_configure_layout);
		}
		else if (layout == R.layout.lan_configure_layout)
		{
			message.setText(R.string.configure_message_lan);
			boolean dhcp = "true".equals(config.getProperty(ConfigProperties.ETHERNET0_DHCP_KEY));
			check(dhcp, R.id.config_DHCP_enabled);
			check(!dhcp, R.id.config_DHCP_disabled);
			setText(ConfigProperties.ETHERNET0_IPADDRESS_KEY, R.id.config_IPAddress);
			setText(ConfigProperties.ETHERNET0_NETMASK_KEY, R.id.config_netmask);
			setText(ConfigProperties.ETHERNET0_GATEWAY_KEY, R.id.config_gateway);
			boolean dnsOverride = "true".equals(config.getProperty(ConfigProperties.ETHERNET0_DHCP_DNS_OVERRIDE_KEY));
			// Without a stored "true" override, the page shows DNS as taken from DHCP.
			check(!dnsOverride, R.id.config_DNS_fromDHCP);
			check(dnsOverride, R.id.config_DNS_specify);
			setText(ConfigProperties.ETHERNET0_DNS_PRIMARY_SERVER_KEY, R.id.config_DNS_primary);
			setText(ConfigProperties.ETHERNET0_DNS_SECONDARY_SERVER_KEY, R.id.config_DNS_secondary);
		}
		else if (layout == R.layout.wlan_configure_layout)
		{
			message.setText(R.string.configure_message_wlan);
			setText(ConfigProperties.WLAN_RS9110_SSID_KEY, R.id.config_WLANnetworkSSID);
			// Any band other than the N constant, including none, shows as G.
			boolean bandN = ConfigProperties.WLAN_BAND_N.equals(config.getProperty(ConfigProperties.WLAN_RS9110_BAND_KEY));
			check(!bandN, R.id.config_WLAN_band_g);
			check(bandN, R.id.config_WLAN_band_n);
			setText(ConfigProperties.WLAN_RS9110_CHANNEL_KEY, R.id.config_WLANchannel);
			// As with the interface, an unset or unknown mode leaves all four security radios
			// unchecked.
			String mode = config.getProperty(ConfigProperties.WLAN_RS9110_MODE_KEY);
			check(ConfigProperties.WLAN_MODE_OPEN.equals(mode), R.id.config_WLAN_security_open);
			check(ConfigProperties.WLAN_MODE_WEP64.equals(mode), R.id.config_WLAN_security_WEP64);
			check(ConfigProperties.WLAN_MODE_WEP128.equals(mode), R.id.config_WLAN_security_WEP128);
			check(ConfigProperties.WLAN_MODE_WPA.equals(mode), R.id.config_WLAN_security_WPA);
			setText(ConfigProperties.WLAN_RS9110_PSK_KEY, R.id.config_WLANsecurityKey);
			// Ties the show-password box to the key field of this inflation.
			CredentialsActivity.showPassword((CheckBox) findViewById(R.id.config_WLANshow_password),
					(EditText) findViewById(R.id.config_WLANsecurityKey));
		}
		else
		{
			// Any layout other than general, LAN or WLAN is treated as the cellular page, and
			// storePage makes the same assumption.
			message.setText(R.string.configure_message_cellular);
			setText(ConfigProperties.PPP0_APN_KEY, R.id.config_network_APN);
		}
	}

	/**
	 * Choosing an interface on the general page makes it the default and shows its page.
	 */
	private void onInterface(int radio, final String networkInterface, final int layout)
	{
		findViewById(radio).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The general page is about to be discarded, so its update choice goes into config
				// first; otherwise it would be lost with the view.
				storeGeneral();
				config.setProperty(ConfigProperties.NETWORK_INTERFACE_DEFAULT_KEY, networkInterface);
				showPage(layout);
			}
		});
	}

	private void storeGeneral()
	{
		// Concatenating a boolean gives "true" or "false", the text that showPage compares against
		// "true".
		config.setProperty(ConfigProperties.AUTOMATIC_UPDATE_ENABLE_KEY, "" + isChecked(R.id.config_version_update_enabled));
	}

	/**
	 * Checks the fields of the page shown; a bad one gets its message and false.
	 */
	private boolean validatePage()
	{
		// 0 means no error, since string resource ids are never 0. A failing check stores its
		// message id here, and a later failing check overwrites it.
		int invalid = 0;
		if (pageLayout == R.layout.lan_configure_layout)
		{
			// The static address fields are required only with DHCP off, and then all three must
			// be IPv4.
			if (isChecked(R.id.config_DHCP_disabled)
				&& !(fieldText(R.id.config_IPAddress).matches(IPV4) && fieldText(R.id.config_netmask).matches(IPV4)
					&& fieldText(R.id.config_gateway).matches(IPV4)))
			{
				invalid = R.string.configure_validation_ipaddress;
			}
			// With DNS specified, the primary must be IPv4, while the secondary may be empty or
			// IPv4 through the empty alternative placed before IPV4.
			if (isChecked(R.id.config_DNS_specify) && !(fieldText(R.id.config_DNS_primary).matches(IPV4)
					&& fieldText(R.id.config_DNS_secondary).matches("|" + IPV4)))
			{
				invalid = R.string.configure_validation_ipaddress;
			}
		}
		else if (pageLayout == R.layout.wlan_configure_layout && !fieldText(R.id.config_WLANchannel).matches(CHANNEL))
		{
			invalid = R.string.configure_validation_channel;
		}
		// The general and cellular pages have no checks and always pass.
		if (invalid != 0) Toast.makeText(this, invalid, Toast.LENGTH_LONG).show();
		return invalid == 0;
	}

	/**
	 * Writes the fields of the page shown into ConfigProperties.
	 */
	private void storePage()
	{
		// Only the fields of the page shown are written here; edits on other pages reach config
		// only through storeGeneral when an interface radio is clicked.
		if (pageLayout == R.layout.general_configure_layout)
		{
			storeGeneral();
		}
		else if (pageLayout == R.layout.lan_configure_layout)
		{
			config.setProperty(ConfigProperties.ETHERNET0_DHCP_KEY, "" + isChecked(R.id.config_DHCP_enabled));
			storeText(ConfigProperties.ETHERNET0_IPADDRESS_KEY, R.id.config_IPAddress);
			storeText(ConfigProperties.ETHERNET0_NETMASK_KEY, R.id.config_netmask);
			storeText(ConfigProperties.ETHERNET0_GATEWAY_KEY, R.id.config_gateway);
			config.setProperty(ConfigProperties.ETHERNET0_DHCP_DNS_OVERRIDE_KEY, "" + isChecked(R.id.config_DNS_specify));
			storeText(ConfigProperties.ETHERNET0_DNS_PRIMARY_SERVER_KEY, R.id.config_DNS_primary);
			storeText(ConfigProperties.ETHERNET0_DNS_SECONDARY_SERVER_KEY, R.id.config_DNS_secondary);
		}
		else if (pageLayout == R.layout.wlan_configure_layout)
		{
			storeText(ConfigProperties.WLAN_RS9110_SSID_KEY, R.id.config_WLANnetworkSSID);
			// The N radio decides the band, and any other state stores G.
			config.setProperty(ConfigProperties.WLAN_RS9110_BAND_KEY,
					isChecked(R.id.config_WLAN_band_n) ? ConfigProperties.WLAN_BAND_N : ConfigProperties.WLAN_BAND_G);
			storeText(ConfigProperties.WLAN_RS9110_CHANNEL_KEY, R.id.config_WLANchannel);
			// Checked radios are tried in the order WPA, WEP64, WEP128; if none of these is
			// checked, open is stored.
			config.setProperty(ConfigProperties.WLAN_RS9110_MODE_KEY,
					isChecked(R.id.config_WLAN_security_WPA) ? ConfigProperties.WLAN_MODE_WPA
					: isChecked(R.id.config_WLAN_security_WEP64) ? ConfigProperties.WLAN_MODE_WEP64
					: isChecked(R.id.config_WLAN_security_WEP128) ? ConfigProperties.WLAN_MODE_WEP128
					: ConfigProperties.WLAN_MODE_OPEN);
			storeText(ConfigProperties.WLAN_RS9110_PSK_KEY, R.id.config_WLANsecurityKey);
		}
		else
		{
			storeText(ConfigProperties.PPP0_APN_KEY, R.id.config_network_APN);
		}
	}

	/**
	 * Validates and stores the page shown, then sends the configuration to the peer and reports
	 * whether its answer holds what was sent.
	 */
	private void transmit()
	{
		// Validation runs before storing, so a rejected page leaves config unchanged.
		if (!validatePage()) return;
		storePage();
		// The local save comes before the connection check, so the edits stay stored on the device
		// even when the peer cannot be reached.
		config.storeLocally();
		final XMPPConnectionService service = XMPPConnectionService.getInstance();
		if (service == null || service.getXMPPConnection() == null)
		{
			Toast.makeText(this, R.string.console_not_connected, Toast.LENGTH_LONG).show();
			return;
		}
		// A snapshot taken on the UI thread, so the packet and the later comparison use the same
		// entries even if config changes while the worker waits.
		final Properties sent = new Properties();
		sent.putAll(config);
		final ProgressDialog dialog = Utils.createCancelableProgressDialog(this, null,
				getString(R.string.configure_saving_waiting), getString(R.string.cancel));
		dialog.show();
		// Sending and waiting block for up to eight seconds, so they run off the UI thread.
		new Thread()
		{
			public void run()
			{
				PropertiesPacket propertiesMessage = new PropertiesPacket();
				propertiesMessage.setFrom(XMPPConnectionService.localUser);
				propertiesMessage.setTo(XMPPConnectionService.remoteUser);
				propertiesMessage.setProperties(sent);
				// The collector is created before the packet is sent, so a fast reply cannot
				// arrive before anything collects it.
				PacketCollector collector = service.getXMPPConnection().createPacketCollector(
						new PacketTypeFilter(PropertiesPacket.class));
				service.sendPacket(propertiesMessage);
				// Waits at most 8000 ms and gives null on timeout. This also happens when
				// sendPacket dropped the packet because the connection was down.
				Packet response = collector.nextResult(8000);
				collector.cancel();
				// The cast holds because the filter passes only PropertiesPacket. The reply must
				// carry no error and contain every sent key with the same value, though extra keys
				// are allowed. For example, sent {a=1,b=2} against a reply {a=1,b=2,c=3} counts as
				// saved, but against {a=1,b=3} it counts as failed.
				boolean saved = response != null && ((PropertiesPacket) response).getError() == null
						&& ((PropertiesPacket) response).getProperties().entrySet().containsAll(sent.entrySet());
				final int result = saved ? R.string.configure_saving_saved : R.string.configure_saving_failed;
				// The dialog and Toast are touched only back on the UI thread, through the
				// handler.
				handler.post(new Runnable()
				{
					public void run()
					{
						dialog.cancel();
						Toast.makeText(ConfigureActivity.this, result, Toast.LENGTH_LONG).show();
					}
				});
			}
		}.start();
	}

	/**
	 * The id must name a RadioButton, or the cast throws.
	 */
	private void check(boolean checked, int id)
	{
		((RadioButton) findViewById(id)).setChecked(checked);
	}

	private boolean isChecked(int id)
	{
		return ((RadioButton) findViewById(id)).isChecked();
	}

	private void setText(String key, int id)
	{
		((EditText) findViewById(id)).setText(config.getProperty(key));
	}

	private String fieldText(int id)
	{
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	private void storeText(String key, int id)
	{
		config.setProperty(key, fieldText(id));
	}
}
