/*
 * Ties a topic filter to a client id and a QoS.
 */
package mesh.multiaccess.channel.mqtt;

import org.fusesource.mqtt.client.QoS;

public class Subscription implements Comparable {
	private boolean unused = true;

	private String clientId;
	private String filter;
	private QoS qos;

	@Override
	public int compareTo(Object o) {
		return compareSubscription((Subscription) o);
	}

	public Subscription() {
		super();
	}

	public Subscription(String filter, String clientId, QoS qos) {
		super();
		this.filter = filter;
		this.clientId = clientId;
		this.qos = qos;
	}

	public String getFilter() {
		return filter;
	}

	public String getClientId() {
		return clientId;
	}

	public QoS getQos() {
		return qos;
	}

	/**
	 * Returns 0 when client id and filter both match and 1 otherwise, with QoS ignored. It tests
	 * equality only and gives no ordering for sorting.
	 */
	public int compareSubscription(Subscription sub) {
		if (sub.getClientId().contentEquals(this.getClientId())
				&& sub.getFilter().contentEquals(this.getFilter())) {
			return 0;
		}
		return 1;
	}

	@Override
	public String toString() {
		return String.format("Subscription {filter: %s, clientId: %s, qos: %s}",
				filter, clientId, qos);
	}
}
