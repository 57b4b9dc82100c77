package uie.multiaccess.service;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import uie.multiaccess.util.AppLog;

/**
 * Keeps track of which transport is used for each protocol between
 * the HU and the framework.
 */
public class UMATransportManager
{
	public static final short TRANSPORT_WIFI = 0x1;
	public static final short TRANSPORT_USB = 0x2;
	public static final short TRANSPORT_SPP = 0x3;

	public static final short PROTOCOL_RTSP = 0x1;
	public static final short PROTOCOL_MQTT = 0x2;



	/**
	 * Created eagerly when the class loads, so getInstance needs no locking; the map itself is not
	 * synchronized.
	 */
	private static UMATransportManager instance = new UMATransportManager();

	private Map<Short, Short> transportByProtocol;

	private UMATransportManager()
	{
		transportByProtocol = new HashMap<Short, Short>();
		// Both protocols start on Wi-Fi until a transport is set.
		transportByProtocol.put(PROTOCOL_RTSP, TRANSPORT_WIFI);
		transportByProtocol.put(PROTOCOL_MQTT, TRANSPORT_WIFI);
	}

	/**
	 * Singleton accessor to the transport manager.
	 * 
	 * @return The singular UMATransportManager instance.
	 */
	public static UMATransportManager getInstance()
	{
		return instance;
	}

	/**
	 * Sets the transport for all registered protocols; RTSP keeps its own when the transport is SPP.
	 * 
	 * @param transport
	 *            Transport protocol flag, usually a constant.
	 */
	public void setTransport(short transport)
	{
		if(!isValidTransport(transport))
		{
			throw new InvalidParameterException(String.format("invalid transport: %d", transport));
		}		
		transportByProtocol.put(PROTOCOL_MQTT, transport);
		// RTSP goes through the per-protocol overload, which rejects the SPP pairing.
		setTransport(transport, PROTOCOL_RTSP);
	}

	/**
	 * Sets the transport flag for the specified protocol
	 * 
	 * @param transport
	 *            Transport protocol flag, usually a constant.
	 * @param protocol
	 *            Protocol flag, usually a constant.
	 */
	public void setTransport(short transport, short protocol)
	{
		if(!isValidTransport(transport))
		{
			throw new InvalidParameterException(String.format("invalid transport: %d", transport));
		}
		if(!isValidProtocol(protocol))
		{
			throw new InvalidParameterException(String.format("invalid protocol: %d", protocol));
		}
		//Only connection modes supported for RTSP are Wifi or USB
		if (protocol == PROTOCOL_RTSP && transport == TRANSPORT_SPP)
			AppLog.error("RTSP only supports Wi-Fi or USB transport.");
		else
		transportByProtocol.put(protocol, transport);
	}

	/**
	 * Gets the current transport flag for the specified protocol
	 * 
	 * @param protocol
	 *            Protocol flag, usually a constant.
	 * @return Transport flag for the specified protocol.
	 */
	public short getTransport(short protocol)
	{
		if(!isValidProtocol(protocol))
		{
			throw new InvalidParameterException(String.format("invalid protocol: %d",protocol));
		}
		// Protocol 0 passes validation but has no entry, so unboxing the null lookup throws
		// NullPointerException.
		return transportByProtocol.get(protocol);
	}

	private boolean isValidProtocol(int protocol)
	{
		// Accepts 0 through PROTOCOL_MQTT, so 0 counts as valid.
		return (protocol >= 0) && (protocol <= PROTOCOL_MQTT);
	}

	private boolean isValidTransport(int transport)
	{
		// Accepts 0 through TRANSPORT_SPP, so 0 can be stored as a transport.
		return (transport >= 0) && (transport <= TRANSPORT_SPP);
	}

}
