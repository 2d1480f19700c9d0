/*
 * Wires processors and buffers the way a host does, then checks what passes down the graph.
 * Formats, records, discontinuities, metadata and progress all reach the buffer at the end. The
 * DataModel's view of parents and processors is checked as well.
 */
package com.ti.dvt.datamodel.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.ti.dvt.datamodel.analysis.prototyping2.DummyMSPPowerAnalyzer;
import com.ti.dvt.datamodel.core.virtualbuffer.VirtualBuffer;
import com.ti.dvt.datamodel.metadata.IViewProgressReport;
import com.ti.dvt.datamodel.metadata.IViewStatusReport;

/**
 * How a host wires processors and buffers, and what travels through the graph.
 */
public class ProcessorGraphTest
{
	/** A processor that hands what it gets on to its one output. */
	static class Relay extends Decoder
	{
		Relay()
		{
			// Relay has only output 0, which the overridden methods all use.
			setNumOutputs(1);
		}

		@Override
		public void processInput(IDataField[] data)
		{
			outputs.get(0).sendInput(data);
		}

		@Override
		public void processDiscontinuity(String msg)
		{
			outputs.get(0).sendDiscontinuity(msg);
		}

		@Override
		public void configure(IChannelDescriptor fmt)
		{
			// Passes the input format on unchanged, so the buffer downstream gets the same
			// descriptor.
			outputs.get(0).setFormat(fmt);
		}

		@Override
		public void reset()
		{
		}
	}

	@Test
	public void connectingThePowerAnalyzerConfiguresItsBuffers()
	{
		DummyMSPPowerAnalyzer analyzer = new DummyMSPPowerAnalyzer();
		VirtualBuffer master = new VirtualBuffer();
		VirtualBuffer energy = new VirtualBuffer();
		// Connecting the outputs is enough for the analyzer to set both buffer formats; no
		// configure call is made.
		analyzer.connectOutput(0, master);
		analyzer.connectOutput(1, energy);
		IChannelDescriptor fmt = master.getFormat();
		assertEquals("Master", fmt.name());
		assertEquals(42, fmt.fieldCount());
		assertEquals("Time", fmt.fieldName(0));
		assertEquals("Clk04", fmt.fieldName(41));
		assertEquals("Energy", energy.getFormat().name());
		assertEquals(8, energy.getFormat().fieldCount());
	}

	@Test
	public void aProcessorFeedsTheBufferItIsConnectedTo() throws Exception
	{
		DataModel model = new DataModel();
		Relay source = new Relay();
		Relay middle = new Relay();
		VirtualBuffer buffer = new VirtualBuffer();
		// The source joins the model before anything is connected to it.
		model.addSource(source);
		source.connectOutput(0, middle);
		middle.connectOutput(0, buffer);
		List<String> events = new ArrayList<String>();
		buffer.addNewFormatEventListener(f -> events.add("format " + f.name()));
		buffer.addUpdateEventListener((r, i, h) -> events.add("update " + i + " " + h));
		buffer.addDiscontinuityEventListener(m -> events.add("break " + m));

		ChannelDescriptor cd = new ChannelDescriptor("in");
		cd.addField("Value", ULong.class);
		source.configure(cd);
		source.processInput(new IDataField[] { new ULong(42) });
		source.processDiscontinuity("end");
		// The listeners saw the format, then the record, then the break, in the order sent.
		assertEquals(Arrays.asList("format in", "update 0 2", "break end"), events);
		assertEquals(42, ((ULong) buffer.getField(0, 0)).longValue());

		IViewStatusReport status = new IViewStatusReport()
		{
			public String getStatusText() { return "busy"; }
			public String getStatusIcon() { return ""; }
			public boolean getStatusVisible() { return true; }
			public String getDetailSummaryText() { return ""; }
		};
		source.processMetadata(status);
		assertSame(status, buffer.getMetadataProvider().getStatusReport());
		// 1 of 4 is reported as 25 percent.
		middle.updateProgress(1, 4, 0);
		IViewProgressReport progress = buffer.getMetadataProvider().getProgressReport();
		assertEquals(25, progress.getProgressValue());
		assertTrue(progress.getProgressVisible());
		// Marking the progress done hides it.
		middle.updateProgressDone(0);
		assertFalse(buffer.getMetadataProvider().getProgressReport().getProgressVisible());

		// connected after addSource, the buffer joined the model too
		assertSame(model, buffer.getDataModel());
		// getParents gives only the direct parent, so the buffer's parent is middle, not source.
		assertEquals(Arrays.asList(middle), model.getParents(buffer));
		assertTrue(model.getParents(source).isEmpty());
		assertEquals(Arrays.asList(buffer), model.getDataProcessors(null, Buffer.class, true));
		// With true, both relays are found; with false, only source, the one added by addSource.
		assertEquals(2, model.getDataProcessors(null, Relay.class, true).size());
		assertEquals(Arrays.asList(source), model.getDataProcessors(null, Relay.class, false));
	}
}
