/*
 * Receives alert images pushed over XMPP file transfer, saves them into the service's external
 * image store and opens each one in ImageActivity on the screen last registered through
 * setActivity. Only requests described as "ALERT" are handled, and a file is kept only when its
 * path resolves inside the store. Once receiving starts, the calling thread polls progress once a
 * second until it reaches 1, the transfer errors or alertImageDelay milliseconds pass. Along the
 * way it updates the registered screen's progress dialog and the main message list. removeActivity
 * must be called when that screen goes away.
 */
package com.talvetec.isecurity.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.util.Log;
import android.widget.Toast;

import com.talvetec.isecurity.android.service.XMPPConnectionService;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

import java.io.File;
import java.io.IOException;

public class AlertFileTransferListener implements FileTransferListener {
    
	/**
	 * Timeout for one transfer, in milliseconds. With a one-second poll, the default of 15000
	 * allows about 15 polls; the check follows each sleep, so a stalled transfer is cancelled
	 * after a little over 15 seconds.
	 */
	public static int alertImageDelay = 15000;
	
	private static final String logTag = "aJOrion";
	
	
    public static final String IMAGE_DIRECTORY = "aJOrion";   
  
    
    /**
     * Screen used as the Context for strings, toasts and opening images. updateableActivity is the
     * same object when it implements UpdateableActivity, and it supplies the progress dialog and
     * handler.
     */
    private Activity activity;
    private UpdateableActivity updateableActivity;
    
    MediaScannerConnection mediaScannerConnection;   
    
    public AlertFileTransferListener() {
      
	 	  
    }
    
    Bitmap testImageBitmap = null;
    
    public void fileTransferRequest(FileTransferRequest request) {
        Log.i(logTag,"AlertFileTransferListener.fileTransferRequest()");
       
        // Requests with any other description are neither accepted nor rejected by this method.
        boolean accept = request.getDescription().equals("ALERT");
        if(accept) {
        	// Any earlier dialog is closed before the new one is posted, because postProgress
        	// replaces the dialog it remembers.
        	if(updateableActivity != null) {
        		updateableActivity.cancelProgress();
        		updateableActivity.postProgress(activity.getString(R.string.alert_download_blurb));
        	}
        	IncomingFileTransfer transfer = request.accept();  
            
        	String fileName = transfer.getFileName();
        	System.out.println("AlertFileTransferListener.fileTransferRequest() accepted "+transfer.getFileName());
        	System.out.println("AlertFileTransferListener.fileTransferRequest() description "+request.getDescription());
        	File 	newImageFile = new File(XMPPConnectionService.externalImageStore,fileName);
        	// The file name comes from the request, so it is checked after resolving. For example,
        	// a name of "../x.jpg" resolves outside the store, and the transfer is cancelled
        	// before anything is written.
        	if(!isInImageStore(newImageFile)) {
        		System.out.println("AlertFileTransferListener.fileTransferRequest() rejected file name "+fileName);
        		transfer.cancel();
        		if(updateableActivity != null) {
        			updateableActivity.cancelProgress();
        		}
        		return;
        	}
        	try {
        		transfer.recieveFile(newImageFile); 
        		System.out.println("AlertFileTransferListener.fileTransferRequest() saved "+newImageFile.getAbsolutePath());
        	} catch (XMPPException e) {
        		e.printStackTrace();
        		// The failure is reported at once rather than as a timeout.
        		aJOrionMain.addMessage("Alert image transfer failed.", true);
        		if(updateableActivity != null) {
        			updateableActivity.cancelProgress();
        		}
        		return;
        	}

            // check for progress until done, or until alertImageDelay milliseconds elapsed..
        	long startTime = System.currentTimeMillis();

        	// Progress runs from 0 to 1. A transfer that stops short of 1 leaves this loop through
        	// the timeout, or at once when it fails.
        	while(transfer.getProgress() < 1 && !transfer.getStatus().equals(FileTransfer.Status.error)) {
        		System.out.println("AlertFileTransferListener.fileTransferRequest() progress "+transfer.getProgress());
        		try {
        			Thread.sleep(1000);
        		} catch (InterruptedException e) {
        		}
        		long now = System.currentTimeMillis();
        		if((now - startTime) > alertImageDelay) {
        			System.out.println("AlertFileTransferListener.fileTransferRequest() progress taking too long, delay is "+alertImageDelay);
        			transfer.cancel();
        			aJOrionMain.addMessage("Alert image transfer timed out.", true);
        			if(updateableActivity != null) {
        				updateableActivity.cancelProgress();
        			}
        			if(updateableActivity != null) {
        				// The toast is posted to the screen's handler so that it is built on the
        				// main thread rather than on the thread running this poll loop.
        				updateableActivity.getHandler().post(new Runnable() {
        					public void run() {
        						CharSequence text = activity.getText(R.string.alert_timeout_blurb);
        						Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
        						toast.show();
        					}
        				});
        			}
        			return;
        		}
        	}
        	
        	// The dialog is closed on both error and success, before either outcome is handled.
        	if(updateableActivity != null) {
				updateableActivity.cancelProgress();
			}
        	if(transfer.getStatus().equals(FileTransfer.Status.error)) {
        		aJOrionMain.addMessage("Alert image transfer failed.", true);
        		return;
        	}
  
        	if(transfer.getStatus().equals(FileTransfer.Status.complete)) {
        		System.out.println("AlertFileTransferListener.fileTransferRequest() getStatus() "+transfer.getStatus());
        	}
    
            // Reached when progress hit 1 without an error status. The image opens even if the
            // status is not yet complete, and nothing opens when no screen is registered.
            if(activity != null) {
            	Intent intent = new Intent(activity, ImageActivity.class);
            	intent.putExtra("imageFileName",transfer.getFileName());
            	activity.startActivity(intent);
	    
            } 

            
            System.out.println("AlertFileTransferListener.fileTransferRequest() transfer done? "+transfer.isDone());  
        } 
        
        
    }   
    
    
    /**
     * True only when the file's canonical path starts with the store's canonical path plus a
     * separator. The added separator keeps a sibling directory such as /store2 from matching a
     * store at /store. A path that cannot be resolved counts as outside.
     */
    private static boolean isInImageStore(File file) {
    	try {
    		String base = XMPPConnectionService.externalImageStore.getCanonicalPath();
    		if(!base.endsWith(File.separator)) {
    			base = base + File.separator;
    		}
    		return file.getCanonicalPath().startsWith(base);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
    /**
     * Forgets the given screen when it is the one held, so that a later transfer neither shows
     * progress through it nor starts screens from it once it is destroyed.
     */
    public void removeActivity(Activity oldActivity) {
    	if(activity == oldActivity) {
    		activity = null;
    		updateableActivity = null;
    	}
    }
    
    /**
     * Always replaces activity, but replaces updateableActivity only when the new screen
     * implements UpdateableActivity; otherwise the previous one is kept.
     */
    public void setActivity(Activity newActivity) {
    	activity = newActivity;
    	if(newActivity instanceof UpdateableActivity) {
    		updateableActivity = (UpdateableActivity) newActivity;
    	}
    }
}
