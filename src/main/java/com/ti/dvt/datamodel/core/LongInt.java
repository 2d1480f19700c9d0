/*
 * Signed 64-bit field; mask -1 keeps every bit setLong is given.
 */
package com.ti.dvt.datamodel.core;

/**
 * A signed 64-bit field.
 */
@SuppressWarnings("serial")
public class LongInt extends Integral
{
	public LongInt()
	{
		super(-1L);
	}

	public LongInt(long value)
	{
		this();
		setLong(value);
	}
}
