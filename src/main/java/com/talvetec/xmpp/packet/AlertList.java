/*
 * Carries a list of alert IDs, each with a long timestamp, inside one alertlist IQ, and reads such
 * a list back from XML. The same class builds the outgoing element through addAlert and
 * getChildElementXML, and also acts as the parser that turns an incoming alertlist element into a
 * new AlertList. Alerts keep the order in which they were added or read, because both directions
 * walk one Vector from start to end.
 */
package com.talvetec.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.Vector;

/**
 * IQ packet carrying a list of alert IDs with timestamps, as ImageList does for images.
 */
public class AlertList extends IQ implements IQProvider {

    /**
     * Kept in insertion order and written out in that order. getAlerts hands out this same Vector,
     * so any change a caller makes shows up in the next XML built.
     */
    private Vector<AlertInfo> alerts = new Vector<AlertInfo>();

    public static String getElementName(){
        return "alertlist";
    }

    public static String getNamespace(){
        return "urn:xmpp:alertlist";
    }

    public String getChildElementXML() {
        StringBuffer sb = new StringBuffer();
        sb.append("<alertlist xmlns='urn:xmpp:alertlist'>");
        for (AlertInfo alert : alerts) {
            // The timestamp is written as a decimal long, the form parseIQ reads back with
            // Long.parseLong. With no alerts the result is just the empty alertlist element.
            sb.append("<alert id='").append(ImageList.escapeAttribute(alert.getID())).append("' timestamp='").append(alert.getTimestamp()).append("' />");
        }
        sb.append("</alertlist>");
        return sb.toString();
    }

    public void addAlert(String ID, long timestamp){
        alerts.add(new AlertInfo(ID, timestamp));
    }

    public Vector<AlertInfo> getAlerts() {
        return alerts;
    }

    /**
     * An alert whose timestamp does not parse as a long, or that lacks an attribute, is dropped and
     * parsing goes on.
     */
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        // Fills a new list rather than this one, so the object doing the parsing keeps its own
        // alerts unchanged.
        AlertList alertList = new AlertList();
        boolean done = false;
        while (!done){
            int type = parser.nextTag();
            if (type == XmlPullParser.START_TAG) {
                if(parser.getName().equals("alert")){
                    try {
                        alertList.addAlert(parser.getAttributeValue(null, "id"), Long.parseLong(parser.getAttributeValue(null, "timestamp")));
                    } catch (NumberFormatException ex) {
                    } catch (ArrayIndexOutOfBoundsException ex2){
                    }
                }
            } else if (type == XmlPullParser.END_TAG) {
                // Only the closing alertlist tag ends the loop. The end tags of alert elements
                // fall through and are skipped.
                if (parser.getName().equals(getElementName())) {
                    done = true;
                }
            }
        }
        return alertList;
    }

    public static class AlertInfo {

        private String id;
        private long timestamp;

        AlertInfo(String id, long timestamp) {
            this.id = id;
            this.timestamp = timestamp;
        }

        public String getID() {
            return id;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
