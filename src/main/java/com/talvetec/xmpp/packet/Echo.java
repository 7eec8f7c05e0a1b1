package com.talvetec.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Round trip check with the peer: an empty echo element that the peer sends back.
 */
public class Echo extends IQ implements IQProvider {

    public static String getElementName(){
        return "echo";
    }

    public static String getNamespace(){
        return "urn:xmpp:echo";
    }

    public String getChildElementXML() {
        return "<echo xmlns='urn:xmpp:echo'/>";
    }

    /**
     * The element carries nothing, so parsing only skips to the closing echo tag.
     */
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals(getElementName()))) {
            parser.next();
        }
        return new Echo();
    }
}
