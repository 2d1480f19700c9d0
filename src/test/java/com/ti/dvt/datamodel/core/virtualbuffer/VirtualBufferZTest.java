package com.ti.dvt.datamodel.core.virtualbuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.ti.dvt.datamodel.core.ChannelDescriptor;
import com.ti.dvt.datamodel.core.FloatingPoint;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.ULong;

public class VirtualBufferZTest
{
	private static final int RECORDS = 400;

	/**
	 * 37 and the prime 101 share no factor, so any 101 consecutive records have distinct values
	 * from 0 to 100; v(3) is 111 % 101 = 10.
	 */
	private static double v(int i)
	{
		return (i * 37) % 101;
	}

	private static double[] minMax(int from, int to)
	{
		// Both ends start at the opposite extreme so the first value replaces them; if from is
		// greater than to, they come back unchanged.
		double[] minMax = { Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int i = from; i <= to; i++)
		{
			minMax[0] = Math.min(minMax[0], v(i));
			minMax[1] = Math.max(minMax[1], v(i));
		}
		return minMax;
	}

	/** Asserts the record's n, v, v_lo and v_hi (fields 1, 2, 3 and 0); null lo/hi: they must be unset. */
	private static void assertRecord(IDataField[] record, int n, double[] minMax)
	{
		assertEquals(n, ((ULong) record[1]).longValue());
		assertEquals(v(n), ((FloatingPoint) record[2]).doubleValue(), 0);
		if (minMax == null)
		{
			assertFalse(((FloatingPoint) record[3]).isValidNumber() || ((FloatingPoint) record[0]).isValidNumber());
			return;
		}
		assertEquals(minMax[0], ((FloatingPoint) record[3]).doubleValue(), 0);
		assertEquals(minMax[1], ((FloatingPoint) record[0]).doubleValue(), 0);
	}

	private static void feed(VirtualBufferZ buffer, int records)
	{
		for (int i = 0; i < records; i++)
		{
			// Fields 0 (v_hi) and 3 (v_lo) start unset; only the child's records get them filled.
			buffer.processInput(new IDataField[] { new FloatingPoint(), new ULong(i), new FloatingPoint(v(i)), new FloatingPoint() });
		}
	}

	@Test
	public void childHoldsEveryFourthRecordWithMinMaxAndAnswersRangeRequests() throws Exception
	{
		ChannelDescriptor channel = new ChannelDescriptor("samples");
		channel.addField("v_hi", FloatingPoint.class);
		channel.addField("n", ULong.class);
		channel.addField("v", FloatingPoint.class);
		channel.addField("v_lo", FloatingPoint.class);
		VirtualBufferZ buffer = new VirtualBufferZ();
		buffer.configure(channel);
		buffer.setZoomLevel(4);
		assertEquals(0, buffer.addWatermark("v"));
		feed(buffer, RECORDS);

		// the child: the first record, then each fourth with the min and max since the one before
		VirtualBufferZ child = buffer.getChildZ();
		// Record 0, plus one record for each block of four: n 3, 7, ..., 399, which is 101
		// records.
		assertEquals(1 + RECORDS / 4, child.count());
		IDataField[] record = channel.createRecord();
		child.getRecord(0, record);
		assertRecord(record, 0, null);
		for (int j = 1; j < child.count(); j++)
		{
			child.getRecord(j, record);
			// Child record j carries n 4j - 1; j = 2 gives n 7 with the band of records 4 to 7,
			// and j = 1 leaves out record 0, which stands alone.
			assertRecord(record, 4 * j - 1, minMax(Math.max(1, 4 * j - 4), 4 * j - 1));
		}

		// the child holds 101 points of the range: asked for 101 it answers, with the
		// min and max of the asked record's block of four; asked for 102 the buffer does;
		// a record past the end keeps what the record held
		buffer.getRecordWithROIRangeCount(100, record, 0, RECORDS, 101);
		// Index 100 of 101 falls in the block 96 to 99, whose child record carries n 99.
		assertRecord(record, 99, minMax(96, 99));
		buffer.getRecordWithROIRangeCount(RECORDS + 80, record, 0, RECORDS, 101);
		assertRecord(record, 99, minMax(96, 99));
		buffer.getRecordWithROIRangeCount(100, record, 0, RECORDS, 102);
		// The raw record 100 is fed with v_lo and v_hi unset.
		assertRecord(record, 100, null);

		buffer.clear();
		assertEquals(0, buffer.count());
		assertEquals(0, child.count());
		// Clearing the buffer empties its child and drops it.
		assertNull(buffer.getChildZ());

		// after the reset, the bands of a fresh buffer
		feed(buffer, 8);
		buffer.getChildZ().getRecord(1, record);
		// Record 0 again stands alone, so the first band is 1 to 3, not 0 to 3.
		assertRecord(record, 3, minMax(1, 3));
	}

	@Test
	public void discontinuityBeforeTheChildIsCreatedLeavesTheRecords() throws Exception
	{
		ChannelDescriptor channel = new ChannelDescriptor("samples");
		channel.addField("n", ULong.class);
		VirtualBufferZ buffer = new VirtualBufferZ();
		buffer.configure(channel);
		buffer.setZoomLevel(1);
		buffer.processInput(new IDataField[] { new ULong(0) });
		// With zoom level 1 and no child yet, the discontinuity must leave the one record in
		// place.
		buffer.processDiscontinuity("stopped");
		assertEquals(1, buffer.count());
		assertNull(buffer.getChildZ());
	}
}
