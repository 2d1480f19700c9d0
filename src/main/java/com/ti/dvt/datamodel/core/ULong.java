/*
 * Unsigned 64-bit field; a negative long stands for its value plus 2^64.
 */
package com.ti.dvt.datamodel.core;

/**
 * An unsigned 64-bit field.
 */
@SuppressWarnings("serial")
public class ULong extends Integral
{
	public ULong()
	{
		super(-1L);
	}

	public ULong(long value)
	{
		this();
		setLong(value);
	}

	@Override
	public double doubleValue()
	{
		// Drops the sign bit, then adds 2^63 back: -1 gives about 1.8e19.
		double d = value & Long.MAX_VALUE;
		return value < 0 ? d + 0x1p63 : d;
	}

	@Override
	public String toString()
	{
		return valid ? Long.toUnsignedString(value) : "";
	}
}
