package com.ti.dvt.datamodel.core;

/**
 * The processor of a data source that translates addresses into symbols.
 * Only the program files it names are used here.
 */
public class SymbolicTranslator extends DataProcessor
{
	private String symbolFiles = null;

	/**
	 * @return the program files, or null
	 */
	public String get01_SymbolFiles()
	{
		return symbolFiles;
	}

	public void set01_SymbolFiles(String symbolFiles)
	{
		this.symbolFiles = symbolFiles;
	}
}
