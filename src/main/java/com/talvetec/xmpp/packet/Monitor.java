/*
 * Carries one boolean, active, as a monitor element with an active child, and parses such an
 * element back into a new Monitor, leaving the instance parseIQ runs on unchanged.
 */
package com.talvetec.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * A packet for controlling a Monitor Object
 */
public class Monitor extends IQ implements IQProvider {
    
    /**
     * Replaced on each getChildElementXML call rather than cleared, so no earlier text carries
     * over.
     */
    StringBuffer stringBuffer;
    boolean active = false;
    
    public Monitor(){
        super();
    }

    public Monitor(boolean active){
        super();
        this.active = active;
    }

    public String getElementName(){
        return "monitor";
    }
    
    public String getNamespace(){
        return "urn:xmpp:monitor";
    }
    
    public String getChildElementXML() {
        stringBuffer = new StringBuffer();
        stringBuffer.append("<monitor xmlns='urn:xmpp:monitor'>");
        stringBuffer.append("<active value='" + active + "'/>");    // <active value='true'/>
        stringBuffer.append("</monitor>");
        return stringBuffer.toString();
    }

    public IQ parseIQ(XmlPullParser parser) throws Exception {
        Monitor monitor = new Monitor();
        boolean done = false;
        while (!done){
            int type = parser.nextTag();
            if (type == XmlPullParser.START_TAG) {
                if(parser.getName().equals("active")){
                    try {
                        // Only the exact text true sets the flag; any other value, including TRUE
                        // or an empty string, gives false.
                        boolean b = "true".equals(parser.getAttributeValue(0));
                        monitor.setActive(b);
                    } catch (ArrayIndexOutOfBoundsException ex2){
                    }
                }
            } else if (type == XmlPullParser.END_TAG) {
                // The loop stops at the closing monitor tag, so every active element before it is
                // read and a later one overrides an earlier one.
                if (parser.getName().equals(getElementName())) {
                    done = true;
                }
            }
        }
        return monitor;      
    }
    
    public void setActive(boolean active){
        this.active = active;
    }
    
    public boolean getActive(){
        return active;
    }
    
    public static void main(String[] args){
        Monitor m = new Monitor();
        System.out.println(m.toXML());
    }
}
