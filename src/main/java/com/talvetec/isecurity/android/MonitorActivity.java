/*
 * Shows the monitor images that arrive over XMPP with their timestamps, and lets the user switch
 * remote monitoring on and off. The button click calls requestMonitorMode, which sends a Monitor
 * packet on a background thread and records the new state through setMonitoring. Image state lives
 * in static fields, so a newly created activity can redisplay the last frame. The transfer
 * listener writes those fields and posts its view updates through invokeHandler. onCreate must run
 * before setMonitoring, because setMonitoring posts through the stored instance.
 */
package com.talvetec.isecurity.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetec.isecurity.android.service.XMPPConnectionService;
import com.talvetec.xmpp.packet.Monitor;

/**
 * Displays the monitor images received over XMPP together with their
 * timestamp, and lets the user start and stop monitoring.
 */
public class MonitorActivity extends Activity {
    /**
     * The transfer listener writes these fields after each received frame, and onCreate reads
     * currentBitmap and currentTimestamp back into a freshly inflated layout.
     */
    public static View viewInstance = null;
    public static Bitmap currentBitmap = null;
    public static String currentTimestamp = null;

    
    private static final String logTag = "aJOrion";
    /**
     * A no-argument Handler binds to the Looper of the thread that creates the activity, so
     * runnables posted through invokeHandler run on the UI thread.
     */
    Handler uiHandler = new Handler();
	ViewManager viewManager;
	
	static Button startButton = null;
	static ImageView image = null;
	/**
	 * Holds the scaled but unrotated frame that the listener stores; rotate builds each new
	 * orientation from it, so repeated rotations never compound image distortion.
	 */
	static Bitmap bitmap = null;
	
    private static MonitorActivity instance;
    
    /**
     * The flag is static, so a recreated activity picks the right button label in onCreate.
     */
    private static boolean monitoring = false;

    public void invokeHandler(Runnable runner) {
        if(uiHandler != null) {
            uiHandler.post(runner);
        }
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	Log.i(logTag,"MonitorActivity.onStart()");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else because the static setMonitoring and getInstance go through
        // this reference.
        instance = this;
        Log.i(logTag,"MonitorActivity.onCreate()");
        viewInstance = View.inflate(this, R.layout.monitor_layout, null);
        setContentView(viewInstance);
                                                                        
        startButton = (Button)findViewById(R.id.monitorStart);
        
        if(isMonitoring()) {
        	startButton.setText(R.string.monitor_stop);
        } else {
        	startButton.setText(R.string.monitor_start);
        }        
                                        
        startListener = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                        requestMonitorMode(!isMonitoring());
                }
        };
        
        ImageView image = (ImageView) findViewById(R.id.monitorViewImage);
        TextView tx = (TextView) findViewById(R.id.monitorTimeStamp);
        
        if ( currentBitmap != null ) {
            image.setImageBitmap(currentBitmap);
            tx.setText( currentTimestamp );
        }

        startButton.setOnClickListener(startListener);
    
        // Hands this activity to the service's listener, which looks up the image and timestamp
        // views in this layout; without the service, incoming frames have no views to draw on.
        if(XMPPConnectionService.getInstance() != null && XMPPConnectionService.getInstance().getMonitorFileTransferListener() != null) {
            XMPPConnectionService.getInstance().getMonitorFileTransferListener().setMonitorActivity(this);
        } else{
            System.out.println("MonitorActivity.onCreate() XMPPConnectionService.getInstance() is null");
        }
                              

    }

	static View.OnClickListener startListener;
    
   
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        Log.i(logTag,"MonitorActivity.onDestroy()");
        // Clears the flag, resets the label, then tells the remote side to stop, so monitoring
        // never keeps running after the screen closes.
        setMonitoring(false);
        startButton.setText(R.string.monitor_start);
        requestMonitorMode(false);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.image_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean isHandled = true;
    	switch(item.getItemId()) {
    	case R.id.image_menu_left:
    		rotate(-90);
    		break;
    	case R.id.image_menu_right:
    		rotate(90);
    		break;
    	default:
    		isHandled = super.onOptionsItemSelected(item);
    	
    	}
    	return isHandled;
    }

    protected void onPause() {
    	super.onPause();
        Log.i(logTag,"MonitorActivity.onPause()");
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(logTag,"MonitorActivity.onConfigurationChanged()");
    }

    /**
     * Adds a number of degrees clockwise to the shared image rotation and
     * redisplays the current bitmap rotated accordingly.
     * @param degrees The number of degrees to rotate
     */
    private void rotate(int degrees) {
		// Java's remainder keeps the sign, so one left turn from 0 gives -90 and three give -270;
		// postRotate accepts negative angles.
		ImageActivity.ROTATE += degrees;
		ImageActivity.ROTATE = ImageActivity.ROTATE % 360;
		
    	Matrix mat = new Matrix();
    	Bitmap bitmap = this.bitmap;
    	mat.postRotate(ImageActivity.ROTATE);
    	// Before the first frame arrives the rotation angle still changes, and later frames are
    	// drawn with it.
    	if ( bitmap != null ) {
            Bitmap bMapRotate = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
            
            ImageView imageView = (ImageView) findViewById(R.id.monitorViewImage);
            imageView.setImageBitmap(bMapRotate);	
    	}
    }
    
    /**
     * Refreshes the service listener, sends the on/off packet off the UI thread, and updates the
     * flag and label at once, without waiting for the packet to go out.
     */
    protected void requestMonitorMode(final boolean on) {
        // Without a service, as onCreate allows, only the button changes; the thread sends nothing.
        if(XMPPConnectionService.getInstance() != null) {
            XMPPConnectionService.getInstance().refreshMonitorListener();
        }
    	
    	Thread monitorRequest = new Thread() {
            Monitor monitorPacket = new Monitor();
            public void run() {
                Log.i(logTag,"MonitorActivity$monitorRequest.run()");
                monitorPacket.setFrom(XMPPConnectionService.localUser);
                monitorPacket.setTo(XMPPConnectionService.remoteUser);
                monitorPacket.setActive(on);
                if(XMPPConnectionService.getInstance() != null) {
                    XMPPConnectionService.getInstance().sendPacket(monitorPacket);
                }
            }
        };
        
        monitorRequest.start();
        setMonitoring(on);
        if(isMonitoring()) {
        	startButton.setText(R.string.monitor_stop);
        } else {
        	startButton.setText(R.string.monitor_start);
        }

    }
    

    
    /**
     * Changes the flag on any thread but posts the label change to the UI thread through the last
     * created activity's handler.
     */
    public static void setMonitoring(boolean m) {
    	monitoring = m;
    	
    	Runnable updateUIThread = new Runnable() {
         @Override
         public void run() {
             if(isMonitoring()) {
            	 startButton.setText(R.string.monitor_stop);
             } else {
            	 startButton.setText(R.string.monitor_start);
             }
         }
     };
     instance.invokeHandler(updateUIThread);	
    }
    


    
    
    public static boolean isMonitoring() {
    	return monitoring;
    }
    
    public static MonitorActivity getInstance() {
    	return instance;
    }
}
