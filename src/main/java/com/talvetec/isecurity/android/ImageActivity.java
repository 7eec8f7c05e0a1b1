/*
 * Shows one saved image from the external image store, named by the imageFileName intent extra,
 * rotated by the static ROTATE angle, with a timestamp parsed from the file name. The menu rotates
 * the image 90 degrees either way. Every rotation redraws the unrotated bitmap by the total angle.
 * A media scan of the file is requested when the activity is created.
 */
package com.talvetec.isecurity.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetec.isecurity.android.service.XMPPConnectionService;

import java.util.Calendar;
import java.util.TimeZone;

public class ImageActivity extends Activity 
{
    private static final String logTag = "aJOrion";
    
	private ImageActivity instance;
	
	ImageView image = null;
	TextView text = null;
	/**
	 * Kept unrotated, so each rotation redraws the original by the total angle rather than turning
	 * an already turned copy.
	 */
	Bitmap bitmap = null;
	/**
	 * Static and public, so the angle outlives this activity and the live image stream listener
	 * draws its frames with the same rotation.
	 */
	public static int ROTATE = 0;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		instance = this;
		
		Log.i(logTag, "ImageActivity.onCreate()");

		setContentView(R.layout.image_layout);
		image = (ImageView)findViewById(R.id.imageViewStub);
		
		String imagesDir = XMPPConnectionService.externalImageStore.getAbsolutePath();
		
		// Retrieve the file name of the image we have to show.
		String imageFileName = getIntent().getStringExtra("imageFileName");
				
		// Get the full path to this file.
		String imageFullPath = imagesDir+"/"+imageFileName;
		
		// The watcher connects to the media scanner on its own, scans this path and disconnects
		// when the scan finishes.
		new MediaScannerWatcher(imageFullPath);
		
		// Construct a new image representation from the image path.
		System.out.println("ImageActivity.onCreate() imageFileName "+imageFileName);
		// decodeFile gives null for a missing or unreadable file; the view then stays empty, but
		// the timestamp is still set.
		bitmap = BitmapFactory.decodeFile(imageFullPath);
		
		Matrix mat = new Matrix();
		mat.postRotate(ROTATE);

	    if(bitmap != null){
			// Redrawing through the rotation matrix with filtering on means a 90 or 270 degree
			// turn swaps the width and height.
			Bitmap bMapRotate = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
			image.setImageBitmap(bMapRotate);
	    }
				    
		    text = (TextView) findViewById(R.id.alertTimeStamp);
		    text.setText(dateFromFilename(imageFileName));
		    text.invalidate();
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.image_menu, menu);
	    return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {	    	
	        case R.id.image_menu_left:
	        	rotate(-90);
	        	return true;
	        case R.id.image_menu_right:
	        	rotate(90);
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(logTag, "ImageActivity.onConfigurationChanged()");
	}
	
	/**
	 * Adds the step and keeps the angle within (-360, 360) using Java's remainder, which keeps the
	 * sign. For example, 270 plus 90 gives 360 % 360 = 0, while 0 minus 90 gives -90, which
	 * postRotate draws the same as 270.
	 */
	private void rotate(int direction){
    	ROTATE += direction;
		ROTATE %= 360;
		Matrix mat = new Matrix();
		mat.postRotate(ROTATE);

	    if(bitmap != null){
	    	Bitmap bMapRotate = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
			image.setImageBitmap(bMapRotate);
	    }
	}
	
	/**
	 * Reads the time from the text between the third '_' and the last '.'. The first six
	 * characters of that text are hours, minutes and seconds. The text between its first and last
	 * '_' is a time zone ID. Its last eight characters are a two-digit month, a two-digit day and
	 * a four-digit year.
	 */
	public static String dateFromFilename(String filename){
		// The part after the third '_' up to the extension is <hhmmss>_<time zone>_<MMddyyyy>
		
		int i = 0;
		int fromIndex = 0;
		while(i<3){
			// Each pass moves fromIndex just past the next '_'; after three passes it points at
			// the first character after the third '_'.
			fromIndex = filename.indexOf('_', fromIndex);
			fromIndex++;
			i++;
		}
		
		String time = filename.substring(fromIndex, filename.lastIndexOf('.'));
		
		int startTimeZoneIndex = time.indexOf('_');
		String timeZone = time.substring(startTimeZoneIndex+1, time.lastIndexOf('_'));

		int year = Integer.parseInt(time.substring(time.length() - 4));
		int date = Integer.parseInt(time.substring(time.length() - 6, time.length() - 4));
		// Calendar months start at 0, so a file month of 01 becomes 0.
		int month = Integer.parseInt(time.substring(time.length() - 8, time.length() - 6)) - 1;
		
		int hours = Integer.parseInt(time.substring(0, 2));
		int minutes = Integer.parseInt(time.substring(2, 4));
		int seconds = Integer.parseInt(time.substring(4, 6));
		
		Calendar someTime = Calendar.getInstance();
		// TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so an unknown
		// zone is read as GMT.
		TimeZone tz = TimeZone.getTimeZone(timeZone);
		someTime.setTimeZone(tz);
		
		someTime.set(year, month, date, hours, minutes, seconds);
		
		java.util.Date javaDate = someTime.getTime();
		// Date.toString prints in the device's default time zone, so the time shown is converted
		// from the file's zone.
		return javaDate.toString();
	}
	
	/**
	 * Requests a media scan of one file and closes its scanner connection as soon as that scan
	 * completes.
	 */
	private class MediaScannerWatcher implements MediaScannerConnectionClient{
		
		private String fileName;
		private MediaScannerConnection mediaScannerConnection;
		
		MediaScannerWatcher(String fileName){
			this.fileName = fileName;
			this.mediaScannerConnection = new MediaScannerConnection(instance, this);
			mediaScannerConnection.connect();
		}
		
		public void onMediaScannerConnected(){
			System.out.println("ImageActivity$MediaScannerWatcher.onMediaScannerConnected()");
			// A null MIME type lets the scanner infer the type from the file extension.
			mediaScannerConnection.scanFile(fileName, null);
		}
		
		public void onScanCompleted(String path, Uri uri){
			System.out.println("ImageActivity$MediaScannerWatcher.onScanCompleted() path "+path);
			// A failed scan gives a null uri, which prints as null.
			System.out.println("ImageActivity$MediaScannerWatcher.onScanCompleted() uri "+uri);
			mediaScannerConnection.disconnect();
		}
		
	}
	
}
