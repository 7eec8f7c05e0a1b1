/*
 * Lets the user build a command sequence from six toggle and radio-group pairs and send it to the
 * remote user as a PropertiesPacket over XMPP. onStart inflates the psoc layout on first show and
 * reuses it afterwards, wires the OK and Cancel buttons, and starts a fresh Properties set. OK
 * joins the labels of the selected radio buttons whose toggles are on and stores the result, with
 * a PSOCPacket marker, in the properties. It then asks for confirmation; only Yes calls
 * sendPropertiesPacket, which sends only when a command is present. Cancel dismisses the dialog.
 */
package com.talvetec.isecurity.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import com.talvetec.isecurity.android.service.XMPPConnectionService;
import com.talvetec.xmpp.packet.PropertiesPacket;

import java.util.Properties;

public class PSOCDialog extends Dialog 
        implements android.view.View.OnClickListener {
    
    private static final String logTag = "aJOrion";
    
    
    private Button        ok;
    private Button        cancel;
    private boolean       isDirty = false;
    /**
     * The owning activity, used as the dialog's context, for inflating the layout, for strings and
     * for the confirmation alert.
     */
    private aJOrionMain xmppClient;
    private Handler       uiHandler = new Handler();
    /**
     * Kept across shows, so toggle and radio choices made earlier are still set when the dialog
     * opens again.
     */
    private View          viewInstance;
    /**
     * Replaced on each onStart; repeated OK presses during one show overwrite the same set.
     */
    private Properties    props;
    /**
     * Built on OK and sent later from the alert's Yes callback, so it always holds the packet from
     * the most recent OK press.
     */
    PropertiesPacket      propertiesMessage;

    /**
     * These helpers look views up in the content view, so they only work after onStart has set it.
     */
    private void setText(String text, int id) {
        EditText et = (EditText) findViewById(id);
        et.setText(text);
    }

    private String getText(int id) {
        EditText et = (EditText) findViewById(id);
        return et.getText().toString();
    }

    private void setChecked(boolean isChecked, int id) {
        ToggleButton toggle = (ToggleButton) findViewById(id);
        toggle.setChecked(isChecked);
    }

     
    public PSOCDialog(aJOrionMain xmppClient) {
        super(xmppClient);
        this.xmppClient = xmppClient;
    }

    protected void onStart() {
        super.onStart();
        isDirty = false;
        Log.i(logTag,"PSOCDialog.onStart() viewInstance null? " + (viewInstance == null));
        if (viewInstance == null) {
            viewInstance = View.inflate(xmppClient, R.layout.psoc, null);
            setContentView(viewInstance);
        } else
        {
            setContentView(viewInstance);
        }
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DITHER, WindowManager.LayoutParams.FLAG_DITHER);
        setTitle(xmppClient.getString(R.string.psoc_title));
        ok = (Button) findViewById(R.id.psoc_ok);
        ok.setOnClickListener(this);
        cancel = (Button) findViewById(R.id.psoc_cancel);
        cancel.setOnClickListener(this);
        props = new Properties();
    }
    
    public void onClick(View v) {
        if (v == cancel) {
            Log.i(logTag,"PSOCDialog.onClick() from cancel");
            dismiss();
        } else if (v == ok) {
            Log.i(logTag,"PSOCDialog.onClick() from ok");
            // Each toggle enables one group, and the group below supplies the value that toggle
            // adds to the sequence.
            boolean toggleBPF_ATH = ((ToggleButton)findViewById(R.id.toggleBPF_ATH)).isChecked();
            boolean toggleBPF_PTH = ((ToggleButton)findViewById(R.id.toggleBPF_PTH)).isChecked();
            boolean toggleLPF_ATH = ((ToggleButton)findViewById(R.id.toggleLPF_ATH)).isChecked();
            boolean toggleLPF_CTH = ((ToggleButton)findViewById(R.id.toggleLPF_CTH)).isChecked();
            boolean toggleLPF_RTH = ((ToggleButton)findViewById(R.id.toggleLPF_RTH)).isChecked();
            boolean toggleBPLP_DLY = ((ToggleButton)findViewById(R.id.toggleBPLP_DLY)).isChecked();
            RadioGroup radioGroupBPF_ATH = (RadioGroup) findViewById(R.id.radioBPF_ATH);
            RadioGroup radioGroupBPF_PTH = (RadioGroup) findViewById(R.id.radioBPF_PTH);
            RadioGroup radioGroupLPF_ATH = (RadioGroup) findViewById(R.id.radioLPF_ATH);
            RadioGroup radioGroupLPF_RTH = (RadioGroup) findViewById(R.id.radioLPF_RTH);
            RadioGroup radioGroupLPF_CTH = (RadioGroup) findViewById(R.id.radioLPF_CTH);
            RadioGroup radioGroupBPLP_DLY = (RadioGroup) findViewById(R.id.radioBPLP_DLY);
            System.out.println("PSOCDialog.onClick() radioGroupBPF_ATH checked "+radioGroupBPF_ATH.getCheckedRadioButtonId());

            propertiesMessage = new PropertiesPacket();
            propertiesMessage.setFrom(XMPPConnectionService.localUser);
            propertiesMessage.setTo(XMPPConnectionService.remoteUser);
            // Set on every OK press, whether or not a command follows.
            props.setProperty("PSOCPacket","true");

            // command sequence is the text of each enabled group's selected button
            StringBuffer sb = new StringBuffer();
            if (toggleBPF_ATH) {
                // Assumes an enabled group has a checked button: getCheckedRadioButtonId returns
                // -1 otherwise, and no view has that id.
                RadioButton rb = (RadioButton) findViewById(radioGroupBPF_ATH.getCheckedRadioButtonId());
                sb.append(rb.getText());
            }
            if (toggleBPF_PTH) {
                RadioButton rb = (RadioButton) findViewById(radioGroupBPF_PTH.getCheckedRadioButtonId());
                sb.append(rb.getText());
            }
            if (toggleLPF_ATH) {
                RadioButton rb = (RadioButton) findViewById(radioGroupLPF_ATH.getCheckedRadioButtonId());
                sb.append(rb.getText());
            }
            // LPF_RTH is appended before LPF_CTH, so if both are enabled with buttons labelled "r"
            // and "c", the sequence ends "rc".
            if (toggleLPF_RTH) {
                RadioButton rb = (RadioButton) findViewById(radioGroupLPF_RTH.getCheckedRadioButtonId());
                sb.append(rb.getText());
            }
            if (toggleLPF_CTH) {
                RadioButton rb = (RadioButton) findViewById(radioGroupLPF_CTH.getCheckedRadioButtonId());
                sb.append(rb.getText());
            }
            if (toggleBPLP_DLY) {
                RadioButton rb = (RadioButton) findViewById(radioGroupBPLP_DLY.getCheckedRadioButtonId());
                String s = (String) rb.getText();
                Log.i(logTag,"PSOCDialog.onClick() bplp_dlyString " + s);
                sb.append(s);
            }
            Log.i(logTag,"PSOCDialog.onClick() command " + sb.toString());
            String psocCommandSequence = sb.toString();
            // An empty sequence removes any earlier PSOCCommand, so nothing is sent. Apostrophes
            // become 'z', so "1'2" turns into "1z2".
            if (psocCommandSequence.length() > 0 ) {
                psocCommandSequence = psocCommandSequence.replace('\'', 'z');
                props.setProperty("PSOCCommand", psocCommandSequence);
            } else {
                props.remove("PSOCCommand");
            }
            
            Log.i(logTag,"PSOCDialog.onClick() psocCommandSequence " + psocCommandSequence);
            propertiesMessage.setProperties(props);
            Log.i(logTag,"PSOCDialog.onClick() propertiesMessage: " + propertiesMessage.getChildElementXML());
            // Only asks for confirmation: the packet goes out from the Yes callback, No does
            // nothing, and the dialog stays open either way.
            new AlertDialog.Builder(xmppClient)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Send Command?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        System.out.println("PSOCDialog.onClick() AlertDialog.onClick()");
                        sendPropertiesPacket();
                    }
                })
                .setNegativeButton("No",   null)
                .show();
        }
    }
    
    /**
     * Sends nothing when the command is absent, so confirming an empty sequence has no effect.
     */
    private void sendPropertiesPacket() {
        if (props.getProperty("PSOCCommand") != null) {
            XMPPConnectionService.getInstance().sendPacket(propertiesMessage);
        }
    }

    
    
}
