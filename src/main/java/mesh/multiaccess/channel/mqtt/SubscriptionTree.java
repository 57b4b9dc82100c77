/*
 * Stores subscriptions in a tree with one node per filter level, so a/+/c sits on the path root,
 * a, +, c. Adding and removing walk or create that path. match splits a topic name into levels and
 * descends every child whose name equals the level or is a wildcard, collecting the subscriptions
 * it reaches. Nodes are never pruned. removeClient also deletes the client's entries from the
 * PersistenceStore.
 */
package mesh.multiaccess.channel.mqtt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

public class SubscriptionTree {

	private SubscriptionNode root;
	private PersistenceStore store;

	/**
	 * Compares levels pairwise, where + matches any one level and # ends the check with a match.
	 * a/+/c matches a/b/c, and a/# matches a/b/c, but a/b does not match a/b/c because the level
	 * counts differ.
	 */
	public static boolean matchesTopic(String topicName, String filter) {
		boolean result = false;
		String[] topicTree = topicName.split("/");
		String[] filterTree = filter.split("/");
		for (int index = 0; index < Math.min(filterTree.length,
				topicTree.length); index++) {
			if (filterTree[index].contentEquals("#")) {
				result = true;
				break;
			} else if (!(filterTree[index].contentEquals("+") || filterTree[index]
					.contentEquals(topicTree[index]))) {
				return result;
			}
		}
		if (topicTree.length == filterTree.length) {
			result = true;
		}

		return result;
	}

	/**
	 * Orders nodes by level name, so each child list stays sorted.
	 */
	private static class NodeComparator implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {
			return compareNodes((SubscriptionNode) o1, (SubscriptionNode) o2);
		}

		public int compareNodes(SubscriptionNode o1, SubscriptionNode o2) {
			return o1.getName().compareTo(o2.getName());
		}

	}

	public SubscriptionTree(PersistenceStore store) {
		root = new SubscriptionNode(null);
		this.store = store;
	}

	public void addSubscription(Subscription subscription) {
		SubscriptionNode node = getOrCreateNode(subscription.getFilter());
		node.addSubscription(subscription);
	}

	/**
	 * Removes only the first matching entry; the path is created if absent, so removing an unknown
	 * filter leaves empty nodes behind.
	 */
	public void removeSubscription(String clientId, String filter) {
		SubscriptionNode node = getOrCreateNode(filter);
		Iterator<Subscription> iterator = node.getSubscriptions().iterator();
		while (iterator.hasNext()) {
			Subscription subscription = iterator.next();
			if (subscription.getClientId().contentEquals(clientId)
					&& subscription.getFilter().contentEquals(filter)) {
				iterator.remove();
				break;
			}
		}
	}

	public void removeClient(String clientId) {
		removeClientFrom(clientId, root);
	}

	public List<Subscription> match(String topicName) {
		List<Subscription> subs = new ArrayList<Subscription>();
		if (isTopicValid(topicName)) {
			Queue<String> topicTree = new LinkedBlockingDeque<String>(
					splitTopic(topicName));
			root.collectMatches(topicTree, subs);
		}
		return subs;
	}

	/**
	 * Depth-first over the whole subtree, clearing the client at every node it visits.
	 */
	private void removeClientFrom(String clientId, SubscriptionNode node) {
		store.removeSubscriptions(clientId);
		node.removeSubscriptionsFor(clientId);

		if (!node.isLeaf()) {
			List<SubscriptionNode> children = node.getChildren();
			for (SubscriptionNode child : children) {
				removeClientFrom(clientId, child);
			}
		}
	}

	private List<String> splitTopic(String topicName) {
		List<String> topics = new ArrayList<String>();
		// Limit -1 keeps trailing empty levels, so a/ yields a and an empty string.
		String[] topicTree = topicName.split("/", -1);
		for (String t : topicTree) {
			topics.add(t);
		}
		return topics;
	}

	private boolean isTopicValid(String topicName) {
		return true;
	}

	private SubscriptionNode getOrCreateNode(String filter) {
		SubscriptionNode temp = root;
		// split without a limit drops trailing empty levels, so a/b/ maps to the same node as a/b.
		String[] path = filter.split("/");
		for (String part : path) {
			SubscriptionNode child = temp.findChild(part);
			if (child == null) {
				child = new SubscriptionNode(temp);
				child.setName(part);
				temp.addChild(child);
			}
			temp = child;
		}
		return temp;
	}

	private static class SubscriptionNode {
		private String name;
		private List<SubscriptionNode> children;
		private List<Subscription> subscriptions;
		private SubscriptionNode parent;

		public SubscriptionNode(SubscriptionNode parent) {
			children = new ArrayList<SubscriptionNode>();
			subscriptions = new ArrayList<Subscription>();
			this.parent = parent;
		}

		/**
		 * A filter ending in + first removes every subscription of the same client from all
		 * children of the parent, this node included; any other filter only replaces an entry with
		 * the same client and filter.
		 */
		public void addSubscription(Subscription subscription) {
			if (subscription.getFilter().endsWith("+")) {
				// remove this client's subscriptions from all sibling nodes
				if (parent != null) {
					for (SubscriptionNode sibling : parent.children) {
						Iterator<Subscription> iterator = sibling.subscriptions
								.iterator();
						while (iterator.hasNext()) {
							if (iterator.next().getClientId()
									.contentEquals(subscription.getClientId())) {
								iterator.remove();
							}
						}
					}
				}
			} else { // remove equal subscriptions
				Iterator<Subscription> iterator = subscriptions.iterator();
				while (iterator.hasNext()) {
					if (subscription.compareSubscription(iterator.next()) == 0) {
						iterator.remove();
					}
				}
			}
			subscriptions.add(subscription);
		}

		public List<Subscription> getSubscriptions() {
			return subscriptions;
		}

		public List<SubscriptionNode> getChildren() {
			return children;
		}

		public boolean isLeaf() {
			return getChildren().size() == 0;
		}

		public void removeSubscriptionsFor(String clientId) {
			Iterator<Subscription> iterator = subscriptions.iterator();
			while (iterator.hasNext()) {
				Subscription subscription = iterator.next();
				if (subscription.getClientId().contentEquals(clientId)) {
					iterator.remove();
				}
			}
		}

		public void addChild(SubscriptionNode child) {
			children.add(child);
			// Re-sorted on every insert; findChild still scans the list in order.
			Collections.sort(children, new NodeComparator());
		}

		public SubscriptionNode findChild(String name) {
			SubscriptionNode result = null;
			for (SubscriptionNode child : children) {
				if (child.getName().equals(name)) {
					result = child;
					break;
				}
			}
			return result;
		}

		public SubscriptionNode setName(String name) {
			this.name = name;
			return this;
		}

		public String getName() {
			return name;
		}

		/**
		 * Each call takes one level from the queue. When no level is left, this node's
		 * subscriptions match, plus those of a # child. A # node matches whatever levels remain.
		 * Otherwise each child that matches the level recurses with its own copy of the queue, so
		 * sibling branches see the same remaining levels.
		 */
		public void collectMatches(Queue<String> topicTree,
				List<Subscription> result) {
			String topicName = topicTree.poll();
			if (topicName == null || topicName == "") {
				result.addAll(subscriptions);
				for (SubscriptionNode node : children) {
					if (node.getName().contentEquals("#")) {
						result.addAll(node.getSubscriptions());
					} else if (node.getName().contentEquals("+")
							&& topicName == "") {
						result.addAll(node.getSubscriptions());
					}
				}
			} else if (name != null && name.contentEquals("#")) {
				result.addAll(subscriptions);
			} else {
				for (SubscriptionNode child : children) {
					if (matchesLevel(child.getName(), topicName)) {
						child.collectMatches(new LinkedBlockingDeque<String>(
								topicTree), result);
					}
				}
			}
		}

		@Override
		public String toString() {
			return String.format("SubNode {t: %s, c: %s}",
					name,
					children);
		}

		/**
		 * True for either wildcard name or an exact level match.
		 */
		private boolean matchesLevel(String levelString,
									 String topicName) {
			return levelString.contentEquals("#")
					|| levelString.contentEquals("+")
					|| levelString.contentEquals(topicName);
		}
	}

}
