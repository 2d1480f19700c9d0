/*
 * Static helpers send errors at SEVERE and warnings at WARNING to one shared java.util.logging
 * logger.
 */
package com.ti.dvt.datamodel.ui;

import java.util.logging.Level;

/**
 * The data model's log, written through java.util.logging.
 */
public class Logger
{
	private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("com.ti.dvt.datamodel");

	public static void error(String message, Throwable e)
	{
		LOG.log(Level.SEVERE, message, e);
	}

	public static void error(String message, String detail)
	{
		// The detail is joined to the message text, so "Load failed" and "bad path" log "Load
		// failed: bad path".
		LOG.log(Level.SEVERE, message + ": " + detail);
	}

	public static void warn(String message)
	{
		LOG.log(Level.WARNING, message);
	}

	public static void warn(String message, Throwable e)
	{
		LOG.log(Level.WARNING, message, e);
	}
}
