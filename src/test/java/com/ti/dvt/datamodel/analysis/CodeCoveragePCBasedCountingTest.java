/*
 * Tests the PC-based code-coverage counter from end to end. Each test wires the counter's four
 * outputs to disk-backed VirtualBuffers and configures it with a three-field trace channel. It
 * then feeds PC records, closes each trace with a discontinuity, and reads the buffers back as
 * "|"-joined rows. JUnit makes a new instance for each test, so the counter, the buffers and the
 * received list start empty every time. Flags and outFilePaths must be set before start(), which
 * reads the listing path and then resets and configures the counter.
 */
package com.ti.dvt.datamodel.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.ti.dvt.datamodel.core.ChannelDescriptor;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.Label;
import com.ti.dvt.datamodel.core.UInteger;
import com.ti.dvt.datamodel.core.virtualbuffer.VirtualBuffer;
import com.ti.dvt.datamodel.metadata.IMetadata;
import com.ti.dvt.datamodel.metadata.target.CpuInfo;

/**
 * Coverage of the PC trace 0x1000..0x1014 over the listing coverage.lst (main
 * 0x1000-0x1010 and foo 0x1010-0x101C in main.c, util 0x2000-0x2008 in util.c),
 * with the four outputs in VirtualBuffers.
 */
public class CodeCoveragePCBasedCountingTest
{
	/**
	 * Output indexes of the counter, used both to connect the buffers and to pick the buffer a
	 * test reads.
	 */
	private static final int LINE = 0, FUNCTION = 1, FILE = 2, INSTRUCTION = 3;

	private final CodeCoveragePCBasedCounting coverage = new CodeCoveragePCBasedCounting();
	private final VirtualBuffer[] buffers = new VirtualBuffer[4];
	/**
	 * Metadata that reached any buffer, in arrival order, so a test can check that the counter
	 * passes metadata on.
	 */
	private final ArrayList<IMetadata> received = new ArrayList<IMetadata>();
	/**
	 * The listing path start() hands over; null means coverage.lst.
	 */
	private String outFilePaths;

	private static String listing(String name) throws Exception
	{
		// Resolves a resource beside this class to a file-system path, since the counter is given
		// file paths.
		return Paths.get(CodeCoveragePCBasedCountingTest.class.getResource(name).toURI()).toString();
	}

	/**
	 * Wires the outputs to buffers and starts the processor as a host does.
	 */
	private void start(String... fields) throws Exception
	{
		for (int i = 0; i < buffers.length; i++)
		{
			// Records each metadata item, then calls super so that the buffer still handles it as
			// usual.
			buffers[i] = new VirtualBuffer()
			{
				@Override
				public void processMetadata(IMetadata metadata)
				{
					received.add(metadata);
					super.processMetadata(metadata);
				}
			};
			coverage.connectOutput(i, buffers[i]);
		}
		ChannelDescriptor channel = new ChannelDescriptor("PC trace");
		// fields[0] names the address field: "Program Address" gives a valid channel, and "PC"
		// gives one that configure must refuse.
		channel.addField(fields[0], UInteger.class);
		channel.addField("Trace Status", Label.class);
		channel.addField("Disassembly", Label.class);
		coverage.setOutFilePaths(outFilePaths != null ? outFilePaths : listing("coverage.lst"));
		coverage.reset();
		coverage.configure(channel);
	}

	private void pc(long address, String status, String disassembly)
	{
		coverage.processInput(new IDataField[] { new UInteger(address), new Label(status), new Label(disassembly) });
	}

	private void trace()
	{
		// Six addresses from 0x1000 to 0x1014: all four of main (0x1000 to 0x100C) and the first
		// two of foo, which leaves 0x1018 and all of util unhit.
		for (long address = 0x1000; address <= 0x1014; address += 4)
			pc(address, "", "");
	}

	/**
	 * @return the buffer's records from the first on, each as its fields joined by "|"
	 */
	private List<String> rows(int output, int first) throws Exception
	{
		ArrayList<String> rows = new ArrayList<String>();
		// One record is created from the format and refilled for each index. A field with no value
		// prints "", which gives the empty last column in most expected rows.
		IDataField[] record = buffers[output].getFormat().createRecord();
		for (int i = first; i < buffers[output].count(); i++)
		{
			buffers[output].getRecord(i, record);
			rows.add(String.join("|", Arrays.stream(record).map(Object::toString).toArray(String[]::new)));
		}
		return rows;
	}

	@Test
	public void functionLineAndFileCoverageOfTheTrace() throws Exception
	{
		start("Program Address");
		trace();
		coverage.processDiscontinuity("end");

		// Worked example: foo spans 0x1010, 0x1014 and 0x1018, and two hits give 2/3 = 66.67 %.
		// Its range prints as 4112 (0x1010) to 4123 (0x101B).
		assertEquals(Arrays.asList(
				"main.c|foo|3|2|66.66666666666667|2|1|50.0|4112|4123|",
				"main.c|main|4|4|100.0|3|3|100.0|4096|4111|",
				"util.c|util|2|0|0.0|2|0|0.0|8192|8199|"), rows(FUNCTION, 0));
		assertEquals(Arrays.asList(
				"main.c|main|10|1|1|100.0|YES|",
				"main.c|main|11|2|2|100.0|YES|",
				"main.c|main|12|1|1|100.0|YES|",
				"main.c|foo|20|2|2|100.0|YES|",
				"main.c|foo|21|1|0|0.0|NO|",
				"util.c|util|5|1|0|0.0|NO|",
				"util.c|util|6|1|0|0.0|NO|"), rows(LINE, 0));
		assertEquals(Arrays.asList(
				"main.c|7|6|85.71428571428571|5|4|80.0|",
				"util.c|2|0|0.0|2|0|0.0|"), rows(FILE, 0));
		// Without optimized code, the instruction output gets no records.
		assertEquals(0, buffers[INSTRUCTION].count());
	}

	@Test
	public void aSecondTraceAfterTheDiscontinuityIsCountedAfresh() throws Exception
	{
		start("Program Address");
		trace();
		pc(0x1018, "Sample not verified", "RET");
		coverage.processDiscontinuity("end");
		// These counts, taken after the first trace, mark where the second trace's rows begin.
		int functions = buffers[FUNCTION].count(), files = buffers[FILE].count(), lines = buffers[LINE].count();
		pc(0x2000, "", "");
		coverage.processDiscontinuity("end");

		assertEquals("main.c|foo|21|1|0|0.0|NO|", rows(LINE, lines).get(4));

		assertEquals(Arrays.asList(
				"main.c|foo|3|0|0.0|2|0|0.0|4112|4123|",
				"main.c|main|4|0|0.0|3|0|0.0|4096|4111|",
				"util.c|util|2|1|50.0|2|1|50.0|8192|8199|"), rows(FUNCTION, functions));
		assertEquals(Arrays.asList(
				"main.c|7|0|0.0|5|0|0.0|",
				"util.c|2|1|50.0|2|1|50.0|"), rows(FILE, files));
	}

	@Test
	public void mergedTracesAccumulateTheirCoverageAndBadData() throws Exception
	{
		coverage.setMerge(true);
		start("Program Address");
		pc(0x1000, "", "");
		pc(0x1018, "Sample not verified", "RET");
		coverage.processDiscontinuity("end");
		int functions = buffers[FUNCTION].count();
		pc(0x2000, "", "");
		coverage.processDiscontinuity("end");

		// With merge, main keeps its 0x1000 hit from the first trace: 1 of 4 instructions is 25.0
		// % and 1 of 3 lines is 33.33 %. foo keeps its Bad Data mark.
		assertEquals(Arrays.asList(
				"main.c|foo|3|0|0.0|2|0|0.0|4112|4123|Bad Data",
				"main.c|main|4|1|25.0|3|1|33.333333333333336|4096|4111|",
				"util.c|util|2|1|50.0|2|1|50.0|8192|8199|"), rows(FUNCTION, functions));
	}

	@Test
	public void unverifiedSampleAndDotWordAreNotCountedButMarkBadData() throws Exception
	{
		start("Program Address");
		trace();
		pc(0x1018, "Sample not verified", "RET");
		// The unverified sample at 0x1018 and the .word at 0x2004 are expected to add no coverage,
		// yet they flag their function, line and file as Bad Data.
		pc(0x2004, "", "00002004  .word 0x00000000");
		coverage.processDiscontinuity("end");

		assertEquals(Arrays.asList(
				"main.c|foo|3|2|66.66666666666667|2|1|50.0|4112|4123|Bad Data",
				"main.c|main|4|4|100.0|3|3|100.0|4096|4111|",
				"util.c|util|2|0|0.0|2|0|0.0|8192|8199|Bad Data"), rows(FUNCTION, 0));
		assertEquals("main.c|foo|21|1|0|0.0|NO|Bad Data", rows(LINE, 0).get(4));
		assertEquals("util.c|util|5|1|0|0.0|NO|", rows(LINE, 0).get(5));
		assertEquals("util.c|util|6|1|0|0.0|NO|Bad Data", rows(LINE, 0).get(6));
		assertEquals(Arrays.asList(
				"main.c|7|6|85.71428571428571|5|4|80.0|Bad Data",
				"util.c|2|0|0.0|2|0|0.0|Bad Data"), rows(FILE, 0));
	}

	@Test
	public void optimizedCodeCountsAnUnknownFunctionAfreshInEachTrace() throws Exception
	{
		coverage.setOptimizedCode(true);
		outFilePaths = listing("unknown.lst");
		start("Program Address");
		pc(0x5000, "", "");
		coverage.processDiscontinuity("end");
		int functions = buffers[FUNCTION].count();
		pc(0x5000, "", "");
		coverage.processDiscontinuity("end");

		List<String> second = rows(FUNCTION, functions);
		// The second trace alone is expected to count the function named after its address: 1 hit
		// of 2, not the hits of both traces.
		assertEquals("unknown.c|unknown_0x5000|2|1|50.0|0|0|0.0|18446744073709551615|18446744073709551615|", second.get(second.size() - 1));
	}

	@Test
	public void optimizedCodeListsEachInstructionButTheFphead() throws Exception
	{
		coverage.setOptimizedCode(true);
		start("Program Address");
		trace();
		coverage.processDiscontinuity("end");

		assertEquals(Arrays.asList(
				"main.c|main|10|4096|MVK 1,A0|YES",
				"main.c|main|11|4100|ADD A0,A1,A1|YES",
				"main.c|main|11|4104|CALL foo|YES",
				"main.c|main|12|4108|RET|YES",
				"main.c|foo|20|4112|LDW *A4,A0|YES",
				"main.c|foo|20|4116|CMPEQ A0,0,A1|YES",
				"main.c|foo|21|4120|RET|NO",
				"util.c|util|5|8192|MV A4,A0|NO",
				"util.c|util|6|8196|RET|NO"), rows(INSTRUCTION, 0));
		// Nine instructions in all (four in main, three in foo, two in util), matching the nine
		// instruction rows.
		assertEquals(9, coverage.getInsructionCount());
	}

	@Test
	public void cpuInfoWithAnotherListingSwitchesSymbolsAtTheNextRecord() throws Exception
	{
		start("Program Address");
		trace();
		coverage.processDiscontinuity("end");
		int before = buffers[FUNCTION].count();

		// the same CPU as the processor's defaults, another program
		CpuInfo cpuInfo = new CpuInfo(null, listing("other.lst"), 0x140, 66, 0x7f);
		// The new listing is expected to apply from the next record on, so 0x4000 (16384) lands in
		// other.c and the rows after `before` hold only other's row.
		coverage.processMetadata(cpuInfo);
		pc(0x4000, "", "");
		pc(0x1000, "", "");
		coverage.processDiscontinuity("end");

		assertTrue(received.contains(cpuInfo));
		assertEquals(Arrays.asList("other.c|other|2|1|50.0|2|1|50.0|16384|16391|"), rows(FUNCTION, before));
	}

	@Test
	public void aChannelWithoutProgramOrLoadAddressIsRefusedAndProcessesNothing() throws Exception
	{
		try
		{
			start("PC");
			fail("configured");
		}
		catch (DataModel.ConfigurationException e)
		{
			assertEquals("Both 'load Address' and 'Program Address' are missing", e.getMessage());
		}
		// Records fed after the refused configure must be accepted without output: no buffer ever
		// gets a format or a record.
		trace();
		coverage.processDiscontinuity("end");

		for (VirtualBuffer buffer : buffers)
		{
			assertNull(buffer.getFormat());
			assertEquals(0, buffer.count());
		}
	}

	@Test
	public void aListingThatCannotBeReadDropsEveryRecord() throws Exception
	{
		// A listing path that does not exist; start() still succeeds, and every buffer is expected
		// to stay empty.
		outFilePaths = "no/such/file.lst";
		start("Program Address");
		trace();
		coverage.processDiscontinuity("end");

		for (VirtualBuffer buffer : buffers)
			assertEquals(0, buffer.count());
	}
}
