/*
 * Shows a list of alert images named in the launching intent's "images" extra, with one row per
 * image labelled by ImageActivity.dateFromFilename. A long press opens or fetches the image for
 * that row. onCreate registers this screen with the service's alert file-transfer listener, which
 * is how a requested image comes back, and onDestroy unregisters it. A long press opens the stored
 * file in ImageActivity when it decodes; otherwise it shows a progress dialog and sends an ImageIQ
 * request to the remote user on a background thread. Progress dialogs are created through the
 * main-thread Handler, so the transfer listener can drive them from its own thread.
 */
package com.talvetec.isecurity.android;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetec.isecurity.android.service.XMPPConnectionService;
import com.talvetec.xmpp.packet.ImageIQ;

import java.io.File;
import java.util.ArrayList;

public class AlertActivity extends ListActivity  implements UpdateableActivity {

	 /**
	  * Set in onCreate to the newest instance. The listeners and postProgress use it as the
	  * Context for intents and dialogs, so once a second instance exists they act through that
	  * one.
	  */
	 public static AlertActivity client;

	 
	private static final String logTag = "aJOrion";
	
	/**
	 * Row labels for the adapter. The list is kept index-aligned with fileNames, so a row position
	 * also indexes the raw file name. Both lists are static, so every instance shares them.
	 */
	private static ArrayList<String> listItems = new ArrayList<String>();
	private static ArrayList<String> fileNames = new ArrayList<String>();
	ArrayAdapter<String> listAdapter;
	
	
    ImageRequestClickListener        imageRequestClickListener;
    ImageFileViewListener            imageFileViewListener;
    /**
     * AlertActivity
     * 
     * Collects alert images and presents them to the user in a uniform manner.  Uses the ImageActivity
     * to display the individual images.
     *
     */
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        AlertActivity.client = this;  // for a dialog
    
        Log.i(logTag, "**********************************");
        Log.i(logTag, "* AlertActivity.onCreate() *");
        
        // Registering before the list is built means an incoming alert image can already show
        // progress on this screen and open from it.
        XMPPConnectionService.getInstance().getAlertFileTransferListener().setActivity(this);
        
        
        imageRequestClickListener = new ImageRequestClickListener();
        imageFileViewListener = new ImageFileViewListener();
    
        Intent intent = getIntent();
        String images[] = intent.getStringArrayExtra("images");
        String location = intent.getStringExtra("location");
        Log.i(logTag, "* location '"+location+"' *");
        Log.i(logTag, "**********************************");

        
        setContentView(R.layout.sensor_alert);
       
        // Clearing drops rows left by an earlier instance, because the lists are static.
        listItems.clear();
        fileNames.clear();
             
        listAdapter = new ArrayAdapter<String>(this,R.layout.list_row,listItems);
        
        setListAdapter(listAdapter);
        listView = getListView();
        listView.setOnItemLongClickListener(new LongClickListener());
    
        
        // For example, an extra of two names yields two rows: listItems[1] is the date derived
        // from images[1], and fileNames[1] is images[1] itself. A null extra leaves the list
        // empty.
        if(images != null) {
            for(int i=0;i<images.length;++i) {
            	listItems.add(ImageActivity.dateFromFilename(images[i]));
             	fileNames.add(images[i]);
            }
       		
        } else {
                Log.i(logTag," IMAGES are null, got a location?");
        }
      
    
    
    
    }
    
    
    
    protected void onPause() {
    	
    	super.onPause();
        Log.i(logTag, "***********************************");
        Log.i(logTag, "*     AlertActivity.onPause()     *");
        Log.i(logTag, "***********************************");
        // selectedView is set only by ImageRequestClickListener. Swapping its listener makes the
        // next click on that row open the image rather than request it again.
        if(selectedView != null)
        	selectedView.setOnClickListener(imageFileViewListener);
    }
    
    

   
    
    
    
    /**
     * onDestroy()
     * 
     * Dismisses any progress dialog that is still showing.
     */
    protected void onDestroy() {
    	super.onDestroy();
    	// Closing the dialog first keeps it from outliving the window. Unregistering keeps the
    	// transfer listener from showing progress on, or starting screens from, this destroyed
    	// activity.
    	cancelProgress();
    	if(XMPPConnectionService.getInstance() != null)
    		XMPPConnectionService.getInstance().getAlertFileTransferListener().removeActivity(this);
        Log.i(logTag, "***********************************");
        Log.i(logTag, "*    AlertActivity.onDestroy()    *");
        Log.i(logTag, "***********************************");
    }
    
    
    
    Bitmap testImageBitmap = null;
    
    /**
     * onConfigurationChanged(Configuration newConfig)
     * 
     * Handles changes to the configuration of the running application.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(logTag, "AlertActivity.onConfigurationChanged()");
    }
   
    
    
    
    
    
    
    
    /**
     * ImageRequestClickListener
     * 
     * The image request onClick() is used to catch clicks on the image files
     * and send a message along the network to request the image file be sent back.
     *
     */
    private class ImageRequestClickListener implements android.view.View.OnClickListener {
        
        public ImageRequestClickListener() {
            // does nothing now...
        }
        
        /**
         * Casts the clicked view, so this listener must be attached only to ImageFileTextView
         * rows. It remembers the view so onPause can switch it to viewing.
         */
        public void onClick(View v) {
            ImageFileTextView fileTextView = (ImageFileTextView) v;
            selectedView = (ImageFileTextView) v;
            
            String filename = fileTextView.getFileName();
            System.out.println("AlertActivity$ImageRequestClickListener.onClick() for "+filename);
            String to = XMPPConnectionService.remoteUser;
            ImageIQ imageRequest = new ImageIQ();
            // request the image file
            imageRequest.setImageIQType(0);
            imageRequest.setFilename(filename);
            imageRequest.setTo(to);
            imageRequest.setFrom(XMPPConnectionService.localUser);
            XMPPConnectionService.getInstance().sendPacket(imageRequest);
        }
       
        
    }

    
    /**
     * On a long press, opens the image when it is already stored and decodable; otherwise requests
     * it from the remote user, and the transfer listener opens it once it arrives.
     */
    private class LongClickListener implements AdapterView.OnItemLongClickListener {

    	

    	@Override
    	public boolean onItemLongClick(AdapterView<?> adapter, View view, int index, long id) {
			boolean success=true;
    		// Only TextView rows are handled. Returning false for anything else leaves the long
    		// press unconsumed.
    		if(view instanceof TextView) {
    			// The row position indexes fileNames, which onCreate keeps aligned with the
    			// labels.
    			String fileName = fileNames.get(index);
    			String imageFullPath = XMPPConnectionService.externalImageStore.getAbsolutePath()+"/"+fileName;
    	        
    			// Does it exist already?
    	        File imageFile = new File(imageFullPath);
    	        // A file that exists but that BitmapFactory cannot decode is fetched again, just
    	        // like a missing one.
    	        if(!imageFile.exists() || (BitmapFactory.decodeFile(imageFullPath) == null)) {
            		
	            	// Grab this new image from the store
    	        	client.postProgress(client.getString(R.string.alert_download_request));
    	        	// The packet is sent on a new thread, so the UI thread does not wait on the
    	        	// send. The request matches the one ImageRequestClickListener builds.
    	        	Thread imageRequestThread = new Thread() {

    	        		@Override
    	        		public void run() {
    	        			// Request the file from the remote peer
    	        			String to = XMPPConnectionService.remoteUser;
    	        			ImageIQ imageRequest = new ImageIQ();
    	        			imageRequest.setImageIQType(0);
    	        			imageRequest.setFilename(fileName);
    	        			imageRequest.setTo(to);
    	        			imageRequest.setFrom(XMPPConnectionService.localUser);
    	        			XMPPConnectionService.getInstance().sendPacket(imageRequest);
    	        		}
    	        	};
    	        	imageRequestThread.start();

    	        } else {
	            	
    	        	// The stored file is opened directly, and ImageActivity receives only the bare
    	        	// file name.
    	        	Intent intent = new Intent(client, ImageActivity.class);
    	        	intent.putExtra("imageFileName",fileName);
    	        	startActivity(intent);
	            	
	            }
    	        
    		} else {
    			success = false;
    		}
    		
    		return success;
    	}
    	
    }




	

	private class ImageFileViewListener implements android.view.View.OnClickListener {
	        
	        public ImageFileViewListener() {
	            // does nothing now...
	        }
	        
	        /**
	         * Opens the image named by the clicked ImageFileTextView without first checking that
	         * it exists in the store.
	         */
	        public void onClick(View v) {
	            ImageFileTextView fileTextView = (ImageFileTextView) v;
	           
	            String fileURI = fileTextView.getFileName();
	            System.out.println("SensorAlertActivity$ImageFileViewListener.fileTransferRequest() fileURI "+fileURI);
	            Intent intent = new Intent(client, ImageActivity.class);
	            intent.putExtra("imageFileName", fileURI);
	            startActivity(intent);

	        }
	        
	}
	
	/**
	 * The row last clicked for a request; null until ImageRequestClickListener runs.
	 */
	private ImageFileTextView selectedView;
	ListView listView;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * there. AlertFileTransferListener also posts its timeout toast through it.
	 */
	final Handler handler = new Handler();
	private ProgressDialog downloadingImage;
	

	
	
	@Override
	public Handler getHandler() {
		
		return handler;
	}
	
	/**
	 * Callable from any thread: the dialog is built on the handler's thread, and its reference is
	 * kept for cancelProgress. Each call replaces that reference, so callers cancel the previous
	 * dialog first.
	 */
	public void postProgress(final String message) {
		getHandler().post(new Runnable() {
			public void run() {
				downloadingImage = ProgressDialog.show(client, "", message, true);
			}
		});
	}	

	
	
	/**
	 * Dismisses the most recently shown dialog. It does nothing until the first posted
	 * postProgress has run.
	 */
	public void cancelProgress() {
		if(downloadingImage != null)
			downloadingImage.cancel();
	}
	
}
