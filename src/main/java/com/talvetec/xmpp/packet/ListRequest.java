/*
 * Builds and parses a one-element request whose only content is an integer list type, written as
 * the value attribute of a type child; the constants give 0 for images, 1 for alerts and 2 for
 * nodes.
 */
package com.talvetec.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Request a list of images, alerts or nodes
 */
public class ListRequest extends IQ implements IQProvider {
    
    
    public static final int IMAGES = 0;
    public static final int ALERTS = 1;
    public static final int NODES = 2;
    
    /**
     * Defaults to ALERTS, so a new request writes <type value='1'/>; setListType accepts any int
     * without checking it against the constants.
     */
    private int listType = ALERTS;
    
    
    public ListRequest(){
        super();
    }
    
    public String getElementName(){
        return "listrequest";
    }
    
    public String getNamespace(){
        return "urn:xmpp:listrequest";
    }

    public String getChildElementXML() {
        StringBuffer sb = new StringBuffer();
        sb.append("<listrequest xmlns='urn:xmpp:listrequest'>");
        sb.append("<type value='").append(listType).append("'/>");
        sb.append("</listrequest>");
        return sb.toString();
    }
    
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        ListRequest listRequest = new ListRequest();
        boolean done = false;
        while (!done){
            int type = parser.nextTag();
            if (type == XmlPullParser.START_TAG) {
                if(parser.getName().equals("type")){
                    try {
                        // Reads the first attribute by position rather than by name, and a
                        // non-numeric value throws NumberFormatException, caught below, which
                        // leaves the default ALERTS in place.
                        int parsedType = Integer.parseInt(parser.getAttributeValue(0));
                        listRequest.setListType(parsedType);                                         
                    } catch (NumberFormatException ex) {
                    } catch (ArrayIndexOutOfBoundsException ex2){
                    }
                }
            } else if (type == XmlPullParser.END_TAG) {
                if (parser.getName().equals("listrequest")) {
                    done = true;
                }
            }
        }
        
        return listRequest;      
    }
    
    public int getListType() {
        return listType;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }
    
    /**
     * Prints the full stanza that toXML builds around the default request's child element.
     */
    public static void main(String[] args) {
        ListRequest lr = new ListRequest();
        System.out.println(lr.toXML());
    }
}
