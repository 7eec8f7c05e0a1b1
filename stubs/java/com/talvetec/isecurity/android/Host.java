// STAND-IN for Android's own part (the host) under Robolectric, for the start and the tests.
package com.talvetec.isecurity.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;


import com.talvetec.stubs.OrionPeer;
import com.talvetec.isecurity.android.service.XMPPConnectionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * STAND-IN for Android's own part under Robolectric, for the start and the tests: it brings up
 * the stand-in server and the peer, and does what Android does when the app starts, stops or binds
 * its service, and when a user opens a menu or a started screen. Nothing more.
 */
public class Host
{
	public static OrionPeer peer;
	private static String[] peerOptions;
	private static ServiceController<XMPPConnectionService> service;
	private static int startId = 0;
	private static final Map<Activity, Menu> menus = new WeakHashMap<Activity, Menu>();
	private static final Map<Activity, ActivityController<?>> screens = new WeakHashMap<Activity, ActivityController<?>>();

	/**
	 * Starts the stand-in server (stubs/server.sh) and the peer with the given options and an image
	 * folder of its own, unless a peer with those options runs.
	 */
	public static OrionPeer startServerAndPeer(String... options) throws Exception
	{
		Process server = new ProcessBuilder("bash", "stubs/server.sh").inheritIO().start();
		if (server.waitFor() != 0) throw new IllegalStateException("the stand-in server did not start");
		if (peer != null && !Arrays.equals(options, peerOptions))
		{
			peer.stop();
			peer = null;
		}
		if (peer == null)
		{
			peerOptions = options;
			String[] all = new String[options.length + 1];
			System.arraycopy(options, 0, all, 1, options.length);
			all[0] = "--images=" + Files.createTempDirectory("peer-images");
			peer = new OrionPeer(all);
			peer.start();
		}
		return peer;
	}

	/**
	 * The settings a user of this machine gives: the server at 127.0.0.1 and the account.
	 */
	public static void settings(String user, String password)
	{
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(PersistedProperties.PRIVATE_PROPERTIES_FILE, Context.MODE_PRIVATE).edit()
			.putString(ConfigProperties.XMPP_SERVER_HOST_KEY, "127.0.0.1")
			.putString(ConfigProperties.USER_NAME_KEY, user)
			.putString(ConfigProperties.USER_PASSWORD_KEY, password)
			.commit();
	}

	/**
	 * Launches the main screen with the service set to start, as a user who started it before
	 * finds it, and waits until the service has logged in.
	 */
	public static aJOrionMain launchConnected(String... peerOptions) throws Exception
	{
		startServerAndPeer(peerOptions);
		settings("orion", "secret");
		RuntimeEnvironment.getApplication().getSharedPreferences(PersistedProperties.PRIVATE_PROPERTIES_FILE,
				Context.MODE_PRIVATE).edit().putBoolean("orion.start.service", true).commit();
		aJOrionMain main = launch();
		// The user waits until the main screen shows the connection: its menu items are enabled.
		if (!waitFor(() -> XMPPConnectionService.getConnectionState() == 4 && menuItem(main, R.id.settings).isEnabled(), 20000))
		{
			throw new IllegalStateException("the service did not log in");
		}
		return main;
	}

	/**
	 * Launches the main screen as the launcher does.
	 */
	public static aJOrionMain launch()
	{
		// A new run of the app: the service of an earlier run in this process is gone.
		if (XMPPConnectionService.getInstance() != null) service.destroy();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		// Binding with flags 0 delivers nothing until the service runs; hostServices delivers it.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(component());
		ActivityController<aJOrionMain> main = Robolectric.buildActivity(aJOrionMain.class).setup();
		hostServices();
		return main.get();
	}

	private static ComponentName component()
	{
		return new ComponentName(RuntimeEnvironment.getApplication(), XMPPConnectionService.class);
	}

	/**
	 * Android's part for the service: creates and starts it when the app starts it, lists it as
	 * running, hands its binder to the main screen that bound to it, and destroys it when stopped.
	 */
	public static void hostServices()
	{
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			if (XMPPConnectionService.getInstance() == null)
			{
				service = Robolectric.buildService(XMPPConnectionService.class, intent).create();
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				info.service = component();
				shadowOf(manager).setServices(Collections.singletonList(info));
				IBinder binder = service.get().onBind(intent);
				if (aJOrionMain.xmppClient != null) aJOrionMain.xmppClient.onServiceConnected(component(), binder);
			}
			service.startCommand(0, ++startId);
		}
		while (shadowOf(app).getNextStoppedService() != null)
		{
			if (XMPPConnectionService.getInstance() != null) service.destroy();
			shadowOf(manager).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
		}
	}

	/**
	 * Runs the main looper and the host's part until the condition holds or the time is up.
	 */
	public static boolean waitFor(BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			hostServices();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try
			{
				Thread.sleep(1);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
	}

	/**
	 * The options menu as the user sees it: created once per screen.
	 */
	public static MenuItem menuItem(Activity activity, int id)
	{
		// The main screen keeps the menu that the framework created for its action bar.
		Menu menu = activity instanceof aJOrionMain ? ((aJOrionMain) activity).mainMenu : menus.get(activity);
		if (menu == null)
		{
			menu = new RoboMenu(activity);
			activity.onCreateOptionsMenu(menu);
			menus.put(activity, menu);
		}
		return menu.findItem(id);
	}

	/**
	 * Presses a menu item when it is enabled; returns whether it was.
	 */
	public static boolean press(Activity activity, int id)
	{
		MenuItem item = menuItem(activity, id);
		if (!item.isEnabled()) return false;
		activity.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Opens the screen that the app started last, if it is of the given class.
	 */
	public static <T extends Activity> T opened(Class<T> screen, long millis)
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent[] started = new Intent[1];
		if (!waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
				&& started[0].getComponent() != null
				&& started[0].getComponent().getClassName().equals(screen.getName()), millis))
		{
			return null;
		}
		ActivityController<T> controller = Robolectric.buildActivity(screen, started[0]).setup();
		screens.put(controller.get(), controller);
		return controller.get();
	}

	/**
	 * The user leaves a screen that opened() opened.
	 */
	public static void leave(Activity screen)
	{
		screens.get(screen).pause().stop().destroy();
	}
}
