/*
 * Holds the device's network, update and user-credential settings as a Properties table whose
 * values are loaded from and saved to the app's private SharedPreferences. The single instance is
 * created when the class is initialised. Its constructor reads every network and update key,
 * falling back to the matching default constant, and reads the credentials through
 * updateCredentials. Callers change values with setProperty and persist them with storeLocally,
 * which writes the network and update keys back; store writes the whole table to a stream. Every
 * value is a String, including flags held as "true" or "false".
 */
package com.talvetec.isecurity.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * ConfigProperties
 *  
 *  Configuration properties backed by the application's private shared preferences.
 */
public class ConfigProperties extends Properties{
	
    private static final String logTag    = "aJOrion";
    
    /**
     * The single shared instance, returned by getConfigPropertiesInstance.
     */
    private static ConfigProperties configPropertiesInstance;
    
    static {
    	// Runs once at class initialisation, so the instance exists before any caller can ask for
    	// it. aJOrionMain.xmppClient must already be set by then, because the constructor reads
    	// preferences through it.
    	if (configPropertiesInstance == null) {
    		configPropertiesInstance = new ConfigProperties();
    	}
    }
   
    
    /**
     * Properties Keys for the Default Network Interface.
     */
    public final static String NETWORK_INTERFACE_ETHERNET0               = "Ethernet0";
    /**
     * The interface names double as key prefixes: the Ethernet0, WLAN_RS9110 and PPP0 keys below
     * each begin with the matching name.
     */
    public final static String NETWORK_INTERFACE_PPP0                    = "PPP0";
    public final static String NETWORK_INTERFACE_WLAN_RS9110             = "WLAN_RS9110";
    /**
     * Holds one of the three interface names above; it is Ethernet0 unless the preferences say
     * otherwise.
     */
    public final static String NETWORK_INTERFACE_DEFAULT_KEY             = "network.interface.default";
    public final static String NETWORK_INTERFACE_DEFAULT_DEFAULT         = NETWORK_INTERFACE_ETHERNET0;

    /**
     * Properties Keys for Automatic Update Configuration 
     */
    public final static String AUTOMATIC_UPDATE_ENABLE_KEY = "automatic.update.enable";
    /**
     * Flags are stored as the strings "true" or "false" because every value passes through
     * getString and setProperty.
     */
    public final static String AUTOMATIC_UPDATE_ENABLE_DEFAULT = "true";
    
    /**
     * Properties Keys and Default Values for Ethernet Configuration
     */
    public final static String ETHERNET0_IPADDRESS_KEY                  = "Ethernet0.ipaddress";
    public final static String ETHERNET0_IPADDRESS_DEFAULT              = "";
    public final static String ETHERNET0_NETMASK_KEY                    = "Ethernet0.netmask";
    public final static String ETHERNET0_NETMASK_DEFAULT                = "";
    public final static String ETHERNET0_GATEWAY_KEY                    = "Ethernet0.gateway";
    public final static String ETHERNET0_GATEWAY_DEFAULT                = "";
    public final static String ETHERNET0_DHCP_KEY                       = "Ethernet0.dhcp";
    public final static String ETHERNET0_DHCP_DEFAULT                   = "true";
    
    public final static String ETHERNET0_DHCP_DNS_OVERRIDE_KEY          = "Ethernet0.dhcp.dns.override";
    public final static String ETHERNET0_DHCP_DNS_OVERRIDE_DEFAULT      = "false";
    public final static String ETHERNET0_DNS_PRIMARY_SERVER_KEY         = "Ethernet0.dns.primary.server";
    public final static String ETHERNET0_DNS_PRIMARY_SERVER_DEFAULT     = "";
    public final static String ETHERNET0_DNS_SECONDARY_SERVER_KEY       = "Ethernet0.dns.secondary.server";
    public final static String ETHERNET0_DNS_SECONDARY_SERVER_DEFAULT   = "";
 
    
    /**
     * Properties Keys and Publicly Available Default Values for WLAN RS9110 Configuration
     */
    public final static String WLAN_RS9110_SSID_KEY                     = "WLAN_RS9110.ssid";
    public final static String WLAN_RS9110_SSID_DEFAULT                 = "";
    
    public final static String WLAN_RS9110_BAND_KEY                     = "WLAN_RS9110.band";
    /**
     * The two values this class defines for the band key; the default is G.
     */
    public final static String WLAN_BAND_G                              = "G";
    public final static String WLAN_BAND_N                              = "N";
    public final static String WLAN_RS9110_BAND_DEFAULT                 = WLAN_BAND_G;
    
    public final static String WLAN_RS9110_CHANNEL_KEY                  = "WLAN_RS9110.channel";
    /**
     * The channel defaults to the word "Auto" rather than a number, so this key can hold that
     * word.
     */
    public final static String WLAN_RS9110_CHANNEL_DEFAULT              = "Auto";
    
    public final static String WLAN_RS9110_MODE_KEY                     = "WLAN_RS9110.mode";
    /**
     * The four values this class defines for WLAN_RS9110_MODE_KEY; OPEN is the default.
     */
    public final static String WLAN_MODE_OPEN                           = "OPEN";
    public final static String WLAN_MODE_WEP64                          = "WEP64";
    public final static String WLAN_MODE_WEP128                         = "WEP128";
    public final static String WLAN_MODE_WPA                            = "WPA";
    public final static String WLAN_RS9110_MODE_DEFAULT                 = WLAN_MODE_OPEN;
    
    public final static String WLAN_RS9110_PSK_KEY                      = "WLAN_RS9110.psk";
    public final static String WLAN_RS9110_PSK_DEFAULT                  = "";
    
    public final static String WLAN_RS9110_DHCP_KEY                     = "WLAN_RS9110.dhcp";
    public final static String WLAN_RS9110_DHCP_DEFAULT                 = "true";
    
    public final static String WLAN_RS9110_DNS_KEY                      = "WLAN_RS9110.dns";
    public final static String WLAN_RS9110_DNS_DEFAULT                  = "true";
   
    /**
     * Properties Keys and Default Values for PPP0 Configuration
     */
    public final static String PPP0_APN_KEY                      		= "PPP0.apn";
    public final static String PPP0_APN_DEFAULT                  		= "";
    
    
    /** 
     * Orion Platform User Credentials
     */
    public final static String USER_CREDENTIALS_KEY                   	= "orion.credentials.group";
    /**
     * USER_CREDENTIALS_KEY holds one combined string, which updateCredentials passes to
     * CredentialsActivity.extractCredentials. When that returns an array, the name, password and
     * valid-flag keys are filled from it instead of from their own preference entries.
     */
    public final static String USER_CREDENTIALS_DEFAULT               	= "";
    public final static String USER_NAME_KEY                   			= "orion.user";
    public final static String USER_NAME_DEFAULT               			= "";
    public final static String USER_PASSWORD_KEY                   		= "orion.pw";
    public final static String USER_PASSWORD_DEFAULT               		= "";
    public final static String USER_CREDENTIALS_VALID_KEY               = "orion.credentials.valid";
    public final static String USER_CREDENTIALS_VALID_DEFAULT           = "CVU";
    
    public final static String USER_NICKNAME_KEY                   		= "orion.nickname";
    public final static String USER_NICKNAME_DEFAULT                    = "android";
    
    /**
     * XMPP server that the service connects to.
     */
    public final static String XMPP_SERVER_HOST_KEY                     = "xmpp.server.host";
    /**
     * Neither the host nor the port is read by init or written by storeLocally. getProperty
     * therefore returns null for them unless they are set on the table some other way.
     */
    public final static String XMPP_SERVER_HOST_DEFAULT                 = "talk.google.com";
    public final static String XMPP_SERVER_PORT_KEY                     = "xmpp.server.port";
    public final static String XMPP_SERVER_PORT_DEFAULT                 = "5222";
    
    
    /**
     * FIELD properties
     */
	private SharedPreferences privateProperties = null;

    
    private ConfigProperties() {
    	
    	super();
    	// Renaming the preferences file would start from an empty file, so every key would fall
    	// back to its default.
    	privateProperties = aJOrionMain.xmppClient.getSharedPreferences(PersistedProperties.PRIVATE_PROPERTIES_FILE, Context.MODE_PRIVATE);
    	// init must follow the assignment above, because it skips all loading when
    	// privateProperties is null.
    	init();
    }
    
    /**
     * Loads credentials first, then copies each network and update key from the preferences into
     * the table. Any key absent from the preferences takes its default constant. The result is
     * always true, since success is never changed.
     */
    private boolean init() {
    	
    	boolean success = true;
	    	
    	Log.i(logTag, "ConfigProperties.init()");
    	
    	// With no preferences object, every property, credentials included, stays unset, and
    	// getProperty returns null for each one.
    	if(privateProperties != null) {
    		updateCredentials();
    		// Each getString call falls back to its paired default. A fresh install therefore
    		// starts with Ethernet0 as the default interface, DHCP "true" on Ethernet0, WLAN band
    		// G, channel "Auto", mode OPEN and automatic update "true".
    		setProperty(ETHERNET0_IPADDRESS_KEY, privateProperties.getString(ETHERNET0_IPADDRESS_KEY,ETHERNET0_IPADDRESS_DEFAULT));
    		setProperty(ETHERNET0_NETMASK_KEY, privateProperties.getString(ETHERNET0_NETMASK_KEY,ETHERNET0_NETMASK_DEFAULT));
    		setProperty(ETHERNET0_GATEWAY_KEY, privateProperties.getString(ETHERNET0_GATEWAY_KEY,ETHERNET0_GATEWAY_DEFAULT));
    		setProperty(ETHERNET0_DHCP_KEY, privateProperties.getString(ETHERNET0_DHCP_KEY,ETHERNET0_DHCP_DEFAULT));
    		setProperty(ETHERNET0_DHCP_DNS_OVERRIDE_KEY, privateProperties.getString(ETHERNET0_DHCP_DNS_OVERRIDE_KEY,ETHERNET0_DHCP_DNS_OVERRIDE_DEFAULT));
    		setProperty(ETHERNET0_DNS_PRIMARY_SERVER_KEY, privateProperties.getString(ETHERNET0_DNS_PRIMARY_SERVER_KEY,ETHERNET0_DNS_PRIMARY_SERVER_DEFAULT));
    		setProperty(ETHERNET0_DNS_SECONDARY_SERVER_KEY, privateProperties.getString(ETHERNET0_DNS_SECONDARY_SERVER_KEY,ETHERNET0_DNS_SECONDARY_SERVER_DEFAULT));
    		
    		setProperty(WLAN_RS9110_SSID_KEY, privateProperties.getString(WLAN_RS9110_SSID_KEY,WLAN_RS9110_SSID_DEFAULT));
    		setProperty(WLAN_RS9110_BAND_KEY, privateProperties.getString(WLAN_RS9110_BAND_KEY,WLAN_RS9110_BAND_DEFAULT));
    		setProperty(WLAN_RS9110_CHANNEL_KEY, privateProperties.getString(WLAN_RS9110_CHANNEL_KEY,WLAN_RS9110_CHANNEL_DEFAULT));
    		setProperty(WLAN_RS9110_MODE_KEY, privateProperties.getString(WLAN_RS9110_MODE_KEY,WLAN_RS9110_MODE_DEFAULT));
    		setProperty(WLAN_RS9110_PSK_KEY, privateProperties.getString(WLAN_RS9110_PSK_KEY,WLAN_RS9110_PSK_DEFAULT));
    		setProperty(WLAN_RS9110_DHCP_KEY, privateProperties.getString(WLAN_RS9110_DHCP_KEY,WLAN_RS9110_DHCP_DEFAULT));
    		setProperty(WLAN_RS9110_DNS_KEY, privateProperties.getString(WLAN_RS9110_DNS_KEY,WLAN_RS9110_DNS_DEFAULT));
    		
    		setProperty(PPP0_APN_KEY, privateProperties.getString(PPP0_APN_KEY,PPP0_APN_DEFAULT));
    		 
    		
    		setProperty(AUTOMATIC_UPDATE_ENABLE_KEY, privateProperties.getString(AUTOMATIC_UPDATE_ENABLE_KEY,AUTOMATIC_UPDATE_ENABLE_DEFAULT));
    		setProperty(NETWORK_INTERFACE_DEFAULT_KEY, privateProperties.getString(NETWORK_INTERFACE_DEFAULT_KEY,NETWORK_INTERFACE_DEFAULT_DEFAULT));
    	
    	}

    	
    return success;
    }
    
    
    
    /**
     * When CredentialsActivity.extractCredentials returns an array, this fills the name, password
     * and valid-flag properties from its elements 0, 1 and 2, in that order. Otherwise it reads
     * the three separate preference keys with their defaults. Because it overwrites those
     * in-memory properties, any value set for them through setProperty is replaced each time this
     * runs.
     */
    private void updateCredentials() {
    	
    	String groupString = null;
    	
    	if(privateProperties != null) {
    		// A missing key gives "" here. Only a null preferences object passes null to
    		// extractCredentials.
    		groupString = privateProperties.getString(USER_CREDENTIALS_KEY,"");
    	} 
    	
    	String[] extracts = CredentialsActivity.extractCredentials(groupString);
    	
    	if(extracts != null) {
    		setProperty(USER_NAME_KEY, extracts[0]);
    		setProperty(USER_PASSWORD_KEY, extracts[1]);
    		setProperty(USER_CREDENTIALS_VALID_KEY, extracts[2]);
    	} else {
    		// Each separate key falls back to its own default, so empty preferences give an empty
    		// name and password.
    		setProperty(USER_NAME_KEY, privateProperties.getString(USER_NAME_KEY,USER_NAME_DEFAULT));
        	setProperty(USER_PASSWORD_KEY, privateProperties.getString(USER_PASSWORD_KEY,USER_PASSWORD_DEFAULT));
        	setProperty(USER_CREDENTIALS_VALID_KEY, privateProperties.getString(USER_CREDENTIALS_VALID_KEY,USER_CREDENTIALS_VALID_DEFAULT));
    	}
    	
    	
    	
    	// The nickname is read after either credential branch, with "android" as the fallback.
    	setProperty(USER_NICKNAME_KEY, privateProperties.getString(USER_NICKNAME_KEY,USER_NICKNAME_DEFAULT));

    }
    
    /**
     * Refreshes the credentials from the preferences, then writes the network and update keys
     * back. Credential and nickname keys are not written here, so they persist only through
     * whatever writes them into the preferences. commit() writes synchronously on the calling
     * thread.
     */
    public void storeLocally() {
    	updateCredentials();

    	if(privateProperties != null) {
    		SharedPreferences.Editor propsEditor = privateProperties.edit();
    		propsEditor.putString(ETHERNET0_IPADDRESS_KEY, getProperty(ETHERNET0_IPADDRESS_KEY));
    		propsEditor.putString(ETHERNET0_NETMASK_KEY, getProperty(ETHERNET0_NETMASK_KEY));
    		propsEditor.putString(ETHERNET0_GATEWAY_KEY, getProperty(ETHERNET0_GATEWAY_KEY));
    		propsEditor.putString(ETHERNET0_DHCP_KEY, getProperty(ETHERNET0_DHCP_KEY));
    		propsEditor.putString(ETHERNET0_DHCP_DNS_OVERRIDE_KEY, getProperty(ETHERNET0_DHCP_DNS_OVERRIDE_KEY));
    		propsEditor.putString(ETHERNET0_DNS_PRIMARY_SERVER_KEY, getProperty(ETHERNET0_DNS_PRIMARY_SERVER_KEY));
    		propsEditor.putString(ETHERNET0_DNS_SECONDARY_SERVER_KEY, getProperty(ETHERNET0_DNS_SECONDARY_SERVER_KEY));
    		
    		propsEditor.putString(WLAN_RS9110_SSID_KEY, getProperty(WLAN_RS9110_SSID_KEY));
    		propsEditor.putString(WLAN_RS9110_BAND_KEY, getProperty(WLAN_RS9110_BAND_KEY));
    		propsEditor.putString(WLAN_RS9110_CHANNEL_KEY, getProperty(WLAN_RS9110_CHANNEL_KEY));
    		propsEditor.putString(WLAN_RS9110_MODE_KEY, getProperty(WLAN_RS9110_MODE_KEY));
    		propsEditor.putString(WLAN_RS9110_PSK_KEY, getProperty(WLAN_RS9110_PSK_KEY));
    		propsEditor.putString(WLAN_RS9110_DHCP_KEY, getProperty(WLAN_RS9110_DHCP_KEY));
    		propsEditor.putString(WLAN_RS9110_DNS_KEY, getProperty(WLAN_RS9110_DNS_KEY));
    		
    		propsEditor.putString(PPP0_APN_KEY, getProperty(PPP0_APN_KEY));
    		
    		propsEditor.putString(AUTOMATIC_UPDATE_ENABLE_KEY, getProperty(AUTOMATIC_UPDATE_ENABLE_KEY));
    		propsEditor.putString(NETWORK_INTERFACE_DEFAULT_KEY, getProperty(NETWORK_INTERFACE_DEFAULT_KEY));
    		
    		
    		
    		propsEditor.commit();
    	}
    }
    

	/**
	 * Never null once the class has initialised, since the static block creates the instance.
	 */
	public static ConfigProperties getConfigPropertiesInstance() {
		return configPropertiesInstance;
	}
	
	/**
	 * Synchronized like the Properties.store it wraps. Credentials are refreshed first, so the
	 * stream holds the values currently derived from the preferences, password included.
	 */
	public synchronized void store(OutputStream out, String comments) throws IOException {
	  updateCredentials();
      super.store(out, comments);
              
              
	}
	
}
