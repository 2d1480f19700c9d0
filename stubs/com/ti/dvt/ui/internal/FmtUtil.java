/*
 * Stand-in for the DVT view layer's FmtUtil (com.ti.dvt.ui.internal, not
 * available here): formats values for display.
 */
package com.ti.dvt.ui.internal;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.IllegalFormatException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ti.dvt.ui.units.UnitConversion.ConversionException;
import com.ti.dvt.ui.views.IDataProvider.IFormat;

/**
 * Formats values for display. A format specifier starts with one of the forms
 * DEC, HEX, BIN or SCI; what follows it, if anything, is a printf pattern
 * (e.g. "Dec %5.2f", "Hex %08X"). A form alone prints the value in that form:
 * decimal, 0x-hexadecimal, 0b-binary or scientific. A specifier holding no
 * form and no pattern prints the value as it prints itself.
 */
public class FmtUtil
{
	public static final String DEC = "Dec";
	public static final String HEX = "Hex";
	public static final String BIN = "Bin";
	public static final String SCI = "Sci";

	private static final String[] FORMS = { DEC, HEX, BIN, SCI };

	/** a printf conversion; group 1 is its conversion character */
	private static final Pattern CONVERSION = Pattern.compile("%[-#+ 0,(]*\\d*(?:\\.\\d+)?([a-zA-Z%])");

	/**
	 * Formats the value by the specifier, or by the field's display format in
	 * the format when the specifier is null or empty, and appends the unit.
	 */
	public static String format(Number val, String fmt, String unit, IFormat format, int fieldIndex) throws ConversionException
	{
		String text = format(val, pick(fmt, format, fieldIndex));
		return (unit == null || unit.isEmpty()) ? text : text + " " + unit;
	}

	/**
	 * Formats the value by the specifier (a String, or an object whose
	 * toString() is one).
	 * @throws ConversionException when the pattern does not fit the value
	 */
	public static String format(Number val, Object fmt) throws ConversionException
	{
		String pattern = fmt == null ? "" : fmt.toString();
		for (String form : FORMS)
		{
			if (pattern.startsWith(form))
			{
				pattern = pattern.substring(form.length()).trim();
				if (pattern.isEmpty())
					return inForm(val, form);
				break;
			}
		}
		if (pattern.indexOf('%') < 0)
			return val.toString();
		return printf(val, pattern);
	}

	public static String format(long value, Object fmt) throws ConversionException
	{
		return format(Long.valueOf(value), fmt);
	}

	/**
	 * Formats the value; with no specifier or the DEC form alone, a positive
	 * resolution picks the number of decimals that show it.
	 */
	public static String format(double value, double res, String fmt, String unit, IFormat format, int fieldIndex) throws ConversionException
	{
		fmt = pick(fmt, format, fieldIndex);
		if (res > 0 && (fmt == null || fmt.trim().equals(DEC)))
			fmt = DEC + " %." + Math.max(0, (int) Math.ceil(-Math.log10(res) - 1e-9)) + "f";
		return format(Double.valueOf(value), fmt, unit, null, fieldIndex);
	}

	public static String format(double value, double res, Object fmt) throws ConversionException
	{
		return format(value, res, fmt == null ? null : fmt.toString(), null, null, -1);
	}

	/**
	 * @return true for the Java floating point number types
	 */
	public static boolean isFloating(Object val)
	{
		return val instanceof Double || val instanceof Float || val instanceof BigDecimal;
	}

	/**
	 * @return true for the Java integral number types
	 */
	public static boolean isIntegral(Object val)
	{
		return val instanceof Long || val instanceof Integer || val instanceof Short || val instanceof Byte || val instanceof BigInteger;
	}

	private static String pick(String fmt, IFormat format, int fieldIndex)
	{
		if ((fmt == null || fmt.isEmpty()) && format != null)
			return format.getDisplayFormat(fieldIndex);
		return fmt;
	}

	private static String inForm(Number val, String form) throws ConversionException
	{
		switch (form)
		{
		case HEX:
			return "0x" + Long.toHexString(val.longValue()).toUpperCase();
		case BIN:
			return "0b" + Long.toBinaryString(val.longValue());
		case SCI:
			return printf(val, "%e");
		default:
			if (isIntegral(val))
				return printf(val, "%d");
			return isFloating(val) ? printf(val, "%f") : val.toString();
		}
	}

	/**
	 * @return the value as a long, or as a BigInteger when it is an unsigned
	 * 64-bit value past the long's range (its long negative, the value not)
	 */
	private static Number integer(Number val)
	{
		long value = val.longValue();
		if (value < 0 && val.doubleValue() >= 0)
			return new BigInteger(Long.toUnsignedString(value));
		return Long.valueOf(value);
	}

	/**
	 * Formats the value by a printf pattern, as an integer for the integral
	 * conversions and as a double for the floating point ones.
	 */
	private static String printf(Number val, String pattern) throws ConversionException
	{
		Object arg = val;
		Matcher m = CONVERSION.matcher(pattern);
		while (m.find())
		{
			char c = m.group(1).charAt(0);
			if (c == '%' || c == 'n')
				continue;
			if ("doxX".indexOf(c) >= 0)
				arg = integer(val);
			else if ("eEfgGaA".indexOf(c) >= 0)
				arg = Double.valueOf(val.doubleValue());
			break;
		}
		try
		{
			return String.format(pattern, arg);
		}
		catch (IllegalFormatException e)
		{
			throw new ConversionException(e.getMessage(), val.toString());
		}
	}
}
