/*
 * Carries a java.util.Properties map as a properties element with one property child per entry,
 * each holding a key and a value attribute, and parses such an element back into a new packet.
 * getChildElementXML walks the map's keys and escapes both key and value, while parseIQ fills the
 * new packet's map through the reference getProperties returns.
 */
package com.talvetec.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.Enumeration;
import java.util.Properties;

public class PropertiesPacket extends IQ implements IQProvider {
    

    /**
     * Positions of the key and the value in the order getChildElementXML writes them. parseIQ reads
     * them by name, since a server may pass attributes on in another order.
     */
    public static final int KEY_ATTRIBUTE = 0;
    public static final int VALUE_ATTRIBUTE = 1;
    
    public static final String PROPERTY_TAG = "property";
    /**
     * setProperties replaces this reference with the caller's object and getProperties hands it
     * back, so caller and packet share one map and later changes show up in the next output.
     */
    private Properties props = new Properties();
    private StringBuffer stringBuffer = new StringBuffer();
    
    
    public PropertiesPacket(){
        super();
    }
    
    
    public static String getElementName(){
        return "properties";
    }
    
    public static String getNamespace(){
        return "urn:xmpp:properties";
    }

    public String getPropertiesXML(){
        return getChildElementXML();
    }
    
    public String getChildElementXML() {
        stringBuffer = new StringBuffer();
        
        stringBuffer.append("<properties xmlns='urn:xmpp:properties'>");
        
        String tmpKey;
        Enumeration keys = props.keys();
        // Properties is a Hashtable, so entries come out in no set order; key a with value x<y is
        // written as <property key='a' value='x&lt;y' />.
        while(keys.hasMoreElements()) {
            tmpKey = (String)keys.nextElement();
            stringBuffer.append("<property key='" + escapeAttribute(tmpKey) + "' value='" + escapeAttribute(props.getProperty(tmpKey)) + "' />");
        }
        
        stringBuffer.append("</properties>");
        return stringBuffer.toString();
    }

    public void setProperties(Properties props){
        this.props = props;
    }
    
    public Properties getProperties(){
        return props;
    }
    
    /**
     * Writes into whichever map is current, including one passed in through setProperties.
     */
    public void addProperty(String key, String value){
        props.setProperty(key, value);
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

    public IQ parseIQ(XmlPullParser parser) throws Exception {
        PropertiesPacket propertiesPacket = new PropertiesPacket();
        Properties newProps = propertiesPacket.getProperties();
        boolean done = false;
        while (!done){
            int type = parser.nextTag();
            if (type == XmlPullParser.START_TAG) {
                if(parser.getName().equals(PROPERTY_TAG)){
                    if (type == XmlPullParser.START_TAG) {
                        String key = parser.getAttributeValue(null, "key");
                        String value = parser.getAttributeValue(null, "value");
                        // setProperty replaces any earlier value, so when a key appears twice the
                        // last property element wins.
                        newProps.setProperty(key, value);
                    }
                }
            } else if (type == XmlPullParser.END_TAG) {
                // Only the closing properties tag ends the loop; other elements are passed over.
                if (parser.getName().equals("properties")) {
                    done = true;
                }
            }
        }
        return propertiesPacket;      
    }

}
