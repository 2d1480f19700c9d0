/*
 * Unsigned 8-bit field: setLong keeps the low bits, so 300 stores 44.
 */
package com.ti.dvt.datamodel.core;

/**
 * A unsigned 8-bit field.
 */
@SuppressWarnings("serial")
public class UByte extends Integral
{
	public UByte()
	{
		super(0xFFL);
	}

	public UByte(long value)
	{
		this();
		setLong(value);
	}
}
