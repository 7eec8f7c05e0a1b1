/*
 * Runs the main screen that keeps XMPPConnectionService in step with the persisted
 * "orion.start.service" preference, and shows network and Orion status icons plus a
 * connection-progress toast. onCreate starts or stops the service to match the preference, binds
 * to it and builds the button listeners. onStart inflates the layout, attaches those listeners and
 * may start a thread that polls the service's connection state into a toast. Menu actions that
 * need the remote end go through checkTargetConnection, which sends Echo packets on a worker
 * thread and opens the chosen screen on the UI thread only after a reply without an error. Status
 * is kept in static flags that the service side changes through xmppClient and the setters, and
 * status icon and toast updates are posted to the handler.
 */
package com.talvetec.isecurity.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetec.isecurity.android.service.XMPPConnectionService;
import com.talvetec.isecurity.android.service.XMPPConnectionServiceBinder;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import com.talvetec.xmpp.packet.Echo;

import java.util.List;

/*
 * This class starts an activity for the user
 * interface
 * 
 * Background processing is handled by the
 * XMPPConnectionService.
 */	

public class aJOrionMain extends Activity implements ServiceConnection
{				
	
	/*
	 * Used as reference to persist properties. 
	 */
	SharedPreferences privateProperties;

	/*
	 * References activity class instance
	 * Use xmppClient to reference process or methods
	 * external to this class
	 */
	public static aJOrionMain xmppClient = null;
	
	/*
	 * Used as reference for configuring the service.
	 */
	Intent serviceIntent;

	/*
	 * result is logged when the service is toggled.
	 */
	boolean result = false, startService;

	/*
	 * Used for audible notification playback.
	 */
	MediaPlayer mediaPlayer;

	Bitmap testImageBitmap = null;

	/*
	 * Used to start and stop the service.
	 */
	private static Button serviceButton, refreshButton;
	/**
	 * Static so the listeners built in onCreate can be attached again by each later onStart, which
	 * inflates a fresh layout with new buttons.
	 */
	private static View.OnClickListener serviceListener, refreshListener;
	
	/*
	 * Used to confirm binding to the XMPPConnectionService 
	 */
	private boolean boundToService = false;
		
	/*
	 * Constants that represent actions 
	 * selected from the menu.
	 */
	private static final int SETTINGS = 1;
	/**
	 * These task codes are passed from onOptionsItemSelected through checkTargetConnection and
	 * matched again in the echo thread's switch to choose which screen to open.
	 */
	private static final int MONITORING = 2;
	private static final int LIST_ALERTS = 3;
	private static final int LIST_IMAGES = 4;
	private static final int LIST_NODES = 5;
	private static final int PSOC = 6;
	
	/**
	 * These are looked up from the options menu once it exists and stay null until then, which is
	 * why updateStatusIcons checks each one before enabling it.
	 */
	MenuItem monitorMenuItem,
	         settingsMenuItem,
	         listAlertsMenuItem,
	         listImagesMenuItem,
	         listNodesMenuItem,
	         stopServiceMenuItem;

	/*
	 * Helper to display messages sent from various threads.
	 */
	final Handler handler = new Handler();

	/*
	 * Used to track the state of the service.
	 * XMPPConnectionService is running?
	 * 
	 */
	private static boolean isServiceRunning = false;

	/*
	 * Used to track the state of the service.
	 * XMPPConnection is opened?
	 */
	private static boolean isChatConnected = false;	
	/**
	 * Set to true when an Echo reply without an error comes back, and read by updateStatusIcons to
	 * pick the Orion check mark.
	 */
	private static boolean isOrionEchoing = false;

	String pingText = "Ping";

	/*
	 * LogTag for identification in Android log messages.
	 */
	private static final String logTag = "aJOrion";

	/*
	 * Flip for additional messages sent to Android log.
	 */
	public static final boolean VERBOSE_DEBUG = true;	

	/*
	 * Notification ids.
	 */
	public static final int XMPP_SERVICE_NOTIFICATION_ID = 1;
	/**
	 * Notification ids that are public constants, so code outside this activity can use them.
	 */
	public static final int XMPP_ALERT_NOTIFICATION_ID = 4;

	//Static so that other classes can switch the connection toast off
	public static boolean showConnectionToast = true;

	/**
	 * Last connection state shown in the toast. onStart sets it to 99, which matches no case in
	 * updateToastMessage, so the first polled state counts as a change and is shown.
	 */
	private static int currentConnectionState = 0;
	/**
	 * Created in onStart and reused by updateToastMessage, which changes its text and duration
	 * instead of making a new toast each time.
	 */
	Toast connectionToast;

	/**
	 * These views are looked up in onStart and used by updateStatusIcons without null checks, so
	 * the status refresh depends on onStart having run first.
	 */
	private TextView networkStatusTextView;
	private TextView orionStatusTextView;
	private ImageView networkStatusImageView;
	private ImageView orionStatusImageView;	
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(logTag, "aJOrionMain.onCreateOptionsMenu()");
		MenuInflater inflater = getMenuInflater();
		
		// Inflates the menu resource only when no menu has been kept yet. Either way the menu
		// passed in is kept and its items are looked up again.
		if (mainMenu == null) {
			inflater.inflate(R.menu.menu, menu);	 
		} else {
			System.out.println("aJOrionMain.onCreateOptionsMenu() mainMenu not null");
		 }

		 mainMenu = menu;
		 // Items that need the XMPP session start enabled or disabled from the current
		 // isChatConnected flag. Later changes reach them through updateStatusIcons.
		 monitorMenuItem = mainMenu.findItem(R.id.monitor_mode);
		 monitorMenuItem.setEnabled(isChatConnected);
		 settingsMenuItem = mainMenu.findItem(R.id.settings);
		 settingsMenuItem.setEnabled(isChatConnected);
		 listAlertsMenuItem = mainMenu.findItem(R.id.list_alerts);
		 listAlertsMenuItem.setEnabled(isChatConnected);
		 listImagesMenuItem = mainMenu.findItem(R.id.list_images);
		 listImagesMenuItem.setEnabled(isChatConnected);
		 listNodesMenuItem = mainMenu.findItem(R.id.list_nodes);
		 listNodesMenuItem.setEnabled(isChatConnected);
	     
		 // Keeps the startService field in step with the persisted preference that onCreate and
		 // doStopService use to decide whether the service should run.
		 startService = privateProperties.getBoolean("orion.start.service", false);

	     return true;
	 }
	 
	/**
	  * Called when menu optionsitem is selected on mobile device.
	  */
	  public boolean onOptionsItemSelected(MenuItem item) {

		  boolean result = true;      

		  // Console, configure and credentials open their screens directly. Settings, monitoring,
		  // the three lists and PSOC first need a working echo round trip through
		  // checkTargetConnection. Unknown ids go to the superclass, and that result is returned.
		  switch (item.getItemId()) {
		  case R.id.console: 
			  doConsole();
			  break;
		  case R.id.settings:
			  checkTargetConnection(SETTINGS);
			  break;
		  case R.id.configure:
			  doConfigure();
			  break;
		  case R.id.set_credentials:
			  doCredentials();
			  break;
		  case R.id.monitor_mode: 
			  checkTargetConnection(MONITORING);
			  break;
		  case R.id.list_alerts:
			  checkTargetConnection(LIST_ALERTS);
			  break;
		  case R.id.list_images:
			  checkTargetConnection(LIST_IMAGES);
			  break;
		  case R.id.list_nodes:
			  checkTargetConnection(LIST_NODES);
			  break;
		  case R.id.psoc:
			  checkTargetConnection(PSOC);
			  break;
		  default:
			  result = super.onOptionsItemSelected(item);
		  }
		  return result;
	  }
       
      /*
       * Specify the xml file containing the main view.
       * (non-Javadoc)
       * @see android.app.Activity#onStart()
       * Updates system version in lower left hand corner of main view GUI.
       */
      protected void onStart() {
    	  super.onStart(); 
          Log.i(logTag, "aJOrionMain.onStart() showConnectionToast? " + showConnectionToast);
          
      // The layout is inflated on every start and kept in the static viewInstance, so the buttons
      // and views found below belong to this newest layout.
      viewInstance = View.inflate(this, R.layout.main, null);          
 	  setContentView(viewInstance);  
    	  
    	  if ((serviceButton = (Button) findViewById(R.id.service)) != null) 
    	  {    		       			  
    		  serviceButton.setOnClickListener(serviceListener);
    	  } 
    	  else 
    	  {
    		  Log.i(logTag, "aJOrionMain.onStart() serviceButton instance is null");
    	  }
    	  
    	  if ((refreshButton = (Button) findViewById(R.id.reconnect)) != null) 
    	  {    		    			  
    		  refreshButton.setOnClickListener(refreshListener);
    	  } 
    	  else 
    	  {
    		  Log.i(logTag, "aJOrionMain.onStart() refreshButton instance is null "); 
    	  }
    	  
    	  networkStatusImageView = ((ImageView) findViewById(R.id.networkStatusIcon));
    	  orionStatusImageView = ((ImageView) findViewById(R.id.orionStatusIcon));
    	   	  
    	  networkStatusTextView = ((TextView) findViewById(R.id.networkStatusText));
    	  orionStatusTextView = ((TextView) findViewById(R.id.orionStatusText));
    	  
    	  // The flags are copied from the service only while its instance exists. Otherwise the
    	  // values set earlier stay in place.
    	  if (XMPPConnectionService.getInstance() != null)
    	  {
    		  isChatConnected = XMPPConnectionService.isChatConnected();
    		  isOrionEchoing = XMPPConnectionService.isOrionEchoing();
    	  }
    	  
    	  // Called after the views above are found, because the posted refresh uses them directly.
    	  updateStatusIcons();
    	  
    	  PackageManager packageManager = getPackageManager();
    	    	        
    	  // The version text is filled from this package's version name. If the package lookup
    	  // fails, the exception is swallowed and the text stays as the layout set it.
    	  try 
    	  {
    		  PackageInfo packageInfo = packageManager.getPackageInfo("com.talvetec.isecurity.android", 0);
    		  String versionName = packageInfo.versionName;
    		  TextView versionText = (TextView) findViewById(R.id.versionName);
    		  versionText.setText(versionName);
    	  }
    	  catch (PackageManager.NameNotFoundException nnfe) 
    	  {

    	  }    	  
    	           	  
    	  Log.i(logTag, "aJOrionMain.onStart() XMPPConnectionService.getConnectionState() " + XMPPConnectionService.getConnectionState());    	  
    	              
    	  // state 4: authenticated
    	  if (XMPPConnectionService.getConnectionState() != 4
    		  && showConnectionToast && isServiceRunning)
    	  {  
    		  currentConnectionState = 99;
    		  connectionToast = Toast.makeText(this,
	            	  R.string.credentials_authenticating,
	            	  Toast.LENGTH_SHORT);
    		  connectionToast.show();
    		  
	          // The thread polls the connection state about every 500 ms while the service is
	          // marked running. It ends when showConnectionToast turns false, which onPause or an
	          // authenticated or failed state sets, or when the state reaches 4. For example, a
	          // state of 2 is shown as connecting; once it becomes 4 the toast says authenticated
	          // and the thread returns.
	          Thread toastThread = new Thread()
	          {
	              @Override
	              public void run()
	              {
	                  while (isServiceRunning)
	                  {
	                      if (!showConnectionToast)
	                      {
	                          Log.i(logTag, "aJOrionMain$toastThread.run()" +
	                                        " showConnectionToast? " +
	                                        showConnectionToast);
	                          return;
	                      }	                            
	                      // Reading the state both before and after the sleep lets a change during
	                      // the pause show without waiting for the next loop. updateToastMessage
	                      // skips values that have not changed.
	                      updateToastMessage(XMPPConnectionService.getConnectionState());
	                      try
	                      {
	                          sleep(500);
	                      }
	                      catch (InterruptedException ignored)
	                      {
	                      }
	                      updateToastMessage(XMPPConnectionService.getConnectionState());
	                      if (XMPPConnectionService.getConnectionState() == 4)
	                      {
	                          return;
	                      }
	                  }
	                  Log.i(logTag, "aJOrionMain$toastThread.run()" +
	                                " isServiceRunning? " +
	                                isServiceRunning);
	              }
	          };
	          if (showConnectionToast && isServiceRunning)
	          {
	              toastThread.start();
	          }	         
    	  }
    	  
      }     
      
      private void updateToastMessage(int connectionState)
      {
          // Polled updates use the long toast duration.
          updateToastMessage(connectionState, Toast.LENGTH_LONG);
      }

      private void updateToastMessage(final int connectionState, final int toastLength)
      {
          // The new state is recorded on the calling thread before the UI work is posted, so
          // repeated polls of the same state post nothing more. For example, polls returning 2, 2,
          // 4 post two updates.
          if (connectionState != currentConnectionState)
          {
              currentConnectionState = connectionState;
              handler.post(new Runnable()
              {
                  public void run()
                  {
                      // 0 closed, 1 connected, 2 connecting, 4 authenticated, 5 failed
                      switch (connectionState)
                      {
                          case 0:
                              connectionToast
	                                   .setText(R.string.credentials_not_connected);
                              break;
                          case 1:
                              connectionToast
    	                              .setText(R.string.credentials_connected);
                              break;
                          case 2:
                              connectionToast
    	                               .setText(R.string.credentials_connecting);
                              break;
                          case 4:
                              connectionToast
    	                              .setText(R.string.credentials_authenticated);
                              // Authenticated and failed are the final states for the toast.
                              // Clearing the flag makes the polling thread exit at its next check.
                              showConnectionToast = false;
                              break;
                          case 5:
                              connectionToast
	                                   .setText(R.string.credentials_failed);
                              showConnectionToast = false;
                              break;
                          default:
                              connectionToast
	                                   .setText(R.string.credentials_not_connected);
                      }
                      // The toast is shown again after each text change so the new message is
                      // visible.
                      connectionToast.setDuration(toastLength);
                      connectionToast.show();
                  }
              });
          }
      }
      
      /**
       * Called when a configuration change occurs.
       * 
       * @param newConfig the config of the main activity
       */
      @Override
      public void onConfigurationChanged(Configuration newConfig)
      {
          super.onConfigurationChanged(newConfig);
          Log.i(logTag, "aJOrionMain.onConfigurationChanged()");
      }
      
      /**
       * Called when app is created on Android device.
       * @param icicle current running state.
       */
      public void onCreate(Bundle icicle) {
          super.onCreate(icicle);         
    	  
    	  // The static reference gives the worker threads, dialogs and other classes a way to
    	  // reach the current activity instance.
    	  xmppClient = this;
    	  
    	  // The sonar sound is loaded here. onDestroy releases the player.
    	  mediaPlayer= MediaPlayer.create(this, R.raw.sonar);
    	  mediaPlayer.setVolume(1, 1);
    	          	     
  		// Properties
    	  
          privateProperties = xmppClient.getSharedPreferences(PersistedProperties.PRIVATE_PROPERTIES_FILE,
                  Context.MODE_PRIVATE);	
          
          /*
           * Check to see if there is a running XMPPConnectionService background Thread.
           */
          isServiceRunning = checkForService(this);             
    		           
          // Reconciles the preference with reality. When the preference says start and the service
          // is not running, it is started with a UI startup trigger extra. When the service is
          // running and the preference says off, it is stopped. When both agree, nothing changes.
          if(!isServiceRunning && privateProperties.getBoolean("orion.start.service", false))
          {    
        	  serviceIntent = new Intent(this, com.talvetec.isecurity.android.service.XMPPConnectionService.class);
        	  serviceIntent.putExtra("com.talvetec.isecurity.android.STARTUP_TRIGGER", "UI");
        	  startService (serviceIntent);
        	  isServiceRunning = true;
        	  
          }
          else if (isServiceRunning && !privateProperties.getBoolean("orion.start.service", false))
          {
        	  serviceIntent = new Intent(this, com.talvetec.isecurity.android.service.XMPPConnectionService.class);      	  
        	  stopService (serviceIntent);
        	  isServiceRunning = false;

          }
          
          isChatConnected = XMPPConnectionService.isChatConnected();
          
          /*
           * Connect to the XMPPConnectionService background process.
           */ 
          Intent intent = new Intent(this,
        		  XMPPConnectionService.class);
        	
		  // Flags of 0 mean the bind does not create the service. onServiceConnected fires only
		  // once the service runs, whether started above or later.
		  boundToService = this.bindService(intent, this, 0);
        	
    	  Log.i(logTag, "aJOrionMain.onCreate() isServiceRunning? " + isServiceRunning);
    	  Log.i(logTag, "aJOrionMain.onCreate() isChatConnected? " + isChatConnected);
    	  Log.i(logTag, "aJOrionMain.onCreate() bound to XMPPConnectionService? " + boundToService);
    	  Log.i(logTag, "aJOrionMain.onCreate() XMPPConnectionService instance? " +
    			  (XMPPConnectionService.getInstance() != null));
                    
           serviceListener = new View.OnClickListener() {                       

        	   public void onClick(View v) {                	  
        		   Log.i(logTag, "aJOrionMain#OnClickListener() serviceListener" );	   
        		   
        		   // Stopping a running service asks for confirmation first. When the service is
        		   // not running, doStopService is called directly and, because it toggles the
        		   // state, it starts the service.
        		   if (isServiceRunning){
        			   
        		   AlertDialog.Builder b = new AlertDialog.Builder(aJOrionMain.xmppClient);

        		   b.setTitle("Are you sure you want to stop the service?");

        		   b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        			   
       				   public void onClick(DialogInterface dialog, int whichButton) {
	     		   
  		         		   doStopService(); 
  		         			  
	     		   	   }
	     		   
        		   });

        		   b.setNegativeButton("CANCEL", null);

        		   b.create().show();  
        		   } 
        		   else
        		   {      			  
        			   doStopService();          			   
        		   }
        	   }
        	};  
        	
        	 refreshListener = new View.OnClickListener() {
                 public void onClick(View v) {                  		  
                	 doReconnect();	
                 }
           };              
      }
      
  	
  	/**
  	 * Scans every running service the system reports and matches the service class by its fully
  	 * qualified name string. It returns false when none match, or when the list is empty.
  	 */
  	private boolean checkForService(Context context) {
  		
  		Log.i(logTag, "aJOrionMain.checkForService()" );
  		
        ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE removes the cap on how many running services are returned.
        List<ActivityManager.RunningServiceInfo> list = mgr.getRunningServices(Integer.MAX_VALUE);

        boolean retValue = false;   
        
        for (int i = 0; i < list.size(); i++) {
            ActivityManager.RunningServiceInfo si = list.get(i);
            String className = si.service.getClassName();
            Log.i(logTag, "aJOrionMain.checkForService() Service: " + i + " class name : " + className );
            	            
            if (className.equals("com.talvetec.isecurity.android.service.XMPPConnectionService")) {
                retValue = true;
                break;
            }
        }
        
        return retValue;
    }       
      
      public void updateStatusIcons()
      {		
    	  	  		  
    	  // The whole refresh runs inside a Runnable posted to the handler. The handler is created
    	  // when the activity is built, so the setters can call this from any thread.
    	  Runnable statusIconUpdateThread = new Runnable()
    	  {
    			     	    		   
    		  public void run()
    		  {    			
    			  // Menu items are null until onCreateOptionsMenu runs, so each one is enabled
    			  // only if it exists.
    			  if (monitorMenuItem != null)
    			  {
    				  monitorMenuItem.setEnabled(isChatConnected);        		
    			  } 
    			  
    			  if (settingsMenuItem != null)
    			  {
    				  settingsMenuItem.setEnabled(isChatConnected);        		
    			  }
    			  
    			  if (listAlertsMenuItem != null)
    			  {    			      				  
    				  listAlertsMenuItem.setEnabled(isChatConnected);        		
    			  } 
    			  
    			  if (listImagesMenuItem != null)
    			  {
    				  listImagesMenuItem.setEnabled(isChatConnected);        		
    			  } 
    			  
    			  if (listNodesMenuItem != null)
    			  {
    				  listNodesMenuItem.setEnabled(isChatConnected);        		
    			  } 
    			  
    		      //use X image as default.
    		      networkStatusImageView.setImageResource(R.drawable.x);	     	    		      	
    		      //use X image as default.
    		      orionStatusImageView.setImageResource(R.drawable.x);
    		  
    		      // Both indicators are first set to the off image and text, and then switched on
    		      // below only when their flag is true. This way a status that was lost is shown
    		      // as off.
    		      networkStatusTextView.setText(R.string.main_network_off);
    		      orionStatusTextView.setText(R.string.main_orion_off);
    		  
    			  if (isServiceRunning)
    			  {    			  
    				  Log.i(logTag, "aJOrionMain.updateStatusIcons() XMPPConnectionService is running");
    				  if (serviceButton != null)
    				  {
    					  serviceButton.setText(R.string.menu_stop_service);
    				  }	
    			  }
    			  else
    			  {    				  
    				  if (serviceButton != null)
    	    		  {
    	    			  serviceButton.setText(R.string.menu_start_service);
    	    		  }	   
    			  }
		  		  
    			  if (isChatConnected) 
    			  {    						      
    				  //use check mark image to indicate connectivity
    				  networkStatusImageView.setImageResource(R.drawable.checkmark);
    				  networkStatusTextView.setText(R.string.main_network_on);
    			  
    			  }
    			  
    			  if (isOrionEchoing) 
    			  {
    				  //use check mark image to indicate connectivity
    				  orionStatusImageView.setImageResource(R.drawable.checkmark);
    				  
    				  orionStatusTextView.setText(R.string.main_orion_on);    				  
    				        
    			  }   			        
    		 
    			  // Redraws are requested explicitly after the image resources change.
    			  networkStatusImageView.invalidate();
    			  orionStatusImageView.invalidate();
    		  }
    	  };
    	  
    	  handler.post(statusIconUpdateThread);
      
      }

      @Override
      protected void onPause()
      {
          super.onPause();
          Log.i(logTag, "aJOrionMain.onPause");
          // Stops the toast polling thread at its next check and keeps new progress toasts from
          // showing until a start or reconnect sets the flag again.
          showConnectionToast = false;
      }

      @Override
      protected void onDestroy() 
      {
    	  super.onDestroy();
    	  Log.i(logTag, "aJOrionMain.onDestroy()");
    	  // The sonar player created in onCreate is freed when the activity is destroyed.
    	  if (mediaPlayer != null) mediaPlayer.release();
		  
    	  try 
    	  {        		  
    		  // unbindService throws if the activity is not bound, for example after doStopService
    		  // unbound it. The exception is swallowed so onDestroy can finish.
    		  this.unbindService(this);
    	  }
    	  catch (Exception e)
      	  {
    		  
      	  }
    	  
      }

  	/**
  	 * Only logs whether the given connection is null.
  	 * 
  	 * @param connection the current XMPPConnection
  	 */
	public void setConnection(XMPPConnection connection) 
	{
		Log.i(logTag, "aJOrionMain.setConnection() connection null? " + (connection == null));
	}
	 
	
	public void onServiceConnected(ComponentName arg0, IBinder service) 
	{	
		// Relies on the binder being the service's XMPPConnectionServiceBinder and on the static
		// service instance existing once the bind completes.
		XMPPConnectionServiceBinder ccb = (XMPPConnectionServiceBinder) service;
        String name = XMPPConnectionService.getInstance().name;           
        
        Log.i(logTag, "aJOrionMain.onServiceConnected() to " + name);
        // The name is replaced only while the service still has its "No Name Set" value. A name
        // that was already set stays as it is.
        if (name.equals("No Name Set"))
        {
        	ccb.getServiceInstance().name = "Name Set by Client";
        }
	}
	
	public void onServiceDisconnected(ComponentName name) 
	{
	}
	
   public static View viewInstance;

      
   Menu mainMenu = null; 
  
  	
	private void doConsole()
	{
		Intent intent = new Intent (this, ConsoleActivity.class);
        startActivity(intent);
	}
	
	   
   private void doSettings() 
   {
	   Intent intent = new Intent (this, SettingsActivity.class);
       startActivity(intent);
   }
	
	   
   private void doConfigure() 
   {
	   Intent intent = new Intent (this, ConfigureActivity.class);
       startActivity(intent);
   }
	
	
   private void checkTargetConnection(final int forWhatTask) 
   {
	   // Nothing happens, not even a message, when there is no service instance or no XMPP
	   // connection. The echo check runs only when both exist.
	   if (XMPPConnectionService.getInstance() != null && XMPPConnectionService.getInstance().getXMPPConnection() != null)
	   {
		   // The progress dialog can be cancelled. The worker thread checks isShowing after each
		   // step and stops quietly once the user has dismissed it.
		   final ProgressDialog dialog = Utils.createCancelableProgressDialog(
				   xmppClient,
				   null, 
				   xmppClient.getString(R.string.main_checking_connection),
				   getString(R.string.cancel));
		   
		   dialog.show();
		   
		   Thread echoThread = new Thread() {

			   private Packet sendEcho() {
				      
					System.out.println("!!!ProgressDialog SEND ECHO!!");
					
			        Echo echo = new Echo ();
			        // The collector is created before the Echo is sent so the reply cannot arrive
			        // before anything listens for it. It accepts only Echo packets and waits up to
			        // 10000 ms. It is cancelled afterwards so it stops collecting.
			        PacketCollector echoCollector = XMPPConnectionService.getInstance().getXMPPConnection().createPacketCollector
			        (new PacketTypeFilter(Echo.class));	
			        echo.setFrom(XMPPConnectionService.localUser);
			        echo.setTo(XMPPConnectionService.remoteUser);        
			        XMPPConnectionService.getInstance().sendPacket(echo);        
			        Packet response = echoCollector.nextResult(10000);	
			        echoCollector.cancel();

			        return response;
			        
			   }																   						

			   public void run() { 
				      
				      Packet response = null;  
				      int echoCount = 0;

				      // The loop retries while there is no reply or the reply has an error.
				      // echoCount reaches 4 on the fourth send and the loop breaks there, so at
				      // most four echoes go out and the wait can reach about 40 seconds.
				      while (response == null || (((Echo)response).getError() != null)) { 
				    	  echoCount++;		      	
				    	  response = sendEcho();
				    	  if (echoCount > 3) break;	    	  
				    	  
				    	  if (!dialog.isShowing()) return;				    	  
				      }	
				      
				      // After the loop the reply is checked again, because a break after four
				      // tries can leave a missing or failed reply.
				      if (response == null || !(response instanceof Echo) || ((Echo)response).getError() != null) {					      				    	  

				    	   Log.i(logTag, "aJOrionMain$echoThread.run() Echo response failed.");		    	   
				    	   
				    	   if (!dialog.isShowing()) return;
				    	   
				    	   // The dialog and toast are UI objects, so the failure steps are posted
				    	   // to the handler rather than run on the worker thread.
				    	   handler.post(new Runnable() {

								public void run() {
									
							    	   dialog.cancel();								        	
				    		   
					                   CharSequence text = getText(R.string.console_echo_failure);                

				    		           Toast toast = Toast.makeText(xmppClient, text, Toast.LENGTH_LONG);                
				    		           toast.show();
				    		       }
				    	   });			    	  
				      } else {
				    	  				    	  				    	  				  				    	  				     				    	   			 
					      Log.i(logTag, "aJOrionMain$echoThread.run() Echo response " + response.toXML());
					      
						  // A good reply sets the echo flag, which refreshes the Orion status icon
						  // before the chosen screen opens.
						  if (xmppClient != null) xmppClient.setOrionEchoing(true);
						  
						  if (!dialog.isShowing()) return;
						  						  
						  handler.post(new Runnable() {

						  	public void run() {
								
							  dialog.cancel();
							  
							  	// The task code captured from the menu picks the screen. PSOC
							  	// opens a dialog rather than an activity.
							  	switch (forWhatTask) {
								case (SETTINGS): 
									doSettings();
									break;
								case (MONITORING):
									doMonitoring();
									break;
								case (LIST_NODES):
									doListNodes();
									break;
								case (LIST_ALERTS):
									doListAlerts();
									break;
								case (LIST_IMAGES):
									doListImages();
									break;
								case (PSOC):
									new PSOCDialog(xmppClient).show();
									break;
									
								}
							}
						  });
				      }
			   }	   
		  };   
		  
		  echoThread.start();	
			      		   
	   }
	   }
   
   private void doStopService() 
   {
       Log.i(logTag, "aJOrionMain.doStopService()");
       // persist property
          
          if (privateProperties != null)
          {

              // The service state is flipped, so the same method stops a running service and
              // starts a stopped one. The new value is saved to the preference before the service
              // is acted on.
              boolean newStartService = !isServiceRunning; 

              SharedPreferences.Editor propsEditor = privateProperties.edit();           
        	  Log.i(logTag, "aJOrionMain.doStopService() AlertDialog result? " + this.result);
        	  
        	  propsEditor.putBoolean("orion.start.service", newStartService);
        	  propsEditor.commit();    
        	  
        	  if (newStartService) 
        	  { 
        		  if (stopServiceMenuItem != null)
        		  {
        			  stopServiceMenuItem.setTitle(R.string.menu_stop_service);           		  
        		  }
        		  
        		  // Turning the toast flag back on lets the next onStart show connection progress
        		  // for the new start.
        		  showConnectionToast = true;
        		  serviceIntent = new Intent(this, XMPPConnectionService.class);
        		  this.startService (serviceIntent); 
        		  // Bound again, as the stop below unbinds.
        		  boundToService = this.bindService(new Intent(this, XMPPConnectionService.class), this, 0);
        	  } 
        	  else 
        	  { 
        		  if (stopServiceMenuItem != null)
        		  {
        			  stopServiceMenuItem.setTitle(R.string.menu_start_service);          		  
        		  }
        		  
        		  // The service instance is shut down before unbinding and stopping, so its
        		  // connection work ends while it is still reachable through getInstance.
        		  if (XMPPConnectionService.getInstance() != null) XMPPConnectionService.getInstance().shutdown();
        		  this.unbindService(this);
        		  // stopService is called only when serviceIntent has been set, either by this
        		  // activity's earlier start or by onCreate.
        		  if (serviceIntent != null) this.stopService (serviceIntent);
        	  }
        	  startService = newStartService;
        	  isServiceRunning = newStartService;                  
          	
          }
                
       // The status refresh runs even when no preferences are loaded, in which case the state is
       // left as it was.
       updateStatusIcons();
	   
   }
   
private void doListAlerts()
{
	Intent intent = new Intent (this, ListActivity.class);
	// Alerts and images share ListActivity and are told apart by the listType extra: 1 for alerts,
	// 0 for images.
	intent.putExtra("listType", 1);
    startActivity(intent); 
}

private void doListImages()
{
	Intent intent = new Intent (this, ListActivity.class);
	intent.putExtra("listType", 0);
    startActivity(intent);
}

private void doListNodes()
{
	Intent intent = new Intent (this, NodesActivity.class);
    startActivity(intent);
}

 private void doCredentials() 
 {
	    Intent intent = new Intent (xmppClient, CredentialsActivity.class);
	    startActivity(intent);

 }

	private void doMonitoring() 
	{
		// If MonitorActivity kept a view from an earlier run, it is detached from its parent
		// first, because an Android view can have only one parent and would fail to be added
		// again. Both branches then start MonitorActivity.
		if (MonitorActivity.viewInstance == null)
		   {
			  Intent intent = new Intent (xmppClient, MonitorActivity.class);
			  startActivity(intent);
		   } else
		   {        		 		   
			   ViewGroup vGroup = (ViewGroup) MonitorActivity.viewInstance.getParent();
			   vGroup.removeView(MonitorActivity.viewInstance);
			   
			  Intent intent = new Intent (xmppClient, MonitorActivity.class);
			  startActivity(intent);
		   }
	}

	 private void doReconnect() 
	 {
         Log.i(logTag, "aJOrionMain.doReconnect()");
	     // The wait dialog is indeterminate and not cancelable, and it closes only when the
	     // reconnect thread finishes one of its two branches.
	     final ProgressDialog dialog = ProgressDialog.show(this, "",
                   getString(R.string.menu_reconnect_please_wait), true);

	     Thread reconnectThread = new Thread()
         {
             @Override
             public void run()
             {	            	 
            	 // Without a service instance it only tries to bind without auto-create, so
            	 // nothing connects until the service is started elsewhere.
            	 if (XMPPConnectionService.getInstance() == null)
            	 {
                     Log.i(logTag,
                             "aJOrionMain.doReconnect() no XMPPConnectionService instance, sending new intent.");
	            	 boundToService = xmppClient.bindService(new Intent(xmppClient,
                             XMPPConnectionService.class), xmppClient, 0);
	                 dialog.cancel();
            	 } else 
            	 {            	
	                 showConnectionToast = true;
	            	 // Reconnect runs on this worker thread, not the UI thread. The connection and
	            	 // authentication checks after it do not change anything shown here; progress
	            	 // appears through the toast flag set above.
	            	 XMPPConnectionService.getInstance().reconnect();
	                 if (XMPPConnectionService.getInstance().getXMPPConnection() != null
	                     && XMPPConnectionService.getInstance().getXMPPConnection().isConnected())
	                 {
	                       XMPPConnectionService.getInstance().getXMPPConnection().isAuthenticated();
	                 }
	                 dialog.cancel();
            	 }              
             }
         };
         
         reconnectThread.start();

     
}

	 
     public XMPPConnectionService getXMPPConnectionService()
     {
    	 return XMPPConnectionService.getInstance();
     }
     
    /**
     * Forwards the message and its update flag to ConsoleActivity's static addMessage.
     */
    public static void addMessage(String message, boolean update) 
    {
    	ConsoleActivity.addMessage(message, update);
    	
    }
    
    public void setChatConnected(boolean chatConnected)
    {
    	// The state is stored and the UI refreshed only on a real change, so repeated calls with
    	// the same value do nothing.
    	if (chatConnected != isChatConnected) 
    	{    		
    		isChatConnected = chatConnected;    		
    		updateStatusIcons(); 
    	}
    }
    
    public boolean isChatConnected()
    {
    	return isChatConnected;
    }
    
    public void setOrionEchoing(boolean orionEchoing)
    {
    	// Like setChatConnected, this refreshes the status icons only when the value changes.
    	if (orionEchoing != isOrionEchoing) 
    	{
    		isOrionEchoing = orionEchoing; 
    		updateStatusIcons();
    	}
    }
    
    public boolean isOrionEchoing()
    {
    	return isOrionEchoing;
    }
    
    public void setServiceRunning(boolean serviceRunning)
    {
    	// On a change, the new state is saved to the preference and the service is then started
    	// and bound, or shut down, unbound and stopped. Stopping here also closes this activity
    	// through finish.
    	if (serviceRunning != isServiceRunning)
    	{

    		isServiceRunning = serviceRunning;
    		
            if (privateProperties != null)
            {
	            SharedPreferences.Editor propsEditor = privateProperties.edit();
	            propsEditor.putBoolean("orion.start.service", serviceRunning);
	          	  propsEditor.commit();
            }
    		
    		if (serviceRunning) 
    		{    			    			
            	// The menu title is updated before the start or stop so it matches the new state.
            	if (stopServiceMenuItem != null) stopServiceMenuItem.setTitle(R.string.menu_stop_service);
            	serviceIntent = new Intent(this, XMPPConnectionService.class);
        		startService (serviceIntent);
        		boundToService = this.bindService(new Intent(this, XMPPConnectionService.class),this, 0);            		
            } 
    		else 
    		{
            	if (stopServiceMenuItem != null) stopServiceMenuItem.setTitle(R.string.menu_start_service);    		        		
        	  if (XMPPConnectionService.getInstance() != null) XMPPConnectionService.getInstance().shutdown();
        	  this.unbindService(this);
        	  if (serviceIntent != null) this.stopService (serviceIntent);
        	  
        	  finish();
            }
    		
            updateStatusIcons();
    	}

    }
    
    public boolean isServiceRunning()
    {   
    	return isServiceRunning;
    }   
  	     
 }
