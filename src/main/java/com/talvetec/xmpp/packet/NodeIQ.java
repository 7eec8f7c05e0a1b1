package com.talvetec.xmpp.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.Vector;

/**
 * A packet for sending various device commands
 */
public class NodeIQ extends IQ implements IQProvider {
    
    
    /**
     * Attribute constants
     * 
     */
    public static final int IQ_TYPE_ATTRIBUTE = 0;
    /**
     * All of these share index 0 because the command, node, nodedata and nickname elements each
     * carry a single attribute. They are read by position, not by name.
     */
    public static final int DEVICE_TYPE_ATTRIBUTE = 0;
    public static final int NAME_VALUE_ATTRIBUTE = 0;
    public static final int NODEDATA_VALUE_ATTRIBUTE = 0; 
    
    /**
     * IQ Type constants
     * 
     */
    public static final int REQUEST = 0;
    /**
     * Command types written into the command element's type attribute. Nothing here checks that a
     * parsed value is one of them.
     */
    public static final int DELETE = 1;
    public static final int ADD = 2;
    public static final int LIST = 3;
    
    /**
     * Node type constants
     * 
     */
    public static final int NO_DEVICE = 0;      
    /**
     * Device types for the node element's type attribute. NO_DEVICE is the default.
     */
    public static final int ANDROID_PHONE = 1;  
    public static final int ANDROID_TABLET = 2; 
    public static final int IOS_PHONE = 3;      
    public static final int IOS_TABLET = 4;     
    
    private int nodeIQType = REQUEST;
    private int nodeDeviceType = NO_DEVICE;
    
    /**
     * Stays null until it is set or until at least one nickname is parsed. While it is null, no
     * nickname elements are written.
     */
    private String[] nickNames;
    private String nodeData = null;
    
    /**
     * NodeIQ packet constructor
     * 
     */
    public NodeIQ(){
        super();
    }
    
    /**
     * Element name for NodeIQ
     * 
     * @return String name of element
     */
    public static String getElementName(){
        return "nodeIQ";
    }
    
    /**
     * Namespace
     * 
     * @return String namespace
     */
    public static String getNamespace(){
        return "urn:xmpp:nodeIQ";
    }
    
    /**
     * Create message for node configuration
     * 
     * @return String XML text
     */
    public String getChildElementXML() {
        // Example: command ADD, device IOS_PHONE, no data and nicknames {"a"} give <nodeIQ
        // xmlns='urn:xmpp:nodeIQ'><command type='2' /><node type='3' /><nickname
        // name='a'/></nodeIQ>.
        StringBuffer stringBuffer = new StringBuffer();
        
        stringBuffer.append("<").append(getElementName()).append(" xmlns='").append(getNamespace()).append("'>");
        stringBuffer.append("<command type='" + nodeIQType + "' />"); // <command type='#'/> 
        stringBuffer.append("<node type='" + nodeDeviceType + "' />"); // <node type='#'/> 
        
        // The nodedata element is written only when data is set, so parsing such a packet yields
        // null again rather than an empty string.
        if(this.getNodeData() != null){
            stringBuffer.append("<nodedata value='" + escapeAttribute(this.getNodeData()) + "' />"); // <nodedata value='data'/>
        }
        if(nickNames != null){
            for (int i = 0; i < nickNames.length; i++) {
                stringBuffer.append("<nickname name='").append(escapeAttribute(nickNames[i])).append("'/>");
            }
        }
        stringBuffer.append("</").append(getElementName()).append(">");
        return stringBuffer.toString();
    }

    /**
     * Parse incoming XMPP packet
     * 
     * @param parser XML pull parser
     * @return IQ IQ object
     * @throws Exception Error parsing XML
     */
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        // Unlike the other providers here, a non-integer command or node type is not caught, and
        // the NumberFormatException leaves parseIQ. Nicknames keep their document order, and
        // duplicates are kept.
        NodeIQ nodeIQ = new NodeIQ();
        boolean done = false;
        Vector nickNameVector = null;
        
        while (!done){
            int type = parser.nextTag();
            if (type == XmlPullParser.START_TAG) {
                if(parser.getName().equals("command")){
                    nodeIQ.nodeIQType = Integer.parseInt(parser.getAttributeValue(NodeIQ.IQ_TYPE_ATTRIBUTE));
                }
                else if (parser.getName().equals("node")) {
                    nodeIQ.nodeDeviceType = Integer.parseInt(parser.getAttributeValue(NodeIQ.DEVICE_TYPE_ATTRIBUTE));
                }
                else if(parser.getName().equals("nodedata")){
                    nodeIQ.nodeData = parser.getAttributeValue(NodeIQ.NODEDATA_VALUE_ATTRIBUTE);
                }
                else if (parser.getName().equals("nickname")) {
                    // Created on the first nickname, so a packet without nickname elements keeps
                    // nickNames null instead of an empty array.
                    if (nickNameVector == null) {
                        nickNameVector = new Vector();
                    }
                    nickNameVector.add(parser.getAttributeValue(NodeIQ.NAME_VALUE_ATTRIBUTE));
                }
            } 
            else if (type == XmlPullParser.END_TAG) {
                if (parser.getName().equals(getElementName())) {
                    done = true;
                }
            }
        }
        if (nickNameVector != null) {
            // Sized exactly, so toArray fills and returns this same array.
            String[] tempString = new String[nickNameVector.size()];
            nodeIQ.setNickNames((String[]) nickNameVector.toArray(tempString));
        }
        
        
        return nodeIQ;      
    }
    
    /**
     * Set type of command message that this node packet contains
     * 
     * @param nodeIQType type of node IQ message
     */
    public void setNodeIQType(int nodeIQType){
        this.nodeIQType = nodeIQType;
    }
    
    /**
     * Get type of command message that this node packet contains
     * 
     * @return int type of node packet message
     */
    public int getNodeIQType(){
        return nodeIQType;
    }
    
    /**
     * Set node data.
     * 
     * @param nodeData String data for node
     */
    public void setNodeData(String nodeData){
        this.nodeData = nodeData;
    }
    
    /**
     * Get node data from packet
     * @return String node data
     */
    public String getNodeData(){
        return this.nodeData;
    }
    
    /**
     * Set node type for this packet
     * 
     * @param nodeDeviceType type of node
     */
    public void setNodeDeviceType(int nodeDeviceType){
        this.nodeDeviceType = nodeDeviceType;
    }
    
    /**
     * Get node type
     * 
     * @return int type of node
     */
    public int getNodeDeviceType(){
        return nodeDeviceType;
    }

    /**
     * Get array of node names
     * @return String[] array of nodes
     */
    public String[] getNickNames() {
        return this.nickNames;
    }

    /**
     * Set array of nodes
     * @param nickNames String[] array of node names
     */
    public void setNickNames(String[] nickNames) {
        // Stores the caller's array itself, so later changes to it alter the outgoing XML.
        this.nickNames = nickNames;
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
}
