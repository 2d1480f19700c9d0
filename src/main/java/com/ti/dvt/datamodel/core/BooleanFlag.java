package com.ti.dvt.datamodel.core;

import java.nio.ByteBuffer;

/**
 * A true/false field; it is invalid, and prints as "", while it holds no value.
 */
public class BooleanFlag implements IDataField
{
	/** the value; null while the field holds none */
	protected Boolean state;

	public boolean isValid()
	{
		return state != null;
	}

	@Override
	public String toString()
	{
		return state == null ? "" : state.toString();
	}

	@Override
	public int storageSize()
	{
		return 1;
	}

	@Override
	public void write(ByteBuffer out)
	{
		out.put((byte) (state == null ? -1 : state ? 1 : 0));
	}

	@Override
	public void read(ByteBuffer in)
	{
		byte b = in.get();
		state = b < 0 ? null : Boolean.valueOf(b == 1);
	}
}
