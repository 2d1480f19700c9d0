package com.ti.dvt.datamodel.metadata.target;

import com.ti.dvt.datamodel.metadata.IMetadata;

/**
 * The CPU a trace comes from: its name (null when the program is named by its
 * files instead), the program files loaded on it (joined by ","), and what the
 * disassembler needs to know of it.
 */
public class CpuInfo implements IMetadata
{
	private final String name;
	private final String outFilesPaths;
	private final int cpuFamily;
	private final Integer cpuSubFamily;
	private final int cpuRevision;

	/**
	 * @param cpuSubFamily the sub-family written in hexadecimal digits (66 for 0x66)
	 */
	public CpuInfo(String name, String outFilesPaths, int cpuFamily, Integer cpuSubFamily, int cpuRevision)
	{
		this.name = name;
		this.outFilesPaths = outFilesPaths;
		this.cpuFamily = cpuFamily;
		this.cpuSubFamily = cpuSubFamily;
		this.cpuRevision = cpuRevision;
	}

	public String getName()
	{
		return name;
	}

	public String getOutFilesPaths()
	{
		return outFilesPaths;
	}

	public int getCpuFamily()
	{
		return cpuFamily;
	}

	public Integer getCpuSubFamily()
	{
		return cpuSubFamily;
	}

	public int getCpuRevision()
	{
		return cpuRevision;
	}
}
