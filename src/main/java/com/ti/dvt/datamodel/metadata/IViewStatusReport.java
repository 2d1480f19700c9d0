package com.ti.dvt.datamodel.metadata;

/**
 * A status for the views that show a buffer.
 */
public interface IViewStatusReport extends IMetadata
{
	String getStatusText();

	String getStatusIcon();

	/**
	 * False means the views should not show the status.
	 */
	boolean getStatusVisible();

	String getDetailSummaryText();
}
