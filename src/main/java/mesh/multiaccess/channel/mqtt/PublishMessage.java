/*
 * Holds the QoS, the topic name and a deep copy of the payload taken from a received PUBLISH
 * frame.
 */
package mesh.multiaccess.channel.mqtt;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.codec.PUBLISH;

public class PublishMessage {
	public QoS qos;
	public Buffer payload;
	public String topicName;

	public PublishMessage(PUBLISH publish) {
		qos = publish.qos();
		payload = publish.payload().deepCopy();
		topicName = publish.topicName().toString();
	}

}
