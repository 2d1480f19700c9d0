package com.ti.dvt.datamodel.core.virtualbuffer;

/**
 * A table of record positions, read back by record index.
 */
interface IndexTable
{
	/**
	 * Releases the table and its storage.
	 */
	void delete();

	/**
	 * Removes all entries.
	 */
	void clear() throws Exception;

	/**
	 * @return the number of entries
	 */
	int entries();

	/**
	 * Appends the position of the next record.
	 */
	void add(long recordPosition);

	/**
	 * @return the position of the record at that index
	 */
	long get(int recordIndex);
}
