package com.ti.dvt.datamodel.core;

/**
 * A block of record storage that a processor may hand to its input
 * ({@link IDataProcessor.IInput#configureRecordStorageBlock(RecordBlock)}).
 */
public class RecordBlock
{
}
