/*
 * Keeps an MQTT broker's per-client state in memory. The state covers subscription sets, in-flight
 * and queued PUBLISH packets, QoS 2 packets and retained messages, each in its own concurrent map
 * keyed by client id (retained messages are keyed by topic). Nothing is written elsewhere, so
 * close has nothing to release and all state lives only as long as the instance. Retained messages
 * are held as PublishMessage values and rebuilt into new PUBLISH packets when a topic filter looks
 * them up.
 */
package uie.multiaccess.channel.mqtt.persistence;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.mqtt.codec.PUBLISH;

import mesh.multiaccess.channel.mqtt.PersistenceStore;
import mesh.multiaccess.channel.mqtt.PublishMessage;
import mesh.multiaccess.channel.mqtt.Subscription;
import mesh.multiaccess.channel.mqtt.SubscriptionTree;

public class InMemoryPublishStore implements PersistenceStore {

    /**
     * Each client's set is a HashSet made on its first storeSubscription; updateSubscriptions
     * replaces the whole set with the one passed in.
     */
    private ConcurrentMap<String, Set<Subscription>> subscriptions = new ConcurrentHashMap<>();

    private ConcurrentMap<String, PublishMessage> retainedPublishes = new ConcurrentHashMap<>();

    private ConcurrentMap<String, List<PUBLISH>> persistedPublishes = new ConcurrentHashMap<>();

    private ConcurrentMap<String, PUBLISH> qos2Publishes = new ConcurrentHashMap<>();

    /**
     * Inner maps are keyed by message id, so storing a second packet with the same id for a client
     * replaces the first.
     */
    private ConcurrentMap<String, ConcurrentMap<Short, PUBLISH>> inFlightPublishes = new ConcurrentHashMap<>();

    @Override
    public void storeSubscription(String clientId, Subscription subscription) {
        if (!subscriptions.containsKey(clientId)) {
            subscriptions.put(clientId, new HashSet<Subscription>());
        }
        subscriptions.get(clientId).add(subscription);
    }

    @Override
    public void removeSubscriptions(String clientId) {
        subscriptions.remove(clientId);
    }

    @Override
    public void updateSubscriptions(String clientId, Set<Subscription> subscriptions) {
        this.subscriptions.put(clientId, subscriptions);
    }

    @Override
    public void storeInFlightPublish(String clientId, PUBLISH publish) {
        if (!inFlightPublishes.containsKey(clientId)) {
            inFlightPublishes.put(clientId, new ConcurrentHashMap<Short, PUBLISH>());
        }
        inFlightPublishes.get(clientId).put(publish.messageId(), publish);
    }

    @Override
    public void removeInFlightPublish(String clientId, short messageId) {
        if (inFlightPublishes.containsKey(clientId)) {
            inFlightPublishes.get(clientId).remove(messageId);
        }
    }

    @Override
    public void removeInFlightPublishes(String clientId) {
        // Clears the client's inner map but keeps it, so a later storeInFlightPublish reuses the
        // same map.
        if (inFlightPublishes.containsKey(clientId)) {
            inFlightPublishes.get(clientId).clear();
        }
    }

    @Override
    public List<PUBLISH> retrieveInFlightPublishes(String clientId) {
        // Copies the values into a new list, which is empty for an unknown client, so changing the
        // result leaves the store untouched.
        return inFlightPublishes.containsKey(clientId) ? new ArrayList<PUBLISH>(inFlightPublishes.get(clientId).values()) : new ArrayList<PUBLISH>();
    }

    @Override
    public void storePublishForFuture(String clientId, PUBLISH message) {
        if (!persistedPublishes.containsKey(clientId)) {
            persistedPublishes.put(clientId, new ArrayList<PUBLISH>());
        }
        persistedPublishes.get(clientId).add(message);
    }

    @Override
    public void removePersistedPublish(String clientId, short messageId) {
        // The loop always scans the whole list; when several packets share the id, the last one in
        // list order is the one removed.
        PUBLISH foundPub = null;
        if (persistedPublishes.containsKey(clientId)) {
            for (PUBLISH pub : persistedPublishes.get(clientId)) {
                foundPub = pub.messageId() == messageId ? pub : foundPub;
            }
            if (foundPub != null) persistedPublishes.get(clientId).remove(foundPub);
        }
    }

    @Override
    public void removePersistedPublishes(String clientId) {
        // Drops the whole list; the next storePublishForFuture for this client starts a new empty
        // one.
        persistedPublishes.remove(clientId);
    }

    @Override
    public List<PUBLISH> retrievePersistedPublishes(String clientId) {
        List<PUBLISH> msgs = persistedPublishes.get(clientId);
        // A known client gets the stored list itself, so changes to it show in the store; an
        // unknown client gets a new empty list.
        return msgs == null ? new ArrayList<PUBLISH>() : msgs;
    }

    @Override
    public void storeRetainedPublish(PUBLISH message) {
        // The key is the topic name as text, so a newer retained message on the same topic
        // replaces the older one.
        retainedPublishes.put(message.topicName().toString(), new PublishMessage(message));
    }

    @Override
    public PUBLISH retrieveRetainedPublish(String topicFilter) {
        PUBLISH result = null;
        // Every retained topic is tested against the filter; when several match, the packet is
        // built from the entry visited last, and null is returned when none match.
        for (Map.Entry<String, PublishMessage> entry : retainedPublishes.entrySet()) {
            PublishMessage pm = entry.getValue();
            result = SubscriptionTree.matchesTopic(entry.getKey(), topicFilter) ?
                    new PUBLISH().topicName(Buffer.utf8(pm.topicName)).qos(pm.qos).payload(pm.payload) :
                    result;
        }
        return result;
    }

    @Override
    public void removeRetainedPublish(String topic) {
        if (retainedPublishes.containsKey(topic)) {
            retainedPublishes.remove(topic);
        }
    }

    @Override
    public void storeQoS2Publish(String clientId, PUBLISH message) {
        if (clientId == null || message == null)
            throw new InvalidParameterException("clientId or message cannot be null");
        // Client id and message id are joined with a separator, so "a1" with id 23 and "a12" with
        // id 3 give different keys.
        String key = qos2Key(clientId, message.messageId());
        // A repeated store with the same client and message id overwrites the earlier packet.
        qos2Publishes.put(key, message);
    }

    @Override
    public PUBLISH findQoS2Publish(String clientId, short msgid) {
        String key = qos2Key(clientId, msgid);
        return qos2Publishes.get(key);
    }

    @Override
    public void removeQoS2Publish(String clientId, short msgid) {
        if (clientId == null)
            throw new InvalidParameterException("clientId cannot be null");
        String key = qos2Key(clientId, msgid);
        if (qos2Publishes.containsKey(key)) {
            qos2Publishes.remove(key);
        }
    }

    @Override
    public void close() {
        // do nothing
    }

    /**
     * For example, client "dev" with message id 7 gives "dev:7"; negative ids keep their sign, as
     * in "dev:-5".
     */
    public String qos2Key(String clientId, short messageId) {
        return clientId + ":" + String.valueOf(messageId);
    }
}
