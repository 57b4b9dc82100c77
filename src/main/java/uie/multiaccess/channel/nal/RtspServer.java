/*
 * Runs an RTSP server that streams H.264 video. ServerTransports report accepted client transports
 * to onAccept. Until setEncoderParams supplies encoder parameters, those transports wait in a
 * queue; after that they are wrapped in RtpSender sessions. Each session's requests come back
 * through onMessageReceived, which checks CSeq, method and version, then dispatches to handlers
 * such as DESCRIBE (answered with an SDP built from the encoder parameters), SETUP, PLAY and
 * TEARDOWN. pushFrames delivers NAL units to sessions in PLAY state. The connections list is
 * guarded by its own monitor, while the pending queue and encoder parameters share pendingLock;
 * start begins listening and stop disconnects every client.
 */
package uie.multiaccess.channel.nal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.slf4j.Logger;

import uie.multiaccess.channel.nal.RtpSender.State;
import uie.multiaccess.channel.slip.SlipManager;
import uie.multiaccess.channel.transport.ServerTransport;
import uie.multiaccess.channel.transport.ServerTransport.ServiceState;
import uie.multiaccess.channel.transport.SecureTransport;
import uie.multiaccess.channel.transport.SocketChannelTransport;
import uie.multiaccess.channel.transport.TcpTransport;
import uie.multiaccess.channel.transport.Transport;
import uie.multiaccess.util.AppLog;

/**
 * This class implements RTSP server.
 */
public class RtspServer
	implements RtpSender.SessionListener, ServerTransport.ServerTransportListener {
	
	/**
	 * RTSP version. Only version 1.0 is supported.
	 */
	private static final class RtspVersion extends ProtocolVersion {

		/**
		 * Shared version constant that sendResponse puts on the status line of every response this
		 * server sends.
		 */
		public static final RtspVersion RTSP_1_0 = new RtspVersion(1, 0);

		public RtspVersion(int major, int minor) {
			// Passing "RTSP" as the protocol name makes the status line read RTSP/1.0 instead of
			// HTTP/1.0.
			super("RTSP", major, minor);
		}
	}

	/**
	 * This callback listener should be implemented by App layer, and is called when RTSP
	 * server has been successfully started.
	 */
	public interface ReadyListener {
		/**
		 * Called synchronously from start() once the state is LISTENING, even if some transports
		 * failed to start, because start only logs such failures.
		 */
		public void onReady();
	}

	/**
	 * This callback listener should be implemented by App layer, when RTSP client is
	 * connected or disconnected.
	 */
	public interface ClientListener {
		/**
		 * Invoked from handlePlay after the 200 OK is sent and the session state is set to PLAY.
		 */
		public void onClientConnected(RtpSender session);

		/**
		 * Invoked from onDisconnect or removeConnection, and only when the session's state ordinal
		 * is at or after PLAY.
		 */
		public void onClientDisconnected(RtpSender session);
	}

	private ClientListener clientListener;
	private ReadyListener readyListener;

	// framework Logger
	private static Logger LOG = AppLog.getLoggerFor(AppLog.rtspTag);

	/**
	 * Registered server transports; addTransport sets this server as their listener, and start,
	 * stop and removeTransport walk or edit this list without locking.
	 */
	private List<ServerTransport> transports = new ArrayList<ServerTransport>();

	private HttpResponseFactory responseFactory = new DefaultHttpResponseFactory();

	/**
	 * Toggled between IDLE and LISTENING by start and stop; addTransport starts a new transport
	 * immediately only while LISTENING.
	 */
	private ServerTransport.ServiceState state = ServerTransport.ServiceState.IDLE;

	private Context context;

	/**
	 * Null means accepted transports wait in pendingTransports; written under pendingLock and read
	 * by buildSdp for every DESCRIBE.
	 */
	private CodecParams encoderParams;

	/**
	 * One lock covers both the pending queue and encoderParams, so a transport accepted while
	 * setEncoderParams runs is either queued before the flush or added directly, never lost
	 * between them.
	 */
	private final Object pendingLock = new Object();
	private final List<Transport> pendingTransports = new ArrayList<Transport>();

	/**
	 * Active sessions; every mutation synchronizes on this list itself, and onDisconnect and
	 * removeConnection remove entries.
	 */
	private final List<RtpSender> connections = new ArrayList<RtpSender>();

	/**
	 * Static, so all instances share the preferences loaded from the first instance's context.
	 */
	private static SharedPreferences preferences = null;
	/**
	 * True while any connection uses a TcpTransport; recomputed by updateLwIpFlag, and pushFrames
	 * flushes SlipManager only while it is set.
	 */
	private boolean lwIpActive;

	/**
	 * Constructor. Transport is not required for instantiation. 
	 * 
	 * @param context
	 * @param clientListener
	 * @param readyListener
	 */
	public RtspServer(Context context, ClientListener clientListener,
			ReadyListener readyListener) {
		this.context = context;
		this.clientListener = clientListener;
		this.readyListener = readyListener;
		// Only the first constructed instance opens the preferences; later instances reuse them
		// whatever context they receive.
		if (preferences == null) {
			preferences = context.getSharedPreferences("uma_streamer",
					Context.MODE_PRIVATE);
		}
	}

	/**
	 * Start the RTSP server
	 * 
	 * @return true if transport is started, false if already started.
	 * @throws IOException
	 * 
	 * @see #stop()
	 */
	public boolean start() throws IOException {
		LOG.trace("RTSP server in state {} staring", state);
		boolean ret = false;

		// Only an IDLE server starts; a second call returns false without touching the transports.
		if (state == ServiceState.IDLE) {

			for (ServerTransport s : transports) {
				// A transport that fails to start is logged but kept, and the server still moves
				// to LISTENING.
				if (!s.startService())
					LOG.debug("cannot start RTSP server");
			}
			state = ServiceState.LISTENING;

			if (readyListener != null) {
				readyListener.onReady();
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * Stop the RTSP server, RTSP clients will be disconnected.
	 * 
	 * @return true if transport is stopped, false if already stopped
	 * 
	 * @see #start()
	 */
	public boolean stop() {
		LOG.trace("RTSP server in state {} stopping", state);
		boolean ret = false;

		if (state == ServiceState.LISTENING) {
			// disconnect all RTSP clients

			synchronized (connections) {
				// A snapshot array is iterated because onDisconnect removes each sender from
				// connections; re-entering the same monitor there is allowed since Java locks are
				// reentrant.
				RtpSender[] conns = new RtpSender[connections.size()];
				connections.toArray(conns);
				for (RtpSender c : conns)
					onDisconnect(c);
			}

			// close transports that are already accepted
			synchronized (pendingLock) {
				// Pending transports never got an RtpSender, so the raw transport is closed
				// directly.
				for (Transport t : pendingTransports) {
					try {
						t.close();
					} catch (IOException e) {
						LOG.warn("Failed to close pending transport: {}", e.getMessage());
					}
				}
				pendingTransports.clear();
				// Clearing the parameters means that after a restart, new connections queue again
				// until setEncoderParams is called.
				encoderParams = null;
			}

			// stop listening on the transports
			for (ServerTransport s : transports)
				if (!s.stopService()) {
					LOG.error("cannot stop the transport");
				}

			// The state becomes IDLE even if some transports failed to stop.
			state = ServiceState.IDLE;

			ret = true;
		}
		return ret;
	}

	/**
	 * This is used by multi-home IP host. Disconnects the connections and pending
	 * transports bound to the given local address.
	 * 
	 * @param addr
	 *            IP Address
	 */
	public void disconnectAddress(String addr) {
		synchronized (connections) {
			// disconnect its current RTSP session
			SlipManager.getInstance().reset();

			// Matches on the host string of the local socket address, so the transport must report
			// an InetSocketAddress; matching senders are closed but not removed from connections
			// here.
			for (RtpSender rtpSender : connections) {
				if (((InetSocketAddress) rtpSender.getTransport()
						.getLocalSocketAddress()).getAddress()
						.getHostAddress().equals(addr)) {
					rtpSender.close();
				}
			}
		}

		synchronized (pendingLock) {
			// Matching pending transports are closed but remain in pendingTransports in this
			// method.
			for (Transport t : pendingTransports) {
				if (((InetSocketAddress) t.getLocalSocketAddress())
						.getAddress().getHostAddress().equals(addr)) {
					try {
						t.close();
					} catch (IOException e) {
						/* ignore */
					}
				}
			}
		}
	}

	/**
	 * When encoder has been initialized, parameters are passed to RTSP server, so it could
	 * support both SDP description and encoded stream.
	 * 
	 * @param encoderParams
	 *            IN encoder/stream params
	 */
	public void setEncoderParams(CodecParams encoderParams) {
		// Passing null clears the parameters and leaves the queue untouched, so later accepts
		// queue again.
		synchronized (pendingLock) {
			this.encoderParams = encoderParams;
			if (this.encoderParams != null) {
				LOG.debug("encoder param is set");

				// Each queued transport becomes an RtpSender in the order it was accepted.
				for (Transport transport : pendingTransports) {
					addConnection(transport);
				}
				pendingTransports.clear();
			}
		}
	}

	/**
	 * Send collected frames to all playing RTSP clients.
	 * 
	 * @param nalUnits
	 *            NAL units to send
	 * @param timeStamp
	 *            timestamp associated with this frame
	 */
	public void pushFrames(List<NalUnit> nalUnits, double timeStamp) {
		synchronized (connections) {
			// A copy is iterated, because a failed send calls onDisconnect, which removes the
			// sender from connections.
			for (RtpSender conn : new ArrayList<RtpSender>(connections)) {
				// Senders in any state other than PLAY, such as SETUP or PAUSE, are skipped, so
				// pausing stops delivery without dropping the client.
				if (conn.getState() == RtpSender.State.PLAY) {
					conn.sendFrames(nalUnits, timeStamp);
				}
			}
		}
		// One flush per pushFrames call, after every playing sender has written, and only while a
		// TcpTransport connection exists.
		if (lwIpActive) {
			try {
				SlipManager.getInstance().flush();
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the calling thread can still see the
				// interruption.
				Thread.currentThread().interrupt();
			}
		}
	}

	/*
	 * Creates the RTSP client representation for an accepted transport. Encoder
	 * parameters must be available before an SDP description can be answered.
	 */
	private void addConnection(Transport transport) {
		// The sender gets this server as its SessionListener, so its requests arrive at
		// onMessageReceived and its disconnects at onDisconnect.
		RtpSender rtpSender = new RtpSender<>(context,
				transport, this);

		synchronized (connections) {
			connections.add(rtpSender);

			// Recomputed under the connections lock because updateLwIpFlag walks that list.
			updateLwIpFlag();
		}

		SocketAddress remoteAddress = transport.getRemoteSocketAddress();
		if (remoteAddress instanceof InetSocketAddress) {
			InetSocketAddress socketAddr = (InetSocketAddress) remoteAddress;
			String addr = socketAddr.getAddress().getHostAddress();
			String addressFilter = preferences.getString("client.address",
					null);
			// Preferences are written only when the client address differs from the stored one;
			// here a SecureTransport also counts toward LwIPConnection, while updateLwIpFlag
			// checks TcpTransport alone.
			if (addressFilter == null || !addressFilter.equals(addr)) {
				SharedPreferences.Editor prefsEditor = preferences.edit();

				prefsEditor.putString("client.address", addr);
				prefsEditor.putBoolean("LwIPConnection", (transport instanceof TcpTransport || transport instanceof SecureTransport));
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Maps an RTSP status code to its reason phrase; any code not listed, such as 409, yields
	 * "Unknown".
	 */
	private static String statusText(int statusCode) {
		String reason = "Unknown";
		switch (statusCode) {
		// Informational 1xx
		case 100:
			reason = "Continue";
			break;

		// Successful 2xx
		case 200:
			reason = "OK";
			break;
		case 201:
			reason = "Created";
			break;
		case 250:
			reason = "Low on Storage Space";
			break;

		// Redirection 3xx
		case 300:
			reason = "Multiple Choices";
			break;
		case 301:
			reason = "Moved Permanently";
			break;
		case 302:
			reason = "Moved Temporarily";
			break;
		case 303:
			reason = "See Other";
			break;
		case 304:
			reason = "Not Modified";
			break;
		case 305:
			reason = "Use Proxy";
			break;

		// Client Error 4xx
		case 400:
			reason = "Bad Request";
			break;
		case 401:
			reason = "Unauthorized";
			break;
		case 402:
			reason = "Payment Required";
			break;
		case 403:
			reason = "Forbidden";
			break;
		case 404:
			reason = "Not Found";
			break;
		case 405:
			reason = "Method Not Allowed";
			break;
		case 406:
			reason = "Not Acceptable";
			break;
		case 407:
			reason = "Proxy Authentication Required";
			break;
		case 408:
			reason = "Request Time-out";
			break;
		case 410:
			reason = "Gone";
			break;
		case 411:
			reason = "Length Required";
			break;
		case 412:
			reason = "Precondition Failed";
			break;
		case 413:
			reason = "Request Entity Too Large";
			break;
		case 414:
			reason = "Request-URI Too Large";
			break;
		case 415:
			reason = "Unsupported Media Type";
			break;
		case 451:
			reason = "Parameter Not Understood";
			break;
		case 452:
			reason = "Conference Not Found";
			break;
		case 453:
			reason = "Not Enough Bandwidth";
			break;
		case 454:
			reason = "Session Not Found";
			break;
		case 455:
			reason = "Method Not Valid in This State";
			break;
		case 456:
			reason = "Header Field Not Valid for Resource";
			break;
		case 457:
			reason = "Invalid Range";
			break;
		case 458:
			reason = "Parameter Is Read-Only";
			break;
		case 459:
			reason = "Aggregate operation not allowed";
			break;
		case 460:
			reason = "Only aggregate operation allowed";
			break;
		case 461:
			reason = "Unsupported transport";
			break;
		case 462:
			reason = "Destination unreachable";
			break;
		case 463:
			reason = "Key management Failure";
			break;

		// Server Error 5xx
		case 500:
			reason = "Internal Server Error";
			break;
		case 501:
			reason = "Not Implemented";
			break;
		case 502:
			reason = "Bad Gateway";
			break;
		case 503:
			reason = "Service Unavailable";
			break;
		case 504:
			reason = "Gateway Time-out";
			break;
		case 505:
			reason = "RTSP Version not supported";
			break;

		// Extensions.
		case 551:
			reason = "Option not supported";
			break;
		}

		return reason;
	}

	private int nextSessionId() {
		// A fresh Random is drawn per call; handleSetup sends the result as the Session header and
		// also stores it as the sender's SSRC.
		return Math.abs(new Random().nextInt());
	}

	private String buildSdp(RtpSender session) {
		if (encoderParams == null) {
			throw new IllegalStateException("setEncoderParams must be called first");
		}

		// b=TIAS is in bits, divide it by 8 to convert to bytes then divide by
		// rtp packet size,
		// as we can only apply to h264 payload excluding rtp headers.
		// add 1 as fudge
		int bufferSize = encoderParams.bitrate
				/ (session.getMaxPacketSize() * 8) + 1;

		// The dimensions feed both the framesize line and the Width and Height attributes below.
		int width = encoderParams.width;
		int height = encoderParams.height;
		// The same random number fills both the session id and the version fields of the o= line.
		int versionId = Math.abs(new Random().nextInt());

		// Flag 2 is Base64.NO_WRAP, keeping each parameter set on one line inside the fmtp
		// attribute.
		String sps = Base64.encodeToString(encoderParams.sps, 2);
		String pps = Base64.encodeToString(encoderParams.pps, 2);
		// Three bytes as hex; for example profileIdc 66, compatibility 192 and levelIdc 31 give
		// "42c01f".
		String profileLevelId = String.format("%02x%02x%02x",
				encoderParams.profileIdc, encoderParams.profileCompatibility,
				encoderParams.levelIdc);

		// Uses the local address the client reached, so the o= and c= lines name the interface
		// that carried the RTSP request.
		InetSocketAddress localAddress = (InetSocketAddress) session
				.getTransport().getLocalSocketAddress();
		String addr = localAddress.getAddress().getHostAddress();

		StringBuilder sb = new StringBuilder();
		sb.append("v=0\r\n");
		sb.append("o=- " + versionId + " " + versionId + " IN IP4 " + addr
				+ "\r\n");
		sb.append("s=UIEVideoLink\r\n");
		sb.append("c=IN IP4 " + addr + "\r\n");
		sb.append("t=0 0\r\n");
		sb.append("a=control:*\r\n");
		// Port 0 in the m= line; the real ports are negotiated later by SETUP.
		sb.append("m=video 0 RTP/AVP 96\r\n");
		// Worked example for the maxprate line: with bitrate 4000000 and a maximum packet size of
		// 1400, bufferSize is 4000000 / 11200 + 1 = 357 + 1 = 358, written as "358.0".
		sb.append("b=TIAS:" + encoderParams.bitrate
				+ "\r\n");
		// maximum rtp packet rate per second
		sb.append("a=maxprate:" + bufferSize + ".0\r\n");
		sb.append("a=control:streamid=1\r\n");
		sb.append("a=rtpmap:96 H264/90000\r\n");
		sb.append("a=mimetype:string;\"video/H264\"\r\n");
		sb.append("a=framesize:96 " + width + "-" + height + "\r\n");
		sb.append("a=Width:integer;" + width + "\r\n");
		sb.append("a=Height:integer;" + height + "\r\n");
		sb.append("a=fmtp:96 packetization-mode=1;profile-level-id="
				+ profileLevelId + ";sprop-parameter-sets=" + sps + "," + pps
				+ "\r\n");
		return sb.toString();
	}

	private void sendResponse(RtpSender session, int statusCode,
			Map<String, String> headers, byte[] body) {
		// The reason phrase is passed as null here and then set from statusText, so RTSP-only
		// codes such as 455 carry RTSP wording.
		HttpResponse response = responseFactory.newHttpResponse(
				RtspVersion.RTSP_1_0, statusCode, null);

		response.setReasonPhrase(statusText(statusCode));

		if (headers != null) {
			// Headers come from a HashMap, so their order in the response is not fixed.
			for (Entry<String, String> entry : headers.entrySet()) {
				response.addHeader(entry.getKey(), entry.getValue());
			}
		}

		if (body != null) {
			response.setEntity(new ByteArrayEntity(body));
		}

		// Any send failure is logged and closes the session; the caller is not told.
		try {
			session.sendResponse(response);
		} catch (Exception e) {
			LOG.error("", e);
			session.close();
		}
	}

	@Override
	public void onAccept(ServerTransport server, Transport transport) {
		synchronized (pendingLock) {
			// Checked under pendingLock so this transport cannot slip past a concurrent
			// setEncoderParams flush.
			if (encoderParams == null) {
				LOG.debug("RTSP connection accepted, now waiting for encoder param");
				pendingTransports.add(transport);
			} else {
				addConnection(transport);
			}
		}
	}

	/**
	 * Transport failures are ignored here.
	 */
	@Override
	public void onFailure(Throwable exception) {
	}

	/**
	 * Add an RTSP server transport.
	 * 
	 * @param transport
	 * @return true if the transport could be added
	 */
	public boolean addTransport(ServerTransport transport) {
		if (transport == null)
			throw new InvalidParameterException("transport must not be null");
		// The listener is set before the transport can start, so accepts that arrive during
		// startService reach onAccept.
		transport.setServerTransportEventListener(this);
		transports.add(transport);

		boolean ret = true;
		// While IDLE the transport is only recorded, and start() launches it later.
		if (state == ServiceState.LISTENING) {
			if (!transport.startService()) {
				LOG.error("cannot start server on the transport");
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Remove the RTSP server transport.
	 * 
	 * @param transport
	 * @return true if the transport could be removed
	 */
	public boolean removeTransport(ServerTransport transport) {
		if (transport == null)
			throw new InvalidParameterException("transport must not be null");

		boolean ret = false;
		// The transport is stopped and detached only if it was registered; otherwise false is
		// returned with no side effects.
		if (transports.remove(transport)) {
			transport.stopService();
			transport.setServerTransportEventListener(null);
			ret = true;
		}
		return ret;
	}

	/**
	 * Return the list of RTSP server transports
	 * 
	 * @return the server transports
	 */
	public List<ServerTransport> getTransports() {
		// Returns the live list, so callers' changes affect what start and stop iterate.
		return transports;
	}

	@Override
	public void onMessageReceived(RtpSender session, HttpRequest request) {
		// Validation runs in order CSeq, method, version; each failure sends its own error
		// response and ends handling.
		Header cseq = request.getFirstHeader("CSeq");
		if (cSeqMissing(session, cseq)) {
			return;
		}

		final String cSeqValue = cseq.getValue();
		final String method = request.getRequestLine().getMethod();
		if (methodMissing(session, cSeqValue, method)) {
			return;
		}

		ProtocolVersion version = request.getRequestLine().getProtocolVersion();
		if (unsupportedVersion(session, cSeqValue, version)) {
			return;
		}

		if (LOG.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append(request.getRequestLine().toString());
			for (Header header : request.getAllHeaders()) {
				sb.append(header.getName());
				sb.append(": ");
				sb.append(header.getValue());
				sb.append("\n");
			}
			LOG.debug("{}", sb.toString());
		}

		// Dispatch compares characters case-sensitively and only up to each method's known length;
		// a name shorter than a checked prefix throws ArrayIndexOutOfBoundsException, which is
		// caught below and ends in the 405 reply.
		char[] c = method.toCharArray();
		try{
			switch(c[0]) {
				case 'O':
					if (c[1] == 'P' && c[2] == 'T' && c[3] == 'I'
							&& c[4] == 'O' && c[5] == 'N' && c[6] == 'S') {
						sendOptions(session, request);
						return;			
					}		
					break;
				case 'D':
					if (c[1] == 'E' && c[2] == 'S' && c[3] == 'C' 
							&& c[4] == 'R' && c[5] == 'I' && c[6] == 'B' && c[7] == 'E') {
						sendDescribe(session, request);
						return;				
					}	
					break;
				case 'A':
					if (c[1] == 'N' && c[2] == 'N' && c[3] == 'O'
							&& c[4] == 'U' && c[5] == 'N' && c[6] == 'C'  && c[7] == 'E') {
						sendAnnounceRejected(session, request);
						return;						
					}	
					// falls through to the 'S' checks
				case 'S':
					if (c[1] == 'E' && c[2] == 'T') {
						if (c[3] == 'U' && c[4] == 'P') {
							handleSetup(session, request);
							return;
						}
						else if (c[3] == '_' && c[4] == 'P' && c[5] == 'A'
								&& c[6] == 'R' && c[7] == 'A' && c[8] == 'M'
								&& c[9] == 'E' && c[10] == 'T' && c[11] == 'E'
								&& c[12] == 'R') {
							handleSetParameter(session, request);
							return;
						}
					}
					if (c[1] == 'T' && c[2] == 'O' && c[3] == 'P'){
						handleStop(session, request);
						return;
					}
					break;
				case 'P':
					if (c[1] == 'L' && c[2] == 'A' && c[3] == 'Y') {
						handlePlay(session, request);
						return;
					}
					if (c[1] == 'A' && c[2] == 'U' && c[3] == 'S'
							&& c[4] == 'E') {
						handlePause(session, request);
						return;
					}
					break;
				case 'T':
					if (c[1] == 'E' && c[2] == 'A' && c[3] == 'R' 
					&& c[4] == 'D' && c[5] == 'O' && c[6] == 'W' && c[7] == 'N') {
						// On SocketChannelTransport the 200 is sent at once and removal waits 500
						// ms; other transports are removed immediately.
						if (session.getTransport() instanceof SocketChannelTransport) {
							// Delay close on socket channel transports.
							handleTeardownDelayed(session, request, 500 /*ms*/);
						} else {
							handleTeardown(session, request);
						}
						return;
					}
					break;
				case 'G':
					if (c[1] == 'E' && c[2] == 'T' 
							&& c[3] == '_' && c[4] == 'P' && c[5] == 'A'
							&& c[6] == 'R' && c[7] == 'A' && c[8] == 'M'
							&& c[9] == 'E' && c[10] == 'T' && c[11] == 'E'
							&& c[12] == 'R') {
						handleGetParameter(session, request);
						return;
					}	
					break;
			}
		} catch (IndexOutOfBoundsException e) {
		}
			
		// unsupported request
		int response = 405;
		// Reached for any method not matched above; this 405 carries no CSeq header.
		sendResponse(session, response, null, null);
	}

	private boolean methodMissing(RtpSender session, final String cSeqValue,
			final String method) {
		if (method == null) {
			Map<String,String> map = new HashMap<>();
			map.put("CSeq", cSeqValue);
			int response = 400;
			sendResponse(session, response, map, null);
			return true;
		}
		return false;
	}

	private boolean unsupportedVersion(RtpSender session,
			final String cSeqValue, ProtocolVersion version) {
		// Anything other than version 1.0 gets 505 with the request's CSeq echoed.
		if (version.getMajor() != 1 || version.getMinor() != 0) {
			Map<String,String> map = new HashMap<String, String>();
			map.put("CSeq", cSeqValue);
			int response = 505;
			sendResponse(session, response, map, null);
			return true;
		}
		return false;
	}

	private boolean cSeqMissing(RtpSender session, Header cSeqHeader) {
		if (cSeqHeader == null) {
			// With no CSeq to echo, the 400 response carries no headers.
			Map<String,String> map = null;
			int response = 400;
			sendResponse(session, response, map, null);
			return true;			
		}
		return false;
	}

	@Override
	public void onDisconnect(RtpSender rtpSender) {
		synchronized (connections) {
			connections.remove(rtpSender);

			updateLwIpFlag();

			// Relies on the order of the State constants: PLAY and every state declared after it
			// count as having played.
			if (rtpSender.getState().ordinal() >= RtpSender.State.PLAY.ordinal()
					&& clientListener != null) {
				clientListener.onClientDisconnected(rtpSender);
			}
			// The sender is closed while the connections lock is still held.
			rtpSender.close();
		}
	}

	private void sendOptions(RtpSender session, HttpRequest request) {
		 Map<String,String> map = new HashMap<>();
		// Advertised methods; PAUSE and the parameter methods are still routed by
		// onMessageReceived even though they are not listed.
		map.put("Public", "DESCRIBE, SETUP, PLAY, TEARDOWN, OPTIONS");
		map.put("CSeq", request.getFirstHeader("CSeq").getValue());
		int response = 200;
		sendResponse(session, response, map, null);
	}

	private void sendDescribe(RtpSender session, HttpRequest request) {

		// buildSdp throws IllegalStateException when encoderParams is null, for example after
		// stop() cleared it, and that exception propagates out of onMessageReceived.
		String sdp = buildSdp(session);
		int response = 200;
		Map<String,String> map = new HashMap<>();
		map.put("CSeq", request.getFirstHeader("CSeq").getValue());
		map.put("Content-Type", "application/sdp");
		map.put("Content-Base", request.getRequestLine().getUri());
		// Uses the character count, which equals the byte count because the SDP holds only ASCII
		// text, numbers and Base64.
		map.put("Content-Length", String.valueOf(sdp.length()));
		sendResponse(session, response, map, sdp.getBytes());
	}

	private void sendAnnounceRejected(RtpSender session, HttpRequest request) {
		Map<String,String> map = new HashMap<>();
		map.put("CSeq", request.getFirstHeader("CSeq").getValue());
		int response = 405;
		sendResponse(session, response, map, null);
	}

	private void handleSetup(RtpSender session, HttpRequest request) {
		Map<String,String> map = null;

		Header transport = request.getFirstHeader("Transport");
		if (transport == null) {
			map = new HashMap<>();
			map.put("CSeq", request.getFirstHeader("CSeq").getValue());
			sendResponse(session, 400, map, null);
			session.close();
			return;
		}

		map = new HashMap<>();
		map.put("CSeq", request.getFirstHeader("CSeq").getValue());

		String transportStr = transport.getValue();

		// For "RTP/AVP;unicast;client_port=5000-5001" this gives an RTP port of 5000 and an RTCP
		// port of 5001.
		Pattern pattern = Pattern.compile("client_port=(\\d+)-(\\d+)");
		Matcher matcher = pattern.matcher(transportStr);
		if (matcher.find()) {
			int rtpPort = Integer.valueOf(matcher.group(1));
			int rtcpPort = Integer.valueOf(matcher.group(2));

			// If the sender cannot connect to the client ports, the client gets a 500 and
			// sendErrorCode closes the session.
			if (!session.connect(rtpPort, rtcpPort)) {
				sendErrorCode(session, 500, Integer.valueOf(request.getFirstHeader("CSeq").getValue()));
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("RTP/AVP;unicast");
				sb.append(";client_port=" + rtpPort + "-" + rtcpPort);
				sb.append(";server_port=" + session.getRtpLocalPort() + "-"
						+ session.getRtcpLocalPort());
				map.put("Transport", sb.toString());
				// The id is also stored as the SSRC, so later PLAY, PAUSE, STOP and TEARDOWN
				// replies echo it through getSsrc.
				int sessionId = nextSessionId();
				map.put("Session", String.valueOf(sessionId));
				int response = 200;
				sendResponse(session, response, map, null);
				session.setSsrc(sessionId);
				session.setState(RtpSender.State.SETUP);
			}
		} else {
			// TCP interleaved transport is rejected with 461 Unsupported transport.
			if (transportStr.contains("RTP/AVP/TCP")) {
				LOG.warn("Interleaved mode is not supported");
				sendErrorCode(session, 461, Integer.valueOf(request.getFirstHeader("CSeq").getValue()));
				session.close();
				
			} else {
				// Any other Transport value without client_port gets a 400, and the session is
				// closed.
				sendErrorCode(session, 400, Integer.valueOf(request.getFirstHeader("CSeq").getValue()));
			}
		}
	}

	private void handlePlay(RtpSender session, HttpRequest request) {
		Map<String,String> map;
		// PLAY is accepted only from SETUP; from PAUSE or any other state the client gets 455 and
		// is disconnected.
		if (session.getState() == State.SETUP) {

			map = new HashMap<>();
			map.put("CSeq", request.getFirstHeader("CSeq").getValue());
			map.put("Session", String.valueOf(session.getSsrc()));
			int response = 200;
			sendResponse(session, response, map, null);
			session.setState(State.PLAY);

			if (clientListener != null) {
				clientListener.onClientConnected(session);
			}

		} else {
			map = new HashMap<>();
			map.put("CSeq", request.getFirstHeader("CSeq").getValue());
			int response = 455;
			sendResponse(session, response, map, null);
			session.close();
		}
	}

	private void handlePause(RtpSender session, HttpRequest request) {
		Map<String,String> map;
		map = new HashMap<>();
		map.put("CSeq", request.getFirstHeader("CSeq").getValue());
		map.put("Session", String.valueOf(session.getSsrc()));
		int response = 200;
		sendResponse(session, response, map, null);
		// No state check: a PAUSE moves the session out of PLAY, so pushFrames stops sending to
		// it.
		session.setState(State.PAUSE);
	}

	private void handleStop(RtpSender session, HttpRequest request) {
		Map<String,String> map = new HashMap<>();
		map.put("CSeq", request.getFirstHeader("CSeq").getValue());
		map.put("Session", String.valueOf(session.getSsrc()));
		int response = 200;
		sendResponse(session, response, map, null);
		// Like PAUSE, this takes the session out of PLAY without removing the connection.
		session.setState(State.STOP);
	}

	private void handleTeardownDelayed(final RtpSender session, HttpRequest request, int delayMillis) {
		Map<String,String> map;
		map = new HashMap<>();
		map.put("CSeq", request.getFirstHeader("CSeq").getValue());
		map.put("Session", String.valueOf(session.getSsrc()));
		final int response = 200;
		sendResponse(session, response, map, null);
		// The runnable runs on the main thread after the delay; the contains check skips removal
		// if onDisconnect already dropped the session in the meantime.
		Handler handler = new Handler(Looper.getMainLooper()); 
		handler.postDelayed(new Runnable() {
	        public void run() { 
	        	synchronized (connections) {
					if (connections.contains(session))
						removeConnection(session);
				}
	        } 
	    }, delayMillis); 
	}
	
	private void handleTeardown(RtpSender session, HttpRequest request) {
		Map<String,String> map;
		map = new HashMap<>();
		map.put("CSeq", request.getFirstHeader("CSeq").getValue());
		map.put("Session", String.valueOf(session.getSsrc()));
		int response = 200;
		sendResponse(session, response, map, null);
		removeConnection(session);
	}
	
	/**
	 * Unlike onDisconnect, this closes the sender outside the lock, notifies the listener
	 * afterwards, and finally marks the session TEARDOWN.
	 */
	private void removeConnection(final RtpSender rtpSender) {
		synchronized (connections) {
			connections.remove(rtpSender);

			updateLwIpFlag();
		}
		rtpSender.close();
		
		// The state is read before it is overwritten with TEARDOWN, so a client that had reached
		// PLAY still triggers onClientDisconnected.
		if (rtpSender.getState().ordinal() >= RtpSender.State.PLAY.ordinal()
				&& clientListener != null) {
			clientListener.onClientDisconnected(rtpSender);
		}
		rtpSender.setState(State.TEARDOWN);
	}
	
	private void handleGetParameter(RtpSender session, HttpRequest request) {
		Map<String,String> map;
		map = new HashMap<>();
		map.put("CSeq", request.getFirstHeader("CSeq").getValue());
		// GET_PARAMETER is recognised but always answered with 405.
		int response = 405;
		sendResponse(session, response, map, null);
	}
	
	private void handleSetParameter(RtpSender session, HttpRequest request) {
		Map<String,String> map;
		map = new HashMap<>();
		map.put("CSeq", request.getFirstHeader("CSeq").getValue());
		// SET_PARAMETER is likewise answered with 405 and otherwise ignored.
		int response = 405;
		sendResponse(session, response, map, null);
	}
	
	/**
	 * Callers parse CSeq with Integer.valueOf, so a non-numeric CSeq throws NumberFormatException
	 * before this method runs.
	 */
	private void sendErrorCode(RtpSender session, int respCode, int cSeq) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("CSeq", String.valueOf(cSeq));
		sendResponse(session, respCode, map, null);
		session.close();		
	}	

	/**
	 * Called with the connections lock held; SlipManager is reset only when the flag turns from
	 * true to false.
	 */
	private void updateLwIpFlag() {
		boolean prevLwIpState = lwIpActive;
		lwIpActive = false;
		for (RtpSender rtpSender : connections) {
			if (rtpSender.getTransport() instanceof TcpTransport) {
				lwIpActive = true;
				break;
			}
		}
		if (prevLwIpState && !lwIpActive) {
			SlipManager.getInstance().reset();
		}
	}
}
