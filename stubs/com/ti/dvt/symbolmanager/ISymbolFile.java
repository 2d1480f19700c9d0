/*
 * Stand-in for the debugger symbol manager's ISymbolFile (not available here):
 * the symbols of one program listing (see ProgramListing).
 */
package com.ti.dvt.symbolmanager;

public interface ISymbolFile
{
	/**
	 * @return the path of the listing
	 */
	String getSymbolFileName();

	int getNumberSymbols();

	/**
	 * @return the index-th function or data symbol, in the listing's order
	 */
	ISymbol getSymbolByIndex(int index);
}
