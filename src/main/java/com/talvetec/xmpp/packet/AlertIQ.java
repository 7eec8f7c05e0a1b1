package com.talvetec.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.Vector;

/**
 * Asks the peer for one alert (type 0) or deletes alerts (type 1). The peer sends the same packet
 * back for an alert, with the alert's image file names and its URL-encoded location, if any.
 */
public class AlertIQ extends IQ implements IQProvider {

    private int alertIQType = 0;
    private Vector<Integer> alertIDs = new Vector<Integer>();
    private Vector<String> images = new Vector<String>();
    private String location = null;

    public static String getElementName(){
        return "alertIQ";
    }

    public static String getNamespace(){
        return "urn:xmpp:alertIQ";
    }

    public String getChildElementXML() {
        // For example, type 1 with IDs 3 and 4 gives <alertIQ xmlns='urn:xmpp:alertIQ'><command
        // type='1' /><alert id='3' /><alert id='4' /></alertIQ>.
        StringBuffer sb = new StringBuffer();
        sb.append("<alertIQ xmlns='urn:xmpp:alertIQ'>");
        sb.append("<command type='").append(alertIQType).append("' />");
        for (Integer id : alertIDs) {
            sb.append("<alert id='").append(id).append("' />");
        }
        for (String image : images) {
            sb.append("<image name='").append(ImageList.escapeAttribute(image)).append("' />");
        }
        if (location != null) {
            sb.append("<location value='").append(ImageList.escapeAttribute(location)).append("' />");
        }
        sb.append("</alertIQ>");
        return sb.toString();
    }

    /**
     * A command type or alert ID that is not an integer is skipped and parsing goes on, so the
     * type stays 0 and the ID is left out.
     */
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        AlertIQ alertIQ = new AlertIQ();
        boolean done = false;
        while (!done){
            int type = parser.nextTag();
            if (type == XmlPullParser.START_TAG) {
                try {
                    if (parser.getName().equals("command")) {
                        alertIQ.setAlertIQType(Integer.parseInt(parser.getAttributeValue(0)));
                    } else if (parser.getName().equals("alert")) {
                        alertIQ.addAlertID(Integer.parseInt(parser.getAttributeValue(0)));
                    } else if (parser.getName().equals("image")) {
                        alertIQ.addImage(parser.getAttributeValue(0));
                    } else if (parser.getName().equals("location")) {
                        alertIQ.setLocation(parser.getAttributeValue(0));
                    }
                } catch (NumberFormatException ex) {
                } catch (ArrayIndexOutOfBoundsException ex2){
                }
            } else if (type == XmlPullParser.END_TAG) {
                if (parser.getName().equals(getElementName())) {
                    done = true;
                }
            }
        }
        return alertIQ;
    }

    public void setAlertIQType(int alertIQType) {
        this.alertIQType = alertIQType;
    }

    public int getAlertIQType() {
        return alertIQType;
    }

    /**
     * Makes the given ID the only one.
     */
    public void setAlertID(int alertID) {
        alertIDs.clear();
        alertIDs.add(alertID);
    }

    public void addAlertID(int alertID) {
        alertIDs.add(alertID);
    }

    public Vector<Integer> getAlertIDs() {
        return alertIDs;
    }

    public void addImage(String fileName) {
        images.add(fileName);
    }

    public String[] getImages() {
        return images.toArray(new String[images.size()]);
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }
}
