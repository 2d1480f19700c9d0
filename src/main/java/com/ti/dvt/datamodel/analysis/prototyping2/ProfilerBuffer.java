package com.ti.dvt.datamodel.analysis.prototyping2;

import java.util.ArrayList;
import java.util.HashMap;

import com.ti.dvt.datamodel.core.Buffer;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.ui.Logger;

/**
 * A buffer whose records are computed, when read, from the live profiler
 * tree its input refers to through a DataFieldFSM field. Subclasses give the
 * record of each reference; the references come from the visible nodes of
 * the tree.
 */
public abstract class ProfilerBuffer extends Buffer implements IBuffer.IProxyBuffer
{
	/** the format of the input */
	protected IChannelDescriptor inputFmt = null;
	/** the index of the input's DataFieldFSM field, -1 when it has none */
	protected int idxProfilerField = -1;
	/** the node of the tree the records are computed from */
	protected ProfilerFSM fsmProfiler = null;
	/** the visible nodes below and including fsmProfiler, parents first, as of the latest count() */
	protected ArrayList<ExecNode> nodeList = null;
	private final HashMap<Integer, IDataField[]> clients = new HashMap<Integer, IDataField[]>();
	private int nextClient = 0;

	/**
	 * @return the reference to the record at that index, null when there is none
	 */
	public abstract Object getReferenceToRecord(int index);

	/**
	 * Fills the record with the one the reference stands for.
	 */
	public abstract void getRecord(Object ref, IDataField[] record);

	public abstract IDataField getField(Object ref, int field);

	/**
	 * Takes the input's format and finds its DataFieldFSM field; the subclass sets the buffer's own format.
	 */
	@Override
	public void configure(IChannelDescriptor newFmt) throws DataModel.ConfigurationException
	{
		inputFmt = newFmt;
		idxProfilerField = -1;
		for (int i = 0; newFmt != null && i < newFmt.fieldCount(); i++)
		{
			if (DataFieldFSM.class.isAssignableFrom(newFmt.fieldType(i)))
			{
				idxProfilerField = i;
				break;
			}
		}
	}

	/**
	 * Lists the visible nodes of the tree anew.
	 * @return their number
	 */
	@Override
	public int count()
	{
		if (fsmProfiler == null)
		{
			nodeList = null;
			return 0;
		}
		nodeList = new ArrayList<ExecNode>();
		addVisible(fsmProfiler);
		return nodeList.size();
	}

	private void addVisible(ExecNode node)
	{
		if (node.isVisible())
			nodeList.add(node);
		for (ExecNode child : node.getChildren())
			addVisible(child);
	}

	@Override
	public void getRecord(int index, IDataField[] record)
	{
		getRecord(getReferenceToRecord(index), record);
	}

	@Override
	public IDataField getField(int record, int field)
	{
		return getField(getReferenceToRecord(record), field);
	}

	/**
	 * Gives the client a record of the buffer's format of its own.
	 */
	@Override
	public int registerClient(String name, String[] fields, Object client)
	{
		int id = nextClient++;
		clients.put(id, null);
		return id;
	}

	@Override
	public void unregisterClient(int client)
	{
		clients.remove(client);
	}

	/**
	 * @return the client's record filled with the record at that index, null when the client is unknown
	 */
	@Override
	public Object getReferenceToRecord(int index, int client)
	{
		if (!clients.containsKey(client))
			return null;
		IDataField[] record = clients.get(client);
		if (record == null || record.length != fmt.fieldCount())
		{
			try
			{
				record = fmt.createRecord();
			}
			catch (IllegalAccessException | InstantiationException e)
			{
				Logger.error("Creating a record failed.", e);
				return null;
			}
			clients.put(client, record);
		}
		getRecord(index, record);
		return record;
	}

	@Override
	public void processDiscontinuity(String msg)
	{
		onDiscontinuity(msg);
		super.processDiscontinuity(msg);
	}

	/**
	 * Called at a discontinuity of the input, before the listeners are told of it.
	 */
	public void onDiscontinuity(String msg)
	{
	}

	/**
	 * Forgets the tree and tells the listeners.
	 */
	@Override
	public void reset()
	{
		fsmProfiler = null;
		nodeList = null;
		fireResetEvent();
	}
}
