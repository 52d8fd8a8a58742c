/*
 * Keeps trend samples and alarm records in concurrent in-memory collections; MapDbTrendStore also
 * uses it as its fallback. A trend set is created on first request for its name, in a map the
 * caller may supply. The three alarm collections are built once, and each getter returns the same
 * instance on every call.
 */
package eu.ixmero.trends;

import eu.ixmero.utils.Log;

import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

public final class MemoryTrendStore extends TrendStore {

	private final Map<String, NavigableSet<TrendItem>> trendSets;

	private final NavigableSet<AlarmStartTrendHolderItem> alarmStarts;

	private final NavigableMap<AlarmStartTrendItem, Long> alarmEnds;

	private final Set<AlarmStartTrendItem> activeAlarms;

	public MemoryTrendStore(final String name) {

		this(name, null);
	}

	public MemoryTrendStore(final String name, final Map<String, NavigableSet<TrendItem>> trendSets) {

		super(name);

		// A supplied map is used as given; without one, a ConcurrentHashMap is created.
		this.trendSets = trendSets != null ? trendSets : new ConcurrentHashMap<>();

		alarmStarts = new ConcurrentSkipListSet<>();

		alarmEnds = new ConcurrentSkipListMap<>();

		activeAlarms = ConcurrentHashMap.newKeySet();
	}

	@Override
	public final NavigableSet<TrendItem> getTrendItems(final String trendName) {

		NavigableSet<TrendItem> ts;

		try {
			ts = trendSets.get(trendName);

			// The unlocked read serves the common case, and the second check under the lock keeps
			// two threads from each creating a set for the same name, with one set replacing the
			// other.
			if (ts == null) {
				synchronized (this) {
					ts = trendSets.get(trendName);

					if (ts == null) {
						ts = new ConcurrentSkipListSet<>();
						trendSets.put(trendName, ts);
					}
				}
			}

		} catch (Exception | Error e) {
			Log.error("Could not get trends DB " + name + " entries for " + trendName, e);
			// The set returned on error is not stored in the map, so items added to it are not
			// kept.
			return new ConcurrentSkipListSet<>();
		}

		return ts;
	}

	@Override
	public final NavigableSet<AlarmStartTrendHolderItem> getAlarmHolderItems() {

		return alarmStarts;
	}

	@Override
	public final NavigableMap<AlarmStartTrendItem, Long> getAlarmEndTimes() {

		return alarmEnds;
	}

	@Override
	public final Set<AlarmStartTrendItem> getAlarmStartItems() {

		return activeAlarms;
	}

	@Override
	public final boolean isLive() {

		synchronized (this) {
			// Only the trend sets are cleared; alarm starts, end times and active alarms stay in
			// place.
			trendSets.clear();
		}

		return true;
	}
}
