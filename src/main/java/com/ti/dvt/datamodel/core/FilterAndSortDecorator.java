package com.ti.dvt.datamodel.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import com.ti.dvt.datamodel.expressionParser.ExpressionParser;
import com.ti.dvt.datamodel.metadata.IMetadataProvider;
import com.ti.dvt.datamodel.ui.Logger;
import com.ti.dvt.ui.views.IDataDecorator.FilterSortInfo;

/**
 * A buffer's records as a view shows them: all of them in their order, or,
 * once {@link #setFilterNSortInfo(FilterSortInfo, boolean, IProgress)} asked
 * for it, those matching a filter expression, sorted by a field. It is an
 * IBuffer with its own record indexes: it reads the buffer it wraps and passes
 * the buffer's events on to its own listeners, with the indexes turned into
 * its own. It takes no records of its own.
 */
public class FilterAndSortDecorator extends Buffer
{
	/**
	 * Passes the wrapped buffer's events on.
	 */
	private class Relay implements IBuffer.INewFormatEvent, IBuffer.IUpdateEvent, IBuffer.IResetEvent, IBuffer.IDiscontinuityEvent
	{
		@Override
		public void onNewFormat(IChannelDescriptor format)
		{
			fmt = format;
			select(info, null, 0);
			fireNewFormatEvent();
		}

		@Override
		public void onUpdate(Object record, int index, int hint)
		{
			onSourceUpdate(record, index, hint);
		}

		@Override
		public void onReset()
		{
			reset();
		}

		@Override
		public void onDiscontinuity(String msg)
		{
			discontinuities.add(source.count() - 1);
			fireDiscontinuityEvent(msg);
		}
	}

	private final Relay relay = new Relay();
	private IBuffer source;
	/** the filter and sort asked for, or null */
	private FilterSortInfo info;
	private ExpressionParser filter;
	private int sortField = -1;
	private boolean ascending = true;
	/** the wrapped buffer's index of each record shown, in order; null while all are shown as they are */
	private ArrayList<Integer> rows;
	/** the sort field's value of each record shown, while sorting */
	private ArrayList<Comparable<?>> keys;
	/** the wrapped buffer's indexes of the records that a discontinuity followed */
	private final TreeSet<Integer> discontinuities = new TreeSet<Integer>();

	/**
	 * Wraps the buffer (null for none), and filters and sorts its records as
	 * asked before; when that is cancelled, all its records are shown as they are.
	 * @param progress follows that work, or null
	 */
	public void setBuffer(IBuffer buffer, IProgress progress)
	{
		if (source != null)
		{
			source.removeNewFormatEventListener(relay);
			source.removeUpdateEventListener(relay);
			source.removeDiscontinuityEventListener(relay);
			source.removeResetEventListener(relay);
		}
		source = buffer;
		discontinuities.clear();
		fmt = buffer == null ? null : buffer.getFormat();
		if (buffer != null)
		{
			buffer.addNewFormatEventListener(relay);
			buffer.addUpdateEventListener(relay);
			buffer.addDiscontinuityEventListener(relay);
			buffer.addResetEventListener(relay);
		}
		if (!select(info, progress, 1000))
			select(null, null, 0);
	}

	public IBuffer getBuffer()
	{
		return source;
	}

	/**
	 * Shows the wrapped buffer's records that match the filter expression,
	 * sorted by the sort field; an info of null, or with neither, shows all of
	 * them as they are. The listeners are told (update hint 4).
	 * @param goesOn true when the caller's own work follows: the progress then
	 * goes from 0 to 500 of 1000, else from 0 to 1000
	 * @param progress follows the work and can cancel it, or null
	 * @return false when cancelled: what is shown does not change. (An expression
	 * or sort field that does not fit the format is logged and all records are shown.)
	 */
	public boolean setFilterNSortInfo(FilterSortInfo info, boolean goesOn, IProgress progress)
	{
		if (!select(info, progress, goesOn ? 500 : 1000))
			return false;
		fireUpdateEvent(null, -1, 4);
		return true;
	}

	/**
	 * @return true when a discontinuity followed the record at that index
	 */
	public boolean isDataDiscontinuity(int index)
	{
		return index >= 0 && index < count() && discontinuities.contains(sourceIndex(index));
	}

	/**
	 * Takes the filter and sort asked for and builds the records shown from them.
	 * @param span the progress at the end of the work, of 1000
	 * @return false when cancelled: the filter, sort and records shown stay as they were
	 */
	private boolean select(FilterSortInfo newInfo, IProgress progress, int span)
	{
		FilterSortInfo oldInfo = info;
		ExpressionParser oldFilter = filter;
		int oldSortField = sortField;
		boolean oldAscending = ascending;
		ArrayList<Integer> oldRows = rows;
		ArrayList<Comparable<?>> oldKeys = keys;
		info = newInfo;
		filter = null;
		sortField = -1;
		ascending = newInfo == null || newInfo.ascending;
		if (newInfo != null && fmt != null)
		{
			try
			{
				if (newInfo.filterExpression != null && !newInfo.filterExpression.trim().isEmpty())
				{
					filter = new ExpressionParser();
					filter.setExpression(newInfo.filterExpression);
					filter.parseExpression(fmt, getDataModel());
				}
				if (newInfo.sortField != null && !newInfo.sortField.isEmpty())
					sortField = fmt.findField(newInfo.sortField);
			}
			catch (Exception e)
			{
				Logger.warn("Filter or sort field not applied: " + e.getMessage());
				filter = null;
				sortField = -1;
			}
		}
		rows = (filter == null && sortField < 0) ? null : new ArrayList<Integer>();
		keys = sortField < 0 ? null : new ArrayList<Comparable<?>>();
		if (rows == null || source == null)
			return true;
		try
		{
			IDataField[] record = fmt.createRecord();
			int n = source.count();
			long reported = -1;
			for (int i = 0; i < n; i++)
			{
				long worked = (long) i * span / n;
				if (progress != null && worked != reported)
				{
					reported = worked;
					if (!progress.canContinue(worked, 1000) || progress.isCancelled())
					{
						info = oldInfo;
						filter = oldFilter;
						sortField = oldSortField;
						ascending = oldAscending;
						rows = oldRows;
						keys = oldKeys;
						return false;
					}
				}
				source.getRecord(i, record);
				add(record, i, false);
			}
		}
		catch (IllegalAccessException | InstantiationException e)
		{
			Logger.error("Creating a record failed.", e);
		}
		if (keys != null)
			sortRows();
		if (progress != null)
			progress.canContinue(span, 1000);
		return true;
	}

	/**
	 * Shows the wrapped buffer's record at that index if it matches the filter:
	 * in its sorted place when inPlace is true, else last.
	 * @return where it is shown, or -1
	 */
	private int add(IDataField[] record, int index, boolean inPlace)
	{
		if (filter != null && !filter.evaluate(record))
			return -1;
		Comparable<?> key = keys == null ? null : ExpressionParser.valueOf(record[sortField]);
		int lo = rows.size();
		if (keys != null && inPlace)
		{
			lo = 0;
			int hi = rows.size();
			while (lo < hi)
			{
				int mid = (lo + hi) >>> 1;
				if (compareKeys(keys.get(mid), key) <= 0)
					lo = mid + 1;
				else
					hi = mid;
			}
		}
		rows.add(lo, index);
		if (keys != null)
			keys.add(lo, key);
		return lo;
	}

	/**
	 * Sorts the records shown by their keys; records with equal keys keep their order.
	 */
	private void sortRows()
	{
		Integer[] order = new Integer[rows.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		Arrays.sort(order, (a, b) -> compareKeys(keys.get(a), keys.get(b)));
		ArrayList<Integer> sortedRows = new ArrayList<Integer>(order.length);
		ArrayList<Comparable<?>> sortedKeys = new ArrayList<Comparable<?>>(order.length);
		for (int i : order)
		{
			sortedRows.add(rows.get(i));
			sortedKeys.add(keys.get(i));
		}
		rows = sortedRows;
		keys = sortedKeys;
	}

	/**
	 * Orders two sort keys as asked, records with no value first.
	 */
	private int compareKeys(Object a, Object b)
	{
		int c = a == null ? (b == null ? 0 : -1) : (b == null ? 1 : ExpressionParser.compare(a, b));
		return ascending ? c : -c;
	}

	private void onSourceUpdate(Object record, int index, int hint)
	{
		if (hint == 3)
		{
			TreeSet<Integer> moved = new TreeSet<Integer>();
			for (int d : discontinuities)
			{
				if (d != index)
					moved.add(d > index ? d - 1 : d);
			}
			discontinuities.clear();
			discontinuities.addAll(moved);
		}
		if (rows == null)
		{
			fireUpdateEvent(record, index, hint);
			return;
		}
		if (hint == 2)
		{
			// in records-block mode one update comes a block, its index just past the block
			int first = index;
			if (source instanceof CircularBuffer && ((CircularBuffer) source).getRecordsBlockMode())
				first = index - ((CircularBuffer) source).getRecordsPerBlock();
			for (int i = first; i <= index && i < source.count(); i++)
			{
				IDataField[] rec = (i == index) ? (IDataField[]) record : readRecord(source, i);
				int at = add(rec, i, true);
				if (at >= 0)
					fireUpdateEvent(rec, at, 2);
			}
		}
		else if (hint == 3)
		{
			int at = rows.indexOf(index);
			if (at >= 0)
			{
				rows.remove(at);
				if (keys != null)
					keys.remove(at);
			}
			for (int i = 0; i < rows.size(); i++)
			{
				if (rows.get(i) > index)
					rows.set(i, rows.get(i) - 1);
			}
			if (at >= 0)
				fireUpdateEvent(record, at, 3);
		}
		else
		{
			select(info, null, 0);
			fireUpdateEvent(record, -1, hint);
		}
	}

	private int sourceIndex(int index)
	{
		return rows == null ? index : rows.get(index);
	}

	@Override
	public int count()
	{
		if (source == null)
			return 0;
		return rows == null ? source.count() : rows.size();
	}

	@Override
	public void getRecord(int index, IDataField[] record)
	{
		source.getRecord(sourceIndex(index), record);
	}

	@Override
	public DataModel getDataModel()
	{
		return source == null ? null : source.getDataModel();
	}

	@Override
	public IMetadataProvider getMetadataProvider()
	{
		return source == null ? null : source.getMetadataProvider();
	}

	/**
	 * The decorator takes no records of its own: they come from the buffer it wraps.
	 */
	@Override
	public void processInput(IDataField[] data)
	{
	}

	/**
	 * Forgets the records shown and the discontinuities, and tells the listeners:
	 * the wrapped buffer was emptied.
	 */
	@Override
	public void reset()
	{
		if (rows != null)
			rows.clear();
		if (keys != null)
			keys.clear();
		discontinuities.clear();
		fireResetEvent();
	}
}
