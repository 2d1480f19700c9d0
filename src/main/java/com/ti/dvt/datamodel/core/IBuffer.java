package com.ti.dvt.datamodel.core;

import com.ti.dvt.datamodel.metadata.IMetadataProvider;

/**
 * A store of records of one format, with listeners for its changes. The hints
 * of an update: 1 the count changed, 2 a record was added at the index, 3 the
 * record at the index was removed, 4 records were rewritten.
 */
public interface IBuffer
{
	/** Told of the buffer's new format. */
	interface INewFormatEvent
	{
		void onNewFormat(IChannelDescriptor fmt);
	}

	/** Told of a change of the buffer's records. */
	interface IUpdateEvent
	{
		void onUpdate(Object record, int index, int hint);
	}

	/** Told that the buffer was emptied. */
	interface IResetEvent
	{
		void onReset();
	}

	/** Told of a break in the buffer's data. */
	interface IDiscontinuityEvent
	{
		void onDiscontinuity(String msg);
	}

	/**
	 * A buffer whose records are computed on request; each client gets its own
	 * record to read them into.
	 */
	interface IProxyBuffer extends IBuffer
	{
		/**
		 * @return the client's handle
		 */
		int registerClient(String name, String[] fields, Object client);

		void unregisterClient(int client);

		/**
		 * @return the client's own IDataField[], filled with the record at that index
		 */
		Object getReferenceToRecord(int index, int client);
	}

	IChannelDescriptor getFormat();

	int count();

	/**
	 * Fills the given record with the record at that index.
	 */
	void getRecord(int index, IDataField[] record);

	IDataField getField(int record, int field);

	boolean isBufferType(Class<?> type);

	DataModel getDataModel();

	IMetadataProvider getMetadataProvider();

	void addNewFormatEventListener(INewFormatEvent listener);

	void removeNewFormatEventListener(INewFormatEvent listener);

	void addUpdateEventListener(IUpdateEvent listener);

	void removeUpdateEventListener(IUpdateEvent listener);

	void addDiscontinuityEventListener(IDiscontinuityEvent listener);

	void removeDiscontinuityEventListener(IDiscontinuityEvent listener);

	void addResetEventListener(IResetEvent listener);

	void removeResetEventListener(IResetEvent listener);
}
