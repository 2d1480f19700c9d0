/*
 * Stand-in for the debugger symbol manager's ISymbolPackage (not available
 * here): the program listings loaded together for one program (see
 * ProgramListing), with their symbols and sections.
 */
package com.ti.dvt.symbolmanager;

import com.ti.dvt.ideadapter.IDECPU;

public interface ISymbolPackage
{
	ISymbolFile[] getSymbolFiles();

	/**
	 * @return the CPU named by the listings' cpu row, or null when none names one
	 */
	IDECPU getIDECPU();

	/**
	 * @return the function or data symbol of that name, or null
	 */
	ISymbol getSymbolByName(String name);

	/**
	 * @param page the memory page, -1 for any: a listing has one address space
	 * @param exact taken as the callers pass it; a listing has nothing it selects
	 * @return the function whose range holds address, or null
	 */
	ISymbol getFunctionSymbolByAddress(long address, int page, boolean exact);

	int getNumSections();

	boolean isCodeSection(int section);

	long getSectionAddress(int section);

	/**
	 * @return the address the section is loaded at (its run address when the row gives none)
	 */
	long getSectionLoadAddress(int section);

	long getSectionLength(int section);
}
