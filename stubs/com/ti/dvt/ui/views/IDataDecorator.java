/*
 * Stand-in for the DVT view layer's IDataDecorator (com.ti.dvt.ui.views, not
 * available here): a view's own filtered, sorted and indexed view of an input.
 */
package com.ti.dvt.ui.views;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A view's decorator of an input: it filters and sorts the input's records
 * and keeps the indexes a view draws from.
 */
public interface IDataDecorator
{
	/**
	 * The smallest and largest value seen.
	 */
	class MinMaxInfo
	{
		public double min;
		public double max;
	}

	/**
	 * The first and last record index of a time.
	 */
	class TimeIndexInfo
	{
		public int lo;
		public int hi;
	}

	/**
	 * What a view asks to be shown: the records matching the filter
	 * expression (null or empty for all), sorted by the sort field (null or
	 * empty to keep their order), ascending or descending.
	 */
	class FilterSortInfo
	{
		public String filterExpression;
		public String sortField;
		public boolean ascending = true;
	}

	void setInput(Object newInput);

	Object getInput();

	void setProgressFeedback(IProgressFeedback feedback);

	/**
	 * @return null when the filter expression is valid for the input, else what is wrong with it
	 */
	String validateExpression(String expression);

	/**
	 * Hands over the view's properties.
	 */
	void setProperties(Object properties);

	/**
	 * @return the record indexes of each autodiscovered channel
	 */
	HashMap<String, ArrayList<Integer>> getBufferIndex();

	/**
	 * @return the record range of each time
	 */
	TreeMap<Long, TimeIndexInfo> getTimeIndex();

	Vector<String> getAutodiscoveredChannels();

	void lock();

	void unlock();

	/**
	 * @return the min and max of each field or channel
	 */
	HashMap<String, MinMaxInfo> getMinMaxInfos();

	/**
	 * Filters and sorts the input's records.
	 * @return false when the operation was cancelled
	 */
	boolean setFilterNSortInfo(FilterSortInfo filterInfo);
}
