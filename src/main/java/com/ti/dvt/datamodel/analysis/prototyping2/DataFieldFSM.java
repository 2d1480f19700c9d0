package com.ti.dvt.datamodel.analysis.prototyping2;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.WeakHashMap;

import com.ti.dvt.datamodel.core.IDataField;

/**
 * A field that refers to a live profiler tree node, so that a buffer can read
 * the tree a processor builds. Stored, it keeps a handle to the node, which
 * is found again while the node lives.
 */
public class DataFieldFSM implements IDataField
{
	private static final ArrayList<WeakReference<ProfilerFSM>> nodes = new ArrayList<WeakReference<ProfilerFSM>>();
	private static final WeakHashMap<ProfilerFSM, Integer> handles = new WeakHashMap<ProfilerFSM, Integer>();

	private ProfilerFSM profiler = null;

	public DataFieldFSM()
	{
	}

	public ProfilerFSM getProfiler()
	{
		return profiler;
	}

	public void setProfiler(ProfilerFSM profiler)
	{
		this.profiler = profiler;
	}

	/**
	 * @return the node's name, "" when there is none
	 */
	@Override
	public String toString()
	{
		return (profiler == null) ? "" : profiler.getNameId();
	}

	@Override
	public int storageSize()
	{
		return 4;
	}

	/**
	 * Writes the node's handle, -1 for none.
	 */
	@Override
	public void write(ByteBuffer out)
	{
		int handle = -1;
		if (profiler != null)
		{
			synchronized (nodes)
			{
				Integer known = handles.get(profiler);
				if (known == null)
				{
					known = nodes.size();
					nodes.add(new WeakReference<ProfilerFSM>(profiler));
					handles.put(profiler, known);
				}
				handle = known;
			}
		}
		out.putInt(handle);
	}

	@Override
	public void read(ByteBuffer in)
	{
		int handle = in.getInt();
		synchronized (nodes)
		{
			profiler = (handle < 0) ? null : nodes.get(handle).get();
		}
	}
}
