package com.ti.dvt.datamodel.core;

import java.nio.ByteBuffer;

/**
 * A double precision floating point field.
 */
@SuppressWarnings("serial")
public class FloatingPoint extends Numeric
{
	private double value;

	public FloatingPoint()
	{
	}

	public FloatingPoint(double value)
	{
		assign(value);
	}

	/**
	 * Sets the value and makes the field valid.
	 */
	public void assign(double value)
	{
		this.value = value;
		valid = true;
	}

	@Override
	public double doubleValue()
	{
		return value;
	}

	@Override
	public long longValue()
	{
		return (long) value;
	}

	@Override
	public String toString()
	{
		return valid ? Double.toString(value) : "";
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
		out.putDouble(value);
	}

	@Override
	public void read(ByteBuffer in)
	{
		valid = in.get() != 0;
		value = in.getDouble();
	}
}
