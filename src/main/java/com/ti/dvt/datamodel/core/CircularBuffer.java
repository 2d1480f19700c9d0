package com.ti.dvt.datamodel.core;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A buffer that keeps the latest records in memory: a ring of a fixed
 * capacity, where a new record drops the oldest one when the ring is full
 * (update hint 3, index 0). In records-block mode the records arrive in blocks
 * of a fixed size, and one update (hint 2) is fired per complete block, its
 * index just past the block; otherwise one per record, at its index.
 */
public class CircularBuffer extends Buffer
{
	private final byte[][] ring;
	private final int recordsPerBlock;
	/** the position in the ring of the oldest record */
	private int head = 0;
	private int count = 0;
	/** the records of the block under way */
	private int inBlock = 0;

	/**
	 * @param capacity the number of records kept
	 * @param recordsPerBlock the size of the blocks the records arrive in, or 0
	 * when they arrive one by one
	 */
	public CircularBuffer(int capacity, int recordsPerBlock)
	{
		ring = new byte[capacity][];
		this.recordsPerBlock = recordsPerBlock;
	}

	public boolean getRecordsBlockMode()
	{
		return recordsPerBlock > 0;
	}

	public int getRecordsPerBlock()
	{
		return recordsPerBlock;
	}

	/**
	 * Drops the records of another format, then takes the new one.
	 */
	@Override
	public void configure(IChannelDescriptor fmt) throws DataModel.ConfigurationException
	{
		reset();
		super.configure(fmt);
	}

	@Override
	public synchronized void processInput(IDataField[] data)
	{
		if (count == ring.length)
			dropOldest();
		ByteBuffer stored = ByteBuffer.allocate(storageSize(data));
		for (IDataField field : data)
			field.write(stored);
		ring[(head + count) % ring.length] = stored.array();
		count++;
		if (!getRecordsBlockMode())
			fireUpdateEvent(data, count - 1, 2);
		else if (++inBlock == recordsPerBlock)
		{
			inBlock = 0;
			fireUpdateEvent(data, count, 2);
		}
	}

	/**
	 * Drops the oldest record and tells the listeners, with that record.
	 */
	private void dropOldest()
	{
		IDataField[] dropped = readRecord(this, 0);
		head = (head + 1) % ring.length;
		count--;
		fireUpdateEvent(dropped, 0, 3);
	}

	@Override
	public synchronized int count()
	{
		return count;
	}

	/**
	 * Fills the record with the record at that index, 0 being the oldest kept;
	 * an index not held leaves it as it is.
	 */
	@Override
	public synchronized void getRecord(int index, IDataField[] record)
	{
		if (index < 0 || index >= count)
			return;
		ByteBuffer stored = ByteBuffer.wrap(ring[(head + index) % ring.length]);
		for (IDataField field : record)
			field.read(stored);
	}

	/**
	 * Drops every record and tells the listeners.
	 */
	@Override
	public synchronized void reset()
	{
		head = 0;
		count = 0;
		inBlock = 0;
		Arrays.fill(ring, null);
		fireResetEvent();
	}
}
