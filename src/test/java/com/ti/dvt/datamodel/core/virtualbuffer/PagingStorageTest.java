/*
 * Checks FileIndexTable and MultiPagefileBuffer, the index table and page allocation that
 * VirtualBuffer stores records with.
 */
package com.ti.dvt.datamodel.core.virtualbuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Random;

import org.junit.Test;

/**
 * The index table and the page allocation that VirtualBuffer stores its records with.
 */
public class PagingStorageTest
{
	@Test
	public void fileIndexTableReadsPositionsBackInAnyOrder() throws Exception
	{
		FileIndexTable table = new FileIndexTable();
		int n = 3000;
		for (int i = 0; i < n; i++)
			table.add(i * 37L);
		assertEquals(n, table.entries());
		for (int i = 0; i < n; i++)
			assertEquals(i * 37L, table.get(i));
		for (int i = n - 1; i >= 0; i -= 7)
			assertEquals(i * 37L, table.get(i));
		// more jumps than the table has readers
		Random random = new Random(7);
		for (int k = 0; k < 200; k++)
		{
			int i = random.nextInt(n);
			assertEquals(i * 37L, table.get(i));
		}
		// The appended entry gets index n, right after the existing entries.
		table.add(5L);
		assertEquals(5L, table.get(n));
		table.delete();
	}

	@Test
	public void allocateBlockKeepsEachBlockWithinOnePage() throws Exception
	{
		MultiPagefileBuffer buffer = new MultiPagefileBuffer();
		long page = PagefileService.PAGEFILE_SIZE;
		// A block that fits goes exactly where it was asked.
		assertEquals(0, buffer.allocateBlock(0, 1000));
		assertEquals(1000, buffer.allocateBlock(1000, 24));
		// a block that would cross the page's end starts the next page, which is added
		long moved = buffer.allocateBlock(page - 10, 100);
		assertEquals(page, moved);
		// The moved block starts at the beginning of its page, and its last byte (moved + 99)
		// stays in that same pagefile.
		assertEquals(0, buffer.getLocalIndex(moved));
		assertSame(buffer.getPagefile(moved), buffer.getPagefile(moved + 99));
		long third = buffer.allocateBlock(2 * page + 8, 16);
		// 2 * page + 8 plus 16 stays inside the third page, so the block is not moved; its offset
		// there is 8.
		assertEquals(2 * page + 8, third);
		assertEquals(8, buffer.getLocalIndex(third));
		buffer.getPagefile(third);
		try
		{
			// page + 1 bytes can fit in no page, so the call must throw.
			buffer.allocateBlock(third, (int) page + 1);
			fail("a block larger than a page was allocated");
		}
		catch (MultiPagefileBuffer.MultiPagefileBufferException expected)
		{
		}
		buffer.dispose();
	}
}
