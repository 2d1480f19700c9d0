/*
 * Stand-in for the DVT logging component's DvtLog (not available here): it
 * hands out a java.util.logging logger.
 */
package com.ti.dvt.util.logging;

import java.util.logging.Logger;

public class DvtLog
{
	private static final Logger LOG = Logger.getLogger("com.ti.dvt");

	public static Logger getLogger()
	{
		return LOG;
	}
}
