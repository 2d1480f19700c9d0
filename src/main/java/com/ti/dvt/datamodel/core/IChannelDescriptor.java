package com.ti.dvt.datamodel.core;

/**
 * Describes the records of a channel: its name, and the name, type and
 * display format of each field.
 */
public interface IChannelDescriptor
{
	/**
	 * How a field is meant to be shown; the names start with the matching
	 * format constants of the view layer.
	 */
	enum DisplayFormat
	{
		Dec, Hex, Bin, Sci
	}

	String name();

	int fieldCount();

	String fieldName(int index);

	Class<IDataField> fieldType(int index);

	/**
	 * @return the index of the field with that name
	 * @throws NoSuchFieldException when no field has that name
	 */
	int findField(String name) throws NoSuchFieldException;

	/**
	 * @return the display format of the field, or null when none was set
	 */
	DisplayFormat getDisplayFormat(int index);

	/**
	 * Appends a field of the given type.
	 */
	void addField(String fieldName, Class<? extends IDataField> type);

	void setDisplayFormat(DisplayFormat format, int index);

	/**
	 * @return a new record: one new field of each field's type
	 */
	IDataField[] createRecord() throws IllegalAccessException, InstantiationException;
}
