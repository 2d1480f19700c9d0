/*
 * Stand-in for the debugger's IDEAdapterManager (not available here): it hands
 * out the one IDE adapter stand-in.
 */
package com.ti.dvt.ideadapter;

public class IDEAdapterManager
{
	private static final IDEAdapter CURRENT = new IDEAdapter();

	/**
	 * @return the IDE the data model runs in, never null
	 */
	public static IDEAdapter getCurrentIDE()
	{
		return CURRENT;
	}
}
