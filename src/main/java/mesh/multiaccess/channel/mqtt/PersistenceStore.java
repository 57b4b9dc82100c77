/*
 * Declares storage for MQTT broker state. Retained PUBLISH messages are keyed by topic name, and
 * subscriptions by client id. Per-client PUBLISH messages are kept in three groups (in flight, QoS
 * 2, and held for later), each removable singly by packet id or all at once. close ends use of the
 * store.
 */
package mesh.multiaccess.channel.mqtt;

import java.util.List;
import java.util.Set;

import org.fusesource.mqtt.codec.PUBLISH;

public interface PersistenceStore {

	void storeRetainedPublish(PUBLISH publish);

	PUBLISH retrieveRetainedPublish(String topicName);

	void removeRetainedPublish(String topicName);

	void storeSubscription(String clientId, Subscription newSubscription);

	void updateSubscriptions(String clientId, Set<Subscription> subscriptions);

	void removeSubscriptions(String clientId);

	void storeInFlightPublish(String clientId, PUBLISH publish);

	List<PUBLISH> retrieveInFlightPublishes(String clientId);

	void removeInFlightPublish(String clientId, short packetId);

	void removeInFlightPublishes(String clientId);

	void storeQoS2Publish(String clientId, PUBLISH publish);

	PUBLISH findQoS2Publish(String clientId, short packetId);

	void removeQoS2Publish(String clientId, short packetId);

	void storePublishForFuture(String clientId, PUBLISH publish);

	List<PUBLISH> retrievePersistedPublishes(String clientId);

	void removePersistedPublish(String clientId, short packetId);

	void removePersistedPublishes(String clientId);

	void close();
}
