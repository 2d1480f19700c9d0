package com.ti.dvt.datamodel.metadata;

/**
 * Information that travels through a processor graph beside the records
 * (see IDataProcessor.IInput#processMetadata).
 */
public interface IMetadata
{
}
