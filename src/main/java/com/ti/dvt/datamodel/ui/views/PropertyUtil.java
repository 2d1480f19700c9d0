package com.ti.dvt.datamodel.ui.views;

import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Reads and writes a view's properties by path: "A:B:C" is the property C of
 * the property source that is the value of B, itself the value of A in the
 * given source. Each name is a property id.
 */
public class PropertyUtil
{
	/**
	 * @return the value at the path, or null when the path leads nowhere
	 */
	public static Object Get(IPropertySource source, String path)
	{
		Object value = source;
		for (String name : path.split(":"))
		{
			if (!(value instanceof IPropertySource))
				return null;
			value = ((IPropertySource) value).getPropertyValue(name);
		}
		return value;
	}

	/**
	 * Sets the value at the path, when the path leads to a property source.
	 */
	public static void Set(IPropertySource source, String path, Object value)
	{
		int last = path.lastIndexOf(':');
		Object parent = last < 0 ? source : Get(source, path.substring(0, last));
		if (parent instanceof IPropertySource)
			((IPropertySource) parent).setPropertyValue(path.substring(last + 1), value);
	}

	/**
	 * @return true when the whole name matches the regular expression; a null or
	 * empty pattern matches every name
	 */
	public static boolean Match(String name, String pattern)
	{
		return pattern == null || pattern.isEmpty() || name.matches(pattern);
	}
}
