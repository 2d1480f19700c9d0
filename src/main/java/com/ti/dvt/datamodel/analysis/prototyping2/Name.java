package com.ti.dvt.datamodel.analysis.prototyping2;

/**
 * The name of a profiler node or of a state.
 */
public class Name
{
	private final String id;

	public Name(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}
}
