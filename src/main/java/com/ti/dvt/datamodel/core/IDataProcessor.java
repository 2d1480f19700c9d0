package com.ti.dvt.datamodel.core;

import com.ti.dvt.datamodel.metadata.IMetadata;

/**
 * A node of a processing graph: records come in through its inputs and leave
 * through its outputs.
 */
public interface IDataProcessor
{
	/**
	 * Where records, discontinuities and metadata come into a processor.
	 */
	interface IInput
	{
		void processInput(IDataField[] data);

		void processDiscontinuity(String msg);

		void processMetadata(IMetadata metadata);

		/**
		 * Tells the input the format of the records that will come.
		 */
		void configure(IChannelDescriptor fmt) throws DataModel.ConfigurationException;

		void reset();

		IDataProcessor getDataProcessor();

		void configureRecordStorageBlock(RecordBlock recordStorageBlock);
	}

	/**
	 * Where records leave a processor.
	 */
	interface IOutput
	{
		/**
		 * @return the input this output feeds, or null
		 */
		IInput getInput();
	}

	String getName();

	IInput getInput(int n);

	int getNumInputs();

	/**
	 * Called when the processor is taken out of its graph.
	 */
	void onDetached();

	/**
	 * Makes the output feed target.getInput(0).
	 */
	void connectOutput(int output, IDataProcessor target);
}
