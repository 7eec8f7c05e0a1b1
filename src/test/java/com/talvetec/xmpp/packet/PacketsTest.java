/*
 * Checks the XMPP packet classes that also serve as their own IQ providers. Each is built in code,
 * turned into XML with getChildElementXML, and read back through parse(). Other cases feed
 * hand-written XML with attributes out of order or with non-numeric values, which the providers
 * drop or read as 0.
 */
package com.talvetec.xmpp.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.junit.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Arrays;

public class PacketsTest
{
	/**
	 * Parses a child element as Smack hands it to a provider: namespaces processed, the parser on
	 * the element's start tag.
	 */
	private static IQ parse(IQProvider provider, String xml) throws Exception
	{
		XmlPullParser parser = new MXParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		// The <iq> wrapper gives the parser one root. The first next() lands on <iq>, and the
		// second on the child's start tag.
		parser.setInput(new StringReader("<iq>" + xml + "</iq>"));
		parser.next();
		parser.next();
		return provider.parseIQ(parser);
	}

	@Test
	public void alertIQRoundTripAndMalformedValues() throws Exception
	{
		AlertIQ alert = new AlertIQ();
		// The image name holds ' and &, and the location is URL-encoded, so the XML escaping must
		// round-trip them unchanged.
		alert.setAlertIQType(1);
		alert.setAlertID(9);
		alert.addAlertID(3);
		alert.addAlertID(4);
		alert.addImage("a'b&c.jpg");
		alert.setLocation("33.1%2C-117.2");
		AlertIQ parsed = (AlertIQ) parse(new AlertIQ(), alert.getChildElementXML());
		assertEquals(1, parsed.getAlertIQType());
		// setAlertID's 9 comes first, followed by the added 3 and 4 in their order.
		assertEquals(Arrays.asList(9, 3, 4), parsed.getAlertIDs());
		assertArrayEquals(new String[] { "a'b&c.jpg" }, parsed.getImages());
		assertEquals("33.1%2C-117.2", parsed.getLocation());

		// A non-numeric command type reads as 0, the alert with id 'y' is dropped while id 5
		// stays, and no location element leaves the location null.
		parsed = (AlertIQ) parse(new AlertIQ(),
				"<alertIQ xmlns='urn:xmpp:alertIQ'><command type='x'/><alert id='y'/><alert id='5'/></alertIQ>");
		assertEquals(0, parsed.getAlertIQType());
		assertEquals(Arrays.asList(5), parsed.getAlertIDs());
		assertNull(parsed.getLocation());
	}

	@Test
	public void imageIQRoundTripAndMalformedType() throws Exception
	{
		ImageIQ delete = new ImageIQ();
		delete.setImageIQType(1);
		delete.setFilename("x.jpg");
		// The parsed list shows that the second setFilename replaces x.jpg, while addFilename
		// appends.
		delete.setFilename("a'1.jpg");
		delete.addFilename("b<2>.jpg");
		ImageIQ parsed = (ImageIQ) parse(new ImageIQ(), delete.getChildElementXML());
		assertEquals(1, parsed.getImageIQType());
		assertEquals(Arrays.asList("a'1.jpg", "b<2>.jpg"), parsed.getFilenames());

		// 'two' is not a number, so the type reads as 0, while the file name is still kept.
		parsed = (ImageIQ) parse(new ImageIQ(), "<imageIQ xmlns='urn:xmpp:imageIQ'><command type='two'/><file name='c.jpg'/></imageIQ>");
		assertEquals(0, parsed.getImageIQType());
		assertEquals(Arrays.asList("c.jpg"), parsed.getFilenames());
	}

	@Test
	public void alertListRoundTripDropsMalformedTimestamp() throws Exception
	{
		AlertList list = new AlertList();
		list.addAlert("7", 1300000000000L);
		AlertList parsed = (AlertList) parse(new AlertList(), list.getChildElementXML()
				.replace("</alertlist>", "<alert id='8' timestamp='soon'/></alertlist>"));
		assertEquals(1, parsed.getAlerts().size());
		assertEquals("7", parsed.getAlerts().get(0).getID());
		assertEquals(1300000000000L, parsed.getAlerts().get(0).getTimestamp());
	}

	@Test
	public void echoAndPingParseToTheirEndTag() throws Exception
	{
		XmlPullParser parser = new MXParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader("<iq><echo xmlns='urn:xmpp:echo'><x/></echo><ping xmlns='urn:xmpp:ping'/></iq>"));
		parser.next();
		parser.next();
		// Echo's provider must leave the parser on echo's own end tag, past the nested <x/>.
		new Echo().parseIQ(parser);
		assertEquals("echo", parser.getName());
		// The empty <ping/> still gives a start and an end tag event, so Ping's parse ends on an
		// END_TAG named ping.
		parser.next();
		new Ping().parseIQ(parser);
		assertEquals(XmlPullParser.END_TAG, parser.getEventType());
		assertEquals("ping", parser.getName());
	}

	@Test
	public void attributesReadByNameInAnyOrder() throws Exception
	{
		// xmlns sits after or between the other attributes, so each provider must look attributes
		// up by name, not by position.
		Signal signal = (Signal) parse(new Signal(), "<signal version='2.1' dBm='-70' xmlns='urn:xmpp:signal'></signal>");
		assertEquals(-70, signal.getSignalStrength());
		assertEquals("2.1", signal.getOrionVersion());
		PositionPacket position = (PositionPacket) parse(new PositionPacket(),
				"<position timestamp='42' longitude='-3.25' xmlns='urn:xmpp:position' latitude='12.5'></position>");
		assertEquals("12.5", position.getLatitude());
		assertEquals("-3.25", position.getLongitude());
		assertEquals(42, position.getTimeMark());
		ImageList images = (ImageList) parse(new ImageList(),
				"<imagelist xmlns='urn:xmpp:imagelist'><image timestamp='5' name='a.jpg'/></imagelist>");
		// An ImageList entry prints as its name, a space and its timestamp.
		assertEquals("a.jpg 5", images.getImages().get(0).toString());
		PropertiesPacket properties = (PropertiesPacket) parse(new PropertiesPacket(),
				"<properties xmlns='urn:xmpp:properties'><property value='v' key='k'/></properties>");
		assertEquals("v", properties.getProperties().getProperty("k"));
	}

	@Test
	public void mainsPrintTheirRequests()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer, and the finally block puts it back even if a main
		// throws.
		System.setOut(new PrintStream(printed));
		try
		{
			ListRequest.main(new String[0]);
			Monitor.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		String text = printed.toString();
		// Each main prints its default request: ListRequest with type 1, and Monitor with active
		// false.
		assertEquals(true, text.contains("<listrequest xmlns='urn:xmpp:listrequest'><type value='1'/></listrequest>"));
		assertEquals(true, text.contains("<monitor xmlns='urn:xmpp:monitor'><active value='false'/></monitor>"));
	}
}
