package com.ti.dvt.datamodel.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A graph of processors fed by its sources, with a lock for the readers of its
 * buffers and named objects that its processors share.
 */
public class DataModel
{
	/**
	 * A processor or buffer cannot take the configuration it was given.
	 */
	@SuppressWarnings("serial")
	public static class ConfigurationException extends Exception
	{
		public ConfigurationException(String message)
		{
			super(message);
		}
	}

	private final ReentrantLock lock = new ReentrantLock();
	private final ArrayList<IDataProcessor> sources = new ArrayList<IDataProcessor>();
	private final HashMap<String, Object> dataObjects = new HashMap<String, Object>();

	/**
	 * @return the directory where buffers keep their files
	 */
	public static String getTempDir()
	{
		return System.getProperty("java.io.tmpdir");
	}

	public void lock()
	{
		lock.lock();
	}

	public void unLock()
	{
		lock.unlock();
	}

	/**
	 * Adds a source, and makes every processor reachable from it, then and when
	 * connected later, a part of this model.
	 */
	public void addSource(IDataProcessor source)
	{
		sources.add(source);
		attach(source);
	}

	/**
	 * Makes the processor and every processor reachable from it a part of this model.
	 */
	void attach(IDataProcessor processor)
	{
		for (IDataProcessor p : reachable(processor))
		{
			if (p instanceof DataProcessor)
				((DataProcessor) p).model = this;
		}
	}

	/**
	 * @return the processors whose outputs feed the node
	 */
	public ArrayList<IDataProcessor> getParents(IDataProcessor node)
	{
		ArrayList<IDataProcessor> parents = new ArrayList<IDataProcessor>();
		for (IDataProcessor p : getDataProcessors(null, IDataProcessor.class, true))
		{
			if (children(p).contains(node))
				parents.add(p);
		}
		return parents;
	}

	/**
	 * @param filter the processor to search from, or null for the model's sources
	 * @param type the class of the processors asked for
	 * @param recursive true to search every processor reachable, false for the starting ones only
	 * @return the processors of that type, each once, the starting ones first
	 */
	public ArrayList<IDataProcessor> getDataProcessors(Object filter, Class<?> type, boolean recursive)
	{
		ArrayList<IDataProcessor> start = new ArrayList<IDataProcessor>();
		if (filter instanceof IDataProcessor)
			start.add((IDataProcessor) filter);
		else
			start.addAll(sources);
		LinkedHashSet<IDataProcessor> found = new LinkedHashSet<IDataProcessor>();
		for (IDataProcessor p : start)
		{
			if (recursive)
				found.addAll(reachable(p));
			else
				found.add(p);
		}
		ArrayList<IDataProcessor> result = new ArrayList<IDataProcessor>();
		for (IDataProcessor p : found)
		{
			if (type.isInstance(p))
				result.add(p);
		}
		return result;
	}

	public Object getDataObj(String name)
	{
		return dataObjects.get(name);
	}

	public void putDataObject(String name, Object obj)
	{
		dataObjects.put(name, obj);
	}

	private static LinkedHashSet<IDataProcessor> reachable(IDataProcessor from)
	{
		LinkedHashSet<IDataProcessor> seen = new LinkedHashSet<IDataProcessor>();
		ArrayList<IDataProcessor> todo = new ArrayList<IDataProcessor>();
		todo.add(from);
		while (!todo.isEmpty())
		{
			IDataProcessor p = todo.remove(todo.size() - 1);
			if (seen.add(p))
				todo.addAll(children(p));
		}
		return seen;
	}

	private static ArrayList<IDataProcessor> children(IDataProcessor p)
	{
		ArrayList<IDataProcessor> children = new ArrayList<IDataProcessor>();
		if (p instanceof DataProcessor)
		{
			for (DataProcessor.Output output : ((DataProcessor) p).outputs)
			{
				if (output.getInput() != null && output.getInput().getDataProcessor() != null)
					children.add(output.getInput().getDataProcessor());
			}
		}
		return children;
	}
}
