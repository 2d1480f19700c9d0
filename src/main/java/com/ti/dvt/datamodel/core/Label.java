package com.ti.dvt.datamodel.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A text field. A null text makes it invalid; it then prints as "".
 */
public class Label implements IDataField
{
	private String text;
	private byte[] encoded;

	public Label()
	{
	}

	public Label(String text)
	{
		setText(text);
	}

	/**
	 * Sets the text; null makes the field invalid.
	 */
	public void setText(String text)
	{
		this.text = text;
		encoded = null;
	}

	public boolean isValid()
	{
		return text != null;
	}

	@Override
	public String toString()
	{
		return text == null ? "" : text;
	}

	private byte[] encoded()
	{
		if (encoded == null && text != null)
			encoded = text.getBytes(StandardCharsets.UTF_8);
		return encoded;
	}

	@Override
	public int storageSize()
	{
		return 4 + (text == null ? 0 : encoded().length);
	}

	/**
	 * Writes the length of the text, -1 for none, then its UTF-8 bytes.
	 */
	@Override
	public void write(ByteBuffer out)
	{
		if (text == null)
		{
			out.putInt(-1);
			return;
		}
		out.putInt(encoded().length);
		out.put(encoded());
	}

	@Override
	public void read(ByteBuffer in)
	{
		int length = in.getInt();
		if (length < 0)
		{
			setText(null);
			return;
		}
		byte[] bytes = new byte[length];
		in.get(bytes);
		setText(new String(bytes, StandardCharsets.UTF_8));
		encoded = bytes;
	}
}
