/*
 * Stores trend samples and alarm records in a MapDB database, in a file when one is given and it
 * opens, otherwise in a MapDB heap store. Each getter opens or creates a named collection that
 * uses Java serialization, so callers get views backed by the database. If opening a collection
 * throws, the getter returns the matching collection from a MemoryTrendStore held as a fallback.
 * With transactions on, refresh commits the pending changes and now and then compacts the store;
 * isLive commits and then closes the database.
 */
package eu.ixmero.trends;

import eu.ixmero.utils.Log;

import java.io.File;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;

import org.apache.commons.lang3.RandomUtils;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

public final class MapDbTrendStore extends TrendStore {

	private final DB db;

	/**
	 * Used by each getter whenever MapDB throws. If neither database could be built, db is null
	 * and the NullPointerException this causes also lands here.
	 */
	private final MemoryTrendStore fallback;

	public MapDbTrendStore(final String name, final File file) {

		super(name);

		fallback = new MemoryTrendStore(name);

		Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());

		DB db = null;

		if (file != null) {
			try {
				// The size is whole kilobytes from integer division, so a 2047-byte file logs as
				// 1KB.
				Log.info("Trends DB " + name + " in file " + file.getAbsolutePath() + " (" + (file.exists() ? (org.apache.commons.io.FileUtils.sizeOf(file) / 1024) + "KB" : "does not exist") + ")");

				org.apache.commons.io.FileUtils.forceMkdirParent(file);

				// The open waits up to 1000 ms for the file lock. With transactions enabled,
				// writes become durable only when refresh commits them.
				db = DBMaker.fileDB(file)
						.fileLockWait(1000L)
						.transactionEnable()
						.executorEnable()
						.closeOnJvmShutdownWeakReference()
						.make();
			} catch (Exception | Error e) {
				Log.error("Trends DB " + name + " file error " + file.getAbsolutePath() + ", changed to in memory DB", e);
			}
		}

		if (db == null) {
			try {
				Log.info("Trends DB " + name + " in memory");
				db = DBMaker.heapDB().make();
			} catch (Exception | Error e) {
				Log.error("Trends DB " + name + " in memory error", e);
			}
		}

		this.db = db;
	}

	@Override
	public final NavigableSet<TrendItem> getTrendItems(final String trendName) {

		try {
			// createOrOpen returns the existing set of this name or makes an empty one, so
			// repeated calls with the same trend name share the same stored data.
			NavigableSet<TrendItem> ts = (NavigableSet) db.treeSet(trendName)
					.serializer(Serializer.JAVA)
					.counterEnable()
					.createOrOpen();

			return ts;
		} catch (Exception | Error e) {
			Log.error("Could not get trends DB " + name + " entries for " + trendName, e);
			return fallback.getTrendItems(trendName);
		}
	}

	@Override
	public final NavigableSet<AlarmStartTrendHolderItem> getAlarmHolderItems() {

		try {
			NavigableSet<AlarmStartTrendHolderItem> ts = (NavigableSet) db.treeSet("alarms-start")
					.serializer(Serializer.JAVA)
					.counterEnable()
					.createOrOpen();

			return ts;
		} catch (Exception | Error e) {
			Log.error("Could not get trends DB " + name + " alarm start entries", e);
			return fallback.getAlarmHolderItems();
		}
	}

	@Override
	public final NavigableMap<AlarmStartTrendItem, Long> getAlarmEndTimes() {

		try {
			// Keys use Java serialization and values the long serializer.
			NavigableMap<AlarmStartTrendItem, Long> ts = (NavigableMap) db.treeMap("alarms-end")
					.keySerializer(Serializer.JAVA)
					.valueSerializer(Serializer.LONG)
					.counterEnable()
					.createOrOpen();

			return ts;
		} catch (Exception | Error e) {
			Log.error("Could not get trends DB " + name + " alarm end entries", e);
			return fallback.getAlarmEndTimes();
		}
	}

	@Override
	public final Set<AlarmStartTrendItem> getAlarmStartItems() {

		try {
			NavigableSet<AlarmStartTrendItem> ts = (NavigableSet) db.treeSet("alarms-active")
					.serializer(Serializer.JAVA)
					.counterEnable()
					.createOrOpen();

			return ts;
		} catch (Exception | Error e) {
			Log.error("Could not get trends DB " + name + " alarm active entries", e);
			return fallback.getAlarmStartItems();
		}
	}

	@Override
	public final void	refresh() {

		try {
			db.commit();

			// nextInt(0, 100) yields 0 to 99, so compaction runs on about one call in a hundred.
			if (RandomUtils.nextInt(0, 100) == 0) {
				Log.info("Trends DB " + name + " compaction");

				db.getStore().compact();
			}
		} catch (Exception | Error e) {
			Log.error("Could not compact trends DB " + name, e);
		}
	}

	@Override
	public final boolean isLive() {

		try {
			// refresh catches its own failures, so a failed commit does not stop the close. The
			// method returns true only when close succeeds.
			refresh();

			db.close();

			Log.info("Trends DB " + name + " closed");

			return true;
		} catch (Exception | Error e) {
			Log.error("Could not close trends DB " + name, e);
		}

		return false;
	}
}
