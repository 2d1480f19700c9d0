package com.ti.dvt.datamodel.metadata;

/**
 * Hands out the latest status and progress a buffer received.
 */
public interface IMetadataProvider
{
	/**
	 * @return the latest status report, or null when none came
	 */
	IViewStatusReport getStatusReport();

	/**
	 * @return the latest progress report, or null when none came
	 */
	IViewProgressReport getProgressReport();
}
