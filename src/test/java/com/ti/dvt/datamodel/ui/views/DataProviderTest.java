/*
 * Tests DataProvider directly on VirtualBuffers and on the decorators it creates. It also holds
 * helpers that ChannelDataProviderTest imports: a buffer that fires chosen update hints, a
 * listener that logs events as strings, the three-field events channel, a record adder and a
 * reader of Name and Count words. The tests cover passing buffer events to a registered listener,
 * field access, formatting, validity checks and conversions. They also cover decorator reads with
 * discontinuities, expression checks, model locking, and status and progress taken from metadata
 * and from an upstream DataProcessor.
 */
package com.ti.dvt.datamodel.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.junit.Test;

import com.ti.dvt.datamodel.core.BooleanFlag;
import com.ti.dvt.datamodel.core.ChannelDescriptor;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.DataProcessor;
import com.ti.dvt.datamodel.core.FloatingPoint;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.Label;
import com.ti.dvt.datamodel.core.UInteger;
import com.ti.dvt.datamodel.core.ULong;
import com.ti.dvt.datamodel.core.virtualbuffer.VirtualBuffer;
import com.ti.dvt.datamodel.metadata.IViewStatusReport;
import com.ti.dvt.ui.views.IDataDecorator;
import com.ti.dvt.ui.views.IDataProvider;

public class DataProviderTest
{
	/** A buffer that can fire any update hint. */
	static class HintBuffer extends VirtualBuffer
	{
		void fire(int hint)
		{
			// Fires with no record and index 0, so only the hint distinguishes the logged events.
			fireUpdateEvent(null, 0, hint);
		}
	}

	/** Records what a listener is told, one string an event. */
	static class Events implements IDataProvider.IDataListener
	{
		/**
		 * Events in arrival order; toString gives the list form the tests compare against.
		 */
		final ArrayList<String> seen = new ArrayList<String>();

		void add(String event)
		{
			seen.add(event);
		}

		@Override
		public String toString()
		{
			return seen.toString();
		}

		@Override
		public void onNewFormat(IDataProvider.IFormat format)
		{
			// Logs the display format of field 2, Count, which channel() sets to Hex.
			add("format " + format.getDisplayFormat(2));
		}

		@Override
		public void onUpdate(Object record, int index, int hint)
		{
			add(index + ":" + hint);
		}

		@Override
		public void onDiscontinuity()
		{
			add("discontinuity");
		}

		@Override
		public void onReset()
		{
			add("reset");
		}
	}

	/** Time (ULong), Name (Label), Count (UInteger, shown in hex). */
	static ChannelDescriptor channel()
	{
		ChannelDescriptor channel = new ChannelDescriptor("events");
		channel.addField("Time", ULong.class);
		channel.addField("Name", Label.class);
		channel.addField("Count", UInteger.class);
		channel.setDisplayFormat(IChannelDescriptor.DisplayFormat.Hex, 2);
		return channel;
	}

	static void add(VirtualBuffer buffer, long time, String name, long count)
	{
		// The fields must follow channel()'s order: Time, Name, Count.
		buffer.processInput(new IDataField[] { new ULong(time), new Label(name), new UInteger(count) });
	}

	/** The Name and Count of each record of the input, as "name count" words. */
	static String names(DataProvider provider, Object input) throws Exception
	{
		StringBuilder text = new StringBuilder();
		// One record from a fresh channel() is reused, so the input's records must share its Time,
		// Name, Count layout.
		IDataField[] record = channel().createRecord();
		for (int i = 0; i < provider.getItemCount(input); i++)
		{
			provider.getDataRecord(input, i, record);
			// Name and Count are joined with no space, so name b with count 2 gives the word b2.
			text.append(record[1]).append(record[2]).append(' ');
		}
		return text.toString().trim();
	}

	@Test
	public void presentsTheBufferAndPassesItsEventsOn() throws Exception
	{
		DataProvider provider = new DataProvider();
		HintBuffer buffer = new HintBuffer();
		Events events = new Events();
		// The listener is registered before configure, so the format event is the first one
		// logged.
		provider.registerListener(buffer, events);
		buffer.configure(channel());
		add(buffer, 5, "a", 1);
		add(buffer, 6, "b", 20);
		for (int hint = 0; hint <= 5; hint++)
			buffer.fire(hint);
		buffer.processDiscontinuity("gap");
		buffer.clear();
		// After unregistering, adding c is not logged. Since clear has already emptied the buffer,
		// c becomes record 0 and d record 1.
		provider.unregisterListener(buffer, events);
		add(buffer, 7, "c", 3);
		assertEquals("[format Hex, 0:2, 1:2, 0:0, 0:1, 0:2, 0:3, 0:4, 0:0, discontinuity, reset]", events.toString());

		assertEquals("Hex", provider.getFormat(buffer).getDisplayFormat(2));
		assertNull(provider.getFormat("not a buffer"));
		add(buffer, 8, "d", 4);
		assertEquals(2, provider.getItemCount(buffer));
		assertEquals(8L, ((ULong) provider.getDataField(buffer, 1, 0)).longValue());
		// A field index outside the record gives null rather than throwing.
		assertNull(provider.getDataField(buffer, 1, -1));
		assertNull(provider.getDataField(buffer, 1, 7));
		assertEquals("d", provider.getLabel(buffer, 1, 1));
		assertEquals("c3 d4", names(provider, buffer));
	}

	@Test
	public void formatsAndConvertsFields() throws Exception
	{
		DataProvider provider = new DataProvider();
		// All 32 bits are set, to show that UInteger is formatted and converted as unsigned.
		UInteger count = new UInteger(0xFFFFFFFFL);
		FloatingPoint value = new FloatingPoint(1.5);
		assertEquals("4294967295", provider.format(count, "Dec"));
		// ULong(-1) has all 64 bits set and prints as unsigned 2^64 - 1.
		assertEquals("18446744073709551615", provider.format(new ULong(-1), "Dec"));
		assertEquals(String.format("%f", 1.5), provider.format(value, "Dec"));
		// Plain Dec gives %f; text after the name, as in "Dec %6.2f", is used as the format
		// instead.
		assertEquals(String.format("%6.2f", 1.5), provider.format(value, "Dec %6.2f"));
		assertEquals("0xFFFFFFFF", provider.format(count, "Hex"));
		assertEquals("0b101", provider.format(new UInteger(5), "Bin"));
		assertEquals(String.format("%e", 1.5), provider.format(value, "Sci"));
		// An invalid number formats as an empty string, while a null field gives "-".
		assertEquals("", provider.format(new FloatingPoint(), "Dec"));
		assertEquals("-", provider.format(null, "Dec"));
		assertEquals("x", provider.format(new Label("x"), "Dec"));
		assertEquals(String.format("%f", 1.5), provider.format(value, "Dec", null, null, 0));
		// With an empty format name, the channel's display format for field 2 applies, giving hex.
		assertEquals("0x1F", provider.format(new UInteger(31), "", null, provider.getFormat(bufferOf(channel())), 2));

		// Unset numbers and flags are invalid. An empty Label is valid while an unset one is not,
		// and a plain String counts only when it is non-empty.
		assertFalse(provider.isFieldValid(new UInteger()));
		assertTrue(provider.isFieldValid(count));
		assertTrue(provider.isFieldValid(Integer.valueOf(0)));
		assertFalse(provider.isFieldValid(new BooleanFlag()));
		BooleanFlag on = new BooleanFlag();
		// Reading one byte of 1 sets the flag, which then converts to the string "true".
		on.read(ByteBuffer.wrap(new byte[] { 1 }));
		assertTrue(provider.isFieldValid(on));
		assertEquals("true", provider.convertToLongOrString(on));
		assertFalse(provider.isFieldValid(new Label()));
		assertTrue(provider.isFieldValid(new Label("")));
		assertFalse(provider.isFieldValid(""));
		assertTrue(provider.isFieldValid("s"));
		assertFalse(provider.isFieldValid(new Object()));

		assertTrue(Double.isNaN(provider.convertToDouble(new FloatingPoint())));
		assertEquals(1.5, provider.convertToDouble(value), 0);
		assertEquals(3.0, provider.convertToDouble(Integer.valueOf(3)), 0);
		// A Label is not parsed as a number, even when its text is numeric.
		assertTrue(Double.isNaN(provider.convertToDouble(new Label("3"))));

		// Valid numbers convert to Long, and labels and strings to their text; unset fields and
		// empty strings give null.
		assertEquals(4294967295L, provider.convertToLongOrString(count));
		assertNull(provider.convertToLongOrString(new UInteger()));
		assertEquals(3L, provider.convertToLongOrString(Integer.valueOf(3)));
		assertEquals("x", provider.convertToLongOrString(new Label("x")));
		assertNull(provider.convertToLongOrString(new Label()));
		assertNull(provider.convertToLongOrString(new BooleanFlag()));
		assertEquals("s", provider.convertToLongOrString("s"));
		assertNull(provider.convertToLongOrString(""));
	}

	static VirtualBuffer bufferOf(IChannelDescriptor channel) throws Exception
	{
		VirtualBuffer buffer = new VirtualBuffer();
		buffer.configure(channel);
		return buffer;
	}

	@Test
	public void decoratorReadsAsTheBufferAndLocksItsModel() throws Exception
	{
		DataProvider provider = new DataProvider();
		VirtualBuffer buffer = bufferOf(channel());
		DataModel model = new DataModel();
		// The buffer is attached to a DataModel, whose lock the decorator takes further down.
		buffer.configure(model);
		add(buffer, 1, "a", 1);
		IDataDecorator decorator = provider.createDecorator();
		decorator.setInput(buffer);
		Events events = new Events();
		provider.registerListener(decorator, events);
		add(buffer, 2, "b", 2);
		buffer.processDiscontinuity("gap");
		add(buffer, 3, "c", 3);
		// The decorator passes on only what happens after registration, so record a at index 0 is
		// not reported.
		assertEquals("[1:2, discontinuity, 2:2]", events.toString());
		assertEquals("a1 b2 c3", names(provider, decorator));
		// The discontinuity came after record 1, and the decorator marks that record; the buffer
		// queried directly reports none there.
		assertTrue(provider.isDataDiscontinuity(decorator, 1));
		assertFalse(provider.isDataDiscontinuity(decorator, 2));
		assertFalse(provider.isDataDiscontinuity(buffer, 1));

		// null means valid; otherwise the text names the unknown field or reports a syntax error.
		assertNull(decorator.validateExpression("Count > 3 && Name == \"b\""));
		assertTrue(decorator.validateExpression("Count > 3 && Nme == \"b\"").contains("Unknown field 'Nme'"));
		assertTrue(decorator.validateExpression("(Count > 3").contains("Syntax error"));

		// While the decorator holds the lock, the other thread's model.lock() must wait.
		decorator.lock();
		Thread other = new Thread(() ->
		{
			model.lock();
			model.unLock();
		});
		other.start();
		// Polls until the thread waits or ends; if it is still alive afterwards, it is blocked on
		// the model.
		while (other.getState() != Thread.State.WAITING && other.isAlive())
			Thread.sleep(1);
		assertTrue(other.isAlive());
		// Releasing the decorator's lock lets the thread take and free the model lock and end, so
		// join returns.
		decorator.unlock();
		other.join();
	}

	@Test
	public void statusAndProgressShowTheLatestMetadata() throws Exception
	{
		DataProvider provider = new DataProvider();
		VirtualBuffer buffer = bufferOf(channel());
		// Concatenating nulls would put "null" into the text, so this shows that each of the four
		// texts is empty, not null.
		assertEquals("", provider.getStatusText(buffer) + provider.getStatusIcon(buffer) + provider.getStatusDetailedText(buffer) + provider.getProgressText(buffer));
		assertFalse(provider.getStatusVisible(buffer) || provider.getProgressVisible(buffer));
		// -1 means no progress, both before any report and for an input that is not a buffer.
		assertEquals(-1, provider.getProgressValue(buffer));
		assertEquals(-1, provider.getProgressValue("not a buffer"));

		buffer.processMetadata(status("old"));
		// Only the latest report counts, so all the texts come from "new".
		buffer.processMetadata(status("new"));
		assertEquals("new", provider.getStatusText(buffer));
		assertEquals("new icon", provider.getStatusIcon(buffer));
		assertEquals("new details", provider.getStatusDetailedText(buffer));
		assertTrue(provider.getStatusVisible(buffer));

		class Source extends DataProcessor
		{
			void progress(int done, int total)
			{
				updateProgress(done, total, 0);
			}
		}
		Source source = new Source();
		// The buffer is the source's only output, so the source's progress reaches it.
		source.setNumOutputs(1);
		source.connectOutput(0, buffer);
		// 3 of 4 gives 75 percent and the text "3 of 4".
		source.progress(3, 4);
		assertEquals(75, provider.getProgressValue(buffer));
		assertEquals("3 of 4", provider.getProgressText(buffer));
		assertTrue(provider.getProgressVisible(buffer));
	}

	private static IViewStatusReport status(String text)
	{
		// The icon and details are built from the text, so each assertion shows which report the
		// provider kept.
		return new IViewStatusReport()
		{
			public String getStatusText()
			{
				return text;
			}

			public String getStatusIcon()
			{
				return text + " icon";
			}

			public boolean getStatusVisible()
			{
				return true;
			}

			public String getDetailSummaryText()
			{
				return text + " details";
			}
		};
	}
}
