/*
 * Brings the device's topic subscriptions in line with the configured wanted topics. It runs only
 * in the Android or iOS app. The current and wanted maps are each flattened into one ordered set.
 * Topics only in the current set are unsubscribed first, and topics only in the wanted set are
 * subscribed after. The wanted map is then saved as the new registered state and the hub config
 * cache is refreshed. The results of subscribing and unsubscribing are ignored, so the saved state
 * does not depend on them.
 */
package eu.ixmero.topic;

import eu.ixmero.config.ConfigUtils;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.utils.Log;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class TopicRegistrar {

	/**
	 * Delegates to GlobalContext.testFeature with the topic.
	 */
	private static synchronized boolean subscribe(final String topic) {
		return GlobalContext.testFeature(topic);
	}

	/**
	 * Delegates to GlobalContext.testSecondaryFeature with the topic.
	 */
	private static synchronized boolean unsubscribe(final String topic) {
		return GlobalContext.testSecondaryFeature(topic);
	}

	public static synchronized void syncTopics() {
		if (!(GlobalContext.isAndroidApp() || GlobalContext.isIos())) {
			return;
		}

		// get current values
		final Map<String, Set<String>> currentTopicsMap = ConfigUtils.getRegisteredTopics();
		// get wanted values
		final Map<String, Set<String>> wantedTopicsMap = ConfigUtils.getWantedRegisteredTopics();

		// combine all current values to one list
		final Set<String> currentTopics = new LinkedHashSet<>();
		currentTopicsMap.values().forEach(currentTopics::addAll);

		// combine all wanted values to one list
		final Set<String> wantedTopics = new LinkedHashSet<>();
		wantedTopicsMap.values().forEach(wantedTopics::addAll);

		// subscribe to missing topics
		final Set<String> topicsToSubscribe = new LinkedHashSet<>(wantedTopics);
		// With current {a,b} and wanted {b,c}, this set becomes {c} and the unsubscribe set
		// becomes {a}; b is untouched.
		topicsToSubscribe.removeAll(currentTopics);
		// A null gathered from the wanted map is never passed to subscribe.
		topicsToSubscribe.remove(null);

		// unsubscribe from no longer existing topics
		final Set<String> topicsToUnsubscribe = new LinkedHashSet<>(currentTopics);
		topicsToUnsubscribe.removeAll(wantedTopics);

		for (final String topicToUnsubscribe : topicsToUnsubscribe) {
			unsubscribe(topicToUnsubscribe);
		}
		for (final String topicToSubscribe : topicsToSubscribe) {
			subscribe(topicToSubscribe);
		}

		Log.info("All wanted topics: " + wantedTopics);

		// Saved after both loops, so the next sync compares against this wanted map.
		ConfigUtils.saveRegisteredTopics(wantedTopicsMap);
		ConfigUtils.refreshHubConfigCache();
	}
}
