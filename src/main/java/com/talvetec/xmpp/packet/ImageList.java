/*
 * Carries a list of image entries, each a name and a long timestamp, and also acts as the provider
 * that turns an incoming imagelist element back into such a packet. addImage appends entries to a
 * shared Vector in call order, and getChildElementXML writes them out in that same order with each
 * name escaped. parseIQ builds a fresh ImageList from the image child elements it meets and leaves
 * the instance it is called on unchanged. The parser loop ends only at the closing imagelist tag.
 */
package com.talvetec.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.Enumeration;
import java.util.Vector;

public class ImageList extends IQ implements IQProvider {
    

    /**
     * Positions of the name and the timestamp in the order getChildElementXML writes them. parseIQ
     * reads them by name, since a server may pass attributes on in another order.
     */
    public static final int NAME_ATTRIBUTE = 0;
    public static final int TIMESTAMP_ATTRIBUTE = 1;
    
    /**
     * Rebuilt on every getChildElementXML call, so output from an earlier call is never appended
     * again.
     */
    private StringBuffer stringBuffer = new StringBuffer();
    /**
     * Holds ImageInfo objects in insertion order; duplicates are kept, since addImage never checks
     * for them.
     */
    private Vector images = new Vector();
    
    
    public ImageList(){
        super();
    }
    
    public String getElementName(){
        return "imagelist";
    }
    
    public String getNamespace(){
        return "urn:xmpp:imagelist";
    }

    public String getPropertiesXML(){
        return getChildElementXML();
    }
    
    public String getChildElementXML() {
        stringBuffer = new StringBuffer();
        stringBuffer.append("<imagelist xmlns='urn:xmpp:imagelist'>");
        
        ImageInfo imageInfo;
        Enumeration list = images.elements();
        while(list.hasMoreElements()) {
            imageInfo = (ImageInfo)list.nextElement();
            // Only the name is escaped, because the timestamp is a long and prints as plain
            // digits. For example, name a&b with timestamp 42 gives <image name='a&amp;b'
            // timestamp='42' />.
            stringBuffer.append("<image name='").append(escapeAttribute(imageInfo.getName())).append("' timestamp='").append(imageInfo.getTimestamp()).append("' />");
        }
        stringBuffer.append("</imagelist>");
        return stringBuffer.toString();
    }

    public void addImage(String ID, long timestamp){
        images.add(new ImageInfo(ID, timestamp));
    }
    
    /**
     * Returns the live Vector, so changes made through it show up in the next getChildElementXML
     * output.
     */
    public Vector getImages() {
        return images;
    }

    public IQ parseIQ(XmlPullParser parser) throws Exception {
        ImageList imageListPacket = new ImageList();
        boolean done = false;
        while (!done){
            // Advancing before the first check skips the tag the parser starts on; the entries sit
            // in child image elements, not on that tag.
            int type = parser.nextTag();
            if (type == XmlPullParser.START_TAG) {
                if(parser.getName().equals("image")){
                    try {
                        // A missing or non-numeric timestamp makes Long.parseLong throw
                        // NumberFormatException, caught below, so that one image is dropped and
                        // parsing goes on with the next tag.
                        imageListPacket.addImage(parser.getAttributeValue(null, "name"), Long.parseLong(parser.getAttributeValue(null, "timestamp")));                                         
                    } catch (NumberFormatException ex) {
                    } catch (ArrayIndexOutOfBoundsException ex2){
                    }
                }
            } else if (type == XmlPullParser.END_TAG) {
                if (parser.getName().equals("imagelist")) {
                    done = true;
                }
            }
        }
        
        return imageListPacket;      
    }
    
    /**
     * Replaces the five XML special characters with entities and returns null for null; for
     * example it's becomes it&apos;s.
     */
    static String escapeAttribute(String value) {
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
    
    /**
     * Holds one entry; the fields are set only by the constructor and have no setters, so an entry
     * doesn't change once made. toString gives, for example, a 42 for name a and timestamp 42.
     */
    public static class ImageInfo {
        
        private String name;
        private long timestamp;
        
        ImageInfo(String name, long timestamp) {
            this.name = name;
            this.timestamp = timestamp;
        }
        
        public String getName() {
            return name;
        }
        
        public long getTimestamp() {
            return timestamp;
        }
        
        public String toString() {
            return name + " " + timestamp;
        }
        
    }
}
