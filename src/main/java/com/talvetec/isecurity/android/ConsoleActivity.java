/*
 * Keeps a scrolling list of status messages and lets the menu send three kinds of requests to the
 * remote side over the shared XMPP connection: an echo Signal, a Ping, or a PositionPacket. Each
 * request runs on its own thread. That thread registers a PacketCollector for the reply type,
 * sends the packet, waits a fixed time for an answer and reports the outcome through addMessage.
 * The message list, its adapter and the Handler are static, so the worker threads and any later
 * activity instance share them. addMessage only posts to the list view once onStart has created
 * the Handler.
 */
package com.talvetec.isecurity.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talvetec.isecurity.android.service.XMPPConnectionService;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import com.talvetec.xmpp.packet.Ping;
import com.talvetec.xmpp.packet.PositionPacket;
import com.talvetec.xmpp.packet.Signal;

import java.util.ArrayList;
import java.util.Date;

public class ConsoleActivity extends Activity 
{
	private static final String logTag = "aJOrion";
	
	/**
	 * Static, so the messages outlive any one activity instance; each onStart wraps this same list
	 * in a new adapter, and addMessage can append before any activity has started.
	 */
	private static ArrayList<String> messages = new ArrayList<String>();
	/**
	 * Static so the runnable posted by addMessage refreshes whichever adapter the latest onStart
	 * made.
	 */
	private static ArrayAdapter listAdapter;
	
	private View viewInstance = null;
	private ListView listView;
	/**
	 * Kept so the Runnable in onStart can pass the activity as a Context, since this inside the
	 * anonymous class means the Runnable.
	 */
	private ConsoleActivity instance;
	
	/**
	 * Null until the first onStart; addMessage checks it to choose between posting and appending
	 * directly. It is made in onStart, which runs on the main thread, so its posts run there.
	 */
	private static Handler handler;
	
	/**
	 * Flips between Ping and Pong on each answered ping; both values lead to the same success
	 * message.
	 */
	private String pingText = "Ping";
	private MediaPlayer mediaPlayer;

	
	/**
	 * Set by the menu just before doShowPosition starts its thread, and read by that thread once a
	 * position arrives; true also opens a map.
	 */
	static boolean showMap = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(logTag, "ConsoleActivity.onCreate()");
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		Log.i(logTag, "ConsoleActivity.onStart() viewInstance null? "+(viewInstance==null));
		
		// A new Handler on each start replaces the static one, so later addMessage posts go to
		// this activity's thread.
		handler = new Handler();
		
		// The layout is inflated again on every start, so each start binds a fresh list view to
		// the shared message list.
		viewInstance = View.inflate(this, R.layout.console, null);
		setContentView(viewInstance);
		
		listView = (ListView) findViewById(R.id.consoleList); 
		listAdapter = new ArrayAdapter<String>(this, R.layout.console_list_row, messages);
		listView.setAdapter(listAdapter);
		
		instance = this;
		
		// Posted rather than run inline, so the player is created after onStart returns. A later
		// start keeps the player that the first one created.
		handler.post(new Runnable(){
			public void run(){
				if(mediaPlayer == null){
					mediaPlayer = MediaPlayer.create(instance, R.raw.sonar);
					mediaPlayer.setVolume(1.0f, 1.0f);
				}
			}
		});
	}
	
	/**
	 * Appends with a "> " prefix. When update is true and onStart has already run, the append,
	 * trimming and the adapter refresh run on the handler thread, where the list shows them;
	 * otherwise it appends on the calling thread. Both hold the list's lock while they change it.
	 */
	public static void addMessage(final String text, boolean update){
		if(update && handler != null){
			handler.post(new Runnable(){
				public void run(){
					synchronized(messages){
						messages.add("> "+text);
						// Caps the list at 100 entries: adding a 101st removes the oldest, index
						// 0.
						if(messages.size() > 100) messages.remove(0);
					}
					listAdapter.notifyDataSetChanged();
				}
			});
		}else{
			// This branch does not trim the list to 100 entries.
			synchronized(messages){
				messages.add("> "+text);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.console_menu, menu);
	    return true;
	}
    
    /**
     * Each action item starts one background thread and returns true at once; the two position
     * items differ only in the showMap value they set first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {	    	
	        case R.id.console_menu_show_position:
	        	showMap = false;
	            doShowPosition();
	            return true;
	        case R.id.console_menu_map_position:
	        	showMap = true;
	            doShowPosition();
	            return true;
	        case R.id.console_menu_ping:
	            doPing();
	            return true;
	        case R.id.console_menu_echo:
	        	doEcho();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(logTag, "ConsoleActivity.onConfigurationChanged()");
	}

    /**
     * Sends a Signal to remoteUser and waits up to 10 seconds for a Signal back. The outcome goes
     * to the list, and the echoing flag is set on both aJOrionMain.xmppClient and
     * XMPPConnectionService.
     */
    private void doEcho(){
    	Thread buttonClickThread = new Thread(){
    		public void run(){    			  
    			  XMPPConnectionService XMPPservice = XMPPConnectionService.getInstance();        
    		        
    		      if(XMPPservice != null && XMPPservice.getXMPPConnection() != null){
    		  		PacketFilter filter = new PacketTypeFilter(Signal.class);
    		  		// The collector is created before anything is sent, so a reply that arrives
    		  		// quickly is still caught; the type filter lets through only Signal packets.
    		  		PacketCollector collector = XMPPservice.getXMPPConnection().createPacketCollector(filter);
    		  		
    		  		Signal signal = new Signal();
    		  		signal.setFrom(XMPPConnectionService.localUser);
    		  		signal.setTo(XMPPConnectionService.remoteUser);
    		  		
    		  		if(XMPPservice.getXMPPConnection() != null){
    		  			// If the link is down or not logged in, this attempt only reconnects or
    		  			// authenticates and sends nothing, so the user must choose Echo again.
    		  			if(!XMPPservice.getXMPPConnection().isConnected()){
    		  				XMPPservice.reconnect();
    		  			}else if(XMPPservice.getXMPPConnection().isConnected() && !XMPPservice.getXMPPConnection().isAuthenticated()){
    		  				XMPPservice.authenticate();
    		  			}
    		  			else{
    		  		  		XMPPservice.sendPacket(signal);
    		  		  		
    		  		  		Log.i(logTag, "*** SIGNAL SENT ***");
    		  		  		
    		  		  		//Wait 10 seconds for a response
    		  		  		Packet response = collector.nextResult(10000);
    		  		  		
    		  		  		if(response != null){
    		  		  			Log.i(logTag, "ConsoleActivity Echo response "+response.toXML());
    		  		  		}
    		  		  		
    		  		  		// A reply counts only if it is a Signal that carries no error. A null
    		  		  		// result after the timeout, or an error reply, takes the failure
    		  		  		// branch.
    		  		  		if(response != null && response instanceof Signal && ((Signal) response).getError() == null){    
    		  		  			XMPPError xmppError = ((Signal) response).getError();
    		  		  			if(xmppError != null){
    		  		  				Log.i(logTag,"Error? "+xmppError.toXML());
    		  		  			}else{
    		  		  				Log.i(logTag,"Error? none");
    		  		  			}
    		  		  			Log.i(logTag,"aJOrionMain Signal response "+response.toXML());
    		  		  			
    		  		  			// Plays the sonar sound that the runnable posted from onStart
    		  		  			// loaded.
    		  		  			mediaPlayer.start();
    		  		  			addMessage(getString(R.string.console_echo_success), true); 
    		  		  			
    		  		  			int signalStrength = ((Signal) response).getSignalStrength();
    		  		  			// A strength of 0 is taken as not reported and is only logged, not
    		  		  			// shown.
    		  		  			if(signalStrength != 0){
    		  		  				addMessage("Target received signal strength: "+signalStrength+" dBm.", true);	    	
    		  		  			}else{
    		  		  				Log.i(logTag,"Signal Strength is 0");
    		  		  			}
    		  		  			
    		  		  			String firmwareVersion = ((Signal) response).getOrionVersion();
    		  		  			
    		  		  			if(firmwareVersion != null){
    		  		  				addMessage("Target firmware version: "+firmwareVersion, true);
    		  		  			}
    		  		  			
    		  		  			aJOrionMain.xmppClient.setChatConnected(true);
    		  		  			aJOrionMain.xmppClient.setOrionEchoing(true);
    		  		  			XMPPConnectionService.setOrionEchoing(true);
    		  		  			
    		  		  		} else {
    		  		  			Log.i(logTag,"aJOrionMain Echo response null");
    		  		  			addMessage(getString(R.string.console_echo_failure), true); 
    		  		  			
    		  		  			aJOrionMain.xmppClient.setOrionEchoing(false);
    		  		  			XMPPConnectionService.setOrionEchoing(false);
    		  		  		}
    		  		  		
    		  		  		// Keeps the thread, and with it the open collector, alive five more
    		  		  		// seconds before cancelling.
    		  		  		try { sleep(5000); } catch (InterruptedException e) { }
    		  			}
    		  			// Reached on every path inside this block, so the collector is always
    		  			// cancelled once it has been used.
    		  			collector.cancel();
    		  		}
    		  	}
    		  	else{
    		  		// Reached when there is no service instance or it has no connection; nothing
    		  		// is sent.
    		  		addMessage(getString(R.string.console_not_connected), true); 
    		  	}
    		}
    	};
    	
    	buttonClickThread.start();
    }
    
    /**
     * Sends a Ping whose sender and recipient are the same account, then waits up to 5 seconds.
     * Unlike doEcho, it sends without first checking whether the link is connected or
     * authenticated. Any Ping that comes back counts as success and sets the chat-connected state
     * on both aJOrionMain.xmppClient and XMPPConnectionService.
     */
    private void doPing(){
    	Thread buttonClickThread = new Thread(){
    		public void run(){    			  
    			  XMPPConnectionService XMPPservice = XMPPConnectionService.getInstance();        
    		        
    		      if(XMPPservice != null && XMPPservice.getXMPPConnection() != null){
    		  		PacketFilter filter = new PacketTypeFilter(Ping.class);
    		  		PacketCollector collector = XMPPservice.getXMPPConnection().createPacketCollector(filter);
    		  		
    		  		Ping ping = new Ping();
    		  		ping.setFrom(XMPPConnectionService.username+"@gmail.com");
    		  		ping.setTo(XMPPConnectionService.username+"@gmail.com");
    		  		
    		  		if(XMPPservice != null){
    		  			
    		  			XMPPservice.sendPacket(ping);
    		  	  		
    		  			//Wait 5 seconds for a response
    		  			Packet response = collector.nextResult(5000); 
    		  		
    		  			if(response != null){
    		  				Log.i(logTag, "ConsoleActivity Ping response "+response.toXML());
    		  				
    		  				if(pingText.equals("Ping")){
    		  					pingText = "Pong";
    		  					addMessage(getString(R.string.console_ping_success), true);
    		  				}else{
    		  					pingText = "Ping";
    		  					addMessage(getString(R.string.console_ping_success), true);
    		  				}
    		  				aJOrionMain.xmppClient.setChatConnected(true);
    		  				XMPPConnectionService.setChatConnected(true);
    		  			}else{
    		  				Log.i(logTag, "ConsoleActivity Ping response null");
    		  				addMessage(getString(R.string.console_ping_failure), true);
    		  				aJOrionMain.xmppClient.setChatConnected(false);
    		  				XMPPConnectionService.setChatConnected(false);
    		  			}
    		  			collector.cancel();
    		  		}
    			}
    			else{
    				addMessage(getString(R.string.console_not_connected), true); 
    			}
    		}
    	};
    	
    	buttonClickThread.start();
    }
    
    /**
     * Follows the same request, reconnect and wait pattern as doEcho, using a PositionPacket. A
     * reply with coordinates is written to the list and, when showMap is set, opened in a map app.
     */
    private void doShowPosition(){
    	Thread buttonClickThread = new Thread(){
    		public void run(){    			  
    			  XMPPConnectionService XMPPservice = XMPPConnectionService.getInstance();        
    		        
    		      if(XMPPservice != null && XMPPservice.getXMPPConnection() != null){
    		  		PacketFilter filter = new PacketTypeFilter(PositionPacket.class);
    		  		PacketCollector collector = XMPPservice.getXMPPConnection().createPacketCollector(filter);
    		  		
    		  		PositionPacket position = new PositionPacket();
    		  		position.setFrom(XMPPConnectionService.localUser);
    		  		position.setTo(XMPPConnectionService.remoteUser);
    		  		
    		  		if(XMPPservice.getXMPPConnection() != null){
    		  			if(!XMPPservice.getXMPPConnection().isConnected()){
    		  				XMPPservice.reconnect();
    		  			}else if(XMPPservice.getXMPPConnection().isConnected() && !XMPPservice.getXMPPConnection().isAuthenticated()){
    		  				XMPPservice.authenticate();
    		  			}
    		  			else{
    		  		  		XMPPservice.sendPacket(position);
    		  		  		
    		  		  		Log.i(logTag, "*** POSITION SENT ***"+position.toXML());
    		  		  		
    		  		  		//Wait 10 seconds for a response
    		  		  		Packet response = collector.nextResult(10000);
    		  		  		
    		  		  		if(response != null){
    		  		  			Log.i(logTag, "ConsoleActivity Position response "+response.toXML());
    		  		  		}
    		  		  		
    		  		  		if(response != null && response instanceof PositionPacket && ((PositionPacket) response).getError() == null){    
    		  		  			XMPPError xmppError = ((PositionPacket) response).getError();
    		  		  			if(xmppError != null){
    		  		  				Log.i(logTag,"Error? "+xmppError.toXML());
    		  		  			}else{
    		  		  				Log.i(logTag,"Error? none");
    		  		  			}
    		  		  			Log.i(logTag,"aJOrionMain Position response "+response.toXML());
    		  		  			
    		  		  			String latitude = ((PositionPacket) response).getLatitude().trim();
    		  		  			String longitude = ((PositionPacket) response).getLongitude().trim();
    		  		  			long timemark = ((PositionPacket) response).getTimeMark();
    		  		  			// Coordinates that are empty after trimming are reported as
    		  		  			// unavailable, and no map is opened.
    		  		  			if(latitude == null || latitude.length() == 0 || longitude == null || longitude.length() == 0){
    		  		  				addMessage("Target position unavailable.", true); 
    		  		  			}else{
    		  		  				// For example, latitude 10.5 and longitude 20.25 show as
    		  		  				// Target position: 10.5', 20.25'.
    		  		  				addMessage("Target position: "+latitude+"', "+longitude+"'", true);
    		  		  				// A time mark of 0 is treated as absent; any other value is
    		  		  				// read as milliseconds since the epoch and shown in the device
    		  		  				// locale.
    		  		  				if(timemark != 0){
    		  		  					addMessage("Position time mark: "+new Date(timemark).toLocaleString(), true);
    		  		  				}
    		  		  				
    		  		  				if(showMap){
    		  		  					// A geo URI with a q query asks a map app to search for
    		  		  					// the coordinates, with the text in parentheses as the pin
    		  		  					// label; the example values give geo:0,0?q=10.5 , 20.25
    		  		  					// (aJ-Orion).
    		  		  					Uri uri = Uri.parse("geo:0,0?q="+latitude + " , "+ longitude + " (aJ-Orion)");
    		  		  					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    		  		  					startActivity(intent);
    		  		  				}
    		  		  			}
    		  		  			
    		  		  		} else {
    		  		  			Log.i(logTag,"aJOrionMain Position response null");
    		  		  			addMessage(getString(R.string.console_position_failure), true); 
    		  		  		}
    		  		  		
    		  		  		try { sleep(5000); } catch (InterruptedException e) { }
    		  			}
    		  			collector.cancel();
    		  		}
    		  	}
    		  	else{
    		  		addMessage(getString(R.string.console_not_connected), true); 
    		  	}
    		}
    	};
    	
    	buttonClickThread.start();
    }
   
}
