/*
 * Shows a list of either alerts or images held by a remote XMPP peer, chosen by the "listType"
 * intent extra: 1 means alerts, any other value means images. Once per new instance, onResume
 * clears the shared lists and starts a background thread. That thread sends a ListRequest and then
 * collects reply packets until one times out, the progress dialog is dismissed, or the activity
 * pauses. Replies fill two static lists kept index-aligned: listItems holds the text the adapter
 * shows, and fileNames holds the alert ID or image file name for the same row. Long-clicking a row
 * fetches or opens that item, and the menu deletes the checked rows and sends one delete request
 * for them.
 */
package com.talvetec.isecurity.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetec.isecurity.android.service.XMPPConnectionService;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import com.talvetec.xmpp.packet.AlertIQ;
import com.talvetec.xmpp.packet.AlertList;
import com.talvetec.xmpp.packet.ImageIQ;
import com.talvetec.xmpp.packet.ImageList;
import com.talvetec.xmpp.packet.ListRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ListActivity extends android.app.ListActivity implements UpdateableActivity {
	
	final private static String logTag = "aJOrion";
	
	final Handler handler = new Handler();
	
	/**
	 * Backing list of the adapter. It is static, so it outlives an instance, but each new request
	 * clears it. Row i here always pairs with entry i of fileNames.
	 */
	private static ArrayList<String> listItems = new ArrayList<String>();
	
	/**
	 * For alerts this holds IDs as strings, which are later read with Integer.parseInt. For images
	 * it holds file names.
	 */
	private static ArrayList<String> fileNames = new ArrayList<String>();
	
	/**
	 * True from onResume until onPause. The background wait loops and the add methods read it, so
	 * replies that arrive while the activity is off screen are dropped.
	 */
	private static boolean receiveList = false;
	/**
	 * Set in onCreate and cleared by the first onResume, so a list request is made once per
	 * instance and not on every resume.
	 */
	private static boolean updateList = false;
		
	ListView listView;
	LinearLayout layout;
	
	private ProgressDialog downloadingImage;
	private ProgressDialog progressDialog;
	
	ColorStateList cl = null;
	
	// For displaying in a list
	private ImageFileTextView selectedView;
	private TextView clickableTextView;
	private View viewInstance;
	
	/**
	 * Kept so anonymous runnables, threads and listeners can pass this activity as a Context.
	 */
	ListActivity listActivityInstance;
	
	ArrayAdapter listAdapter;
	ViewGroup.LayoutParams layoutParams;
	ViewGroup.LayoutParams separatorLayout;
	
	// 1 lists alerts, any other value lists images
	private int listType;
	
	int gravity;
	
	/**
	 * Reset at the start of each image wait and raised by the size of every image reply.
	 */
	private int listCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listActivityInstance = this;
		Log.i(logTag,"**********************************");
		Log.i(logTag,"*     ListActivity.onCreate()   *");
		Log.i(logTag,"**********************************");
		viewInstance = View.inflate(this, R.layout.alert_list_layout2,null);
		setContentView(viewInstance); 
		layout = (LinearLayout)findViewById(R.id.alist_layout);
		clickableTextView = (TextView)findViewById(R.id.alist2_clickableText);
		
		// With no extra, the default of 1 selects the alert list.
		listType = this.getIntent().getIntExtra("listType", 1);
		// Make the initial request since we are in onCreate() for the first time.
		updateList = true;
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(logTag,"ListActivity.onStart()");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		receiveList = true;
		Log.i(logTag,"ListActivity.onResume()");
		listType = this.getIntent().getIntExtra("listType", 1);
		// Asynchronously update the lists that only triggers when we start a new instance.
		if(updateList){
			updateList = false;
			if(listType ==1){
				this.requestAlertList(false);
			}else{
				this.clickableTextView.setText(R.string.alist_image_blurb);
				this.requestImageList(false);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.list_menu, menu);
	    return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.list_menu_delete:
                this.doDelete();
                return true;
        	case R.id.list_menu_select_all:
        		this.doSelectAll();
        		return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * Removes each checked row locally first and only then sends one delete request naming all of
	 * them: alert IDs for alerts, file names for images. If nothing is checked, nothing is sent
	 * and the adapter is not refreshed.
	 */
	private void doDelete(){
		boolean empty = true;
		if(listType == 1){
			// Get a handle to the list
			AlertIQ request = new AlertIQ();
			request.setAlertIQType(1);
			request.setTo(XMPPConnectionService.remoteUser);
			request.setFrom(XMPPConnectionService.localUser);
			Log.i(logTag,request.toXML());
			// Iterate through the list and handle the selected items.  
			int i = getListAdapter().getCount()-1;
    		// The loop walks from the last index down so that removing entry i does not shift rows
    		// still to be checked. For example, with rows 1 and 3 checked out of 5, row 3 goes
    		// first and row 1 is still at index 1. Ascending order would move the old row 3 to
    		// index 2.
    		while(i>=0){
    			if(getListView().isItemChecked(i)){
    				empty = false;
    				request.addAlertID(Integer.parseInt(fileNames.get(i)));
    				// The row is unchecked before it is removed, so its checked state does not
    				// pass to the row that moves into its place.
    				this.getListView().setItemChecked(i, false);
    				listItems.remove(i);
    				fileNames.remove(i);
    			}
    			i--;
    		}
    		if(empty)return;
    		listAdapter.notifyDataSetChanged();
	        // The rows are already gone locally before the packet is sent, whatever the peer then
	        // does.
	        XMPPConnectionService.getInstance().sendPacket(request);
		}else{
			ImageIQ request = new ImageIQ();
			request.setImageIQType(1);
			request.setTo(XMPPConnectionService.remoteUser);
			request.setFrom(XMPPConnectionService.localUser);
			int i = getListAdapter().getCount()-1;
    		while(i>=0){
    			if(getListView().isItemChecked(i)){
    				empty = false;
    				request.addFilename(fileNames.get(i));
    				this.getListView().setItemChecked(i, false);
    				listItems.remove(i);
    				fileNames.remove(i);
    			}
    			i--;
    		}
    		if(!empty){
    			listAdapter.notifyDataSetChanged();				
    			XMPPConnectionService.getInstance().sendPacket(request);			
    		}
		}
	}
	
	/**
	 * Checks every row from 0 to count-1, so a following delete takes the whole list.
	 */
	private void doSelectAll(){
		Log.i(logTag,"ListActivity.doSelectAll()");
		int i = 0;
		while(i< getListAdapter().getCount()){
			getListView().setItemChecked(i, true);
			i++;
		}
	}
	
	/**
	 * Skips an alert whose display text is already listed. Two alerts whose timestamps format to
	 * the same text therefore show once, also within one reply, whose texts are kept in added. The
	 * ID goes into fileNames at once, while its text is appended later on the handler. Both append
	 * in the same order, so the lists line up once the posted rows have run.
	 */
	private void addAlertInfo(Vector<AlertList.AlertInfo> alerts){
		if(receiveList){
			Vector<String> added = new Vector<String>();
			Iterator<AlertList.AlertInfo> it = alerts.iterator();
			while(it.hasNext()){
				AlertList.AlertInfo current = it.next();
				// The text comes from Date.toString of the timestamp, taken as milliseconds. The
				// de-duplication compares this text, not the ID.
				String displayString = "Alert @ "+new Date(current.getTimestamp());
				if(!listItems.contains(displayString) && !added.contains(displayString)){
					added.add(displayString);
					this.addMessage(displayString);
					fileNames.add(current.getID());	
				}				
			}
		}
	}
	
	public void addMessage(final String message){
		// Posting runs the list change and notifyDataSetChanged on the handler's thread, which is
		// where the activity and its handler were built. The add methods call this from the
		// background request thread.
		if(handler!=null)
			handler.post(new Runnable(){
				public void run(){
					listItems.add(message);
					listAdapter.notifyDataSetChanged();
				}
		});
	}
	
	/**
	 * Unlike alerts, images are not de-duplicated. The file name is appended at once, while the
	 * date text is appended later when the posted runnable runs, so the two lists match only after
	 * the handler catches up.
	 */
	private void addImageInfo(Vector<ImageList.ImageInfo> images){
		if(receiveList){
			Iterator<ImageList.ImageInfo> it = images.iterator();
			while(it.hasNext()){
				ImageList.ImageInfo current = it.next();
				String displayString = ImageActivity.dateFromFilename(current.getName());
				addMessage(displayString);
				fileNames.add(current.getName());
			}
		}
	}

	/**
	 * Clears both lists and installs a fresh adapter, but only when the posted runnable runs on
	 * the handler's thread, not at the time of the call.
	 */
	private void resetListAdapter(){
		handler.post(new Runnable(){
			public void run(){
				listItems.clear();
				fileNames.clear();
				listAdapter = new ArrayAdapter(listActivityInstance,R.layout.list_row2,listItems);
				setListAdapter(listAdapter);
			}
		});
	}
	
	/**
	 * The pause flag adds a 1.5 s sleep before the request is sent, and both callers here pass
	 * false. The file-transfer listener is pointed at this activity, so image transfers report
	 * progress here; onDestroy removes it again.
	 */
	private void requestImageList(final boolean pause){
		resetListAdapter();
		listView = getListView();
        listView.setOnItemLongClickListener(new ImageRequestLongClickListener());
		Thread requestImagesThread = new Thread(){
			@Override
			public void run(){
				// Without a service instance or a connection, nothing is sent and the list stays
				// empty.
				if(XMPPConnectionService.getInstance()!=null && 
						XMPPConnectionService.getInstance().getXMPPConnection()!=null){
					if(pause)
					try {
						sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Set the activity
					XMPPConnectionService.getInstance().getAlertFileTransferListener().setActivity(listActivityInstance);
					// Send the request down the pipe
					ListRequest request = new ListRequest();
					request.setListType(ListRequest.IMAGES);
					request.setFrom(XMPPConnectionService.localUser);
					request.setTo(XMPPConnectionService.remoteUser);
					// The wait runs on this same background thread and blocks it until the replies
					// stop.
					XMPPConnectionService.getInstance().sendPacket(request);
					System.out.print(request.toXML());
					// Wait for the response(s)
					waitForImageList(8000);
					
				}else{
					System.out.println("ListActivity$requestAlertList.run() not started?");	
				}
			}
		};
		requestImagesThread.start();
	}
	
	/**
	 * The first reply may take up to the full timeout, and every later one half of it: with 8000
	 * ms, that is 8 s for the first and 4 s for each next. The loop ends when a wait times out,
	 * when the dialog exists and is no longer showing (the user pressed stop), or when receiveList
	 * turns false.
	 */
	private void waitForImageList(long timeout){
		// Start our spinning icon
		handler.post(new Runnable(){
			public void run() {
				progressDialog=
						Utils.createCancelableProgressDialog(listActivityInstance, null, 
								getString(R.string.alist_image_dialog),getString(R.string.stop));
				progressDialog.show();
			}
		});
		listCount = 0;
		Log.i(logTag,"ListActivity.waitForImageList()"); 
		PacketCollector collector =
				XMPPConnectionService.getInstance().getXMPPConnection().createPacketCollector(new PacketTypeFilter(ImageList.class));
		ImageList list = (ImageList)collector.nextResult(timeout);						
		// A null dialog counts as still showing, because the posted creation may not have run yet
		// when the first reply arrives.
		while(list!=null&&(progressDialog==null||progressDialog.isShowing())){
			if(!receiveList){
				Log.i(logTag,"ListActivity.waitForAlertList() breaking.");
				break;
			}
			Vector<ImageList.ImageInfo> images = list.getImages();
			listCount+=images.size();
			// Refresh the list
			this.addImageInfo(images);
			// Get another image list if it's available
			list = (ImageList)collector.nextResult(timeout/2);
		}
		// Cancelling removes the collector from the connection, so later ImageList packets are no
		// longer queued for it.
		collector.cancel();
		// Posted like the dialog's creation above, so it cancels that dialog after it is made.
		handler.post(new Runnable(){
			public void run() {
				progressDialog.cancel();
			}
		});
		Log.i(logTag,"ListActivity.waitForImageList() done");
	}
	
	/**
	 * Unlike the image path, the lists and adapter are reset directly, because this is called from
	 * onResume on the UI thread. A pause adds a 2.5 s sleep before the request.
	 */
	private void requestAlertList(boolean pause){
		// Reset the lists
		listItems.clear();
		fileNames.clear();
		listAdapter = new ArrayAdapter(this,R.layout.list_row2,listItems);
		setListAdapter(listAdapter);
		listView = getListView();
        listView.setOnItemLongClickListener(new ImageRequestLongClickListener());
		Thread requestAlertsThread = new Thread(){
			@Override
			public void run(){
				if(XMPPConnectionService.getInstance()!=null && 
						XMPPConnectionService.getInstance().getXMPPConnection()!=null){
					if(pause)
					try {
						sleep(2500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Send the request down the pipe
					ListRequest request = new ListRequest();
					request.setListType(ListRequest.ALERTS);
					request.setFrom(XMPPConnectionService.localUser);
					request.setTo(XMPPConnectionService.remoteUser);
					XMPPConnectionService.getInstance().sendPacket(request);
					// Wait for the response(s)
					waitForAlertList(8000);
				}else{
					System.out.println("ListActivity$requestAlertList.run() not started?");	
				}
			}
		};
		requestAlertsThread.start();
	}
	
	/**
	 * Works the same way as waitForImageList but collects AlertList packets. It waits up to the
	 * full timeout for the first reply and half of it for each later one, and stops on a timeout,
	 * a dismissed dialog or a pause.
	 */
	private void waitForAlertList(long timeout){
		// Spinning icon
		handler.post(new Runnable(){
			public void run() {
				progressDialog=
						Utils.createCancelableProgressDialog(listActivityInstance, null, 
								getString(R.string.alist_alert_dialog),getString(R.string.stop));
				progressDialog.show();
			}
		});
		Log.i(logTag,"ListActivity.waitForAlertList()"); 
		PacketCollector collector =
				XMPPConnectionService.getInstance().getXMPPConnection().createPacketCollector(new PacketTypeFilter(AlertList.class));
		AlertList list = (AlertList)collector.nextResult(timeout);						
		while(list!=null&&(progressDialog==null||progressDialog.isShowing())){
			if(!receiveList){
				Log.i(logTag,"ListActivity.waitForAlertList() breaking.");
				break;
			}
			Vector<AlertList.AlertInfo> alerts = list.getAlerts();
			// Refresh the list
			this.addAlertInfo(alerts);
			// Get another alert list if it's available
			list = (AlertList)collector.nextResult(timeout/2);
		}
		collector.cancel();
		// Posted like the dialog's creation above, so it cancels that dialog after it is made.
		handler.post(new Runnable(){
			public void run() {
				progressDialog.cancel();
			}
		});
		Log.i(logTag,"ListActivity.waitForAlertList() done");
	}
		
	/**
	 * Closes any download dialog and unregisters from the file-transfer listener, which
	 * requestImageList had pointed at this activity.
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		cancelProgress();
		if(XMPPConnectionService.getInstance() != null)
			XMPPConnectionService.getInstance().getAlertFileTransferListener().removeActivity(this);
		Log.i(logTag,"***********************************");
		Log.i(logTag,"*     ListActivity.onDestroy()    *");
		Log.i(logTag,"***********************************");
	}
	
	@Override
	protected void onPause(){
		// Clearing receiveList makes a running wait loop stop at its next reply and makes the add
		// methods ignore replies.
		super.onPause();
		Log.i(logTag,"***********************************");
		Log.i(logTag,"*     ListActivity.onPause()      *");
		Log.i(logTag,"***********************************");
		// Stop receiving incoming images while we are offscreen.
		receiveList = false;
		int index = layout.indexOfChild(selectedView);
		if(index>-1)
			try{
				layout.removeView(selectedView);
				layout.removeViewAt(index);
			}catch(NullPointerException e){} // Views can apparently disappear after removeView() 
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		Log.i(logTag,"ListActivity.onConfigurationChanged()");
	}
	
	private class BackgroundArrayAdapter<T> extends ArrayAdapter<T>{

		Activity context;
		List<T> list;
		ListView listView;
		
		public BackgroundArrayAdapter(Activity context,int textViewResourceId,List<T> list){
			super(context,textViewResourceId,list);
			this.context = context;
			this.list = list;
			listView = getListView();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			TextView row = (TextView)super.getView(position, convertView, parent);
			if(row==null){
	            LayoutInflater inflater = context.getLayoutInflater();  
	            row = (TextView)inflater.inflate(R.layout.list_row2, null, true);
			}
			if(listView.isItemChecked(position)){
				row.setBackgroundColor(R.color.standard_selected);
			}else{
				row.setBackgroundColor(R.color.standard_list_background);
			}
			return row;
			
		}
		
	}
	
	/**
	 * Returns false, so the long click is not consumed, when the row is not a CheckedTextView. For
	 * alerts it sends an AlertIQ of type 0 with the row's ID. For images it opens the local file,
	 * or asks the peer for it if the file is missing or cannot be decoded.
	 */
	private class ImageRequestLongClickListener implements AdapterView.OnItemLongClickListener{

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			boolean status = true;
			if(!(view instanceof CheckedTextView)) status = false;
			else{
				CheckedTextView selectedView = (CheckedTextView)view;
				if(listType==1){
					final String alertDisplayString = selectedView.getText().toString();
					final int alertID = Integer.parseInt(fileNames.get(position));
					Log.i(logTag,"ListActivity$ImageRequestLongClickListener.onItemLongClick() Alert selected: "+alertDisplayString);
					Log.i(logTag,"ListActivity$ImageRequestLongClickListener.onItemLongClick() position: "+position);
					Log.i(logTag,"ListActivity$ImageRequestLongClickListener.onItemLongClick() Alert ID: "+alertID);
					// The packet is sent on a new thread so that no network work runs on the UI
					// thread.
					Thread alertRequestThread = new Thread(){
						@Override
						public void run(){
							AlertIQ request = new AlertIQ();
					        request.setAlertID(alertID);
					        request.setAlertIQType(0);
					        request.setFrom(XMPPConnectionService.localUser);
					        request.setTo(XMPPConnectionService.remoteUser);
					        XMPPConnectionService.getInstance().sendPacket(request);
							Log.i(logTag,request.toXML());

						}
					};
					alertRequestThread.start();
				
				}else{
					final String fileName = fileNames.get(position);
					final String imageFullPath = XMPPConnectionService.externalImageStore.getAbsolutePath()+"/"+fileName;
					File imageFile = new File(imageFullPath);
					// BitmapFactory.decodeFile returns null for data it cannot decode, so an
					// existing but unreadable file is requested again instead of being opened.
					if(!imageFile.exists()||BitmapFactory.decodeFile(imageFullPath)==null){
						
						Thread imageRequestThread = new Thread(){
							@Override
							public void run(){
								final String to = XMPPConnectionService.remoteUser;
								ImageIQ request = new ImageIQ();
								request.setImageIQType(0);
								request.setFilename(fileName);
								request.setTo(to);
								request.setFrom(XMPPConnectionService.localUser);
								XMPPConnectionService.getInstance().sendPacket(request);
							}
						};
						imageRequestThread.start();
					}else{
						Intent intent = new Intent(listActivityInstance,ImageActivity.class);
						intent.putExtra("imageFileName", fileName);
						startActivity(intent);
					}				
				}
				
			}
			return status;
		}
		
	}
	

	@Override
	public Handler getHandler() {
		// needs a handler so update dialogs can post() to this handler
		return handler;
	}

	/**
	 * The dialog is built through the handler so that callers on other threads can use this
	 * method. The reference is kept so cancelProgress can close it, and a later call replaces it.
	 */
	@Override
	public void postProgress(final String message) {
		getHandler().post(new Runnable(){
			public void run(){
				downloadingImage = ProgressDialog.show(listActivityInstance, "", message, true);
			}
		});
	}

	/**
	 * Closes only the most recent download dialog, if one was ever shown.
	 */
	@Override
	public void cancelProgress() {
		if(downloadingImage != null){
			downloadingImage.cancel();
		}
		
	}
}
