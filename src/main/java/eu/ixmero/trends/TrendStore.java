package eu.ixmero.trends;

import eu.ixmero.generic.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Stores trends for given datapoints
 */
public abstract class TrendStore
{
	protected final String name;

	
	
	
	//	------------------------------------------------------------------------------------------------------	CONSTRUCTION
	
	public TrendStore(String name)
	{
		super();
		this.name = name;
	}
	
	//	------------------------------------------------------------------------------------------------------	User OPERATIONS
	
	/**
	 * Obtain trend items for datapoint path
	 * @param path
	 * @return trend items
	 */
	public abstract NavigableSet<TrendItem> getTrendItems(String path);
	
	/**
	 * Get alarm holder items ordered by start time
	 * @return alarm holder items
	 */
	public abstract NavigableSet<AlarmStartTrendHolderItem> getAlarmHolderItems();
	
	/**
	 * Get map of alarm item to its end time
	 * @return map alarm item to end time
	 */
	public abstract NavigableMap<AlarmStartTrendItem, Long> getAlarmEndTimes();
	
	/**
	 * Get alarm items 
	 * @return alarm items
	 */
	public abstract Set<AlarmStartTrendItem> getAlarmStartItems();

	
	/**
	 * Refresh underlying data
	 */
	public void refresh() {}
	
	/**
	 * Has live data?
	 * @return live data indicator
	 */
	public boolean isLive()
	{
		return false;
	}

	/**
	 * Get alarm trend items and their end times in given time interval
	 * @param from
	 * @param to
	 * @return list of start alarms
	 */
	public final List<Pair<AlarmStartTrendItem, Long>> getAlarmTrendsBetween(Long from, Long to)
	{
		if (from == null) from = 0l;
		if (to == null) to = Long.MAX_VALUE;
		
		NavigableSet<AlarmStartTrendHolderItem> tree = getAlarmHolderItems();
		NavigableMap<AlarmStartTrendItem, Long> endTime = getAlarmEndTimes();
		
		AlarmStartTrendHolderItem lows = tree.lower(new AlarmStartTrendHolderItem(from, null)); //	Find alarms with start lesser that from
		
		NavigableSet<AlarmStartTrendHolderItem> items;
		
		if (lows == null) items = tree.subSet(new AlarmStartTrendHolderItem(from, null), true, new AlarmStartTrendHolderItem(to, null), true);
		else items = tree.subSet(new AlarmStartTrendHolderItem(lows.getDate() - TimeUnit.HOURS.toMillis(2), null), true, new AlarmStartTrendHolderItem(to, null), true);
		
		Set<Pair<AlarmStartTrendItem, Long>> sorted = new TreeSet<Pair<AlarmStartTrendItem,Long>>((Pair<AlarmStartTrendItem,Long> lhs, Pair<AlarmStartTrendItem,Long> rhs) -> lhs.getFirst().compareItems(rhs.getFirst()));
		
		for (AlarmStartTrendHolderItem holder : items)
		{
			
			Long end = endTime.get(holder.getAlarmTrendItem());
			
			if (holder.getAlarmTrendItem().getDateStart() <= to && (end == null || end >= from)) sorted.add(new Pair<>(holder.getAlarmTrendItem(), end));
		}
		
		return new ArrayList<>(sorted);
	}
}
