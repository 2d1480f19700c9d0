/*
 * Stand-in for the debugger symbol manager's ISymbol (not available here): a
 * function or data symbol of a program listing (see ProgramListing).
 */
package com.ti.dvt.symbolmanager;

public interface ISymbol
{
	/**
	 * A row of a function's line table: the source line an address belongs to.
	 */
	class FunctionLineInfo
	{
		private final String fileName;
		private final long lineNumber;
		private final long lineAddress;
		private final long columnNumber;

		public FunctionLineInfo(String fileName, long lineNumber, long lineAddress, long columnNumber)
		{
			this.fileName = fileName;
			this.lineNumber = lineNumber;
			this.lineAddress = lineAddress;
			this.columnNumber = columnNumber;
		}

		public String getFileName()
		{
			return fileName;
		}

		public long getLineNumber()
		{
			return lineNumber;
		}

		/**
		 * @return the address of the first instruction of the row
		 */
		public long getLineAddress()
		{
			return lineAddress;
		}

		public long getColummNumber()
		{
			return columnNumber;
		}
	}

	String getSymbolName();

	String getFullSignature();

	boolean isFunction();

	/**
	 * @return true for a function marked library in the listing
	 */
	boolean isLibrary();

	/**
	 * @return false: a listing holds no inlined copies of functions
	 */
	boolean isInlined();

	/**
	 * @return false: a listing holds no trampolines
	 */
	boolean isTrampoline();

	/**
	 * @return the address of the symbol (a function's start)
	 */
	long getAbsoluteValue();

	/**
	 * Gives a function's start in start[0] and its end (exclusive) in end[0].
	 */
	void getLexicalScopes(long[] start, long[] end);

	/**
	 * @return the function's line-table rows in address order (empty for a data symbol)
	 */
	FunctionLineInfo[] getFunctionLineInfo();

	/**
	 * @return the function's row with the highest address not above address, or null
	 */
	FunctionLineInfo getFunctionLineInfoNearAddress(long address);
}
