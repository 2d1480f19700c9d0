package com.ti.dvt.datamodel.core;

import java.util.concurrent.CopyOnWriteArrayList;

import com.ti.dvt.datamodel.metadata.IMetadata;
import com.ti.dvt.datamodel.metadata.IMetadataProvider;
import com.ti.dvt.datamodel.metadata.IViewProgressReport;
import com.ti.dvt.datamodel.metadata.IViewStatusReport;
import com.ti.dvt.datamodel.ui.Logger;

/**
 * Base of the buffers: a buffer is a processor with one input, so that a
 * processor output can feed it. It keeps the format, the listeners and the
 * latest status and progress metadata it received.
 */
public abstract class Buffer extends Decoder implements IBuffer, IMetadataProvider
{
	protected IChannelDescriptor fmt;
	private final CopyOnWriteArrayList<INewFormatEvent> newFormatListeners = new CopyOnWriteArrayList<INewFormatEvent>();
	private final CopyOnWriteArrayList<IUpdateEvent> updateListeners = new CopyOnWriteArrayList<IUpdateEvent>();
	private final CopyOnWriteArrayList<IDiscontinuityEvent> discontinuityListeners = new CopyOnWriteArrayList<IDiscontinuityEvent>();
	private final CopyOnWriteArrayList<IResetEvent> resetListeners = new CopyOnWriteArrayList<IResetEvent>();
	private IViewStatusReport statusReport;
	private IViewProgressReport progressReport;

	/**
	 * Takes the format and tells the listeners of it.
	 */
	@Override
	public void configure(IChannelDescriptor fmt) throws DataModel.ConfigurationException
	{
		this.fmt = fmt;
		fireNewFormatEvent();
	}

	@Override
	public void processDiscontinuity(String msg)
	{
		fireDiscontinuityEvent(msg);
	}

	/**
	 * Keeps the latest status and progress reports, and passes the metadata on.
	 */
	@Override
	public void processMetadata(IMetadata metadata)
	{
		if (metadata instanceof IViewStatusReport)
			statusReport = (IViewStatusReport) metadata;
		if (metadata instanceof IViewProgressReport)
			progressReport = (IViewProgressReport) metadata;
		super.processMetadata(metadata);
	}

	@Override
	public IChannelDescriptor getFormat()
	{
		return fmt;
	}

	/**
	 * Reads the record into a new record and returns the field, null past the record's fields.
	 */
	@Override
	public IDataField getField(int record, int field)
	{
		IDataField[] rec = readRecord(this, record);
		return rec == null || field >= rec.length ? null : rec[field];
	}

	/**
	 * @return the number of bytes the record's fields take when written
	 */
	protected static int storageSize(IDataField[] record)
	{
		int size = 0;
		for (IDataField field : record)
			size += field.storageSize();
		return size;
	}

	/**
	 * @return a new record filled with the buffer's record at that index, or
	 * null when no record can be created
	 */
	protected static IDataField[] readRecord(IBuffer buffer, int index)
	{
		try
		{
			IDataField[] record = buffer.getFormat().createRecord();
			buffer.getRecord(index, record);
			return record;
		}
		catch (IllegalAccessException | InstantiationException e)
		{
			Logger.error("Creating a record failed.", e);
			return null;
		}
	}

	@Override
	public boolean isBufferType(Class<?> type)
	{
		return type.isInstance(this);
	}

	@Override
	public DataModel getDataModel()
	{
		return model;
	}

	@Override
	public IMetadataProvider getMetadataProvider()
	{
		return this;
	}

	@Override
	public IViewStatusReport getStatusReport()
	{
		return statusReport;
	}

	@Override
	public IViewProgressReport getProgressReport()
	{
		return progressReport;
	}

	protected void fireNewFormatEvent()
	{
		for (INewFormatEvent listener : newFormatListeners)
			listener.onNewFormat(fmt);
	}

	protected void fireUpdateEvent(Object record, int index, int hint)
	{
		for (IUpdateEvent listener : updateListeners)
			listener.onUpdate(record, index, hint);
	}

	protected void fireDiscontinuityEvent(String msg)
	{
		for (IDiscontinuityEvent listener : discontinuityListeners)
			listener.onDiscontinuity(msg);
	}

	protected void fireResetEvent()
	{
		for (IResetEvent listener : resetListeners)
			listener.onReset();
	}

	@Override
	public void addNewFormatEventListener(INewFormatEvent listener)
	{
		newFormatListeners.addIfAbsent(listener);
	}

	@Override
	public void removeNewFormatEventListener(INewFormatEvent listener)
	{
		newFormatListeners.remove(listener);
	}

	@Override
	public void addUpdateEventListener(IUpdateEvent listener)
	{
		updateListeners.addIfAbsent(listener);
	}

	@Override
	public void removeUpdateEventListener(IUpdateEvent listener)
	{
		updateListeners.remove(listener);
	}

	@Override
	public void addDiscontinuityEventListener(IDiscontinuityEvent listener)
	{
		discontinuityListeners.addIfAbsent(listener);
	}

	@Override
	public void removeDiscontinuityEventListener(IDiscontinuityEvent listener)
	{
		discontinuityListeners.remove(listener);
	}

	@Override
	public void addResetEventListener(IResetEvent listener)
	{
		resetListeners.addIfAbsent(listener);
	}

	@Override
	public void removeResetEventListener(IResetEvent listener)
	{
		resetListeners.remove(listener);
	}
}
