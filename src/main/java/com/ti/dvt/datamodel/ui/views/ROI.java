package com.ti.dvt.datamodel.ui.views;

/**
 * A view's region of interest: the range of records it shows, the number of
 * points it plots, and how it samples the records between them.
 */
public class ROI
{
	/**
	 * How the records between two plotted points are sampled.
	 */
	public enum SampleMode
	{
		None, Range, Max, Min, Ave
	}

	private boolean defined = false;
	private int start;
	private int end;
	private int maxPointPerPlot;
	private SampleMode sampleMode = SampleMode.None;

	/**
	 * Defines the region.
	 * @param start the first record index
	 * @param end the last record index
	 * @param maxPointPerPlot the number of points the view plots
	 * @param sampleMode how the records between them are sampled
	 */
	public void define(int start, int end, int maxPointPerPlot, SampleMode sampleMode)
	{
		this.start = start;
		this.end = end;
		this.maxPointPerPlot = maxPointPerPlot;
		this.sampleMode = sampleMode;
		defined = true;
	}

	public boolean isDefined()
	{
		return defined;
	}

	/**
	 * @return true when the record is the first or the last of the region
	 */
	public boolean isEndpoint(int index)
	{
		return index == start || index == end;
	}

	public SampleMode getSampleMode()
	{
		return sampleMode;
	}

	public int getStart()
	{
		return start;
	}

	public int getEnd()
	{
		return end;
	}

	public int getMaxPointPerPlot()
	{
		return maxPointPerPlot;
	}
}
