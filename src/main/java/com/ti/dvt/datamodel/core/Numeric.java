package com.ti.dvt.datamodel.core;

import java.nio.ByteBuffer;

/**
 * Base of the numeric fields. A new field is uninitialized (invalid) until a
 * value is set; an invalid field prints as "".
 */
@SuppressWarnings("serial")
public abstract class Numeric extends Number implements IDataField
{
	/** true once a value was set */
	protected boolean valid = false;

	/**
	 * @return true when the field holds a value
	 */
	public boolean isValidNumber()
	{
		return valid;
	}

	/**
	 * Marks the field as holding no value.
	 */
	public void setUninitialized()
	{
		valid = false;
	}

	@Override
	public int intValue()
	{
		return (int) longValue();
	}

	@Override
	public float floatValue()
	{
		return (float) doubleValue();
	}

	/**
	 * @return the 64 bits the value is stored as
	 */
	protected abstract long bits();

	/**
	 * Restores the value from the 64 bits it was stored as.
	 */
	protected abstract void setBits(long bits);

	@Override
	public int storageSize()
	{
		return 9;
	}

	/**
	 * Writes whether the field is valid, then the value's bits.
	 */
	@Override
	public void write(ByteBuffer out)
	{
		out.put((byte) (valid ? 1 : 0));
		out.putLong(bits());
	}

	@Override
	public void read(ByteBuffer in)
	{
		valid = in.get() != 0;
		setBits(in.getLong());
	}
}
