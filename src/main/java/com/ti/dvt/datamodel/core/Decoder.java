/*
 * A processor that is its own only input, so DataProcessor reports one input: this object.
 */
package com.ti.dvt.datamodel.core;

/**
 * A processor with one input: itself.
 */
public abstract class Decoder extends DataProcessor implements IDataProcessor.IInput
{
	@Override
	public IDataProcessor getDataProcessor()
	{
		return this;
	}

	@Override
	public void configureRecordStorageBlock(RecordBlock recordStorageBlock)
	{
	}
}
