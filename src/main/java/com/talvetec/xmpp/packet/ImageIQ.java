/*
 * Builds and reads an imageIQ element that holds one integer command type and any number of file
 * names. A sender sets the type and the names, and getChildElementXML then writes the command
 * first and one file element per name, in list order. On receipt, parseIQ walks the child tags
 * until the closing imageIQ tag and copies them into a new ImageIQ, leaving the parsing object
 * unchanged.
 */
package com.talvetec.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.Vector;

/**
 * Asks the peer to send one image file (type 0) or to delete image files (type 1).
 */
public class ImageIQ extends IQ implements IQProvider {

    /**
     * Starts at 0, so an element without a command tag, or with a type that fails to parse, reads
     * back as type 0.
     */
    private int imageIQType = 0;
    /**
     * Names keep their order, and a repeated name is stored twice.
     */
    private Vector<String> filenames = new Vector<String>();

    public static String getElementName(){
        return "imageIQ";
    }

    public static String getNamespace(){
        return "urn:xmpp:imageIQ";
    }

    public String getChildElementXML() {
        // For example, type 0 with file a.jpg gives <imageIQ xmlns='urn:xmpp:imageIQ'><command
        // type='0' /><file name='a.jpg' /></imageIQ>.
        StringBuffer sb = new StringBuffer();
        sb.append("<imageIQ xmlns='urn:xmpp:imageIQ'>");
        sb.append("<command type='").append(imageIQType).append("' />");
        for (String filename : filenames) {
            sb.append("<file name='").append(ImageList.escapeAttribute(filename)).append("' />");
        }
        sb.append("</imageIQ>");
        return sb.toString();
    }

    /**
     * A command type that is not an integer is skipped, leaving type 0.
     */
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        ImageIQ imageIQ = new ImageIQ();
        boolean done = false;
        while (!done){
            int type = parser.nextTag();
            if (type == XmlPullParser.START_TAG) {
                try {
                    if (parser.getName().equals("command")) {
                        // Reads the first attribute by position, not by name, so the type must be
                        // the command element's first attribute.
                        imageIQ.setImageIQType(Integer.parseInt(parser.getAttributeValue(0)));
                    } else if (parser.getName().equals("file")) {
                        // Names are added in document order, which matches the order
                        // getChildElementXML writes them.
                        imageIQ.addFilename(parser.getAttributeValue(0));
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
        return imageIQ;
    }

    public void setImageIQType(int imageIQType) {
        this.imageIQType = imageIQType;
    }

    public int getImageIQType() {
        return imageIQType;
    }

    /**
     * Makes the given name the only one.
     */
    public void setFilename(String filename) {
        // Clearing first means a later getChildElementXML writes exactly one file element.
        filenames.clear();
        filenames.add(filename);
    }

    public void addFilename(String filename) {
        filenames.add(filename);
    }

    public Vector<String> getFilenames() {
        return filenames;
    }
}
