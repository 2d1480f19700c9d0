package com.ti.dvt.datamodel.core;

import java.nio.ByteBuffer;

/**
 * A field of a record. A record is an array of fields, created by
 * {@link IChannelDescriptor#createRecord()}. A field can store its value into
 * a byte buffer and restore it from there, which is how buffers page records
 * to disk.
 */
public interface IDataField
{
	/**
	 * @return the number of bytes {@link #write(ByteBuffer)} takes for the current value
	 */
	int storageSize();

	/**
	 * Writes the value (and whether it is valid) at the buffer's position.
	 */
	void write(ByteBuffer out);

	/**
	 * Restores a value written by {@link #write(ByteBuffer)} from the buffer's position.
	 */
	void read(ByteBuffer in);
}
