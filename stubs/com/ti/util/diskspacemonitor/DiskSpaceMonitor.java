/*
 * Stand-in for TI's disk space monitor (com.ti.util.diskspacemonitor), not
 * available here: it checks the free space of the data model's temporary
 * directory twice a second and, while it is below the threshold, tells its
 * listeners. The threshold, in megabytes, is the system property
 * com.ti.util.diskspacemonitor.minFreeMB (default 100), read at every check.
 */
package com.ti.util.diskspacemonitor;

import com.ti.dvt.datamodel.core.DataModel;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiskSpaceMonitor
{
	/**
	 * Told when the temporary directory runs low on space.
	 */
	public interface IListener
	{
		void onLowDiskSpace();
	}

	/** the system property that gives the threshold, in megabytes */
	public static final String MIN_FREE_MB_PROPERTY = "com.ti.util.diskspacemonitor.minFreeMB";

	private static final long DEFAULT_MIN_FREE_MB = 100;

	private static final long PERIOD_MS = 500;

	private static DiskSpaceMonitor instance;

	private final List<IListener> listeners = new CopyOnWriteArrayList<IListener>();

	private DiskSpaceMonitor()
	{
		new Timer("DiskSpaceMonitor", true).schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				check();
			}
		}, PERIOD_MS, PERIOD_MS);
	}

	public static synchronized DiskSpaceMonitor getInstance()
	{
		if (instance == null)
			instance = new DiskSpaceMonitor();
		return instance;
	}

	public void addListener(IListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(IListener listener)
	{
		listeners.remove(listener);
	}

	private void check()
	{
		long minFree = Long.getLong(MIN_FREE_MB_PROPERTY, DEFAULT_MIN_FREE_MB) << 20;
		if (new File(DataModel.getTempDir()).getUsableSpace() < minFree)
		{
			for (IListener listener : listeners)
				listener.onLowDiskSpace();
		}
	}
}
