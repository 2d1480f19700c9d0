/*
 * Feeds ProfilerTrace's shared trace at a chosen profile level into a TraceProfilerBuffer
 * connected to the profiler's first output, then ends it with a discontinuity. The tests read rows
 * through a DataProvider, as a view would, or write them with CSVUtil and read the file back. The
 * report style is set before feeding, while showLib is switched after feeding, with no second
 * feed.
 */
package com.ti.dvt.datamodel.analysis.prototyping2;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ti.dvt.datamodel.core.FloatingPoint;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.ui.views.DataProvider;
import com.ti.dvt.datamodel.util.CSVUtil;

/**
 * TraceProfilerBuffer on TraceProfilerPreprocessor's PC_Trace_Profiler
 * output, fed the trace of ProfilerTrace, read as views and export read it.
 */
public class TraceProfilerBufferTest
{
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so the CSV file never
	 * outlives the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final TraceProfilerBuffer buffer = new TraceProfilerBuffer();
	/**
	 * Passing the buffer as the profile target connects it to output 0 in place of ProfilerTrace's
	 * own profile buffer.
	 */
	private final ProfilerTrace trace = new ProfilerTrace(buffer);

	/**
	 * Feeds the trace in that profile level, then the discontinuity.
	 */
	private void profile(String level) throws Exception
	{
		trace.start(level, false).trace("");
		// The trace never returns into start, so the discontinuity is what closes the run; start's
		// inclusive time runs to 190.
		trace.profiler.processDiscontinuity("end");
	}

	/**
	 * @return the rows read through a DataProvider, each as its first field and
	 * the named ones joined by "|", floating values rounded to one decimal
	 */
	private List<String> table(String... fields) throws Exception
	{
		DataProvider provider = new DataProvider();
		ArrayList<String> rows = new ArrayList<String>();
		IDataField[] record = buffer.getFormat().createRecord();
		// The row count comes from the provider, not from the buffer, so rows are counted as a
		// view counts them.
		for (int i = 0; i < provider.getItemCount(buffer); i++)
		{
			provider.getDataRecord(buffer, i, record);
			StringBuilder row = new StringBuilder(record[0].toString());
			for (String field : fields)
			{
				IDataField value = record[buffer.getFormat().findField(field)];
				// Only valid FloatingPoints are rounded; an invalid one falls through and prints
				// as its toString, an empty string, which leaves the empty cells in the expected
				// rows.
				boolean floating = value instanceof FloatingPoint && ((FloatingPoint) value).isValidNumber();
				// Rounds to one decimal, for example 40 / 90 * 100 = 44.444..., which times 10 is
				// 444.4, rounds to 444 and becomes 44.4.
				row.append('|').append(floating ? Math.round(((FloatingPoint) value).doubleValue() * 10) / 10.0 : value);
			}
			rows.add(row.toString());
		}
		return rows;
	}

	/**
	 * Sorts in place, since these tests do not rely on the buffer's row order.
	 */
	private static List<String> sorted(List<String> rows)
	{
		Collections.sort(rows);
		return rows;
	}

	@Test
	public void flatReportHasARowPerFunctionAndExportsThroughTheProxy() throws Exception
	{
		profile("Callee");

		// With a total of 90: foo has 2 calls of 20 each, and 40 / 90 = 44.4%. main's exclusive
		// time is 110-120 + 140-150 + 170-180 = 30 and its inclusive time is 110-180 = 70, or
		// 77.8%. start never returns, so it has one partial call, empty call counts and averages,
		// exclusive time 20 (100-110 and 180-190) and inclusive time 100%.
		assertEquals(Arrays.asList("foo|2||40|40|20.0|20.0|44.4|44.4", "main|1||30|70|30.0|70.0|33.3|77.8", "start||1|20|90|||22.2|100.0"),
				sorted(table("Calls", "Partial Calls", "Excl Total", "Incl Total", "Excl Avg", "Incl Avg", "Excl", "Incl")));
		File file = folder.newFile("profile.csv");
		// The header line carries each column as name:type, and every value is quoted, so start's
		// missing call count is written as "".
		CSVUtil.writeCsv(null, file.getPath(), new String[] { "Function", "Calls", "Excl Total", "Incl Total" }, null, false, null, 0, -1, buffer);
		List<String> lines = Files.readAllLines(file.toPath());
		String separator = String.valueOf(CSVUtil.getSeparator());
		assertEquals(String.join(separator, "Function:string", "Calls:uint64", "Excl Total:uint64", "Incl Total:uint64"), lines.get(0));
		assertEquals(Arrays.asList(String.join(separator, "\"foo\"", "\"2\"", "\"40\"", "\"40\""),
				String.join(separator, "\"main\"", "\"1\"", "\"30\"", "\"70\""), String.join(separator, "\"start\"", "\"\"", "\"20\"", "\"90\"")),
				sorted(lines.subList(1, lines.size())));
	}

	@Test
	public void detailedReportHasContextsFunctionsTheirCallersAndCallees() throws Exception
	{
		// Set before feeding, so the profile comes out as the detailed report.
		buffer.setReportStyle("FuncProfileDetails");
		profile("Callee");

		String callee = "ROW{bgcolor:#f8f8f8},Name{icon:callee}", caller = "ROW{bgcolor:#f8f8f8},Name{icon:caller}";
		// The order is not sorted here: the context row comes first, then each function followed
		// by its [Callers] and [Callees] rows. Addresses print in decimal, for example 256 = 0x100
		// and 8208 = 0x2010.
		assertEquals(Arrays.asList("CPU|Name{icon:thread}||90|||",
				"CPU»start|Name{icon:function}||90|boot.c|256|320",
				"CPU»start»[Callees]»main|" + callee + "|1|70|||",
				"CPU»main|Name{icon:function}|1|70|main.c|4096|4160",
				"CPU»main»[Callers]»start|" + caller + "|1|70|||",
				"CPU»main»[Callees]»foo|" + callee + "|2|40|||",
				"CPU»foo|Name{icon:function}|2|40|main.c|8192|8208",
				"CPU»foo»[Callers]»main|" + caller + "|2|40|||"),
				table("_Presentation", "Calls", "Incl Total", "File Name", "Start Address", "End Address"));
	}

	@Test
	public void exclusiveLevelTakesCallsAndExclusiveTimesFromRuntime() throws Exception
	{
		profile("Exclusive");

		// This level sums 10 delta cycles per record. foo has four records (40); start has records
		// at 100, 180 and 190 (30); main has three records (30). The percentages are therefore out
		// of 100, and the inclusive columns stay empty.
		assertEquals(Arrays.asList("foo|1|40||40.0||40.0|", "main||30||||30.0|", "start||30||||30.0|"),
				sorted(table("Calls", "Excl Total", "Incl Total", "Excl Avg", "Incl Avg", "Excl", "Incl")));
	}

	@Test
	public void libraryModulesShowOnlyWithShowLib() throws Exception
	{
		trace.sysBiosTrace();

		assertEquals(Arrays.asList("foo", "main", "start"), sorted(table()));
		buffer.setShowLib(true);
		// The library module row appears once showLib is set, with no second feed.
		assertEquals(Arrays.asList("__ti_sysbios__", "foo", "main", "start"), sorted(table()));
	}
}
