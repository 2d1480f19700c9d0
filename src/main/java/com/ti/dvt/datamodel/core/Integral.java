package com.ti.dvt.datamodel.core;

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
	protected long bits()
	{
		return value;
	}

	@Override
	protected void setBits(long bits)
	{
		value = bits;
	}
}
