/*
 * Unsigned 16-bit field: setLong keeps the low bits, so 70000 stores 4464.
 */
package com.ti.dvt.datamodel.core;

/**
 * A unsigned 16-bit field.
 */
@SuppressWarnings("serial")
public class UShort extends Integral
{
	public UShort()
	{
		super(0xFFFFL);
	}

	public UShort(long value)
	{
		this();
		setLong(value);
	}
}
