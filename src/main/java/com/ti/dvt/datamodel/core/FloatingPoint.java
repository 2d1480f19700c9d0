/*
 * A double field that Numeric writes as a valid flag plus the value's raw 64 bits; it prints empty
 * until assigned.
 */
package com.ti.dvt.datamodel.core;

/**
 * A double precision floating point field.
 */
@SuppressWarnings("serial")
public class FloatingPoint extends Numeric
{
	private double value;

	/**
	 * Starts invalid until assign is called.
	 */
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
		// Truncates toward zero: -2.9 gives -2.
		return (long) value;
	}

	@Override
	public String toString()
	{
		return valid ? Double.toString(value) : "";
	}

	@Override
	protected long bits()
	{
		return Double.doubleToRawLongBits(value);
	}

	@Override
	protected void setBits(long bits)
	{
		value = Double.longBitsToDouble(bits);
	}
}
