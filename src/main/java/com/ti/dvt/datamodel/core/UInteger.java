/*
 * Unsigned 32-bit field: setLong keeps the low 32 bits, so -1 stores 4294967295, which compareTo
 * orders as that value.
 */
package com.ti.dvt.datamodel.core;

/**
 * An unsigned 32-bit field.
 */
@SuppressWarnings("serial")
public class UInteger extends Integral implements Comparable<UInteger>
{
	public UInteger()
	{
		super(0xFFFFFFFFL);
	}

	public UInteger(long value)
	{
		this();
		setLong(value);
	}

	@Override
	public int compareTo(UInteger other)
	{
		return Long.compare(value, other.value);
	}
}
