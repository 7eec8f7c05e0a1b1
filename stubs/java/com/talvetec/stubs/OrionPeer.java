// STAND-IN for the Orion device (not the device): answers the app from its own data, for runs and tests.
package com.talvetec.stubs;

import com.talvetec.isecurity.android.service.XMPPConnectionService;
import com.talvetec.xmpp.packet.AlertIQ;
import com.talvetec.xmpp.packet.AlertList;
import com.talvetec.xmpp.packet.Echo;
import com.talvetec.xmpp.packet.ImageIQ;
import com.talvetec.xmpp.packet.ImageList;
import com.talvetec.xmpp.packet.ListRequest;
import com.talvetec.xmpp.packet.Monitor;
import com.talvetec.xmpp.packet.NodeIQ;
import com.talvetec.xmpp.packet.PositionPacket;
import com.talvetec.xmpp.packet.PropertiesPacket;
import com.talvetec.xmpp.packet.Signal;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * STAND-IN for the Orion device, the security box that commands cameras and sensors. It is not
 * the device: a small program for runs and tests that logs in as the peer (the app's account,
 * resource XMPPConnectionService.REMOTE_RESOURCE) and answers each request of the app from its
 * own data: its image folder, the properties it keeps, its nodes, its alerts, and the position,
 * signal and version it is given. Files go over in-band bytestreams only.
 *
 * Options (--name=value): host, port, user, password, images (folder), latitude, longitude,
 * signal, version, monitor (MONITOR, IMAGESTREAM or VIDEO), nodes (comma separated),
 * properties (key=value pairs, comma separated) and latency (milliseconds before each answer, as
 * a device across the network takes). A line on standard input trips a sensor.
 */
public class OrionPeer
{
	private final Map<String, String> options = new TreeMap<String, String>();
	private final File imageDir;
	private final Properties properties = new Properties();
	private final Set<String> nodes = new LinkedHashSet<String>();
	private final Map<Integer, AlertIQ> alerts = new TreeMap<Integer, AlertIQ>();
	private final Map<Integer, Long> alertTimes = new TreeMap<Integer, Long>();
	private int nextAlertID = 1;
	private int frameCount = 0;
	private volatile boolean monitoring = false;
	private XMPPConnection connection;
	private FileTransferManager transfers;

	public OrionPeer(String... args) throws Exception
	{
		options.put("host", "127.0.0.1");
		options.put("port", "5222");
		options.put("user", "orion");
		options.put("password", "secret");
		options.put("images", "target/peer-images");
		options.put("latitude", "33.1284");
		options.put("longitude", "-117.2571");
		options.put("signal", "-67");
		options.put("version", "stand-in 1.0");
		options.put("monitor", "MONITOR");
		options.put("nodes", "");
		options.put("latency", "200");
		options.put("properties", "targetArmed=true,targetArmDelay=30,internalBuzzerArmed=false,"
				+ "internalBuzzerDuration=2,tocalImageCaptures=3,timeBetweenCaptures=2,monitorTimeout=300000,sensitivityLevel=50");
		for (String arg : args)
		{
			int eq = arg.indexOf('=');
			options.put(arg.substring(2, eq), arg.substring(eq + 1));
		}
		imageDir = new File(options.get("images"));
		imageDir.mkdirs();
		for (String pair : options.get("properties").split(","))
		{
			if (pair.contains("=")) properties.setProperty(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		for (String node : options.get("nodes").split(","))
		{
			if (node.length() > 0) nodes.add(node);
		}
	}

	public static void main(String[] args) throws Exception
	{
		OrionPeer peer = new OrionPeer(args);
		peer.start();
		System.out.println("Orion stand-in logged in; a line on standard input trips a sensor.");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while (in.readLine() != null)
		{
			System.out.println("Alert " + peer.sensorTrip());
		}
		peer.stop();
	}

	/**
	 * Logs in as the peer and starts answering.
	 */
	public void start() throws Exception
	{
		FileTransferNegotiator.IBB_ONLY = true;
		SmackConfiguration.setLocalSocks5ProxyEnabled(false);
		ProviderManager pm = ProviderManager.getInstance();
		pm.addIQProvider(Echo.getElementName(), Echo.getNamespace(), new Echo());
		pm.addIQProvider(Signal.getElementName(), Signal.getNamespace(), new Signal());
		pm.addIQProvider(PositionPacket.getElementName(), PositionPacket.getNamespace(), new PositionPacket());
		pm.addIQProvider(PropertiesPacket.getElementName(), PropertiesPacket.getNamespace(), new PropertiesPacket());
		pm.addIQProvider("listrequest", "urn:xmpp:listrequest", new ListRequest());
		pm.addIQProvider(NodeIQ.getElementName(), NodeIQ.getNamespace(), new NodeIQ());
		pm.addIQProvider(AlertIQ.getElementName(), AlertIQ.getNamespace(), new AlertIQ());
		pm.addIQProvider(ImageIQ.getElementName(), ImageIQ.getNamespace(), new ImageIQ());
		pm.addIQProvider("monitor", "urn:xmpp:monitor", new Monitor());
		ConnectionConfiguration config = new ConnectionConfiguration(options.get("host"),
				Integer.parseInt(options.get("port")), XMPPConnectionService.SERVICE_DOMAIN);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		connection = new XMPPConnection(config);
		connection.connect();
		connection.login(options.get("user"), options.get("password"), XMPPConnectionService.REMOTE_RESOURCE);
		transfers = new FileTransferManager(connection);
		connection.addPacketListener(new PacketListener()
		{
			public void processPacket(final Packet packet)
			{
				new Thread()
				{
					public void run()
					{
						try
						{
							Thread.sleep(Long.parseLong(options.get("latency")));
							answer((IQ) packet);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}.start();
			}
		}, new PacketTypeFilter(IQ.class));
		// An app of the account that comes online has contacted it too.
		connection.addPacketListener(new PacketListener()
		{
			public void processPacket(Packet packet)
			{
				String resource = StringUtils.parseResource(packet.getFrom());
				if (((Presence) packet).isAvailable() && !resource.equals(XMPPConnectionService.REMOTE_RESOURCE))
				{
					synchronized (OrionPeer.this)
					{
						nodes.add(resource);
					}
				}
			}
		}, new PacketTypeFilter(Presence.class));
	}

	public Properties getProperties()
	{
		return properties;
	}

	public Set<String> getNodes()
	{
		return nodes;
	}

	public File getImageDir()
	{
		return imageDir;
	}

	public Set<Integer> getAlertIDs()
	{
		return alerts.keySet();
	}

	public boolean isMonitoring()
	{
		return monitoring;
	}

	public void stop()
	{
		monitoring = false;
		if (connection != null) connection.disconnect();
	}

	private synchronized void answer(IQ request) throws Exception
	{
		if (request.getType() == IQ.Type.RESULT || request.getType() == IQ.Type.ERROR) return;
		String from = request.getFrom();
		boolean nodeDelete = request instanceof NodeIQ && ((NodeIQ) request).getNodeIQType() == NodeIQ.DELETE;
		if (!nodeDelete) nodes.add(StringUtils.parseResource(from));
		if (request instanceof Echo)
		{
			reply(request, new Echo());
		}
		else if (request instanceof Signal)
		{
			Signal signal = new Signal();
			signal.setSignalStrength(Integer.parseInt(options.get("signal")));
			signal.setOrionVersion(options.get("version"));
			reply(request, signal);
		}
		else if (request instanceof PositionPacket)
		{
			final String position = " latitude='" + options.get("latitude") + "' longitude='" + options.get("longitude")
					+ "' timestamp='" + System.currentTimeMillis() + "' >";
			reply(request, new PositionPacket()
			{
				public String getChildElementXML()
				{
					return "<position xmlns='urn:xmpp:position'" + position + "</position>";
				}
			});
		}
		else if (request instanceof PropertiesPacket)
		{
			properties.putAll(((PropertiesPacket) request).getProperties());
			PropertiesPacket all = new PropertiesPacket();
			all.getProperties().putAll(properties);
			reply(request, all);
		}
		else if (request instanceof ListRequest)
		{
			answerList(request);
		}
		else if (request instanceof NodeIQ)
		{
			if (nodeDelete) nodes.removeAll(Arrays.asList(((NodeIQ) request).getNickNames()));
			NodeIQ list = new NodeIQ();
			list.setNodeIQType(NodeIQ.LIST);
			list.setNickNames(nodes.toArray(new String[nodes.size()]));
			reply(request, list);
		}
		else if (request instanceof AlertIQ)
		{
			for (Integer id : ((AlertIQ) request).getAlertIDs())
			{
				if (((AlertIQ) request).getAlertIQType() == 1)
				{
					alerts.remove(id);
					alertTimes.remove(id);
				}
				else if (alerts.containsKey(id))
				{
					reply(request, copy(alerts.get(id)));
				}
			}
		}
		else if (request instanceof ImageIQ)
		{
			for (String name : ((ImageIQ) request).getFilenames())
			{
				File file = new File(imageDir, new File(name).getName());
				if (((ImageIQ) request).getImageIQType() == 1)
				{
					file.delete();
				}
				else if (file.isFile())
				{
					send(from, file.getName(), Files.readAllBytes(file.toPath()), "ALERT");
				}
			}
		}
		else if (request instanceof Monitor)
		{
			boolean active = ((Monitor) request).getActive();
			if (active && !monitoring) startMonitor(from);
			monitoring = active;
		}
	}

	private void answerList(IQ request)
	{
		int chunk = 5;
		if (((ListRequest) request).getListType() == ListRequest.IMAGES)
		{
			String[] names = imageDir.list();
			Arrays.sort(names);
			for (int i = 0; i == 0 || i < names.length; i += chunk)
			{
				ImageList list = new ImageList();
				for (int j = i; j < Math.min(i + chunk, names.length); j++)
				{
					list.addImage(names[j], new File(imageDir, names[j]).lastModified());
				}
				reply(request, list);
			}
		}
		else
		{
			List<Integer> ids = new ArrayList<Integer>(alerts.keySet());
			for (int i = 0; i == 0 || i < ids.size(); i += chunk)
			{
				AlertList list = new AlertList();
				for (int j = i; j < Math.min(i + chunk, ids.size()); j++)
				{
					list.addAlert("" + ids.get(j), alertTimes.get(ids.get(j)));
				}
				reply(request, list);
			}
		}
	}

	private void reply(IQ request, IQ answer)
	{
		answer.setType(IQ.Type.RESULT);
		answer.setPacketID(request.getPacketID());
		answer.setTo(request.getFrom());
		connection.sendPacket(answer);
	}

	private static AlertIQ copy(AlertIQ alert)
	{
		AlertIQ copy = new AlertIQ();
		for (String image : alert.getImages()) copy.addImage(image);
		copy.setLocation(alert.getLocation());
		copy.addAlertID(alert.getAlertIDs().get(0));
		return copy;
	}

	/**
	 * A sensor trips: two new images and, with a position, its location make a new alert, which
	 * goes to every node of the account. Returns the alert's ID.
	 */
	public synchronized int sensorTrip() throws Exception
	{
		int id = nextAlertID++;
		AlertIQ alert = new AlertIQ();
		alert.addAlertID(id);
		for (int n = 1; n <= 2; n++)
		{
			String name = "alert_" + id + "_" + n + "_" + timeName() + ".jpg";
			Files.write(new File(imageDir, name).toPath(), frame(name));
			alert.addImage(name);
		}
		if (options.get("latitude").length() > 0)
		{
			alert.setLocation(URLEncoder.encode(options.get("latitude") + "," + options.get("longitude"), "UTF-8"));
		}
		alerts.put(id, alert);
		alertTimes.put(id, System.currentTimeMillis());
		String bare = StringUtils.parseBareAddress(connection.getUser());
		for (String node : nodes)
		{
			AlertIQ sent = copy(alert);
			sent.setType(IQ.Type.SET);
			sent.setTo(bare + "/" + node);
			connection.sendPacket(sent);
		}
		return id;
	}

	/**
	 * hhmmss_GMT_MMddyyyy, the time part that the app's dateFromFilename methods read.
	 */
	private static String timeName()
	{
		SimpleDateFormat format = new SimpleDateFormat("HHmmss'_GMT_'MMddyyyy");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date());
	}

	/**
	 * A plain generated camera frame: a solid colour with the time and name written on it.
	 */
	private byte[] frame(String name) throws Exception
	{
		Color[] colours = { new Color(0x1f4e9c), new Color(0x2ea044), new Color(0xc62828), new Color(0x6a1b9a) };
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(colours[frameCount++ % colours.length]);
		g.fillRect(0, 0, 160, 120);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
		g.drawString(new Date().toString().substring(11, 19), 10, 50);
		g.drawString(name.substring(0, Math.min(name.length(), 22)), 10, 70);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	public void send(String to, String name, byte[] data, String description) throws Exception
	{
		OutputStream out = transfers.createOutgoingFileTransfer(to).sendFile(name, data.length, description);
		out.write(data);
		out.close();
	}

	/**
	 * Sends camera frames until monitoring goes inactive: one transfer a frame (MONITOR), one
	 * transfer of length-prefixed frames ending with -1 (IMAGESTREAM), or a raw stream (VIDEO).
	 */
	private void startMonitor(final String to)
	{
		monitoring = true;
		new Thread()
		{
			public void run()
			{
				try
				{
					String kind = options.get("monitor");
					if (kind.equals("MONITOR"))
					{
						while (monitoring)
						{
							String name = "monitor_cam0_" + timeName() + ".jpg";
							send(to, name, frame(name), kind);
							Thread.sleep(1000);
						}
						return;
					}
					OutputStream out = transfers.createOutgoingFileTransfer(to).sendFile(
							"monitor_cam0_" + timeName() + ".bin", Integer.MAX_VALUE, kind);
					DataOutputStream data = new DataOutputStream(out);
					while (monitoring)
					{
						byte[] frame = frame("stream");
						if (kind.equals("IMAGESTREAM")) data.writeInt(frame.length);
						data.write(frame);
						data.flush();
						Thread.sleep(500);
					}
					if (kind.equals("IMAGESTREAM")) data.writeInt(-1);
					data.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}
}
