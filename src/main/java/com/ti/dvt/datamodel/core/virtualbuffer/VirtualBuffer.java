package com.ti.dvt.datamodel.core.virtualbuffer;

import com.ti.dvt.datamodel.core.Buffer;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.ui.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A buffer that keeps its records on disk: the field values of each record are
 * written one after the other into the memory-mapped pages of a
 * {@link MultiPagefileBuffer}, and the position of each record into a
 * {@link FileIndexTable}, so that any record can be read back by its index.
 */
public class VirtualBuffer extends Buffer
{
	private final MultiPagefileBuffer pages = new MultiPagefileBuffer();

	/** the positions of the records; created with the first record */
	private IndexTable index;

	/** where the next record's block is searched from: the end of the last record */
	private long nextPosition = 0;

	/**
	 * Takes the format of the records to come; records kept in another format are dropped first.
	 */
	@Override
	public void configure(IChannelDescriptor fmt) throws DataModel.ConfigurationException
	{
		if (count() > 0)
		{
			clear();
		}
		super.configure(fmt);
	}

	/**
	 * Makes the buffer a part of that model; null leaves it outside any model.
	 */
	public void configure(DataModel model)
	{
		this.model = model;
	}

	/**
	 * Appends the record and tells the listeners (update hint 2, at its index).
	 */
	@Override
	public synchronized void processInput(IDataField[] data)
	{
		int size = storageSize(data);
		long position;
		try
		{
			if (index == null)
			{
				index = new FileIndexTable();
			}
			position = pages.allocateBlock(nextPosition, size);
		}
		catch (IOException e)
		{
			Logger.error("Storing a record of " + getName() + " failed.", e);
			return;
		}
		transfer(position, data, true);
		nextPosition = position + size;
		index.add(position);
		fireUpdateEvent(data, index.entries() - 1, 2);
	}

	@Override
	public synchronized int count()
	{
		return index == null ? 0 : index.entries();
	}

	/**
	 * Fills the record with the stored record at that index; a record not (yet)
	 * held is left as it is.
	 */
	@Override
	public synchronized void getRecord(int recordIndex, IDataField[] record)
	{
		if (recordIndex < 0 || recordIndex >= count())
		{
			return;
		}
		transfer(index.get(recordIndex), record, false);
	}

	/**
	 * Writes the record's fields into the page at that position, or reads them from there.
	 */
	private void transfer(long position, IDataField[] record, boolean write)
	{
		Pagefile pagefile = pages.getPagefile(position);
		pagefile.acquireAccessLock();
		try
		{
			ByteBuffer page = pagefile.getMappedByteBuffer().duplicate();
			page.position(pages.getLocalIndex(position));
			for (IDataField field : record)
			{
				if (write)
				{
					field.write(page);
				}
				else
				{
					field.read(page);
				}
			}
		}
		finally
		{
			pagefile.releaseAccessLock();
		}
	}

	/**
	 * Drops every record, with their pages and index, and tells the listeners.
	 */
	public synchronized void clear()
	{
		pages.clear();
		if (index != null)
		{
			index.delete();
			index = null;
		}
		nextPosition = 0;
		fireResetEvent();
	}

	/**
	 * Drops every record.
	 */
	@Override
	public void reset()
	{
		clear();
	}
}
