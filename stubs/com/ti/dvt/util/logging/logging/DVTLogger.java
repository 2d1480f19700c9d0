/*
 * Stand-in for the DVT logging component's DVTLogger (not available here): it
 * writes the traces and messages through java.util.logging.
 */
package com.ti.dvt.util.logging.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DVTLogger
{
	private final Logger log;

	private DVTLogger(Logger log)
	{
		this.log = log;
	}

	/**
	 * @return the logger of the object's class
	 */
	public static DVTLogger getLogger(Object owner)
	{
		return new DVTLogger(Logger.getLogger(owner.getClass().getName()));
	}

	public void trace(String className, String method, Object context, String message)
	{
		log.logp(Level.FINER, className, method, message);
	}

	public void traceFine(String className, String method, Object context, String message)
	{
		log.logp(Level.FINE, className, method, message);
	}

	public void traceFinest(String className, String method, Object context, String message)
	{
		log.logp(Level.FINEST, className, method, message);
	}

	public void logInfo(String className, String method, Object context, String message)
	{
		log.logp(Level.INFO, className, method, message);
	}

	public void logSevere(String className, String method, Object context, String message)
	{
		log.logp(Level.SEVERE, className, method, message);
	}

	public void logThrowable(String className, String method, Object context, String message, Throwable e)
	{
		log.logp(Level.SEVERE, className, method, message, e);
	}
}
