/*
 * Drives a VirtualBuffer through its life: it is configured with a four-field channel, fed 50000
 * generated records, read back in order and at random, cleared and given a new format. Four
 * listeners append to one shared list, so each assertion on an index of that list also checks the
 * order in which the buffer fires its format, update, discontinuity and reset events. Records are
 * compared as the text built by text(). Because record(i) depends only on i, any record can be
 * rebuilt at will as the expected value.
 */
package com.ti.dvt.datamodel.core.virtualbuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;

import com.ti.dvt.datamodel.core.ChannelDescriptor;
import com.ti.dvt.datamodel.core.FloatingPoint;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.Label;
import com.ti.dvt.datamodel.core.Numeric;
import com.ti.dvt.datamodel.core.UInteger;
import com.ti.dvt.datamodel.core.ULong;

public class VirtualBufferTest
{
	/**
	 * Large enough that the summed storage sizes of the records exceed
	 * PagefileService.PAGEFILE_SIZE, which the test asserts after feeding them.
	 */
	private static final int RECORDS = 50000;

	/** Record i: some fields invalid, labels of varying length with two-byte characters. */
	private static IDataField[] record(int i)
	{
		// For example, i = 0 gives invalid Time, Value and Name fields, i = 77 gives invalid Time
		// and Name (77 is a multiple of 7 and of 11), and i = 45 gives a Name of five "né" pairs.
		return new IDataField[] {
			i % 7 == 0 ? new ULong() : new ULong(i * 0x9E3779B97F4A7C15L),
			new UInteger(i * 2654435761L),
			i % 13 == 0 ? new FloatingPoint() : new FloatingPoint(i / 3.0),
			i % 11 == 0 ? new Label() : new Label("né".repeat(i % 40)) };
	}

	/** The values of a record with their validity, so that an invalid field differs from an empty label. */
	private static String text(IDataField[] record)
	{
		StringBuilder text = new StringBuilder();
		for (IDataField field : record)
		{
			// Any field that is not a Label is cast to Numeric, so a record holding another field
			// type would throw ClassCastException here.
			boolean valid = field instanceof Label ? ((Label) field).isValid() : ((Numeric) field).isValidNumber();
			text.append(valid).append(field).append('|');
		}
		return text.toString();
	}

	@Test
	public void recordsComeBackInOrderAndAtRandomAndClearEmpties() throws Exception
	{
		ChannelDescriptor channel = new ChannelDescriptor("trace");
		channel.addField("Time", ULong.class);
		channel.addField("Address", UInteger.class);
		channel.addField("Value", FloatingPoint.class);
		channel.addField("Name", Label.class);
		VirtualBuffer buffer = new VirtualBuffer();
		ArrayList<Object> events = new ArrayList<Object>();
		buffer.addNewFormatEventListener(fmt -> events.add(fmt));
		// Only hint 2 is logged as the bare index; any other hint becomes a string and makes the
		// equality check in the feed loop fail.
		buffer.addUpdateEventListener((rec, index, hint) -> events.add(hint == 2 ? index : "hint " + hint));
		buffer.addDiscontinuityEventListener(msg -> events.add(msg));
		buffer.addResetEventListener(() -> events.add("reset"));
		buffer.configure(channel);
		assertSame(channel, events.get(0));

		long bytes = 0;
		for (int i = 0; i < RECORDS; i++)
		{
			IDataField[] in = record(i);
			for (IDataField field : in)
				bytes += field.storageSize();
			buffer.processInput(in);
			// Slot 0 holds the format event from configure, so the update for record i sits at i +
			// 1.
			assertEquals(i, events.get(i + 1));
		}
		buffer.processDiscontinuity("gap");
		assertEquals("gap", events.get(RECORDS + 1));
		assertTrue(bytes > PagefileService.PAGEFILE_SIZE);

		assertEquals(RECORDS, buffer.count());
		// One record array is reused for every read; getRecord overwrites its fields in place.
		IDataField[] out = channel.createRecord();
		for (int i = 0; i < RECORDS; i++)
		{
			buffer.getRecord(i, out);
			assertEquals(text(record(i)), text(out));
		}
		// A fixed seed makes the 3000 random indexes the same on every run.
		Random random = new Random(7);
		for (int n = 0; n < 3000; n++)
		{
			int i = random.nextInt(RECORDS);
			buffer.getRecord(i, out);
			assertEquals(text(record(i)), text(out));
		}
		// a record not held leaves the given one as it is
		buffer.getRecord(3, out);
		buffer.getRecord(RECORDS, out);
		buffer.getRecord(-1, out);
		assertEquals(text(record(3)), text(out));

		// Emptied first so that the reset from clear lands at slot 0.
		events.clear();
		buffer.clear();
		assertEquals(0, buffer.count());
		assertEquals("reset", events.get(0));
		buffer.processInput(record(5));
		buffer.getRecord(0, out);
		assertEquals(text(record(5)), text(out));

		// another format drops the records kept in the old one
		IChannelDescriptor other = new ChannelDescriptor("other");
		buffer.configure(other);
		assertEquals(0, buffer.count());
		// Slot 1 holds the update for the record added after clear, so the reset from configuring
		// the new format is at slot 2 and its format event at slot 3.
		assertEquals("reset", events.get(2));
		assertSame(other, events.get(3));
	}
}
