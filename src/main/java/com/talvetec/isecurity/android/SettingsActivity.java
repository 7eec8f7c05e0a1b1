/*
 * Shows a settings form for a remote peer over XMPP and keeps it in step with the peer's
 * properties. On each start a worker thread requests the properties, and the reply fills the form
 * through updateForm. The save menu item checks every field's range, writes the form into props,
 * sends all of props in a PropertiesPacket, and then requests the properties again to compare the
 * reply with what was sent. The shared dialog and toast fields report the result. Work that the
 * worker thread hands to the UI goes through uiHandler, and props is shared between saveSettings
 * and the request thread.
 */
package com.talvetec.isecurity.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talvetec.isecurity.android.service.XMPPConnectionService;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import com.talvetec.xmpp.packet.PropertiesPacket;

import java.util.Enumeration;
import java.util.Properties;

public class SettingsActivity extends Activity 
{
	private static final String logTag = "aJOrion";
	
	/**
	 * These are inclusive bounds that validateSettings applies, through checkValidRange, to the
	 * field of the same name.
	 */
	private static final int totalPhotosMin = 1;
	private static final int totalPhotosMax = 10;
	private static final int photoIntervalMin = 1;
	private static final int photoIntervalMax = 10;
	private static final int armDelayMin = 1;
	private static final int armDelayMax = 60;
	private static final int buzzerDurationMin = 1;
	private static final int buzzerDurationMax = 5;
	/**
	 * The image delay is typed in seconds; saveSettings stores it times 1000 in
	 * AlertFileTransferListener.alertImageDelay.
	 */
	private static final int imageDelayTimeoutMin = 10;
	private static final int imageDelayTimeoutMax = 60;
	/**
	 * The monitor timeout is typed in minutes, while props and the packet hold it in milliseconds.
	 */
	private static final int monitorTimeoutMin = 1;
	private static final int monitorTimeoutMax = 60;
	
	private EditText totalPhotos;
	private EditText photoInterval;
	private EditText armDelay;
	private EditText buzzerDuration;
	private EditText imageDelayTimeout;
	private EditText monitorTimeout;
	SharedPreferences privateProperties;
	
	/**
	 * Holds the peer's properties as last received or about to be sent. saveSettings overwrites
	 * only the keys the form edits, so peer keys the form does not show are kept and sent back
	 * unchanged.
	 */
	private Properties props = new Properties();
	private Handler uiHandler = new Handler();
	/**
	 * Inflated on the first start and reused afterwards, so a later start shows the same widgets
	 * with whatever they already hold.
	 */
	private View viewInstance;
	Toast toast = null;
	/**
	 * The progress dialog currently shown. Either requestProperties (check) or saveSettings (save)
	 * creates it on the UI thread, and the request thread cancels it by posting to uiHandler.
	 */
	ProgressDialog dialog = null;
	/**
	 * Lets the anonymous Runnables pass the activity as the Context for new dialogs.
	 */
	private SettingsActivity settingsActivity;

    /**
     * Runs on every start, so the form is re-checked against the peer each time the activity comes
     * back into view.
     */
    protected void onStart() 
    {
		super.onStart();
		this.settingsActivity = this;		
		toast = Toast.makeText(SettingsActivity.this, "Settings", Toast.LENGTH_SHORT);
		
		this.privateProperties = this.getSharedPreferences(PersistedProperties.PRIVATE_PROPERTIES_FILE,
				MODE_PRIVATE);
		
    	Log.i("aJOrion", "SettingsDialog.onStart() viewInstance null? " + 
    			(viewInstance == null));

    	if (viewInstance == null)
    	{
            viewInstance = View.inflate(this, R.layout.settings2, null);
            this.setContentView(viewInstance);
    	}
    	else
    	{
    		this.setContentView(viewInstance);
    	}
    	// The keyboard stays hidden on entry and the window pans rather than resizing when a field
    	// gets focus.
    	getWindow().setSoftInputMode(
    		      WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
    		      | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    	
        this.setTitle(getString(R.string.menu_settings));
        
        // These lookups must follow setContentView, because before it findViewById has no layout
        // to search.
        this.totalPhotos = (EditText) findViewById(R.id.totalPhotos);
        this.photoInterval = (EditText) findViewById(R.id.photoInterval);
        this.armDelay = (EditText) findViewById(R.id.armDelay);
        this.buzzerDuration = (EditText) findViewById(R.id.buzzerDuration);
        this.imageDelayTimeout = (EditText) findViewById(R.id.imageDelayTimeout);
        this.monitorTimeout = (EditText) findViewById(R.id.monitorTimeout);
        // Check mode: the reply fills the form instead of being compared.
        this.requestProperties(true);
    }   

    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }


    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean ret = true;
    	
        switch (item.getItemId()) 
        {
			// Saving validates, sends and then reads back; every other item goes to the default
			// handling.
			case R.id.settings_menu_save:
				this.saveSettings();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
        }
        
        return ret;
    }

    /**
     * Requests the remote properties. When checkProperties is true the form is
     * filled from the response, otherwise the response is compared against the
     * properties just saved.
     * 
     * @param checkProperties
     */
    private void requestProperties(final boolean checkProperties)
    {
    	// The network exchange runs on its own thread because it can wait up to 8 seconds for a
    	// reply.
    	Thread propertiesRequest = new Thread()
    	{    		
    		PropertiesPacket propertiesPacket = new PropertiesPacket();
    		
    		public void run()
    		{
    			// Posted like the dialog's creation, so it cancels that dialog after it is made.
    			Runnable cancelDialog = new Runnable()
    			{
    				public void run()
    				{
    					dialog.cancel();
    				}
    			};
    			if (!checkProperties)
    			{
    				// In save mode the dialog comes from saveSettings; only its title is set here,
    				// on the UI thread once that dialog exists.
    				uiHandler.post(new Runnable()
    				{
    					public void run()
    					{
    						dialog.setTitle(R.string.settings_save);
    					}
    				});
    			}
    			else
    			{
	    			// Check mode creates and shows its own dialog on the UI thread.
	    			uiHandler.post(new Runnable()
	    			{
						@Override
						public void run() 
						{
							dialog = Utils.createCancelableProgressDialog(settingsActivity, null,
				    				settingsActivity.getString(R.string.settings_check),
				    				settingsActivity.getString(R.string.cancel));
				    		dialog.show();
						}    				
	    			});
    			}
		    	// propsEqual stays true unless save mode finds a differing value, so in check mode
		    	// it never affects the result.
		    	boolean propsReceived = false;
		    	boolean propsEqual = true;
		    	
		    	Log.i("aJOrion", "SettingsDialog@propertiesRequest.run()");
		    	// With no service or no connection, nothing is sent and the else branch reports
		    	// failure.
		    	if (XMPPConnectionService.getInstance() != null && 
		    		XMPPConnectionService.getInstance().getXMPPConnection() != null)
		    	{
			    	this.propertiesPacket.setFrom(XMPPConnectionService.localUser);
			    	this.propertiesPacket.setTo(XMPPConnectionService.remoteUser);
			    	// The collector is made before sending, so a quick reply is not missed.
			    	PacketCollector collector = 
			    		XMPPConnectionService.getInstance().getXMPPConnection().createPacketCollector(
			    					new PacketTypeFilter(PropertiesPacket.class));
			    	XMPPConnectionService.getInstance().sendPacket(propertiesPacket);
			    	// nextResult returns null after 8000 ms with no PropertiesPacket, which counts
			    	// as no reply.
			    	Packet propertiesResponse = collector.nextResult(8000L);
			    	// Cancelling the collector stops it from gathering further PropertiesPackets
			    	// once this request is done.
			    	collector.cancel();
			    	if (propertiesResponse != null)
			    	{
			    		Log.i("aJOrion", propertiesResponse.toXML());
			    		propsReceived = true;
			    	
				    	if (!checkProperties)
				    	{
				    		// The reply is copied into a separate Properties so props still holds
				    		// what was sent. Every key of props is compared, and keys that appear
				    		// only in the reply are ignored. For example, sent targetArmDelay "30"
				    		// against returned "20", or a key missing from the reply (null), sets
				    		// propsEqual false and gives the save-failed toast.
				    		Properties newProps = new Properties();
				    		newProps.putAll(((PropertiesPacket)propertiesResponse).getProperties());
				    		System.out.println("SettingsActivity.requestProperies() saveProps check");
					    	for (Enumeration<Object> e = props.keys(); e.hasMoreElements();)
					    	{
					    		String propKey = (String) e.nextElement();
					    		Object value1 = props.get(propKey);
					    		Object value2 = newProps.get(propKey);
					    		if (!value1.equals(value2))
					    		{
					    			System.out.println("SettingsActivity.requestProperies() saveProps check !equal");
					    			propsEqual = false;
					    			break;
					    		}
					    	}
				    	}
				    	else
				    	{
				    		// Reply values are merged over props, so keys absent from the reply
				    		// keep their earlier values. updateForm then posts the widget changes
				    		// to the UI thread.
				    		props.putAll(((PropertiesPacket)propertiesResponse).getProperties());
				    		Log.i("aJOrion", "Props: " + propertiesResponse.toXML());
					    	updateForm();
				    	}
			    	}
			    	
			    	uiHandler.post(cancelDialog);
			    	// The check toast reports only whether a reply arrived. The save toast reports
			    	// whether a reply arrived with the values that were sent.
			    	if (checkProperties)
			    	{
				    	if (propsReceived)
				    	{
				    		toast.setText(R.string.settings_check_succeeded);
				    	}
				    	else
				    	{
				    		toast.setText(R.string.settings_check_failed);
				    	}
			    	}
			    	else
			    	{
				    	if (propsReceived && propsEqual)
				    	{
				    		toast.setText(R.string.settings_save_succeeded);
				    	}
				    	else
				    	{
				    		toast.setText(R.string.settings_save_failed);
				    	}
			    	}
			    	toast.show();
		    	}
		    	else
		    	{
		    		System.out.println("SettingsDialog$propertiesRequest.run() not started?");
		    		uiHandler.post(cancelDialog);
		    		toast.setText(checkProperties ? R.string.settings_check_failed : R.string.settings_save_failed);
		    		toast.show();
		    	}
    		}
    	};
    	
    	propertiesRequest.start();
    }
    
    private void updateForm()
    {
    	// A widget changes only when its key is present in props, so a missing key leaves the
    	// widget as it was. The toggles are checked only for the exact string "true".
    	Runnable uiUpdater = new Runnable()
    	{
    		public void run()
    		{
		    	if (props.getProperty("tocalImageCaptures") != null)
		    	{
		    		setWidgetText(props.getProperty("tocalImageCaptures"),
		    					R.id.totalPhotos);
		    	}	
		    	
		    	if (props.getProperty("timeBetweenCaptures") != null)
		    	{
		    		setWidgetText(props.getProperty("timeBetweenCaptures"),
		    					R.id.photoInterval);
		    	}	
		    	
		    	if (props.getProperty("targetArmed") != null)
		    	{
		    		boolean alertArmed = props.getProperty("targetArmed").equals("true");
		    		setChecked(alertArmed, R.id.armedToggle);
		    	}
		    	
		    	if (props.getProperty("targetArmDelay") != null)
		    	{
		    		setWidgetText(props.getProperty("targetArmDelay"),
		    					R.id.armDelay);
		    	}
		    	
		    	if (props.getProperty("internalBuzzerArmed") != null)
		    	{
		    		boolean buzzerEnabled = props.getProperty("internalBuzzerArmed").equals("true");
		    		setChecked(buzzerEnabled, R.id.buzzerToggle);
		    	}
		    	
		    	if (props.getProperty("internalBuzzerDuration") != null)
		    	{
		    		setWidgetText(props.getProperty("internalBuzzerDuration"),
		    					R.id.buzzerDuration);
		    	}
		    	
		    	// The image delay comes from the local static and not from props. Milliseconds
		    	// become whole seconds, so 15500 shows as 15.
		    	setWidgetText(""+(AlertFileTransferListener.alertImageDelay / 1000),
		    					R.id.imageDelayTimeout);
		    	
		    	if (props.getProperty("monitorTimeout") != null)
		    	{
		    		System.out.println("SettingsDialog.updateForm() monitorTimeout " +
		    				props.getProperty("monitorTimeout"));
		    		// Milliseconds become whole minutes by integer division, so 1800000 shows as
		    		// 30 and 90000 shows as 1.
		    		setWidgetText(""+
		    				(Integer.parseInt(props.getProperty("monitorTimeout")) / 60000),
		    					R.id.monitorTimeout);
		    	}
		    	
		    	SeekBar sensitivityBar = (SeekBar) findViewById(R.id.sensitivityBar);
		    	// A non-numeric sensitivityLevel is ignored and the bar keeps its position.
		    	try
		    	{
			    	if (props.getProperty("sensitivityLevel") != null)
			    	{
			    		sensitivityBar.setProgress(Integer.parseInt(props.getProperty("sensitivityLevel")));
			    	}
		    	}
		    	catch (NumberFormatException nfe)
		    	{
		    	}
    		}
    	};
    	uiHandler.post(uiUpdater);
    }
    
    private boolean validateSettings()
    {
    	// && stops at the first failing field, so at most one alert appears per save, checked in
    	// this field order.
    	return 
    		checkValidRange(totalPhotos, totalPhotosMin, totalPhotosMax) &&
    		checkValidRange(photoInterval, photoIntervalMin, photoIntervalMax) &&
    		checkValidRange(armDelay, armDelayMin, armDelayMax) &&
    		checkValidRange(buzzerDuration, buzzerDurationMin, buzzerDurationMax) &&
    		checkValidRange(imageDelayTimeout, imageDelayTimeoutMin, imageDelayTimeoutMax) &&
    		checkValidRange(monitorTimeout, monitorTimeoutMin, monitorTimeoutMax);
    }
    
    /**
     * Shows an alert and returns false when the field's value is outside [min, max].
     * 
     * @param editText
     * @param min
     * @param max
     * @return
     */
    private boolean checkValidRange(final EditText editText, int min, int max)
    {
    	boolean ret = true;
    	String value = getWidgetText(editText.getId());
    	boolean parsed = true;
    	int newValue = 0;
    	try
    	{
    		newValue = Integer.parseInt(value);
    	}
    	catch (NumberFormatException nfe)
    	{
    		parsed = false;
    	}
    			
    	// An empty or non-numeric field fails the same way as an out-of-range one. For example,
    	// armDelay "0" shows "Value must be from 1 to 60" and the method returns false.
    	if (!parsed || (newValue < min) || (newValue > max))
    	{
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle("Value must be from "+min+" to "+max);
        	builder.setNeutralButton("OK", new DialogInterface.OnClickListener() 
        	{    				
        		@Override
        		public void onClick(DialogInterface dialog, int which) 
        		{
        			// OK moves focus back to the rejected field so it can be corrected.
        			editText.requestFocus();
        		}
        	});
        	builder.create().show();    				
    		ret = false;
    	}
    	
    	return ret;
    	
    }
    
    private void saveSettings()
    {
    	if (validateSettings()) 
        {
    		// This creation is posted before requestProperties starts its thread, so it is queued
    		// ahead of that thread's setTitle and cancel posts.
    		uiHandler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					dialog = Utils.createCancelableProgressDialog(settingsActivity, null,
		    				settingsActivity.getString(R.string.settings_save),
		    				settingsActivity.getString(R.string.cancel));
		    		dialog.show();
				}    				
			});
        	boolean armedFlag = ((ToggleButton) findViewById(R.id.armedToggle)).isChecked();  	
           	String delay =getWidgetText(R.id.armDelay);
           	String buzzerDurationString = getWidgetText(R.id.buzzerDuration);
           	ToggleButton buzzerToggle = (ToggleButton) findViewById(R.id.buzzerToggle);
           	boolean buzzerFlag = buzzerToggle.isChecked();
           	SeekBar sensitivityBar = (SeekBar) findViewById(R.id.sensitivityBar);
           	
			PropertiesPacket propertiesMessage = new PropertiesPacket();
			propertiesMessage.setFrom(XMPPConnectionService.localUser);
			propertiesMessage.setTo(XMPPConnectionService.remoteUser);
			// Only these keys are overwritten from the form; everything else in props goes out
			// exactly as last received.
			props.setProperty("targetArmed", 	armedFlag ? "true" : "false");
			props.setProperty("targetArmDelay", 	delay);
			props.setProperty("internalBuzzerArmed", 	buzzerFlag ? "true" : "false");
			props.setProperty("internalBuzzerDuration", 	buzzerDurationString); 	
			props.setProperty("tocalImageCaptures", getWidgetText(R.id.totalPhotos));  	
			props.setProperty("timeBetweenCaptures", getWidgetText(R.id.photoInterval));		
			String monitorTimeoutString = getWidgetText(R.id.monitorTimeout);
			// validateSettings has already confirmed this is an integer from 1 to 60, so 5 minutes
			// is sent as 300000.
			int monitorTimeoutMillis = Integer.parseInt(monitorTimeoutString) * 60000;
			props.setProperty("monitorTimeout", 	""+monitorTimeoutMillis);
			props.setProperty("sensitivityLevel",      sensitivityBar.getProgress() +"");
			propertiesMessage.setProperties(props);
			Log.i("aJOrion", "SettingsDialog.onClick() propertiesMessage: " +
					propertiesMessage.getChildElementXML());
			// All of props is sent, including peer keys that the form does not show. Without a
			// service nothing is sent, and the read-back below reports the save as failed.
			if (XMPPConnectionService.getInstance() != null)
				XMPPConnectionService.getInstance().sendPacket(propertiesMessage);    			
			// The image delay stays on this device in a static field and is not part of the
			// packet; 20 seconds is stored as 20000.
			String imgDelayString = getWidgetText(R.id.imageDelayTimeout);     			
			AlertFileTransferListener.alertImageDelay = 
				Integer.parseInt(imgDelayString) * 1000;

			// Save mode reads the peer's properties back and reports success only if every sent
			// value returns unchanged.
			this.requestProperties(false);
        }
    }
    
    /**
     * 
     * @param id
     * @return
     */
    private String getWidgetText(int id)
    {
    	// The id must name an EditText, because the cast is unchecked.
    	EditText widget = (EditText) findViewById(id);
    	return widget.getText().toString();
    }
    
    /**
     * 
     * @param flag
     * @param id
     */
    private void setChecked(boolean flag, int id)
    {
    	ToggleButton widget = (ToggleButton) findViewById(id);
    	widget.setChecked(flag);
    }
    
    /**
     * 
     * @param value
     * @param id
     */
    private void setWidgetText(String value, int id)
    {
	   	EditText widget = (EditText) findViewById(id);
	   	widget.setText(value);
    }
}
