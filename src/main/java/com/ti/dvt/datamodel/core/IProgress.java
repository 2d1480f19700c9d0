package com.ti.dvt.datamodel.core;

/**
 * Progress of a long operation, and the caller's way to cancel it.
 */
public interface IProgress
{
	/**
	 * Reports the work done so far.
	 * @return false when the operation is to stop
	 */
	boolean canContinue(long worked, long total);

	boolean isCancelled();
}
