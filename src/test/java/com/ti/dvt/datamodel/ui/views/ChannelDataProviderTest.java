/*
 * Checks what the decorators made by ChannelDataProvider compute over a VirtualBuffer, a
 * CircularBuffer and a VirtualBufferZ: autodiscovered channels with their per-channel record
 * indexes, min/max per field, time indexes, autodiscovered plot lines, ROI reads, and filtering
 * with sorting. Each test builds its view settings as a tree of Props nodes and passes them to
 * decorate, which ties a decorator to a buffer and registers a listener. Most tests add records
 * both before and after that call, so the results must cover both. Buffers and records come from
 * the DataProviderTest helpers, whose channel holds Time, Name and Count.
 */
package com.ti.dvt.datamodel.ui.views;

import static com.ti.dvt.datamodel.ui.views.DataProviderTest.add;
import static com.ti.dvt.datamodel.ui.views.DataProviderTest.bufferOf;
import static com.ti.dvt.datamodel.ui.views.DataProviderTest.channel;
import static com.ti.dvt.datamodel.ui.views.DataProviderTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.junit.Test;

import com.ti.dvt.datamodel.core.ChannelDescriptor;
import com.ti.dvt.datamodel.core.CircularBuffer;
import com.ti.dvt.datamodel.core.FilterAndSortDecorator;
import com.ti.dvt.datamodel.core.FloatingPoint;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.UInteger;
import com.ti.dvt.datamodel.core.ULong;
import com.ti.dvt.datamodel.core.virtualbuffer.VirtualBuffer;
import com.ti.dvt.datamodel.core.virtualbuffer.VirtualBufferZ;
import com.ti.dvt.ui.views.IDataDecorator;
import com.ti.dvt.ui.views.IDataDecorator.FilterSortInfo;
import com.ti.dvt.ui.views.IProgressFeedback;

public class ChannelDataProviderTest
{
	/**
	 * A view's property node: its own value and its properties by id. As in a
	 * property sheet, setting a property that is a node sets that node's value,
	 * and setting a count node to n gives it the nodes "Line 1" to "Line n".
	 */
	static class Props implements IPropertySource
	{
		/**
		 * The node's own value; a parent's setPropertyValue replaces it when it sets this node by
		 * id.
		 */
		Object value;
		/**
		 * Child values by id, either plain values or further Props nodes, looked up by exact id.
		 */
		final HashMap<Object, Object> properties = new HashMap<Object, Object>();

		/** @param pairs ids and values, one after the other */
		Props(Object value, Object... pairs)
		{
			// An odd number of pairs leaves the last id without a value and throws
			// ArrayIndexOutOfBoundsException.
			this.value = value;
			for (int i = 0; i < pairs.length; i += 2)
				properties.put(pairs[i], pairs[i + 1]);
		}

		public Object getEditableValue()
		{
			return value;
		}

		public IPropertyDescriptor[] getPropertyDescriptors()
		{
			// No descriptors are listed, so the properties are reached only through lookups by id.
			return new IPropertyDescriptor[0];
		}

		public Object getPropertyValue(Object id)
		{
			return properties.get(id);
		}

		public boolean isPropertySet(Object id)
		{
			return properties.containsKey(id);
		}

		public void resetPropertyValue(Object id)
		{
			properties.remove(id);
		}

		public void setPropertyValue(Object id, Object value)
		{
			// A property that is absent or holds a plain value is simply replaced; only an
			// existing node is treated as a count node.
			if (!(properties.get(id) instanceof Props))
			{
				properties.put(id, value);
				return;
			}
			Props node = (Props) properties.get(id);
			node.value = value;
			for (int i = 1; i <= Integer.parseInt(value.toString()); i++)
				node.properties.put("Line " + i, new Props(null));
		}
	}

	/** A decorator of the buffer with the properties, and the listener registered on it. */
	private static IDataDecorator decorate(ChannelDataProvider provider, Object buffer, Props properties)
	{
		// Properties go in before the input, and the listener is registered last.
		IDataDecorator decorator = provider.createDecorator();
		decorator.setProperties(properties);
		decorator.setInput(buffer);
		provider.registerListener(decorator, new DataProviderTest.Events());
		return decorator;
	}

	private static String minMax(IDataDecorator decorator)
	{
		// A TreeMap orders the fields by name, so the text stays the same whatever order the
		// decorator's map holds.
		TreeMap<String, String> text = new TreeMap<String, String>();
		for (Map.Entry<String, IDataDecorator.MinMaxInfo> e : decorator.getMinMaxInfos().entrySet())
			text.put(e.getKey(), e.getValue().min + ".." + e.getValue().max);
		return text.toString();
	}

	private static String timeIndex(IDataDecorator decorator)
	{
		StringBuilder text = new StringBuilder();
		for (Map.Entry<Long, IDataDecorator.TimeIndexInfo> e : decorator.getTimeIndex().entrySet())
			text.append(e.getKey()).append(':').append(e.getValue().lo).append('-').append(e.getValue().hi).append(' ');
		// Each entry becomes "time:lo-hi", separated by spaces, in the map's own iteration order.
		return text.toString().trim();
	}

	@Test
	public void autodiscoversChannelsWithTheirRecordsMinMaxAndTimes() throws Exception
	{
		// Both rows give the same settings under two sets of ids: Name as the key field, Count as
		// the data field and [ab] as the pattern.
		String[][] names = {
			{ "Autodiscover Channel", "Autodiscover Channel Name", "Autodiscover Events/States Name", "Autodiscover Pattern" },
			{ "Autodiscover Channel", "Auto detect Key field name", "Auto detect Data field name", "Auto detect pattern" } };
		for (String[] name : names)
		{
			// The first row switches Autodiscover Channel on and Already Sorted off. The second
			// row switches both the other way, and channels are still found through its own ids.
			boolean first = name == names[0];
			Props properties = new Props(null, "Already Sorted", !first, "X-Axis", new Props(null, "Data Field", "Time"),
				"Y-Axis", new Props(null, name[0], first, name[1], "Name", name[2], "Count", name[3], "[ab]"));
			VirtualBuffer buffer = bufferOf(channel());
			add(buffer, 10, "b", 7);
			add(buffer, 30, "x", 1);
			ChannelDataProvider provider = new ChannelDataProvider();
			IDataDecorator decorator = decorate(provider, buffer, properties);
			// The buffer ends up holding (10 b 7), (30 x 1), (20 a 4), (30 b 2) and (40 a 9); the
			// times are not in order, and x does not match [ab].
			add(buffer, 20, "a", 4);
			add(buffer, 30, "b", 2);
			add(buffer, 40, "a", 9);

			// Channels come in order of first appearance, b at record 0 before a at record 2, and
			// x is left out. Each channel's index lists its records: b at 0 and 3, a at 2 and 4.
			assertEquals("[b, a]", decorator.getAutodiscoveredChannels().toString());
			assertEquals("[0, 3]", decorator.getBufferIndex().get("b").toString());
			assertEquals("[2, 4]", decorator.getBufferIndex().get("a").toString());
			// Min/max are kept per numeric field and per name, x included. For example, Count over
			// 7, 1, 4, 2 and 9 gives 1..9, and b over 7 and 2 gives 2..7.
			assertEquals("{Count=1.0..9.0, Time=10.0..40.0, a=4.0..9.0, b=2.0..7.0, x=1.0..1.0}", minMax(decorator));
			// A time index is built only in the first row, where Already Sorted is false; with it
			// true, the decorator has none.
			if (first)
				assertEquals("10:0-0 20:1-2 30:1-3 40:4-4", timeIndex(decorator));
			else
				assertNull(decorator.getTimeIndex());
		}
	}

	@Test
	public void aListenerRegisteredOnTheBufferItselfIsToldOfItsUpdates() throws Exception
	{
		ChannelDataProvider provider = new ChannelDataProvider();
		VirtualBuffer buffer = bufferOf(channel());
		DataProviderTest.Events events = new DataProviderTest.Events();
		provider.registerListener(buffer, events);
		add(buffer, 10, "a", 1);
		// Registering the same listener a second time adds no second delivery: the next record is
		// reported once, as index 1 with hint 2.
		provider.registerListener(buffer, events);
		add(buffer, 20, "b", 2);
		assertEquals("[0:2, 1:2]", events.toString());
	}

	@Test
	public void minMaxOfEachNumericFieldUnlessBarsAreOff() throws Exception
	{
		// null leaves "Enable bars in table" unset, which behaves as on; false turns min/max off
		// and leaves the map empty.
		for (Boolean bars : new Boolean[] { null, false })
		{
			VirtualBuffer buffer = bufferOf(channel());
			add(buffer, 10, "b", 7);
			IDataDecorator decorator = decorate(new ChannelDataProvider(), buffer, bars == null ? new Props(null) : new Props(null, "Enable bars in table", bars));
			add(buffer, 20, "a", 3);
			// With bars on, only numeric fields appear: Count over 7 and 3, and Time over 10 and
			// 20. The Name label gets no entry.
			assertEquals(bars == null ? "{Count=3.0..7.0, Time=10.0..20.0}" : "{}", minMax(decorator));
		}
	}

	@Test
	public void columnAutodiscoveryGivesEachMatchingFieldALineAndColour() throws Exception
	{
		ChannelDescriptor channel = new ChannelDescriptor("samples");
		for (String field : new String[] { "Time", "v1", "w", "v2", "v3" })
			channel.addField(field, FloatingPoint.class);
		RGB background = new RGB(255, 255, 255);
		// A count node starting at "0"; setting it through Props gives it its Line children.
		Props lines = new Props("0");
		Props properties = new Props(null, "General", new Props(null, "Background color", background, "Foreground color", new RGB(0, 0, 0)),
			"Y-Axis", new Props(null, "Auto detect pattern", "v\\d", "Number of lines to plot", lines));
		decorate(new ChannelDataProvider(), bufferOf(channel), properties);

		assertEquals("3", lines.getEditableValue());
		HashSet<RGB> colours = new HashSet<RGB>();
		for (int n = 1; n <= 3; n++)
		{
			assertEquals("v" + n, PropertyUtil.Get(properties, "Y-Axis:Number of lines to plot:Line " + n + ":Data field"));
			colours.add((RGB) PropertyUtil.Get(lines, "Line " + n + ":Color"));
		}
		// Each line gets its own colour, and none of them is the background white.
		assertEquals(3, colours.size());
		assertFalse(colours.contains(background));
	}

	@Test
	public void circularBufferBlocksGiveMinMaxOfTheirRecordsAndTheOldestIsDropped() throws Exception
	{
		ChannelDescriptor channel = new ChannelDescriptor("counts");
		channel.addField("Count", UInteger.class);
		CircularBuffer buffer = new CircularBuffer(4, 2);
		buffer.configure(channel);
		IDataDecorator decorator = decorate(new ChannelDataProvider(), buffer, new Props(null));
		for (long count : new long[] { 1, 5, 9, 3, 7, 0 })
			buffer.processInput(new IDataField[] { new UInteger(count) });
		assertEquals("{Count=0.0..9.0}", minMax(decorator));

		StringBuilder kept = new StringBuilder();
		for (int i = 0; i < buffer.count(); i++)
			kept.append(buffer.getField(i, 0)).append(' ');
		// 1 and 5 were dropped as the oldest; the min/max above is 0..9 both for all six values
		// and for the four kept.
		assertEquals("9 3 7 0 ", kept.toString());

		// filtered, each block's records are taken when the block is complete
		FilterSortInfo info = new FilterSortInfo();
		info.filterExpression = "Count > 2";
		((FilterAndSortDecorator) decorator).setFilterNSortInfo(info, false, null);
		// The buffer now holds 7 0 4 1, of which 7 and 4 pass Count > 2, so the filtered view has
		// two records and the second is 4.
		buffer.processInput(new IDataField[] { new UInteger(4) });
		buffer.processInput(new IDataField[] { new UInteger(1) });
		assertEquals(2, ((FilterAndSortDecorator) decorator).count());
		assertEquals("4", ((FilterAndSortDecorator) decorator).getField(1, 0).toString());
	}

	@Test
	public void roiRecordsComeFromTheZoomLevelsAndItsEndpointsAreExact() throws Exception
	{
		ChannelDescriptor channel = new ChannelDescriptor("samples");
		channel.addField("n", ULong.class);
		for (String field : new String[] { "v", "v_lo", "v_hi" })
			channel.addField(field, FloatingPoint.class);
		VirtualBufferZ buffer = new VirtualBufferZ();
		buffer.configure(channel);
		// With zoom level 4, the buffer keeps a child holding record 0 and then records 3, 7, 11
		// and so on, as VirtualBufferZTest shows.
		buffer.setZoomLevel(4);
		buffer.addWatermark("v");
		for (int i = 0; i < 100; i++)
			buffer.processInput(new IDataField[] { new ULong(i), new FloatingPoint(i), new FloatingPoint(), new FloatingPoint() });
		ChannelDataProvider provider = new ChannelDataProvider();
		IDataDecorator decorator = decorate(provider, buffer, new Props(null));
		provider.getROI(decorator).define(0, 99, 10, ROI.SampleMode.None);

		IDataField[] record = channel.createRecord();
		// Pairs of asked index and expected n. The ends 0 and 99 give the buffer's own first and
		// last records, while index 10 gives 7, a record held by the zoom level rather than record
		// 10.
		int[][] asked = { { 0, 0 }, { 10, 7 }, { 99, 99 } };
		for (int[] pair : asked)
		{
			provider.getDataRecord(decorator, pair[0], record);
			assertEquals(pair[1], ((ULong) record[0]).longValue());
		}
	}

	@Test
	public void filterAndSortShowTheMatchingRecordsRebuildTheIndexesAndCanBeCancelled() throws Exception
	{
		VirtualBuffer buffer = bufferOf(channel());
		String[] names = { "b", "a", "b", "b", "c", "b", "b" };
		// Record i gets Time i, so the buffer reads b9 a8 b2 b5 c7 b4 b6.
		long[] counts = { 9, 8, 2, 5, 7, 4, 6 };
		for (int i = 0; i < names.length; i++)
			add(buffer, i, names[i], counts[i]);
		ChannelDataProvider provider = new ChannelDataProvider();
		// Autodiscovery on Name makes the decorator keep per-name buffer indexes, which are
		// checked after filtering.
		IDataDecorator decorator = decorate(provider, buffer, new Props(null, "Y-Axis", new Props(null, "Autodiscover Channel", true, "Autodiscover Channel Name", "Name")));
		ArrayList<String> progress = new ArrayList<String>();
		// An array, so that the anonymous feedback below sees the flag when it changes later in
		// the test.
		boolean[] cancel = { false };
		decorator.setProgressFeedback(new IProgressFeedback()
		{
			public boolean canContinue(long worked, long total)
			{
				progress.add(worked + "/" + total);
				// Returning false asks the work to stop; the cancelled case at the end expects it
				// to stop after this first report.
				return !cancel[0];
			}

			public boolean isCanceled()
			{
				return cancel[0];
			}
		});
		FilterSortInfo info = new FilterSortInfo();
		info.filterExpression = "Count > 3 && Name == \"b\"";
		info.sortField = "Count";
		info.ascending = false;
		assertTrue(decorator.setFilterNSortInfo(info));
		// Count > 3 with name b keeps b9, b5, b4 and b6, shown here by falling Count.
		assertEquals("b9 b6 b5 b4", names(provider, decorator));
		// The index now points into the filtered view, not the buffer: b holds all four view rows.
		assertEquals("{b=[0, 1, 2, 3]}", decorator.getBufferIndex().toString());
		// filtering reports 0 to 500 of 1000, then the decorator 1000, then rebuilding the indexes
		int done = progress.indexOf("1000/1000");
		// The full count must come after at least one earlier report, so it marks where the
		// filter's own reports end.
		assertTrue(done > 0);
		assertEquals("0/1000", progress.get(0));
		for (int i = 0; i < progress.size(); i++)
			assertTrue(progress.get(i), Integer.parseInt(progress.get(i).split("/")[0]) <= (i < done ? 500 : 1000) && progress.get(i).endsWith("/1000"));

		info.ascending = true;
		assertTrue(decorator.setFilterNSortInfo(info));
		assertEquals("b4 b5 b6 b9", names(provider, decorator));
		add(buffer, 7, "b", 7);
		add(buffer, 8, "a", 7);
		// Records added under an active filter and sort are placed in the view: b7 lands between
		// b6 and b9, and a7 is left out.
		assertEquals("b4 b5 b6 b7 b9", names(provider, decorator));
		// 0x9 is read as hex 9. With no sort field, the matches keep buffer order, b9 at record 0
		// before b2 at record 2, while c7, b7 and the rest fail.
		info.filterExpression = "!(Name == \"a\") && (Count >= 0x9 || Count < 3)";
		info.sortField = null;
		assertTrue(decorator.setFilterNSortInfo(info));
		assertEquals("b9 b2", names(provider, decorator));

		cancel[0] = true;
		progress.clear();
		FilterSortInfo all = new FilterSortInfo();
		all.sortField = "Time";
		// With the feedback cancelling, the call returns false after a single report, and the view
		// keeps the previous result.
		assertFalse(decorator.setFilterNSortInfo(all));
		assertEquals("[0/1000]", progress.toString());
		assertEquals("b9 b2", names(provider, decorator));
	}
}
