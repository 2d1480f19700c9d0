package com.ti.dvt.datamodel.analysis.prototyping2;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import com.ti.dvt.datamodel.core.ChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;

/**
 * Builds a channel and a record from an object whose public IDataField
 * fields are the record's fields.
 */
public class RecordBuilder
{
	/**
	 * A channel and a record made of the very field objects of an object:
	 * setting those fields sets the record.
	 */
	public static class Record
	{
		public final ChannelDescriptor cd;
		private final IDataField[] fields;

		Record(ChannelDescriptor cd, IDataField[] fields)
		{
			this.cd = cd;
			this.fields = fields;
		}

		public IDataField[] getFields()
		{
			return fields;
		}
	}

	/**
	 * @return a channel of that name with a field for each public IDataField
	 * field of the object (named after it, in declaration order), and a record
	 * holding those field objects
	 */
	public static Record buildRecordByObj(String channelName, Object obj)
	{
		ChannelDescriptor cd = new ChannelDescriptor(channelName);
		ArrayList<IDataField> fields = new ArrayList<IDataField>();
		for (Field field : obj.getClass().getDeclaredFields())
		{
			int modifiers = field.getModifiers();
			if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers) || !IDataField.class.isAssignableFrom(field.getType()))
				continue;
			try
			{
				IDataField value = (IDataField) field.get(obj);
				cd.addField(field.getName(), value.getClass());
				fields.add(value);
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return new Record(cd, fields.toArray(new IDataField[fields.size()]));
	}
}
