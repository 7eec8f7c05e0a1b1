/*
 * Passes each incoming file transfer request to the listener registered under the request's
 * description string. A request whose description has no listener is neither accepted nor rejected
 * here. put replaces any listener already stored under the same key.
 */
package com.talvetec.isecurity.android;

import android.graphics.Bitmap;

import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;

import java.util.HashMap;

public class ImageFileTransferDispatcher implements FileTransferListener{
	    
	Bitmap testImageBitmap;
    
    private HashMap<String, FileTransferListener> ftListeners = new HashMap<String, FileTransferListener>();

    public void put(String filterHashKey, FileTransferListener ftListener) {
        ftListeners.put(filterHashKey, ftListener);
    }

    public FileTransferListener get(String filterHashKey) {
        return ftListeners.get(filterHashKey);
    }

    public FileTransferListener remove(String filterHashKey) {
        return ftListeners.remove(filterHashKey);
    }

    public void clear() {
        ftListeners.clear();
    }
     
	public void fileTransferRequest(FileTransferRequest request) {

		String requestDescription = request.getDescription();
		
		System.out.println("ImageFileTransferDispatcher.fileTransferRequest() requestDescription "+requestDescription);
		System.out.println("ImageFileTransferDispatcher.fileTransferRequest() ftListeners.size() "+ftListeners.size());
		
	    // The description text is the lookup key, so a sender must use exactly the string a
	    // listener was registered with.
	    FileTransferListener dispatchee = get(requestDescription);
		
		System.out.println("ImageFileTransferDispatcher.fileTransferRequest() dispatchee "+dispatchee);
		
		if(dispatchee != null){
			dispatchee.fileTransferRequest(request);
		}
	}
}
