/*
 * Streams H.264 NAL units to one RTSP client as RTP packets and reads RTCP reports coming back
 * from it. The constructor registers this object as listener of the given transport, so incoming
 * bytes pass through onDataReceived into an RTSP parser; parsed requests go to the
 * SessionListener, and responses return through sendResponse. UDP packets are only sent after
 * connect has bound an even/odd local port pair, aimed the sockets at the client and started a
 * thread that feeds received RTCP into handleRtcp. sendFrames packetizes each NAL into single or
 * fragmented packets through writeRtpHeader, sharing sendBuffer and SenderStats, and adds a
 * rate-limited Sender Report. closeSockets stops the reader and releases both sockets.
 */
package uie.multiaccess.channel.nal;

import android.content.Context;
import android.os.ConditionVariable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

import uie.multiaccess.R;
import uie.multiaccess.app.MetaDataReader;
import uie.multiaccess.channel.transport.NetconnSocket;
import uie.multiaccess.channel.transport.SocketChannelTransport;
import uie.multiaccess.channel.transport.TcpTransport;
import uie.multiaccess.channel.transport.UdpSocketAdapter;
import uie.multiaccess.util.AppLog;

/**
 * Represents a network connection with an RTSP client, capable of sending RTP
 * data.
 * 
 */
public class RtpSender<Transport extends uie.multiaccess.channel.transport.Transport> implements uie.multiaccess.channel.transport.Transport.TransportListener {

	// *********************************************************************
	// ******************************* TYPES *******************************
	// *********************************************************************

	/**
	 * Connection state
	 */
	enum State {
		/**
		 * Declaration order matters: onDataReceived handles interleaved RTCP only when
		 * compareTo(PLAY) is zero or more, that is in PLAY, PAUSE, STOP or TEARDOWN.
		 */
		IDLE, SETUP, PLAY, PAUSE, STOP, TEARDOWN
	}

	/**
	 * Callbacks
	 */
	public interface SessionListener {
		/**
		 * Called when the transport reports a disconnect, and when sendFrames hits an IOException,
		 * in which case close has already run.
		 */
		public void onDisconnect(RtpSender session);

		/**
		 * Receives each RTSP request completed in onDataReceived, in arrival order and on the
		 * thread that called onDataReceived.
		 */
		public void onMessageReceived(RtpSender session, HttpRequest req);
	}

	private static Logger log = AppLog.getLoggerFor(AppLog.rtspTag);

	/**
	 * Used only by connect, to read the port range resources.
	 */
	private Context context;

	// *********************************************************************
	// ******************************* FIELDS ******************************
	// *********************************************************************

	private SessionListener listener;

	/**
	 * Changed only through setState; read by onDataReceived to decide whether RTCP carried in the
	 * RTSP stream is processed.
	 */
	private State state = State.IDLE;

	/** RTP data is interleaved into the RTSP transport */
	private boolean interleaved = false;

	/** Opened when the RTCP reader thread has finished */
	private ConditionVariable readerDone = new ConditionVariable();

	/**
	 * Rejects a null transport or listener; a null context is not checked here, but connect needs
	 * it later for resources.
	 */
	public RtpSender(Context context, Transport t, SessionListener l) {
		if ((t == null) || (l == null)) {
			throw new InvalidParameterException("both parameter must not be null");
		}
		this.context = context;
		stats = new SenderStats();

		transport = t;
		listener = l;
		messageParser = new RtspRequestParser();

		// Sender Reports are on unless the metadata key turns them off.
		sendSr = MetaDataReader.getInstance().getBoolean("uie.multiaccess.rtcp.SEND_SR", true);
		// With a SocketChannelTransport, each datagram carries the stored remote address and port
		// instead of going through connected sockets.
		explicitAddress = t instanceof SocketChannelTransport;
		if (transport instanceof TcpTransport)
			maxPacketSize = 4056;
		else
			maxPacketSize = 1460;
		// Worked example: 1460 - 4 - 12 - 2 = 1442 payload bytes per fragment over UDP, and 4056 -
		// 18 = 4038 over TCP. The 4 interleave bytes are reserved even when no interleave header
		// is written.
		maxPayload = maxPacketSize - 4 /* interleave header */- 12 /* RTP header */- 2 /* packet fragmentation header */;
		// One buffer is reused for every outgoing RTP packet, so concurrent sendFrames calls would
		// overwrite each other's packets.
		sendBuffer = new byte[maxPacketSize];
		// The listener is set before start, so data delivered once the transport runs already
		// finds this object.
		transport.setTransportListener(this);
		transport.start();
	}

	public void setState(State s) {
		state = s;
	}

	public State getState() {
		return state;
	}

	/** Underlying transport */
	private Transport transport;

	/** Transport */
	public Transport getTransport() {
		return transport;
	}

	private int maxPacketSize = 1460;

	/** Largest fragment payload that fits into one packet */
	private int maxPayload;

	public int getMaxPacketSize() {
		return maxPacketSize;
	}

	private byte sendBuffer[];

	// RTSP message parser
	private RtspRequestParser messageParser;

	/** Writes an RTSP response (status line, headers and body) to the transport */
	public void sendResponse(HttpResponse response) throws IOException {
		// Builds the status line and headers with CRLF endings and a closing blank line, writes
		// them, then writes any body as a separate second write.
		StringBuilder sb = new StringBuilder();
		sb.append(response.getStatusLine().toString()).append("\r\n");
		for (Header header : response.getAllHeaders()) {
			sb.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
		}
		sb.append("\r\n");
		transport.write(sb.toString().getBytes());
		if (response.getEntity() != null) {
			if (log.isTraceEnabled()) {
				// At trace level the body is appended to the text only for the log line; the
				// header bytes were already written before this.
				sb.append(EntityUtils.toString(response.getEntity()));
			}
			transport.write(EntityUtils.toByteArray(response.getEntity()));
		}
		log.debug("{}", sb.toString());
	}

	public void close() {
		try {
			// The transport is closed first, then the RTP/RTCP sockets and the RTCP reader; an
			// IOException is logged, not rethrown.
			transport.close();
			closeSockets();
		} catch (IOException x) {
			log.error(x.getMessage(), x);
		}
	}

	/**
	 * Runs the RTCP reader started by connect; closeSockets shuts it down and clears it.
	 */
	private ExecutorService executor;

	/**
	 * Returns false when the remote address is unknown or no port pair in the configured range
	 * could be bound. A failing connect on either socket is only logged, and the method still
	 * returns true.
	 */
	boolean connect(int rtpPort, int rtcpPort) {
		boolean result;

		SocketAddress remoteAddress = transport.getRemoteSocketAddress();
		if (remoteAddress == null) {
			log.error("cannot get IP address for the remote host");
			result = false;
		} else {

			final InetAddress address = ((InetSocketAddress) remoteAddress).getAddress();

			// The port range comes from metadata, with the app's integer resources as fallback.
			int minPortNumber = MetaDataReader.getInstance().getInt("uie.multiaccess.rtsp.RTP_RTCP_PORTS_BEGIN",
					this.context.getApplicationContext().getResources().getInteger(R.integer.RTP_RTCP_PORTS_BEGIN));
			int maxPortNumber = MetaDataReader.getInstance().getInt("uie.multiaccess.rtsp.RTP_RTCP_PORTS_END",
					this.context.getApplicationContext().getResources().getInteger(R.integer.RTP_RTCP_PORTS_END));

			if (!bindPortPair(minPortNumber, maxPortNumber)) {
				log.warn("Failed to create RTP and RTCP ports (tried {}-{})", minPortNumber, maxPortNumber);
				// On failure the sockets are released and false is returned.
				closeSockets();
				result = false;
			} else {

				// connect sockets
				if (!explicitAddress) {
					// A connected socket lets the send paths use the address-less overload; the
					// explicit-address branch instead stores the destination for each
					// DatagramPacket.
					try {
						rtpSocket.connect(address, rtpPort);
					} catch (IOException e) {
						log.error("", e); //$NON-NLS-1$
					}
				} else {
					this.remoteAddress = address;
					remoteRtpPort = rtpPort;
				}

				if (!explicitAddress) {
					try {
						rtcpSocket.connect(address, rtcpPort);
					} catch (IOException e) {
						log.error("", e); //$NON-NLS-1$
					}
				} else {
					remoteRtcpPort = rtcpPort;
				}

				// readerDone is closed before the thread starts and opened only when it exits, so
				// closeSockets can wait for the reader to finish.
				readerDone.close();
				// A fresh executor is created for each connect; its single task is the RTCP
				// reader.
				executor = Executors.newCachedThreadPool();
				executor.submit(new Runnable() {
					@Override
					public void run() {
						// The datagram writes into the ByteBuffer's backing array, and handleRtcp
						// then copies the buffer's remaining bytes.
						ByteBuffer byteBuffer = ByteBuffer.allocate(512);
						DatagramPacket dgPacket = new DatagramPacket(byteBuffer.array(), 512);
						// The loop ends only on interrupt or on an IOException from receive.
						while (!Thread.currentThread().isInterrupted()) {
							try {
								rtcpSocket.receive(dgPacket); // blocks until
																// something
																// shows up
								if (dgPacket.getLength() != 0) {
									handleRtcp(byteBuffer);
								}
							} catch (IOException e) {
								log.debug("", e);
								break;
							}
						}
						// Opened on both exits, so closeSockets stops waiting as soon as the
						// reader has ended.
						readerDone.open();
					}
				});

				result = true;
			}
		}

		return result;
	}

	/**
	 * Each socket is taken under its own lock, so a sender holding that lock never sees a socket
	 * half torn down. Once both fields are null, further calls do nothing.
	 */
	void closeSockets() {
		synchronized (rtpLock) {
			if (rtpSocket != null) {
				try {
					rtpSocket.close();
				} catch (IOException x) {
				}
				rtpSocket = null;
			}
		}
		synchronized (rtcpLock) {
			if (rtcpSocket != null) {
				try {
					rtcpSocket.close();
				} catch (IOException x) {
				}
				// The reader stops only together with the RTCP socket. The socket is closed first,
				// then the executor is interrupted, and up to 2000 ms are spent waiting on
				// readerDone, because the reader loop checks for interruption only between
				// receives.
				if (executor != null) {
					executor.shutdownNow();
					readerDone.block(2000L);
					executor = null;
				}

				rtcpSocket = null;
			}
		}
	}

	/**
	 * 0 means no RTP socket is bound, for example before connect or after closeSockets.
	 */
	public int getRtpLocalPort() {
		synchronized (rtpLock) {
			return rtpSocket != null ? rtpSocket.getLocalPort() : 0;
		}
	}

	public int getRtcpLocalPort() {
		synchronized (rtcpLock) {
			return rtcpSocket != null ? rtcpSocket.getLocalPort() : 0;
		}
	}

	/**
	 * The value is mirrored into stats, because writeRtpHeader and sendSenderReport read
	 * stats.ssrc rather than this field.
	 */
	public void setSsrc(int ssrc) {
		this.ssrc = ssrc;
		stats.ssrc = this.ssrc;
	}

	public int getSsrc() {
		return ssrc;
	}

	/**
	 * Sends one access unit: every NAL in the list gets the same pts, and the marker bit goes only
	 * on the last packet of the last NAL. An IOException closes the session and notifies the
	 * listener instead of propagating.
	 */
	public void sendFrames(List<NalUnit> nals, double pts) {
		try {
			for (int i = 0; i < nals.size(); ++i) {
				NalUnit nal = nals.get(i);
				boolean isLast = i == nals.size() - 1;

				// Until the first NAL of type 5 arrives, every NAL is dropped; after that
				// stats.started stays true and nothing is skipped.
				if (!stats.started) {
					// Check to let into video with IDR frame
					if (nal.type != 5)
						continue;

					stats.started = true;
					log.debug("Start video with IDR frame");
				}

				int headerSize = interleaved ? 16 : 12;
				// A NAL goes as one packet when header plus NAL is below maxPacketSize; over UDP a
				// 1000-byte NAL gives 12 + 1000 = 1012 < 1460.
				if (headerSize + nal.length < maxPacketSize) {
					// Single NAL unit packet
					int offset = 0;
					// The interleave length covers the RTP header and the NAL, not the 4-byte
					// interleave header itself.
					int packetSize = nal.length + 12;

					if (interleaved) {
						writeInterleaveHeader(sendBuffer, (byte) 0, packetSize);
						offset = 4;
					}

					// The NAL is copied whole, including its own header byte, right after the
					// 12-byte RTP header.
					writeRtpHeader(sendBuffer, offset, isLast, pts);
					System.arraycopy(nal.data, nal.offset, sendBuffer, offset + 12, nal.length);
					if (interleaved) {
						transport.write(sendBuffer, 0, offset + 12 + nal.length);
					}
					// udp case
					else {
						synchronized (rtpLock) {
							if (rtpSocket != null) {
								if (explicitAddress) {
									DatagramPacket p = new DatagramPacket(sendBuffer, 12 + nal.length, remoteAddress, remoteRtpPort);
									rtpSocket.send(p);
								} else {
									rtpSocket.send(sendBuffer, 0, 12 + nal.length);
								}
							}
						}
					}

					// Octet counts include only NAL bytes, not RTP or interleave headers.
					stats.sentOctets += nal.length;
				} else {
					// Fragmented unit
					int remains = nal.length - 1;
					// First byte of the NAL unit: its top three bits go into the FU indicator and
					// its low five bits, the NAL type, into the FU header. The byte itself is not
					// copied, which is why remains starts at length - 1.
					byte nri = nal.data[nal.offset];
					boolean first = true;

					while (remains > 0) {
						int offset = 0;
						// Worked example over UDP: a 3000-byte NAL leaves 2999 bytes, sent as
						// fragments of 1442, 1442 and 115 bytes.
						int payloadSize = remains > maxPayload ? maxPayload : remains;
						int packetSize = payloadSize + 13 + 1;
						// last is true only for the fragment that takes all remaining bytes.
						boolean last = payloadSize == remains;

						if (interleaved) {
							writeInterleaveHeader(sendBuffer, (byte) 0, packetSize);
							offset = 4;
						}

						// The marker needs both the final fragment and the final NAL of the list.
						writeRtpHeader(sendBuffer, offset, last & isLast, pts);
						// FU indicator: the NAL's top three bits with type 28, which marks an
						// H.264 fragmentation unit.
						sendBuffer[offset + 12] = (byte) ((nri & 0xe0) | 28);
						// FU header: start bit 0x80 on the first fragment, end bit 0x40 on the
						// last, with the original NAL type below them. A NAL reaching this branch
						// always needs at least two fragments, so both bits never meet in one
						// packet.
						sendBuffer[offset + 13] = (byte) ((nri & 0x1f) | (first ? 0x80 : (last ? 0x40 : 0)));
						// nal.length - remains skips the NAL header byte on the first pass and the
						// bytes already sent after that.
						System.arraycopy(nal.data, nal.offset + (nal.length - remains), sendBuffer, offset + 14, payloadSize);
						if (interleaved) {
							transport.write(sendBuffer, 0, offset + 14 + payloadSize);
						}
						// we have socket
						else {
							synchronized (rtpLock) {
								if (rtpSocket != null) {
									if (explicitAddress) {
										DatagramPacket p = new DatagramPacket(sendBuffer, 14 + payloadSize, remoteAddress, remoteRtpPort);
										rtpSocket.send(p);
									} else {
										rtpSocket.send(sendBuffer, 0, 14 + payloadSize);
									}
								}
							}
						}

						remains -= payloadSize;
						first = false;
					}
					stats.sentOctets += nal.length;
				}
			}

			// Counted once per sendFrames call; the Sender Report carries this count.
			stats.sentPackets++;
			// sendSenderReport limits its own rate, so it is called after every access unit.
			if (sendSr) {
				sendSenderReport();
			}
		}
		// in case of error
		catch (IOException x) {
			log.info("", x);
			// close runs before onDisconnect, so the listener sees an already closed transport.
			close();
			listener.onDisconnect(this);
		}
	}

	/**
	 * Null until bindPortPair succeeds and again after closeSockets; sends and closing touch it
	 * only under rtpLock.
	 */
	private UdpSocketAdapter rtpSocket;
	private UdpSocketAdapter rtcpSocket;
	/**
	 * Separate locks let RTP sends proceed while RTCP sends or shutdown hold the other lock.
	 */
	private final Object rtpLock = new Object();
	private final Object rtcpLock = new Object();

	/**
	 * These destination fields are used only when explicitAddress is true; connect fills them.
	 */
	private int remoteRtpPort;
	private int remoteRtcpPort;
	private InetAddress remoteAddress;
	private boolean explicitAddress;

	/**
	 * Binds an even RTP port and the next odd RTCP port in [start, limit], beginning at a random
	 * pair and wrapping around. Returns false for out-of-range arguments, an empty range, or when
	 * every pair failed to bind.
	 */
	private boolean bindPortPair(int start, int limit) {
		boolean result = true;

		if ((start < 0) || (start > 65534)) {
			result = false;
		} else if ((1 > limit) || (limit > 65535)) {
			result = false;
		} else {

			// A start of 0 becomes 2, which keeps port 0 out of the search.
			if (start == 0) {
				start = start += 2;
			}

			// Find even port number for RTP and +1 for RTCP
			if (start % 2 != 0) {
				// The range is normalized to an even start and an odd limit; 5000..5010 becomes
				// 5000..5009, giving pairs 5000/5001 through 5008/5009.
				start++;
			}
			if (limit % 2 != 1) {
				limit--;
			}

			if (start >= limit) {
				result = false;
			} else {

				// close existing socket
				closeSockets();

				// Random first pair: with start 5000 and limit 5009 there are 9 / 2 + 1 = 5
				// choices, so startPort is one of 5000, 5002, ..., 5008.
				int startPort = start + ((int) (Math.random() * ((limit - start) / 2 + 1))) * 2;
				int port = startPort;

				while (true) {

					int currentRtpPort = port;
					// port now holds the RTCP port, so the step below moves it on to the next even
					// RTP port.
					int currentRtcpPort = ++port;

					UdpSocketAdapter rtpSocket = null;
					try {

						// If the RTCP bind throws, the catch closes the RTP socket that was
						// already bound before the next pair is tried.
						rtpSocket = createSocket(currentRtpPort);
						UdpSocketAdapter rtcpSocket = createSocket(currentRtcpPort);

						synchronized (rtpLock) {
							// The fields are published only after both binds have succeeded.
							this.rtpSocket = rtpSocket;
						}
						synchronized (rtcpLock) {
							this.rtcpSocket = rtcpSocket;
						}

						log.debug("RTP local port: {}, RTCP local port: {}", currentRtpPort, currentRtcpPort); //$NON-NLS-1$
						break;

					} catch (SocketException e) {
						if (rtpSocket != null) {
							try {
								rtpSocket.close();
							} catch (IOException e1) {
							}
						}
					}

					// After the top pair the search wraps to start; reaching startPort again means
					// every pair was tried once.
					if (currentRtcpPort == limit) {
						port = start;
					} else {
						port++;
					}
					if (port == startPort) {
						result = false;
						break;
					}
				}

			}
		}

		return result;
	}

	private UdpSocketAdapter createSocket(int port) throws SocketException {
		UdpSocketAdapter socket;
		// Over a TcpTransport the UDP socket is a NetconnSocket bound on all interfaces; otherwise
		// it is a plain DatagramSocket. Port 0 leaves the NetconnSocket unbound and lets
		// DatagramSocket pick an ephemeral port.
		if (transport instanceof TcpTransport) {
			NetconnSocket nSocket = new NetconnSocket(NetconnSocket.SocketType.UDP);
			if (port != 0) {
				nSocket.bind(new InetSocketAddress("0.0.0.0", port).getAddress(), port);
			}
			socket = new UdpSocketAdapter(nSocket);
		} else {
			if (port != 0) {
				socket = new UdpSocketAdapter(new DatagramSocket(port));
			} else {
				socket = new UdpSocketAdapter(new DatagramSocket());
			}
		}
		return socket;
	}

	/**
	 * Kept in step with stats.ssrc through setSsrc.
	 */
	private int ssrc;
	/** RTP/RTCP sender state */
	private static class SenderStats {
		// Synchronization source identifier
		public int ssrc;
		/**
		 * Only the low 16 bits are written, so on the wire the value wraps after 65535.
		 */
		public int sequenceNumber;
		/**
		 * Set once the first IDR NAL has been seen.
		 */
		public boolean started;

		// wall-clock time of the first frame
		public long ntpTimestamp;
		// RTP timestamp corresponding to the NTP timestamp
		public int rtpTimestamp;

		/**
		 * pts of the first packet; RTP timestamps are measured from it.
		 */
		double ptsBase;
		public long sentPackets;
		public long sentOctets;

		/**
		 * Wall-clock ms of the last Sender Report; its initial 0 makes the first check pass.
		 */
		public long lastSrTime;
	}

	private SenderStats stats;

	/**
	 * RTSP interleaved framing: '$' (0x24), the channel, then a 16-bit big-endian length.
	 * sendFrames uses channel 0 for RTP and sendSenderReport channel 1 for RTCP.
	 */
	private void writeInterleaveHeader(byte data[], byte channel, int payloadSize) {
		data[0] = 0x24;
		data[1] = channel;
		data[2] = (byte) ((payloadSize >> 8) & 0xFF);
		data[3] = (byte) ((payloadSize) & 0xFF);
	}

	/**
	 * Writes the 12-byte RTP header at offset and consumes one sequence number per call, so it
	 * must run exactly once per packet sent.
	 */
	private void writeRtpHeader(byte data[], int offset, boolean marker, double pts) {
		// While ptsBase is 0, the current pts becomes the base and the wall clock is stored as the
		// NTP reference for Sender Reports.
		if (stats.ptsBase == 0) {
			stats.ptsBase = pts;
			stats.ntpTimestamp = System.currentTimeMillis();
		}

		final long kRtpClockRate90khz = 90000;
		// pts is scaled to the 90 kHz RTP clock: pts 1.5 with base 1.0 gives 0.5 * 90000 = 45000.
		// Only the low 32 bits are written.
		long cts = (long) ((pts - stats.ptsBase) * (double) kRtpClockRate90khz);

		// 0x80 is RTP version 2 without padding, extension or CSRCs; 96 is a dynamic payload type,
		// with the marker in the top bit.
		data[offset] = (byte) 0x80;
		data[offset + 1] = (byte) (96 | (marker ? (byte) 0x80 : 0x00));
		data[offset + 2] = (byte) ((stats.sequenceNumber >> 8) & 0xFF);
		data[offset + 3] = (byte) ((stats.sequenceNumber) & 0xFF);
		data[offset + 4] = (byte) ((cts >> 24) & 0xFF);
		data[offset + 5] = (byte) ((cts >> 16) & 0xFF);
		data[offset + 6] = (byte) ((cts >> 8) & 0xFF);
		data[offset + 7] = (byte) ((cts) & 0xFF);
		data[offset + 8] = (byte) ((stats.ssrc >> 24) & 0xFF);
		data[offset + 9] = (byte) ((stats.ssrc >> 16) & 0xFF);
		data[offset + 10] = (byte) ((stats.ssrc >> 8) & 0xFF);
		data[offset + 11] = (byte) ((stats.ssrc) & 0xFF);

		stats.sequenceNumber++;
	}

	/** Whether RTCP Sender Reports are sent */
	private boolean sendSr;

	/**
	 * Sends at most one Sender Report per 4500 ms of wall-clock time: 28 bytes of RTCP, preceded
	 * by a 4-byte interleave header when interleaved.
	 */
	private void sendSenderReport() throws IOException {
		long curTime = System.currentTimeMillis();
		if ((curTime - stats.lastSrTime) >= 4500L) {
			int offset = 0;
			byte[] data;
			if (interleaved) {
				data = new byte[32];
				writeInterleaveHeader(data, (byte) 1, 28);
				offset = 4;
			} else {
				data = new byte[28];
			}

			data[offset++] = (byte) 0x80;
			// 200 is the RTCP Sender Report type; length 6 is the size in 32-bit words minus one,
			// 28 / 4 - 1 = 6.
			data[offset++] = (byte) 200;
			data[offset++] = 0;
			data[offset++] = 6;
			data[offset++] = (byte) ((stats.ssrc >> 24) & 0xFF);
			data[offset++] = (byte) ((stats.ssrc >> 16) & 0xFF);
			data[offset++] = (byte) ((stats.ssrc >> 8) & 0xFF);
			data[offset++] = (byte) ((stats.ssrc) & 0xFF);

			long ntpTimestamp = stats.ntpTimestamp;
			// Splits the stored millisecond wall clock into whole seconds and a 32-bit binary
			// fraction: 250 ms becomes 0.25 * 2^32 = 1073741824.
			long seconds = ntpTimestamp / 1000;
			data[offset++] = (byte) ((seconds >> 24) & 0xFF);
			data[offset++] = (byte) ((seconds >> 16) & 0xFF);
			data[offset++] = (byte) ((seconds >> 8) & 0xFF);
			data[offset++] = (byte) ((seconds) & 0xFF);
			long milliseconds = ntpTimestamp % 1000;
			milliseconds = (long) ((milliseconds / 1000.0) * (1L << 32));
			data[offset++] = (byte) ((milliseconds >> 24) & 0xFF);
			data[offset++] = (byte) ((milliseconds >> 16) & 0xFF);
			data[offset++] = (byte) ((milliseconds >> 8) & 0xFF);
			data[offset++] = (byte) ((milliseconds) & 0xFF);
			data[offset++] = (byte) ((stats.rtpTimestamp >> 24) & 0xFF);
			data[offset++] = (byte) ((stats.rtpTimestamp >> 16) & 0xFF);
			data[offset++] = (byte) ((stats.rtpTimestamp >> 8) & 0xFF);
			data[offset++] = (byte) ((stats.rtpTimestamp) & 0xFF);
			data[offset++] = (byte) ((stats.sentPackets >> 24) & 0xFF);
			data[offset++] = (byte) ((stats.sentPackets >> 16) & 0xFF);
			data[offset++] = (byte) ((stats.sentPackets >> 8) & 0xFF);
			data[offset++] = (byte) ((stats.sentPackets) & 0xFF);
			data[offset++] = (byte) ((stats.sentOctets >> 24) & 0xFF);
			data[offset++] = (byte) ((stats.sentOctets >> 16) & 0xFF);
			data[offset++] = (byte) ((stats.sentOctets >> 8) & 0xFF);
			data[offset++] = (byte) ((stats.sentOctets) & 0xFF);

			logSenderReport(data);

			if (interleaved) {
				transport.write(data);
			}
			// udp case
			else {
				synchronized (rtcpLock) {
					if (rtcpSocket != null) {
						if (explicitAddress) {
							// offset is now the total number of bytes built, 28 without an
							// interleave header.
							DatagramPacket p = new DatagramPacket(data, 0, offset, remoteAddress,
									remoteRtcpPort);
							rtcpSocket.send(p);
						} else {
							rtcpSocket.send(data, 0, offset);
						}
					}
				}
			}
			// Updated only after a successful send; an IOException leaves it unchanged and
			// propagates to sendFrames.
			stats.lastSrTime = curTime;
		}
	}

	/**
	 * Decodes version, padding, report count and length back out of the built packet, so the trace
	 * shows what was actually encoded.
	 */
	private void logSenderReport(byte[] data) {
		if (log.isTraceEnabled()) {
			int offset = 0;
			if (interleaved) {
				offset = 4;
				log.trace("Sending SR RTCP message");
			}

			int version = ((data[offset] & 0xC0) >> 6);
			int p = ((data[offset] & 0x20) >> 5);
			int rcount = data[offset] & 0x1F; // for SR is actually the report count (5 bits)
			int length = (data[offset + 2] & 0xFF) << 8;
			offset += 3;
			length = length | (data[offset] & 0xFF);

			if (log.isTraceEnabled()) {
				StringBuilder sb = new StringBuilder(String.format("\nSender Report [v=%d, p=%d, l=%d] from: 0x%X\n", version, p, length, stats.ssrc));
				sb.append(String.format("    Report blocks: %d\n", rcount));
				sb.append(String.format("        NTP: %d [0x%X]\n", stats.ntpTimestamp, stats.ntpTimestamp));
				sb.append(String.format("        RTP: %d\n", stats.rtpTimestamp));
				sb.append(String.format("        Sent packets: %d\n", stats.sentPackets));
				sb.append(String.format("        Sent octets: %d\n", stats.sentOctets));
				sb.append(String.format("*       ptsBase: %f\n", stats.ptsBase));
				log.trace(sb.toString());
			}
		}
	}

	@Override
	public void onDataReceived(uie.multiaccess.channel.transport.Transport transport, ByteBuffer buffer) {

		Object message;
		((Buffer) buffer).mark();
		// next() is drained until it returns null. HttpRequest results go to the listener;
		// ByteBuffer results are binary interleaved data.
		messageParser.feed(buffer);

		do {
			message = messageParser.next();

			if (message instanceof HttpRequest) {
				listener.onMessageReceived(this, (HttpRequest) message);
			} else if (message instanceof ByteBuffer) {
				if (interleaved) {
					// Interleaved binary data is treated as RTCP only from PLAY onward; before
					// that it is dropped.
					if (this.state.compareTo(State.PLAY) >= 0) {
						handleRtcp((ByteBuffer) message);
					}
				}
			}
		} while (message != null);

		// A failed parse resets the parser before the next call.
		if (messageParser.isFailed()) {
			messageParser.reset();
		}
	}

	@Override
	public void onDisconnect(uie.multiaccess.channel.transport.Transport transport, int code) {
		// Forwards the transport's disconnect without closing the RTP/RTCP sockets; the disconnect
		// code is not passed on.
		listener.onDisconnect(this);
	}

	/**
	 * Mutable read position shared by handleRtcp and the parse helpers; each one advances it past
	 * the bytes it consumed.
	 */
	private static class ReadCursor {
		public int position;
	}

	// ******************************************************************
	// ************************** RTCP message **************************
	// ******************************************************************

	// SRs and RRs may include one or more blocks of per-source information
	public static class ReportBlock {
		// Source identifier
		public int ssrc;

		// Fraction of packets lost
		public int fractionLost;

		// Total number of packets lost
		public int cumulativeLost;

		// Most recently received SequenceNumber
		public int highestSeq;

		// Sequence number cycle
		public int seqCycle;

		// Interarrival jitter
		public int jitter;

		// Timestamp of the last received SR
		public int lastSrTimestamp;

		// Delay since the last SR message
		public int delaySinceLastSr;
	}

	/**
	 * Filled by parseReceiverReport and used only for logging.
	 */
	public static class ReceiverReport {
		// Sender Synchronization source identifier
		public int ssrc;

		// One or more report blocks.
		public ReportBlock[] blocks;
	}

	/**
	 * Read a big-endian unsigned value of size bytes and advance the cursor
	 */
	private static int readUnsigned(byte[] data, ReadCursor cursor, int size) {
		// Example: bytes 0x01 0x02 read with size 2 give 258. If the bytes would run past the
		// array, 0 is returned and the cursor stays where it was.
		int start = cursor.position;
		int result = 0;
		if ((start + (size - 1)) < data.length) {
			for (int i = 0; i < size; i++) {
				result = result << 8;
				result = result | (data[start + i] & 0xFF);
			}
			cursor.position += size;
		}
		return result;
	}

	/**
	 * Reads a Receiver Report starting at its RTCP header: the fixed 8 bytes, then rcount blocks
	 * of 24 bytes each. Fields past the end of the data read as 0 without advancing.
	 */
	private void parseReceiverReport(byte[] data, ReadCursor cursor) {
		int p = ((data[cursor.position] & 0x20) >> 5);
		int v = ((data[cursor.position] & 0xC0) >> 6);
		int l = (data[cursor.position + 2] & 0xFF) << 8;
		l = l | (data[cursor.position + 3] & 0xFF);
		// rcount is the low five bits of the first byte. The header length l is only logged, so
		// the cursor ends wherever the blocks end.
		int rcount = (data[cursor.position++] & 0x1F);
		// skip packet type
		cursor.position++;
		// advance by 2
		cursor.position += 2;

		ReceiverReport report = new ReceiverReport();

		report.ssrc = readUnsigned(data, cursor, 4);

		report.blocks = new ReportBlock[rcount];
		for (int i = 0; i < rcount; i++) {
			ReportBlock block = new ReportBlock();
			block.ssrc = readUnsigned(data, cursor, 4);
			block.fractionLost = readUnsigned(data, cursor, 1);
			block.cumulativeLost = readUnsigned(data, cursor, 3);
			// The 32-bit extended highest sequence is read as a 16-bit cycle count followed by the
			// 16-bit sequence number.
			block.seqCycle = readUnsigned(data, cursor, 2);
			block.highestSeq = readUnsigned(data, cursor, 2);
			block.jitter = readUnsigned(data, cursor, 4);
			block.lastSrTimestamp = readUnsigned(data, cursor, 4);
			block.delaySinceLastSr = readUnsigned(data, cursor, 4);

			report.blocks[i] = block;
		}
		logReceiverReport(report, v, p, l);
	}

	private void logReceiverReport(ReceiverReport report, int v, int p, int l) {
		if (log.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder(String.format("\nReceiver Report [v=%d, p=%d, l=%d] from: 0x%X\n", v, p, l, report.ssrc));
			ReportBlock[] blocks = report.blocks;
			if (blocks != null) {
				sb.append(String.format("    Report blocks: %d\n", blocks.length));
				for (ReportBlock block : blocks) {
					sb.append(String.format("      Source: 0x%X\n", block.ssrc));
					sb.append(String.format("        Fraction lost: %d\n", block.fractionLost));
					sb.append(String.format("        Cumulative lost: %d\n", block.cumulativeLost));
					sb.append(String.format("        Highest sequence number recvd: %d\n", block.highestSeq));
					sb.append(String.format("        Sequence number cycle: %d\n", block.seqCycle));
					sb.append(String.format("        Jitter: %d\n", block.jitter));
					// Widened to long so the unsigned 32-bit value prints without a sign.
					long lastSr = block.lastSrTimestamp & 0xFFFFFFFFl;
					sb.append(String.format("        Last SR timestamp: %d [0x%X]\n", lastSr, lastSr));
					sb.append(String.format("        Delay since last: %d\n", block.delaySinceLastSr));
				}
			} else {
				sb.append("    Report blocks: <null>\n");
			}
			log.debug(sb.toString());
		}
	}

	public static enum SdesType {
		// Stop of SDES list
		END(0),
		// Canonical name
		CNAME(1),
		// Name
		NAME(2),
		// E-mail address
		EMAIL(3),
		// Phone number
		PHONE(4),
		// Geographic location of a site
		LOC(5),
		// Name of the application
		TOOL(6),
		// Note
		NOTE(7),
		// Private extensions
		PRIV(8),
		// Unknown item type
		UNKNOWN(-1);

		private SdesType(int code) {
			this.code = code;
		}

		private int code;

		/**
		 * Maps an SDES item code to its constant; anything outside 0 to 8 becomes UNKNOWN.
		 */
		public static SdesType fromCode(int i) {
			SdesType result;
			switch (i) {
			case 0:
				result = END;
				break;
			case 1:
				result = CNAME;
				break;
			case 2:
				result = NAME;
				break;
			case 3:
				result = EMAIL;
				break;
			case 4:
				result = PHONE;
				break;
			case 5:
				result = LOC;
				break;
			case 6:
				result = TOOL;
				break;
			case 7:
				result = NOTE;
				break;
			case 8:
				result = PRIV;
				break;
			default:
				result = UNKNOWN;
			}
			return result;
		}
	}

	/**
	 * One SDES item: length is the byte count from the packet, and text is those bytes decoded.
	 */
	public static class SdesItem {
		public SdesType type;
		public int length;
		public String text;
	}

	public static class SdesChunk {

		public int ssrc;
		public List<SdesItem> items;
	}

	// ******************************************************************
	// *************************** Handle RTCP **************************
	// ******************************************************************

	private void handleRtcp(ByteBuffer buffer) {
		// Copies the buffer's remaining bytes, then walks the compound RTCP packet: each
		// sub-packet must carry version 2, RR and SDES are parsed, and all other types are skipped
		// by their length.
		byte[] message = new byte[buffer.remaining()];
		buffer.get(message);
		log.trace("Recieved RTCP data:");

		ReadCursor cursor = new ReadCursor();
		cursor.position = 0;
		if (interleaved && message.length == 4) {
			logBytes(message, cursor.position, 4, "  Interleave header:");
			cursor.position += 4;
		}

		// The walk stops at the first sub-packet without version 2, or when fewer than 5 bytes
		// remain from the cursor.
		while (((cursor.position + 4) < message.length) && (((message[cursor.position] & 0xC0) >> 6) == 2)) {
			int l = (message[cursor.position + 2] & 0xFF) << 8;
			l = l | (message[cursor.position + 3] & 0xFF);
			int packetType = message[cursor.position + 1] & 0xFF;

			switch (packetType) {
			case 201:// Receiver Report
				parseReceiverReport(message, cursor);
				break;
			case 202:// SDes
				parseSdes(message, cursor);
				break;
			case 203:// BYE
				log.trace("Got BYE packet"); //$NON-NLS-1$
				// RTCP length counts 32-bit words minus one, so a sub-packet spans l * 4 + 4
				// bytes; l = 1 skips 8 bytes.
				cursor.position += l * 4 + 4;
				break;
			case 204:// APP
				log.trace("Got APP packet"); //$NON-NLS-1$
				cursor.position += l * 4 + 4;
				break;
			default:
				log.trace("Got unknown or unhandled type packet: {}", packetType); //$NON-NLS-1$
				cursor.position += l * 4 + 4;
			}
		}
	}

	/**
	 * Parses rcount chunks, each an SSRC followed by items until an END or unknown type byte; an
	 * unknown byte is stepped back over so it stays unconsumed. An item whose length runs past the
	 * data ends the chunk with the cursor at the array end.
	 */
	private void parseSdes(byte[] data, ReadCursor cursor) {
		int p = ((data[cursor.position] & 0x20) >> 5);
		int v = ((data[cursor.position] & 0xC0) >> 6);
		int l = ((data[cursor.position + 2] & 0xFF) << 8) | (data[cursor.position + 3] & 0xFF);
		int rcount = (data[cursor.position++] & 0x1F);
		// skip packet type
		cursor.position++;
		// advance by 2 (after reading packet type and length)
		cursor.position += 2;
		SdesChunk[] chunks = new SdesChunk[rcount];
		int i, itemLength;

		for (i = 0; i < rcount; i++) {
			int ssrc = readUnsigned(data, cursor, 4);
			SdesChunk chunk = new SdesChunk();
			chunk.ssrc = ssrc;
			chunk.items = new ArrayList<SdesItem>();

			boolean done = false;
			while (!done) {
				if (cursor.position >= data.length) {
					break;
				}
				// Example item: type 1 (CNAME), length 5, then five text bytes.
				SdesType itemCode = SdesType.fromCode(data[cursor.position++] & 0xFF);
				if ((itemCode == SdesType.END) || (itemCode == SdesType.UNKNOWN)) {
					done = true;
					if (itemCode == SdesType.UNKNOWN) {
						cursor.position--;
					}
				} else {
					if (cursor.position >= data.length) {
						break;
					}
					itemLength = data[cursor.position++] & 0xFF;
					if (cursor.position + itemLength > data.length) {
						cursor.position = data.length;
						break;
					}
					String text;
					try {
						text = new String(data, cursor.position, itemLength, "UTF-8");
					} catch (UnsupportedEncodingException x) {
						text = new String(data, cursor.position, itemLength);
					}
					SdesItem item = new SdesItem();
					item.type = itemCode;
					item.length = itemLength;
					item.text = text;

					cursor.position += itemLength;
					chunk.items.add(item);
				}
			}

			// skip any null bytes between chunks
			while (cursor.position < data.length && SdesType.fromCode(data[cursor.position] & 0xFF) == SdesType.END) {
				// Zero bytes after a chunk pad it to a 32-bit boundary and are skipped before the
				// next chunk's SSRC.
				cursor.position++;
			}

			chunks[i] = chunk;
		}

		logSdes(chunks, v, p, l);
	}

	/**
	 * Logged at info level, while the Receiver Report dump uses debug.
	 */
	private void logSdes(SdesChunk[] chunks, int v, int p, int l) {
		if (log.isInfoEnabled()) {
			StringBuilder blockBuilder = new StringBuilder(String.format("\nSDes Packet [v=%d, p=%d, l=%d]\n", v, p, l));
			for (SdesChunk chunk : chunks) {
				blockBuilder.append(String.format("  SDes SSrc/CSrc: 0x%X\n", chunk.ssrc));
				for (SdesItem item : chunk.items) {
					blockBuilder.append(String.format("    %s [%d]: %s\n", item.type, item.length, item.text));
				}
			}
			log.info(blockBuilder.toString());
		}
	}

	/**
	 * Prints len bytes from offset as 8-bit strings, four per line; a range past the array end
	 * prints "no data". When len is not a multiple of 4, the last len % 4 bytes are printed again
	 * on a line marked with '*'.
	 */
	private static void logBytes(byte[] bytes, int offset, int len, String text) {
		if (log.isTraceEnabled()) {
			StringBuilder sb = new StringBuilder(text);
			sb.append('\n');
			if ((offset + len) > bytes.length) {
				sb.append("no data\n");
			} else {
				for (int i = 0; i < len && (i + offset) < bytes.length; i++) {
					if ((i % 4) == 0) {
						sb.append("   ");
					}
					sb.append(" ").append(toBinary(bytes[offset + i]));
					if ((i % 4) == 3) {
						sb.append('\n');
					}
				}
				if ((len % 4) != 0) {
					sb.append("*   ");
					int start = len - (len % 4);
					for (int i = start; (i + offset) < bytes.length && i < len; i++) {
						sb.append(toBinary(bytes[offset + i])).append(' ');
					}
					sb.append('\n');
				}
			}
			log.trace(sb.toString());
		}
	}

	/**
	 * Convert byte value to string of bits (0 and 1)
	 * 
	 * @return String of 8 bits represent byte value
	 */
	private static String toBinary(byte b) {
		// Tests bits from the most significant down: 0x05 gives 00000101.
		StringBuilder result = new StringBuilder();
		int mask = 0x80;
		for (int i = 0; i < 8; i++) {
			if ((b & mask) == 0) {
				result.append('0');
			} else {
				result.append('1');
			}
			mask >>= 1;
		}
		return result.toString();
	}
}
