/*
 * Stand-in for the DVT view layer's IDataProvider (com.ti.dvt.ui.views, not
 * available here): what a view asks of the provider that presents its input.
 */
package com.ti.dvt.ui.views;

import com.ti.dvt.ui.units.UnitConversion;

/**
 * Presents an input (a buffer) to a view: its format, its records and their
 * fields, formatted for display, and the changes of the input.
 */
public interface IDataProvider
{
	/**
	 * Told of the changes of an input the view registered for.
	 */
	interface IDataListener
	{
		void onNewFormat(IFormat format);

		/**
		 * @param hint 1 the count changed, 2 a record was added at the index,
		 * 3 the record at the index was removed, 4 records were rewritten, 0 anything else
		 */
		void onUpdate(Object record, int index, int hint);

		void onDiscontinuity();

		void onReset();
	}

	/**
	 * The format of an input's records, as a view sees it.
	 */
	interface IFormat
	{
		/**
		 * @return the display format of the field (starting with one of the
		 * FmtUtil constants), or null when it has none
		 */
		String getDisplayFormat(int fieldIndex);
	}

	IFormat getFormat(Object input);

	void registerListener(Object input, IDataListener listener);

	void unregisterListener(Object input, IDataListener listener);

	boolean isInputSupported(Object input);

	int getItemCount(Object input);

	Object getDataField(Object input, int item, int fieldIndex);

	String getLabel(Object input, int item, int fieldIndex);

	boolean isDataDiscontinuity(Object input, int index);

	void getDataRecord(Object input, int item, Object[] record);

	boolean isFieldValid(Object dataField);

	double convertToDouble(Object dataField);

	String format(Number val, String fmt, String unit, IFormat format, int fieldIndex) throws UnitConversion.ConversionException;

	String format(long value, Object fmt) throws UnitConversion.ConversionException;

	String format(double value, double res, String fmt, String unit, IFormat format, int fieldIndex) throws UnitConversion.ConversionException;

	String format(double value, double res, Object fmt) throws UnitConversion.ConversionException;

	boolean isFloating(Object val);

	boolean isIntegral(Object val);

	IDataDecorator createDecorator();

	IFindService getFindService();
}
