/*
 * Stand-in for the DVT view layer's UnitConversion (com.ti.dvt.ui.units, not
 * available here): only its exception is used here.
 */
package com.ti.dvt.ui.units;

/**
 * Conversion of values between display units.
 */
public class UnitConversion
{
	/**
	 * A value cannot be shown as asked; it carries the text to show instead.
	 */
	@SuppressWarnings("serial")
	public static class ConversionException extends Exception
	{
		private final String stringValue;

		public ConversionException(String message, String stringValue)
		{
			super(message);
			this.stringValue = stringValue;
		}

		/**
		 * @return the text to show for the value
		 */
		public String getStringValue()
		{
			return stringValue;
		}
	}
}
