/*
 * Shows a location row followed by one row per image file name, both taken from the launching
 * intent's "location" and "images" extras. A button opens the location as a map query and then
 * finishes this activity. The activity registers with the file-transfer listener when created and
 * unregisters when destroyed. Long-clicking an image row opens the stored file, or asks the remote
 * peer for it if it is absent. Because row 0 is the location, row n pairs with fileNames entry
 * n-1.
 */
package com.talvetec.isecurity.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetec.isecurity.android.service.XMPPConnectionService;
import com.talvetec.xmpp.packet.ImageIQ;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

public class LocationActivity extends android.app.ListActivity implements UpdateableActivity{

	LocationRequestClickListener locationRequestClickListener;
	final private static String logTag = "aJOrion";
	private static ArrayList<String> listItems = new ArrayList<String>();
	/**
	 * Static like listItems, and offset by one from it, because listItems starts with the location
	 * text.
	 */
	private static ArrayList<String> fileNames = new ArrayList<String>();
	/**
	 * Static reference to the most recently created instance, used as the Context in the
	 * long-click listener and in postProgress.
	 */
	public static LocationActivity client;
	ListView listView;
	ArrayAdapter listAdapter;
	Button mapButton;
	
	// For displaying in a list/grid
	ImageFileTransferDispatcher iffl;
	private ImageFileTextView selectedView;
	private ProgressDialog downloadingImage;
	
	Bitmap testImageBitmap = null;

	final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		client = this;
		Log.i(logTag,"**********************************");
		Log.i(logTag,"*  LocationActivity.onCreate()   *");
		// As in AlertActivity: requested images show their progress here and open from here.
		XMPPConnectionService.getInstance().getAlertFileTransferListener().setActivity(this);
		// Built here, but this creation step never attaches it to any view.
		locationRequestClickListener = new LocationRequestClickListener();
		Intent locationIntent = this.getIntent();
		// May be null; in that case only the location row is shown.
		String[] filenames = locationIntent.getStringArrayExtra("images");
		final String location = locationIntent.getStringExtra("location");
		Log.i(logTag,"* location '"+location+"' *");
		Log.i(logTag,"**********************************");
		setContentView(R.layout.location_layout);
		mapButton = (Button)findViewById(R.id.location_button);
		// The location is appended still encoded, so it goes into the query string as received.
		final String gpsURI = "http://maps.google.com/maps?q="+location;
		mapButton.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(gpsURI));
				startActivity(i);
				// The map viewer is launched, and then this screen closes instead of staying on
				// the back stack.
				finish();				
			}
		});
		// The static lists may still hold rows from an earlier instance, so they are emptied
		// before the new rows are filled in.
		listItems.clear();
		fileNames.clear();
		listAdapter = new ArrayAdapter(this,R.layout.list_row,listItems);
		setListAdapter(listAdapter);
        listView = getListView();
        listView.setOnItemLongClickListener(new LongClickListener());
        // The location arrives URL-encoded
        listItems.add(URLDecoder.decode(location));
        // Each image adds its date text to listItems and its name to fileNames in the same order,
        // keeping the one-row offset.
        if(filenames!=null){
        	for(int i=0; i<filenames.length; i++){
                listItems.add(ImageActivity.dateFromFilename(filenames[i]));
                fileNames.add(filenames[i]);
            }
        }else{
        	Log.i(logTag," IMAGES are null, got a location?");
        }
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		Log.i(logTag,"***********************************");
		Log.i(logTag,"*    LocationActivity.onPause()   *");
		Log.i(logTag,"***********************************");
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		cancelProgress();
		if(XMPPConnectionService.getInstance() != null)
			XMPPConnectionService.getInstance().getAlertFileTransferListener().removeActivity(this);
		Log.i(logTag,"***********************************");
		Log.i(logTag,"*   LocationActivity.onDestroy()  *");
		Log.i(logTag,"***********************************");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		Log.i(logTag,"LocationActivity.onConfigurationChanged()");
	}
	
	private class LongClickListener implements AdapterView.OnItemLongClickListener{

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Returns false for row 0 and for views that are not TextViews, so those long clicks
			// are not consumed.
			boolean status = true;
			// Row 0 is the location, not an image.
			if(!(view instanceof TextView) || position == 0) status = false;
			else{
				TextView selectedView = (TextView)view;
				// get the name of the file so we can tell the server this so he can get
				// us the right image.
				final String fileName = fileNames.get(position - 1);
				final String imageFullPath = XMPPConnectionService.externalImageStore.getAbsolutePath()+"/"+fileName;
				File imageFile = new File(imageFullPath);
				// Only checks that the file exists. An existing file is opened even if it cannot
				// be decoded.
				if(!imageFile.exists()){
					// The request goes out on a new thread, keeping network work off the UI
					// thread.
					Thread imageRequestThread = new Thread(){
						@Override
						public void run(){
							final String to = XMPPConnectionService.remoteUser;
							final ImageIQ imageRequestIQ = new ImageIQ();
							imageRequestIQ.setImageIQType(0);
							imageRequestIQ.setFilename(fileName);
							imageRequestIQ.setTo(to);
							imageRequestIQ.setFrom(XMPPConnectionService.localUser);
							XMPPConnectionService.getInstance().sendPacket(imageRequestIQ);
						}
					};
					imageRequestThread.start();
				}else{
					Intent intent = new Intent(client,ImageActivity.class);
					intent.putExtra("imageFileName", fileName);
					startActivity(intent);
				}
					
			}
			
			return status;
		}
		
	}

	private class DialogThread extends Thread{
		@Override
		public void run(){
		}
	}
		
	/**
	 * Stores the clicked view as selectedView and logs its file name. It casts any view it
	 * receives to ImageFileTextView.
	 */
	private class LocationRequestClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v){
			ImageFileTextView fileNameTextView = (ImageFileTextView)v;
			selectedView = (ImageFileTextView)v;
			String fileName = fileNameTextView.getFileName();
			System.out.println("LocationActivity$ImageRequestClickListener.onClick() for "+fileName);
		}
	}
	
	@Override
	public Handler getHandler() {
		// needs a handler so update dialogs can post() to this handler
		return handler;
	}

	/**
	 * Posted through the handler so it can be called from threads other than the UI thread. The
	 * shown dialog is kept so cancelProgress can close it.
	 */
	@Override
	public void postProgress(final String message) {
		getHandler().post(new Runnable(){
			public void run(){
				downloadingImage = ProgressDialog.show(client, "", message, true);
			}
		});
	}

	/**
	 * Closes only the last download dialog shown, if any. onDestroy calls it.
	 */
	@Override
	public void cancelProgress() {
		if(downloadingImage != null){
			downloadingImage.cancel();
		}
		
	}
}
