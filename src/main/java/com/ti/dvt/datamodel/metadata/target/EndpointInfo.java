package com.ti.dvt.datamodel.metadata.target;

import com.ti.dvt.datamodel.metadata.IMetadata;

/**
 * The end point a trace comes from, with the program files loaded there
 * (joined by ",").
 */
public class EndpointInfo implements IMetadata
{
	private final String outFilesPaths;

	public EndpointInfo(String outFilesPaths)
	{
		this.outFilesPaths = outFilesPaths;
	}

	public String getOutFilesPaths()
	{
		return outFilesPaths;
	}
}
