/*
 * Describes a record format that is built by appending fields. Names, field types and display
 * formats sit in three lists that share one index, and these lists always grow together.
 * createRecord turns the type list into a fresh array with one new field object per column.
 */
package com.ti.dvt.datamodel.core;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * A channel descriptor built field by field.
 */
public class ChannelDescriptor implements IChannelDescriptor
{
	private final String name;
	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<Class<IDataField>> types = new ArrayList<Class<IDataField>>();
	private final ArrayList<DisplayFormat> formats = new ArrayList<DisplayFormat>();

	public ChannelDescriptor(String name)
	{
		this.name = name;
	}

	/**
	 * Appends a field of the given type.
	 */
	@SuppressWarnings("unchecked")
	public void addField(String fieldName, Class<? extends IDataField> type)
	{
		names.add(fieldName);
		types.add((Class<IDataField>) type);
		// A null placeholder keeps the formats list the same length as names, so setDisplayFormat
		// can later set it by index.
		formats.add(null);
	}

	public void setDisplayFormat(DisplayFormat format, int index)
	{
		formats.set(index, format);
	}

	@Override
	public String name()
	{
		return name;
	}

	@Override
	public int fieldCount()
	{
		return names.size();
	}

	@Override
	public String fieldName(int index)
	{
		return names.get(index);
	}

	@Override
	public Class<IDataField> fieldType(int index)
	{
		return types.get(index);
	}

	@Override
	public int findField(String fieldName) throws NoSuchFieldException
	{
		// indexOf gives the first match, so if two fields share a name, the earlier field wins.
		int index = names.indexOf(fieldName);
		if (index < 0)
			throw new NoSuchFieldException(fieldName);
		return index;
	}

	@Override
	public DisplayFormat getDisplayFormat(int index)
	{
		return formats.get(index);
	}

	@Override
	public IDataField[] createRecord() throws IllegalAccessException, InstantiationException
	{
		IDataField[] record = new IDataField[types.size()];
		for (int i = 0; i < record.length; i++)
		{
			try
			{
				// Each field type needs a no-argument constructor; if it has none, or the
				// constructor throws, the error surfaces as InstantiationException.
				record[i] = types.get(i).getDeclaredConstructor().newInstance();
			}
			catch (InvocationTargetException | NoSuchMethodException e)
			{
				throw new InstantiationException(types.get(i).getName() + ": " + e);
			}
		}
		return record;
	}
}
