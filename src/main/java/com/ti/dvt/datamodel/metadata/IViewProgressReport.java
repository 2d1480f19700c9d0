package com.ti.dvt.datamodel.metadata;

/**
 * The progress of the work that fills a buffer, for the views that show it.
 */
public interface IViewProgressReport extends IMetadata
{
	int getProgressValue();

	String getProgressText();

	/**
	 * False means the views should not show the progress.
	 */
	boolean getProgressVisible();
}
