package com.ti.dvt.datamodel.analysis.prototyping2;

/**
 * Statistics of a measurement made of entries: an entry is built up with
 * {@link #pushPartial(double)} and closed with {@link #completePartial(double)}.
 */
public class Stats
{
	/**
	 * How the entries are kept.
	 */
	public enum Mode
	{
		/** only the running figures (count, sum, min, max, last entry) are kept, not the entries */
		Snapshot
	}

	final String name;
	final Mode mode;
	/** the number of closed entries */
	public long count = 0;
	/** the value of the open entry */
	public double partial = 0;
	private double total = 0;
	private double min = Double.NaN;
	private double max = Double.NaN;
	private double last = Double.NaN;
	/** the sum of the descendants' values, set by ProfilerFSM.refreshMeasurementValue() */
	double descendants = 0;

	public Stats(String name, Mode mode)
	{
		this.name = name;
		this.mode = mode;
	}

	/**
	 * Adds the value to the open entry.
	 */
	public void pushPartial(double value)
	{
		partial += value;
	}

	/**
	 * Adds the value to the open entry and closes it.
	 */
	public void completePartial(double value)
	{
		double entry = partial + value;
		partial = 0;
		count++;
		total += entry;
		min = (count == 1) ? entry : Math.min(min, entry);
		max = (count == 1) ? entry : Math.max(max, entry);
		last = entry;
	}

	/**
	 * @return the sum of the entries, the open one and the descendants' included
	 */
	public double sum()
	{
		return total + partial + descendants;
	}

	/**
	 * @return the smallest closed entry, NaN when there is none
	 */
	public double min()
	{
		return min;
	}

	/**
	 * @return the largest closed entry, NaN when there is none
	 */
	public double max()
	{
		return max;
	}

	/**
	 * @return the mean of the closed entries, NaN when there is none
	 */
	public double mean()
	{
		return (count == 0) ? Double.NaN : total / count;
	}

	/**
	 * @return the entry closed last, NaN when there is none
	 */
	public double getLastEntry()
	{
		return last;
	}
}
