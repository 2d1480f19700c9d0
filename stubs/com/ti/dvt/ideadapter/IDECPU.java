/*
 * Stand-in for the debugger IDE adapter's IDECPU (not available here): a CPU
 * named by a loaded program listing's cpu row. No target is connected to it.
 */
package com.ti.dvt.ideadapter;

public class IDECPU
{
	private final String name;

	public IDECPU(String name)
	{
		this.name = name;
	}

	/**
	 * @return the CPU's name
	 */
	public String getCPU()
	{
		return name;
	}

	/**
	 * Evaluating an expression reads the target, and none is connected: it
	 * fails, leaving result as it was.
	 *
	 * @return non-zero, the expression could not be evaluated
	 */
	public int evaluate(String expression, long[] result, StringBuffer symbolResults, int numberDisplayMode)
	{
		return 1;
	}
}
