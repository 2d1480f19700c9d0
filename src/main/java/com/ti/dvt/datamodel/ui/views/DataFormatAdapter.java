package com.ti.dvt.datamodel.ui.views;

import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.ui.views.IDataProvider.IFormat;

/**
 * A channel descriptor as the views see a format.
 */
public class DataFormatAdapter implements IFormat
{
	private final IChannelDescriptor descriptor;

	public DataFormatAdapter(IChannelDescriptor descriptor)
	{
		this.descriptor = descriptor;
	}

	/**
	 * @return the name of the field's display format ("Dec", "Hex", "Bin" or
	 * "Sci"), or null when the field has none
	 */
	@Override
	public String getDisplayFormat(int fieldIndex)
	{
		IChannelDescriptor.DisplayFormat format = descriptor.getDisplayFormat(fieldIndex);
		return format == null ? null : format.toString();
	}
}
