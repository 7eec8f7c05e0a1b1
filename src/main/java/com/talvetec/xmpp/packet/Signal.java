/*
 * Carries a signal strength in dBm and an optional version string as attributes on the signal
 * element, and parses such an element back into a new Signal. The version is written only when it
 * has been set, and parseIQ stops at the closing signal tag.
 */
package com.talvetec.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class Signal extends IQ implements IQProvider {
    

    public static String getElementName(){
        return "signal";
    }
    
    public static String getNamespace(){
        return "urn:xmpp:signal";
    }

    /**
     * Stays 0 when no dBm attribute is parsed or when it isn't a number.
     */
    private int signalStrength = 0;
    
    public String getChildElementXML() {
        // For example, strength -70 and version a&b give <signal xmlns='urn:xmpp:signal' dBm='-70'
        // version='a&amp;b'></signal>. With no version set, the version attribute is left out.
        return "<signal xmlns='urn:xmpp:signal' dBm='"+getSignalStrength()+"'"+(getOrionVersion() == null ? "" : " version='"+escapeAttribute(getOrionVersion())+"'")+"></signal>";
    }

    public IQ parseIQ(XmlPullParser parser) throws Exception {
        boolean done = false;

        Signal signal = new Signal();

        // Checks the current event before advancing, so the attributes are read when the parser
        // starts on the opening signal tag itself.
        int type = parser.getEventType();

        while(!done){

            if(type == XmlPullParser.START_TAG){
                if(parser.getName().equals(getElementName())){
                    try {
                        // A non-numeric or missing dBm throws NumberFormatException before the
                        // version is read, so such a packet keeps strength 0 and no version even
                        // if a version attribute is present.
                        signal.setSignalStrength(Integer.parseInt(parser.getAttributeValue(null, "dBm")));
                        // The version is optional and is read by its name only when a second
                        // attribute exists.
                        if(parser.getAttributeCount() > 1)
                            signal.setOrionVersion(parser.getAttributeValue(null, "version")); // Get the orion version

                    } catch (NumberFormatException e) {
                    } catch (ArrayIndexOutOfBoundsException e){
                    }
                }
            } else if (type == XmlPullParser.END_TAG){
                if (parser.getName().equals(getElementName())){
                    done = true;
                }
            }
            
            // Advancing only while not done leaves the parser on the closing signal tag when
            // parseIQ returns.
            if(!done)
                type = parser.nextTag();
            
        }

    return signal;

    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }
    
    private String aJOrionVersion;

    public String getOrionVersion() {
        return aJOrionVersion;
    }

    public void setOrionVersion(String version) {
        this.aJOrionVersion = version;
    }

    /**
     * Replaces the five XML special characters with entities and passes null through; here it is
     * used only for the version, since the strength prints as plain digits.
     */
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

}
