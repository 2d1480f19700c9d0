package com.ti.dvt.datamodel.ui;

/**
 * What a property sheet offers for a property: the values it may take.
 */
public class PropertyInfo
{
	public final String[] values;

	public PropertyInfo(String[] values)
	{
		this.values = values;
	}
}
