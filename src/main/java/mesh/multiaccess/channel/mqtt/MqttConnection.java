/*
 * Frames the byte stream of one MQTT client connection carried over a Transport. Data arriving in
 * onDataReceived is cut into MQTTFrame objects and each complete frame goes to the listener. A
 * fixed header split across reads waits in pendingBuffer, and a body split across reads waits in
 * partialFrame. send serializes outgoing replies into a reusable direct writeBuffer. applyConnect
 * records the client's CONNECT settings. The constructor registers itself with the transport and
 * starts it before returning.
 */
package mesh.multiaccess.channel.mqtt;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.codec.CONNACK;
import org.fusesource.mqtt.codec.CONNECT;
import org.fusesource.mqtt.codec.MQTTFrame;
import org.fusesource.mqtt.codec.PINGRESP;
import org.fusesource.mqtt.codec.PUBACK;
import org.fusesource.mqtt.codec.PUBCOMP;
import org.fusesource.mqtt.codec.PUBLISH;
import org.fusesource.mqtt.codec.PUBREC;
import org.fusesource.mqtt.codec.PUBREL;
import org.fusesource.mqtt.codec.SUBACK;
import org.fusesource.mqtt.codec.UNSUBACK;
import org.slf4j.Logger;

import uie.multiaccess.util.AppLog;

public class MqttConnection<Transport extends uie.multiaccess.channel.transport.Transport>
		implements uie.multiaccess.channel.transport.Transport.TransportListener {

	private static Logger LOG = AppLog.getLoggerFor(AppLog.mqttTag);

	public interface MqttConnectionListener {
		void onMQTTMessageReceived(MqttConnection<?> connection,
				MQTTFrame frame);

		void onDisconnect(MqttConnection<?> connection);
	}

	/**
	 * Frame whose body is still incomplete; later reads append to its buffer until offset reaches
	 * length.
	 */
	private MQTTFrame partialFrame;
	// bytes of a fixed header that was split across reads
	private ByteBuffer pendingBuffer;

	private boolean cleanSession;
	private boolean connected = false;
	private boolean willRetain;
	private byte version;
	private float keepAliveTimeout;
	private short keepAlive;
	private String clientId;
	private String willTopic;

	private UTF8Buffer willMessage;
	private QoS willQos;

	private MqttConnectionListener listener;

	/**
	 * Reused for every send and replaced by a larger buffer only for PUBLISH; starts at 2048
	 * bytes.
	 */
	private ByteBuffer writeBuffer;
	private Transport transport;

	public MqttConnection(Transport transport, MqttConnectionListener listener) {
		if (transport == null || listener == null) {
			throw new InvalidParameterException("parameter is null");
		}
		this.listener = listener;
		writeBuffer = ByteBuffer.allocateDirect(2048);
		this.transport = transport;
		this.transport.setTransportListener(this);
		this.transport.start();
	}

	@Override
	public String toString() {
		return String.format("<MQTTConnection id:%s, connected:%s>", clientId,
				connected);
	}

	public MqttConnection applyConnect(CONNECT connect) {
		if (connect.willTopic() != null) {
			willTopic = connect.willTopic().toString();
		}
		if (connect.willMessage() != null) {
			willMessage = new UTF8Buffer(connect.willMessage());
		}
		clientId = connect.clientId().toString();
		willQos = connect.willQos();
		willRetain = connect.willRetain();
		cleanSession = connect.cleanSession();
		version = (byte) connect.version();
		keepAlive = connect.keepAlive();
		connected = true;
		// 1.5 times the keep-alive in the same unit, so 60 gives 90.0.
		keepAliveTimeout = keepAlive * 1.5f;
		return this;
	}

	public Transport getTransport() {
		return transport;
	}

	public boolean isConnected() {
		return connected;
	}

	public String getClientId() {
		return clientId;
	}

	public boolean isCleanSession() {
		return cleanSession;
	}

	public int getKeepAlive() {
		return keepAlive;
	}

	public float getKeepAliveTimeout() {
		return keepAliveTimeout;
	}

	public String getWillTopic() {
		return willTopic;
	}

	public UTF8Buffer getWillMessage() {
		return willMessage;
	}

	public QoS getWillQos() {
		return willQos;
	}

	public boolean isWillRetain() {
		return willRetain;
	}

	public void close() throws IOException {
		transport.close();
		connected = false;
	}

	/**
	 * Synchronized because every send shares writeBuffer. Each case writes the header byte, then
	 * the remaining length, then the body. Unsupported types are logged and nothing is written.
	 */
	public synchronized void send(MQTTFrame frame) throws IOException {
		if (frame == null) {
			throw new InvalidParameterException("frame must not be null");
		}
		((Buffer) writeBuffer).clear();
		writeBuffer.put(frame.header());
		switch (frame.messageType()) {
		// PINGRESP has no body, so its remaining length is zero.
		case PINGRESP.TYPE:
			writeBuffer.put((byte) 0);
			break;
		// These acknowledgements carry only a two-byte packet identifier, hence the fixed length
		// of 2.
		case PUBACK.TYPE:
		case PUBREC.TYPE:
		case PUBREL.TYPE:
		case PUBCOMP.TYPE:
		case UNSUBACK.TYPE:
			writeBuffer.put((byte) 2);
			writeBuffer.put(frame.buffers[0].toByteArray());
			break;
		// The CONNACK body is two bytes as well.
		case CONNACK.TYPE:
			writeBuffer.put((byte) 2);
			writeBuffer.put(frame.buffers[0].toByteBuffer());
			break;
		case PUBLISH.TYPE: {
			org.fusesource.hawtbuf.Buffer[] buffers = frame.buffers();
			int length = 0;
			for (org.fusesource.hawtbuf.Buffer b : buffers) {
				length += b.length;
			}
			// The length is the sum of all body buffers and is written before the capacity check,
			// so it is carried into any larger buffer.
			writeRemainingLength(writeBuffer, length);
			if (writeBuffer.remaining() < length) {
				ByteBuffer newBuffer = ByteBuffer
						.allocateDirect(((length + 5 + 1023) / 1024) * 1024);
				// Flip exposes the header already written, so it is copied to the start of the new
				// buffer.
				newBuffer.put((ByteBuffer) ((Buffer) writeBuffer).flip());
				writeBuffer = newBuffer;
			}
			for (org.fusesource.hawtbuf.Buffer b : frame.buffers()) {
				writeBuffer.put(b.toByteArray());
			}
			break;
		}
		case SUBACK.TYPE: {
			org.fusesource.hawtbuf.Buffer[] buffers = frame.buffers();
			int length = 0;
			for (org.fusesource.hawtbuf.Buffer b : buffers) {
				length += b.length;
			}
			writeRemainingLength(writeBuffer, length);
			writeBuffer.put(frame.buffers[0].toByteArray());
			break;
		}
		default:
			LOG.warn("Not supported message to send type={}",
					frame.messageType());
			return;
		}
		((Buffer) writeBuffer).flip();
		transport.write(writeBuffer);
	}

	/**
	 * Seven bits per byte, lowest group first, with the high bit set when more bytes follow: 321
	 * gives 0xC1 then 0x02.
	 */
	private void writeRemainingLength(ByteBuffer buffer, int length) {
		byte digit;
		do {
			digit = (byte) (length % 128);
			length = length / 128;
			if (length > 0)
				digit = (byte) (digit | 0x80);
			buffer.put(digit);
		} while (length > 0);
	}

	/**
	 * Inverse of writeRemainingLength: 0xC1 0x02 gives 65 + 2*128 = 321. Returns -1 when a fifth
	 * byte would be needed. Lets BufferUnderflowException escape when the bytes end mid-field, so
	 * the caller can wait for more.
	 */
	private int readRemainingLength(ByteBuffer buffer)
			throws BufferUnderflowException {
		int multiplier = 1;
		int value = 0;
		int count = 0;
		byte digit;
		do {
			// the remaining length is encoded in at most four bytes
			if (count == 4) {
				return -1;
			}
			digit = buffer.get();
			value += (digit & 127) * multiplier;
			multiplier *= 128;
			count++;
		} while ((digit & 128) != 0);
		return value;
	}

	@Override
	public void onDataReceived(
			uie.multiaccess.channel.transport.Transport t,
			ByteBuffer inBb) {
		ByteBuffer bb;
		// Leftover header bytes from the previous read go before the new data, so parsing restarts
		// at the start of that header.
		if (pendingBuffer != null) {
			bb = ByteBuffer.allocate(pendingBuffer.remaining()
					+ inBb.remaining());
			bb.put(pendingBuffer).put(inBb);
		} else {
			bb = ByteBuffer.allocate(inBb.remaining());
			bb.put(inBb);
		}

		((Buffer) bb).position(0);
		do {
			try {
				MQTTFrame frame = partialFrame;
				org.fusesource.hawtbuf.Buffer buffer;
				// Continues the body of an incomplete frame, copying no more than it still needs,
				// so bytes of the next frame stay in bb.
				if (frame != null) {
					buffer = frame.buffers[0];
					int length = Math.min(bb.remaining(), buffer.length
							- buffer.offset);
					buffer.out().write(bb.array(),
							bb.arrayOffset() + bb.position(), length);
					buffer.offset += length;
					((Buffer) bb).position(bb.position() + length);
				} else {
					int messagePosition = bb.position();
					byte command;
					int length;
					try {
						command = bb.get();
						length = readRemainingLength(bb);
						// A length field that is too long drops all buffered state and closes the
						// connection.
						if (length < 0) {
							LOG.warn("MQTT message length is invalid");
							pendingBuffer = null;
							partialFrame = null;
							close();
							return;
						}
						pendingBuffer = null;
					} catch (final BufferUnderflowException e) {
						LOG.info("MQTT fixed header is segmented.");
						((Buffer) bb).position(messagePosition);
						pendingBuffer = bb.slice();
						return;
					}
					int available = Math.min(length, bb.remaining());
					// The frame buffer is sized to the announced length and filled with whatever
					// part of the body this read holds.
					frame = new MQTTFrame(new org.fusesource.hawtbuf.Buffer(length)).header(command);
					buffer = frame.buffers[0];
					buffer.length(length);
					if (length > 0) {
						buffer.out().write(bb.array(),
								bb.arrayOffset() + bb.position(), available);
						buffer.offset += available;
						((Buffer) bb).position(bb.position() + available);
					}
				}
				// offset counts bytes written, and once it equals length the frame is flipped and
				// delivered; a zero-length body is delivered at once.
				if (buffer.length == buffer.offset) {
					partialFrame = null;
					buffer.flip();
					listener.onMQTTMessageReceived(
							MqttConnection.this, frame);
				} else if (partialFrame != frame) {
					partialFrame = frame;
					return;
				}
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
				return;
			}
		} while (bb.remaining() > 0);
	}

	@Override
	public void onDisconnect(
			uie.multiaccess.channel.transport.Transport t,
			int error) {
		// Forwards every disconnect to the listener, whatever the error code.
		if (listener != null) {
			listener.onDisconnect(MqttConnection.this);
		}
	}

}
