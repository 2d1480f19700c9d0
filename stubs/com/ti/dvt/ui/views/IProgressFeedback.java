/*
 * Stand-in for the DVT view layer's IProgressFeedback (com.ti.dvt.ui.views,
 * not available here): how a view follows, and cancels, a long operation.
 */
package com.ti.dvt.ui.views;

/**
 * Receives the progress of a decorator's long operation.
 */
public interface IProgressFeedback
{
	/**
	 * @return false when the operation is to stop
	 */
	boolean canContinue(long worked, long total);

	boolean isCanceled();
}
