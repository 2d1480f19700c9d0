package com.ti.dvt.datamodel.core;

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
}
