/*
 * Stand-in for the debugger's IDE adapter (not available here): the CPUs it
 * knows are those of the program listings the symbol manager stand-in loaded.
 */
package com.ti.dvt.ideadapter;

import java.util.ArrayList;

import com.ti.dvt.symbolmanager.ISymbolPackage;
import com.ti.dvt.symbolmanager.SymbolManager;

public class IDEAdapter
{
	/**
	 * @return the CPUs named by the loaded listings
	 */
	public IDECPU[] getCPUList()
	{
		ArrayList<IDECPU> cpus = new ArrayList<IDECPU>();
		for (ISymbolPackage symbolPackage : SymbolManager.get().getSymbolPackages())
		{
			if (symbolPackage.getIDECPU() != null)
				cpus.add(symbolPackage.getIDECPU());
		}
		return cpus.toArray(new IDECPU[0]);
	}

	/**
	 * @return the CPU of that name, or null
	 */
	public IDECPU getCPUByName(String name)
	{
		for (IDECPU cpu : getCPUList())
		{
			if (cpu.getCPU().equals(name))
				return cpu;
		}
		return null;
	}
}
