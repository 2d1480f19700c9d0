package com.ti.dvt.datamodel.core;

import java.nio.ByteBuffer;

/**
 * Common storage of the integral fields: a value held in a long and cut to the
 * field's width by a mask (-1 for the full 64 bits).
 */
@SuppressWarnings("serial")
abstract class Integral extends Numeric
{
	protected long value;
	private final long mask;

	Integral(long mask)
	{
		this.mask = mask;
	}

	/**
	 * Sets the value, cut to the field's width, and makes the field valid.
	 */
	public void setLong(long value)
	{
		this.value = value & mask;
		valid = true;
	}

	@Override
	public long longValue()
	{
		return value;
	}

	@Override
	public double doubleValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return valid ? Long.toString(value) : "";
	}

	@Override
	public int storageSize()
	{
		return 9;
	}

	@Override
	public void write(ByteBuffer out)
	{
		out.put((byte) (valid ? 1 : 0));
		out.putLong(value);
	}

	@Override
	public void read(ByteBuffer in)
	{
		valid = in.get() != 0;
		value = in.getLong();
	}
}
