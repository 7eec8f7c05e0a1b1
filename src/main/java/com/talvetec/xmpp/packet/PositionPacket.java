/*
 * Carries a position as latitude and longitude strings plus a long timestamp, all written as
 * attributes on the position element itself rather than in children. getChildElementXML opens the
 * element, takes the attribute text and the closing > from getPositionReport, then closes it;
 * parseIQ reads the same three attributes from the position start tag into a new packet. The
 * fields are private and have no setters, so within this class only parseIQ fills them, and a
 * newly made packet writes empty coordinates and timestamp 0.
 */
package com.talvetec.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class PositionPacket extends IQ implements IQProvider {
    

    /**
     * Positions of the position element's own attributes in the order getPositionReport writes
     * them. parseIQ reads them by name, since a server may pass attributes on in another order.
     */
    public static final int LAT_ATTRIBUTE = 0;
    public static final int LONG_ATTRIBUTE = 1;
    public static final int TIME_ATTRIBUTE = 2;
    
    public static final String PROPERTY_TAG = "property";
    private String latitude = "";
    private String longitude = "";
    private long timemark = 0;
    
    
    public PositionPacket(){
        super();
    }
    
    
    public static String getElementName(){
        return "position";
    }
    
    public static String getNamespace(){
        return "urn:xmpp:position";
    }

    public String getPositionXML(){
        return getChildElementXML();
    }
    
    public String getChildElementXML() {
        // A buffer of its own for each call: the packet may be written by two threads at once,
        // the one that sends it and one that logs it.
        StringBuffer stringBuffer = new StringBuffer(64);
        stringBuffer.append("<position xmlns='urn:xmpp:position' ");

        // For latitude 59.4, longitude 24.7 and timemark 1000 the result is <position
        // xmlns='urn:xmpp:position'  latitude='59.4' longitude='24.7' timestamp='1000'
        // ></position>, with two spaces after the namespace because both parts supply one.
        stringBuffer.append(getPositionReport());
        
        stringBuffer.append("</position>");
        return stringBuffer.toString();
    }

    public IQ parseIQ(XmlPullParser parser) throws Exception {
        PositionPacket positionPacket = new PositionPacket();
        boolean done = false;
        // Starts from the current event instead of calling nextTag first, so the attributes are
        // read when the parser is handed over already on the opening position tag.
        int type = parser.getEventType();
        while (!done) {
            if (type == XmlPullParser.START_TAG) {
                if (parser.getName().equals(getElementName())) {
                    try {
                        positionPacket.latitude = parser.getAttributeValue(null, "latitude");
                        positionPacket.longitude = parser.getAttributeValue(null, "longitude");
                        // Latitude and longitude are stored before the timestamp is parsed, so a
                        // missing or non-numeric timestamp keeps the coordinates and leaves
                        // timemark at 0.
                        positionPacket.timemark = Long.parseLong(parser.getAttributeValue(null, "timestamp"));
                    } catch (NumberFormatException numberFormatException) {
                    } catch (ArrayIndexOutOfBoundsException arrayOutOfBoundsException) {
                    }
                }
            }
            else if (type == XmlPullParser.END_TAG) {
                if (parser.getName().equals(getElementName())) {
                    done = true;
                }
            }
            if(!done){
                type = parser.nextTag();
            }
        }
        
        return positionPacket;
    }
    
    /**
     * Returns the attribute part only, ending with the > that closes the opening tag; the caller
     * must supply the element name before it and the closing tag after.
     */
    private StringBuffer getPositionReport(){
        StringBuffer positionReport = new StringBuffer(64);
        positionReport.append(" latitude='").append(escapeAttribute(this.latitude)).append("'");
        positionReport.append(" longitude='").append(escapeAttribute(this.longitude)).append("'");
        positionReport.append(" timestamp='").append(this.timemark).append("'");
        positionReport.append(" >");
        return positionReport;
    }
    
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer out = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
    
    public String getLatitude(){
        return this.latitude;
    }
    
    public String getLongitude(){
        return this.longitude;
    }
    
    public long getTimeMark(){
        return this.timemark;
    }
}
