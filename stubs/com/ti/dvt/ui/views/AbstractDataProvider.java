/*
 * Stand-in for the DVT view layer's AbstractDataProvider (com.ti.dvt.ui.views,
 * not available here): the base of the data providers.
 */
package com.ti.dvt.ui.views;

import com.ti.dvt.ui.units.UnitConversion;

/**
 * Base of the data providers: the field index check, and the presentation of
 * single values and of an input's status and progress.
 */
public abstract class AbstractDataProvider implements IDataProvider
{
	/**
	 * @return true when the index can name a field (it is not negative)
	 */
	public static boolean isValidFieldIndex(int fieldIndex)
	{
		return fieldIndex >= 0;
	}

	/**
	 * @return the field's value as a Long or a non-empty String, or null when it has none
	 */
	public abstract Object convertToLongOrString(Object dataField);

	/**
	 * @return the value formatted by the format specifier
	 */
	public abstract String format(Object val, Object fmt) throws UnitConversion.ConversionException;

	public abstract String getStatusText(Object input);

	public abstract String getStatusIcon(Object input);

	public abstract boolean getStatusVisible(Object input);

	public abstract String getStatusDetailedText(Object input);

	/**
	 * @return the progress value, or -1 when there is none
	 */
	public abstract int getProgressValue(Object input);

	public abstract String getProgressText(Object input);

	public abstract boolean getProgressVisible(Object input);
}
