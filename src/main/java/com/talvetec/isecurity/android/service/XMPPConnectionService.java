/*
 * Runs the app's XMPP session. Each start command posts the ongoing status notification, makes the
 * image directory and, while no connection object exists, connects on a worker thread. connect
 * reads the stored credentials and server setting, opens the connection, and installs listeners
 * for connection events, incoming file transfers and AlertIQ packets; it then logs in through
 * authenticate. Connection state lives in static fields that screens read without an instance, and
 * setConnected passes changes on to the main screen's client. reconnect and shutdown tear the
 * connection down, and onDestroy calls shutdown before clearing the static instance.
 */
package com.talvetec.isecurity.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.talvetec.isecurity.android.AlertActivity;
import com.talvetec.isecurity.android.AlertFileTransferListener;
import com.talvetec.isecurity.android.ConfigProperties;
import com.talvetec.isecurity.android.CredentialsActivity;
import com.talvetec.isecurity.android.ImageFileTransferDispatcher;
import com.talvetec.isecurity.android.ImageStreamMonitorFileTransferListener;
import com.talvetec.isecurity.android.LocationActivity;
import com.talvetec.isecurity.android.MonitorActivity;
import com.talvetec.isecurity.android.MonitorFileTransferListener;
import com.talvetec.isecurity.android.PersistedProperties;
import com.talvetec.isecurity.android.R;
import com.talvetec.isecurity.android.VideoMonitorFileTransferListener;
import com.talvetec.isecurity.android.aJOrionMain;
import com.talvetec.xmpp.packet.AlertIQ;
import com.talvetec.xmpp.packet.AlertList;
import com.talvetec.xmpp.packet.Echo;
import com.talvetec.xmpp.packet.ImageIQ;
import com.talvetec.xmpp.packet.ImageList;
import com.talvetec.xmpp.packet.ListRequest;
import com.talvetec.xmpp.packet.Monitor;
import com.talvetec.xmpp.packet.NodeIQ;
import com.talvetec.xmpp.packet.Ping;
import com.talvetec.xmpp.packet.PositionPacket;
import com.talvetec.xmpp.packet.PropertiesPacket;
import com.talvetec.xmpp.packet.Signal;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;

import java.io.File;

/**
 * Background service that holds the XMPP connection to the server and, through it, to the Orion
 * peer. Screens reach it through getInstance(); aJOrionMain.xmppClient hears of state changes.
 */
public class XMPPConnectionService extends Service
{
	private static final String logTag = "aJOrion";

	/**
	 * The peer logs in with the same account under this resource.
	 */
	public static final String REMOTE_RESOURCE = "Orion";
	/**
	 * Used both as the XMPP service name of the connection and as the domain of both full
	 * addresses.
	 */
	public static final String SERVICE_DOMAIN = "gmail.com";
	private static final String NOTIFICATION_CHANNEL = "aJOrion";

	/**
	 * Set in onCreate and cleared in onDestroy, so callers get null while the service is not
	 * running and must check for it.
	 */
	private static XMPPConnectionService instance = null;

	public String name = "No Name Set";

	/**
	 * The user part, this client's full address and the peer's full address.
	 */
	public static String username, localUser, remoteUser;

	/**
	 * Rebuilt under external storage on every start command.
	 */
	public static File externalImageStore;

	/**
	 * 0 closed, 1 connected, 2 connecting, 4 authenticated, 5 failed
	 */
	private static int connectionState = 0;
	/**
	 * Follows the login result; setConnected, shutdown and the public setter write it.
	 */
	private static boolean chatConnected = false;
	/**
	 * Within this class, it is reset only in shutdown; otherwise it is written through
	 * setOrionEchoing.
	 */
	private static boolean orionEchoing = false;

	/**
	 * Null until connect builds it and again after shutdown; onStartCommand starts a connect only
	 * while it is null.
	 */
	private XMPPConnection connection;
	private String password, nickname;

	/**
	 * onCreate registers these listeners with the dispatcher under ALERT, MONITOR, IMAGESTREAM and
	 * VIDEO, and the dispatcher receives every incoming transfer request.
	 */
	private final AlertFileTransferListener alertFileTransferListener = new AlertFileTransferListener();
	private final MonitorFileTransferListener monitorFileTransferListener = new MonitorFileTransferListener();
	private final MonitorFileTransferListener imageStreamFileTransferListener = new ImageStreamMonitorFileTransferListener();
	private final MonitorFileTransferListener videoFileTransferListener = new VideoMonitorFileTransferListener();
	private final ImageFileTransferDispatcher dispatcher = new ImageFileTransferDispatcher();

	public static XMPPConnectionService getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		// Providers are registered before any connection, so incoming IQs with these element and
		// namespace pairs parse into the packet classes. The AlertIQ filter in connect depends on
		// this.
		registerProviders();
		dispatcher.put("ALERT", alertFileTransferListener);
		dispatcher.put("MONITOR", monitorFileTransferListener);
		dispatcher.put("IMAGESTREAM", imageStreamFileTransferListener);
		dispatcher.put("VIDEO", videoFileTransferListener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The intent is null when the system restarts this sticky service, hence the null check.
		Log.i(logTag, "XMPPConnectionService.onStartCommand() trigger " +
				(intent == null ? null : intent.getStringExtra("com.talvetec.isecurity.android.STARTUP_TRIGGER")));
		notify(aJOrionMain.XMPP_SERVICE_NOTIFICATION_ID, R.string.service_ticker, R.string.service_title,
				R.string.service_text, new Intent(this, aJOrionMain.class), true);
		externalImageStore = new File(Environment.getExternalStorageDirectory(), AlertFileTransferListener.IMAGE_DIRECTORY);
		// An existing directory is left as it is.
		externalImageStore.mkdirs();
		if (connection == null)
		{
			// Connecting does blocking network I/O, which Android does not allow on the main
			// thread that calls this method.
			new Thread()
			{
				public void run()
				{
					connect();
				}
			}.start();
		}
		// After killing the service, the system recreates it and calls this again with a null
		// intent.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new XMPPConnectionServiceBinder(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Disconnects and removes the status notification before getInstance starts returning
		// null.
		shutdown();
		instance = null;
	}

	/**
	 * Three providers are asked for their element name and namespace through an instance, which
	 * then also serves as the provider; the others use static accessors.
	 */
	private static void registerProviders()
	{
		ProviderManager pm = ProviderManager.getInstance();
		pm.addIQProvider(Echo.getElementName(), Echo.getNamespace(), new Echo());
		pm.addIQProvider(Ping.getElementName(), Ping.getNamespace(), new Ping());
		pm.addIQProvider(AlertIQ.getElementName(), AlertIQ.getNamespace(), new AlertIQ());
		pm.addIQProvider(AlertList.getElementName(), AlertList.getNamespace(), new AlertList());
		pm.addIQProvider(ImageIQ.getElementName(), ImageIQ.getNamespace(), new ImageIQ());
		pm.addIQProvider(NodeIQ.getElementName(), NodeIQ.getNamespace(), new NodeIQ());
		pm.addIQProvider(PositionPacket.getElementName(), PositionPacket.getNamespace(), new PositionPacket());
		pm.addIQProvider(PropertiesPacket.getElementName(), PropertiesPacket.getNamespace(), new PropertiesPacket());
		pm.addIQProvider(Signal.getElementName(), Signal.getNamespace(), new Signal());
		ImageList imageList = new ImageList();
		pm.addIQProvider(imageList.getElementName(), imageList.getNamespace(), imageList);
		ListRequest listRequest = new ListRequest();
		pm.addIQProvider(listRequest.getElementName(), listRequest.getNamespace(), listRequest);
		Monitor monitor = new Monitor();
		pm.addIQProvider(monitor.getElementName(), monitor.getNamespace(), monitor);
	}

	/**
	 * Reads the stored credentials and the server setting, connects and logs in.
	 */
	private synchronized void connect()
	{
		// Connecting (2) is visible to screens while the blocking steps below run; authenticate
		// holds the same lock, so the two never overlap.
		connectionState = 2;
		SharedPreferences props = getSharedPreferences(PersistedProperties.PRIVATE_PROPERTIES_FILE, MODE_PRIVATE);
		String[] credentials = CredentialsActivity.storedCredentials(props);
		username = credentials[0];
		password = credentials[1];
		nickname = credentials[2];
		localUser = username + "@" + SERVICE_DOMAIN + "/" + nickname;
		remoteUser = username + "@" + SERVICE_DOMAIN + "/" + REMOTE_RESOURCE;

		String host = props.getString(ConfigProperties.XMPP_SERVER_HOST_KEY, ConfigProperties.XMPP_SERVER_HOST_DEFAULT);
		// The stored port must be a decimal integer; otherwise parseInt throws out of connect.
		int port = Integer.parseInt(props.getString(ConfigProperties.XMPP_SERVER_PORT_KEY, ConfigProperties.XMPP_SERVER_PORT_DEFAULT));
		connection = new XMPPConnection(new ConnectionConfiguration(host, port, SERVICE_DOMAIN));
		try
		{
			connection.connect();
		}
		catch (XMPPException e)
		{
			Log.i(logTag, "XMPPConnectionService.connect() " + e);
			// A failed connect ends at state 5 with no listeners installed and no login.
			connectionState = 5;
			return;
		}
		connectionState = 1;
		// A close, normal or on error, sets state 0, and a successful automatic reconnection sets
		// 4; the other two callbacks leave the state alone.
		connection.addConnectionListener(new ConnectionListener()
		{
			public void connectionClosed()
			{
				setConnected(0, false);
			}

			public void connectionClosedOnError(Exception e)
			{
				setConnected(0, false);
			}

			public void reconnectingIn(int seconds)
			{
			}

			public void reconnectionSuccessful()
			{
				setConnected(4, true);
			}

			public void reconnectionFailed(Exception e)
			{
			}
		});
		// The listeners read each transfer to its end, and Smack delivers in-band data on the
		// thread that calls them, so each request is handed to the dispatcher on a thread of its own.
		new FileTransferManager(connection).addFileTransferListener(new FileTransferListener()
		{
			public void fileTransferRequest(final FileTransferRequest request)
			{
				new Thread()
				{
					public void run()
					{
						dispatcher.fileTransferRequest(request);
					}
				}.start();
			}
		});
		connection.addPacketListener(new PacketListener()
		{
			public void processPacket(Packet packet)
			{
				// The cast holds because the filter passes only AlertIQ packets, which the
				// provider registered in onCreate produces.
				alertReceived((AlertIQ) packet);
			}
		}, new PacketTypeFilter(AlertIQ.class));
		// The main screen's client receives the new connection only if it exists now.
		if (aJOrionMain.xmppClient != null) aJOrionMain.xmppClient.setConnection(connection);
		// Login comes last, so every listener is in place before the server delivers anything to
		// this session.
		authenticate();
	}

	/**
	 * Logs in on a connected connection that is not yet authenticated.
	 */
	public synchronized void authenticate()
	{
		try
		{
			// The nickname becomes the resource, matching localUser.
			connection.login(username, password, nickname);
			setConnected(4, true);
		}
		catch (Exception e)
		{
			Log.i(logTag, "XMPPConnectionService.authenticate() " + e);
			// Any login failure, whatever its exception type, gives state 5 and not connected.
			setConnected(5, false);
		}
	}

	private void setConnected(int state, boolean connected)
	{
		// Screens polling the static getters and the main client both see the same change.
		connectionState = state;
		chatConnected = connected;
		if (aJOrionMain.xmppClient != null) aJOrionMain.xmppClient.setChatConnected(connected);
	}

	/**
	 * Drops the connection, then connects and logs in again; returns when done.
	 */
	public void reconnect()
	{
		// The old connection is closed first, and connect then builds a fresh XMPPConnection with
		// fresh listeners. It blocks until login ends, so callers run this off the main thread, as
		// CredentialsActivity does.
		if (connection != null) connection.disconnect();
		connect();
	}

	/**
	 * Disconnects, clears the states and removes the notification.
	 */
	public void shutdown()
	{
		if (connection != null)
		{
			connection.disconnect();
			// Cleared so that the next start command connects again.
			connection = null;
		}
		connectionState = 0;
		chatConnected = false;
		orionEchoing = false;
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(aJOrionMain.XMPP_SERVICE_NOTIFICATION_ID);
	}

	/**
	 * An alert from the peer: a notification that opens its images, and with a location the
	 * location screen; the console logs it.
	 */
	private void alertReceived(AlertIQ alert)
	{
		// An alert with a location opens the location screen, and one without opens the alert
		// screen.
		Class<?> screen = alert.getLocation() != null ? LocationActivity.class : AlertActivity.class;
		Intent intent = new Intent(this, screen);
		// Both extras are set even when the location is null, and the receiving screen then reads
		// null.
		intent.putExtra("images", alert.getImages());
		intent.putExtra("location", alert.getLocation());
		// Every alert uses one notification id, so a new alert replaces the previous alert
		// notification.
		notify(aJOrionMain.XMPP_ALERT_NOTIFICATION_ID, R.string.alert_ticker, R.string.alert_title,
				R.string.alert_text, intent, false);
		aJOrionMain.addMessage(getString(R.string.alert_ticker) + " " + alert.getImages().length + " image(s)", true);
	}

	private void notify(int id, int ticker, int title, int text, Intent intent, boolean ongoing)
	{
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Creating a channel that already exists changes nothing beyond its name, so this can run
		// before every notification.
		manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
				getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		// Required to start an activity from the service, which is not an activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// An ongoing notification uses the status icon and stays until cancelled, while an alert
		// uses the alert icon and goes away when tapped. The notification id doubles as the
		// PendingIntent request code, so the status and alert intents stay apart, and
		// FLAG_UPDATE_CURRENT puts the newest extras into an existing one.
		Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(ongoing ? R.drawable.aj_status : R.drawable.aj_alert)
				.setTicker(getString(ticker))
				.setContentTitle(getString(title))
				.setContentText(getString(text))
				.setOngoing(ongoing)
				.setAutoCancel(!ongoing)
				.setContentIntent(PendingIntent.getActivity(this, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.build();
		manager.notify(id, notification);
	}

	public XMPPConnection getXMPPConnection()
	{
		return connection;
	}

	public void sendPacket(Packet packet)
	{
		// When not connected, the packet is dropped without notice, and callers waiting for a
		// reply, as ConfigureActivity does, time out.
		if (connection != null && connection.isConnected()) connection.sendPacket(packet);
	}

	public AlertFileTransferListener getAlertFileTransferListener()
	{
		return alertFileTransferListener;
	}

	public MonitorFileTransferListener getMonitorFileTransferListener()
	{
		return monitorFileTransferListener;
	}

	/**
	 * Hands the current monitor screen to each monitor listener before monitoring starts.
	 */
	public void refreshMonitorListener()
	{
		// The same screen instance goes to all three monitor-type listeners.
		MonitorActivity monitorActivity = MonitorActivity.getInstance();
		monitorFileTransferListener.setMonitorActivity(monitorActivity);
		imageStreamFileTransferListener.setMonitorActivity(monitorActivity);
		videoFileTransferListener.setMonitorActivity(monitorActivity);
	}

	/**
	 * Static, so screens read the state without needing the service instance.
	 */
	public static int getConnectionState()
	{
		return connectionState;
	}

	public static boolean isChatConnected()
	{
		return chatConnected;
	}

	public static void setChatConnected(boolean connected)
	{
		chatConnected = connected;
	}

	public static boolean isOrionEchoing()
	{
		return orionEchoing;
	}

	public static void setOrionEchoing(boolean echoing)
	{
		orionEchoing = echoing;
	}
}
