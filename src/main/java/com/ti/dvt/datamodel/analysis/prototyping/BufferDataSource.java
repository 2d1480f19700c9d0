package com.ti.dvt.datamodel.analysis.prototyping;

import com.ti.dvt.datamodel.core.DataProcessor;

/**
 * The source of a graph that reads a buffer by name. Only the name is used
 * here: its prefix (up to '/') tells which data source, and so which
 * SymbolicTranslator, the records come from.
 */
public class BufferDataSource extends DataProcessor
{
	private String bufferName = null;

	public String getBufferName()
	{
		return bufferName;
	}

	public void setBufferName(String bufferName)
	{
		this.bufferName = bufferName;
	}
}
