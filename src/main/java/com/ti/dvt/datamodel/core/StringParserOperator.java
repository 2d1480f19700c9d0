package com.ti.dvt.datamodel.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The type names under which field values are written as text and read back:
 * each names one field class. A CSV export writes them into its header, so
 * that a reader knows which field class each column takes.
 */
public class StringParserOperator
{
	/**
	 * What a type name stands for.
	 */
	public static class TypeInfo
	{
		/** the field class that holds a value of this type */
		public final Class<? extends IDataField> type;

		TypeInfo(Class<? extends IDataField> type)
		{
			this.type = type;
		}
	}

	/** type name -> the type it stands for */
	public static final Map<String, TypeInfo> TypeMap = new LinkedHashMap<String, TypeInfo>();

	/** field class -> the type name an export writes for it */
	public static final Map<Class<?>, String> ExportTypeMap = new HashMap<Class<?>, String>();

	static
	{
		add("uint64", ULong.class);
		add("uint32", UInteger.class);
		add("uint16", UShort.class);
		add("uint8", UByte.class);
		add("int64", LongInt.class);
		add("double", FloatingPoint.class);
		add("string", Label.class);
		add("boolean", BooleanFlag.class);
		add("onoff", OnOffFlag.class);
	}

	private static void add(String name, Class<? extends IDataField> type)
	{
		TypeMap.put(name, new TypeInfo(type));
		ExportTypeMap.put(type, name);
	}
}
