package com.talvetec.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * XMPP ping (urn:xmpp:ping); the server answers it with the same element.
 */
public class Ping extends IQ implements IQProvider {

    public static String getElementName(){
        return "ping";
    }

    public static String getNamespace(){
        return "urn:xmpp:ping";
    }

    public String getChildElementXML() {
        return "<ping xmlns='urn:xmpp:ping'/>";
    }

    /**
     * The element carries nothing, so parsing only skips to the closing ping tag.
     */
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals(getElementName()))) {
            parser.next();
        }
        return new Ping();
    }
}
