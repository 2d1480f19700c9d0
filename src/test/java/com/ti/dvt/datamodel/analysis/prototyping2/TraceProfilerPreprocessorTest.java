/*
 * Runs TraceProfilerPreprocessor over ProfilerTrace's traces with a VirtualBuffer on each of its
 * three outputs. It checks the per-call rows, the function changes, the profile events and the
 * ProfilerFSM tree left under fsmOS. The three tests cover the Callee level, the Exclusive level
 * with a pipeline-stall status, and SysBIOS context switches.
 */
package com.ti.dvt.datamodel.analysis.prototyping2;

import static com.ti.dvt.datamodel.analysis.prototyping2.ProfilerTrace.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import com.ti.dvt.datamodel.analysis.prototyping2.ProfilerFSM.EnumState;
import com.ti.dvt.datamodel.core.IDataField;

/**
 * TraceProfilerPreprocessor on the trace of ProfilerTrace: start calls main,
 * which calls foo twice, then returns into start.
 */
public class TraceProfilerPreprocessorTest
{
	/**
	 * With a null target, ProfilerTrace's own profile buffer takes output 0.
	 */
	private final ProfilerTrace trace = new ProfilerTrace(null);

	/**
	 * @return the node's calls (Ready count), returns (Exit count), exclusive and inclusive times
	 */
	private static String figures(ProfilerFSM node)
	{
		// Ready counts calls and Exit counts returns; the long casts truncate the times.
		return node.getState(EnumState.Ready.getID()).getCounter() + "|" + node.getState(EnumState.Exit.getID()).getCounter()
				+ "|" + (long) node.calExcludsive() + "|" + (long) node.calIncludsive();
	}

	@Test
	public void outputsAndTheTreeGiveTheCallsTheFunctionChangesAndTheProfileEvents() throws Exception
	{
		trace.start("Callee", false).trace("");
		trace.profiler.processDiscontinuity("end");

		// There is one row per completed call; start never returns, so it has no row.
		assertEquals(Arrays.asList("CPU|foo|120|140|20|20", "CPU|foo|150|170|20|20", "CPU|main|110|180|30|70"),
				rows(trace.perCall, "Context", "Function", "EnterTime", "ExitTime", "Exclusive", "Inclusive"));
		// the discontinuity repeats the last row of the other two outputs
		assertEquals(Arrays.asList("100|CPU|start", "110|CPU|main", "120|CPU|foo", "140|CPU|main", "150|CPU|foo",
				"170|CPU|main", "180|CPU|start", "190|CPU|start"), rows(trace.execution, "Time", "Context", "Function"));
		// The records at 130 and 160 give Exit, and the Return, carrying foo's times, comes on the
		// next record at 140 and 170. At 180, main returns into start, and the discontinuity
		// repeats the Exit at 190.
		assertEquals(Arrays.asList("100|Enter||||OS", "110|Enter||||OS", "120|Enter||||OS", "130|Exit||||OS",
				"140|Return|foo|20|20|OS", "150|Enter||||OS", "160|Exit||||OS", "170|Return|foo|20|20|OS",
				"180|Return|main|30|70|OS", "190|Exit||||OS", "190|Exit||||OS"),
				rows(trace.profile, "Time", "Event", "Function", "Exclusive", "Inclusive", "raw"));
		IDataField[] record = trace.profile.getFormat().createRecord();
		// Index 5 is the Enter at 150.
		trace.profile.getRecord(5, record);
		assertSame(trace.profiler.fsmOS, ((DataFieldFSM) record[trace.profile.getFormat().findField("raw")]).getProfiler());

		// the tree afterwards
		ProfilerFSM cpu = trace.profiler.fsmOS.getChild("CPU");
		ProfilerFSM start = cpu.getChild("start"), main = cpu.getChild("main"), foo = cpu.getChild("foo");
		// cpu is entered once and never returns; all 90 cycles from 100 to 190 fall under it.
		assertEquals("1|0|90|90", figures(cpu));
		// Exclusive 20 is 100-110 plus 180-190.
		assertEquals("1|0|20|90", figures(start));
		assertEquals("1|1|30|70", figures(main));
		assertEquals("2|2|40|40", figures(foo));
		// the callees: User nodes, from each call to its return
		assertEquals("1|0|0|70", figures(start.getChild("main")));
		assertEquals("2|0|0|40", figures(main.getChild("foo")));
		assertEquals(ExecNode.NodeType.User, main.getChild("foo").nodeType);
		assertEquals("CPU»main»foo", main.getChild("foo").constructLongName("»"));
		// start was never returned from, so it is still running when the trace ends.
		assertEquals(EnumState.Running, EnumState.fromID(start.getCurrState()));
		assertEquals(EnumState.Idle, EnumState.fromID(main.getCurrState()));
	}

	@Test
	public void exclusiveLevelKeepsNoStackAndSumsDeltaCyclesAndStalls() throws Exception
	{
		// The stall status lands on the record at 130, which lies in foo.
		trace.start("Exclusive", false).trace(TraceProfilerPreprocessor.PIPELINESTALL_STRING);
		trace.profiler.processDiscontinuity("end");

		ProfilerFSM cpu = trace.profiler.fsmOS.getChild("CPU");
		ArrayList<String> figures = new ArrayList<String>();
		for (ExecNode node : cpu.getChildren())
		{
			ProfilerFSM function = (ProfilerFSM) node;
			Stats runtime = function.getMeasurement(TraceProfilerPreprocessor.RUNTIME);
			figures.add(function.getNameId() + "|" + runtime.sum() + "|" + runtime.count + "|"
					+ function.getMeasurement(TraceProfilerPreprocessor.PIPELINESTALL_STRING).sum() + "|"
					+ EnumState.fromID(function.getCurrState()));
		}
		// runtime sums 10 per record, and only foo gets the stall's 10. Every function ends Idle
		// at this level.
		assertEquals(Arrays.asList("start|30.0|0|0.0|Idle", "main|30.0|0|0.0|Idle", "foo|40.0|1|10.0|Idle"), figures);
		// This level keeps no active stack and writes no per-call rows.
		assertEquals(0, cpu.activeNodeStack.size());
		assertEquals(0, trace.perCall.count());
		// at the discontinuity, the OS's measurements come to include its descendants'
		assertEquals(100.0, trace.profiler.fsmOS.getMeasurement(TraceProfilerPreprocessor.RUNTIME).sum(), 0);
	}

	@Test
	public void sysBiosWritesSwitchContextsAndLibraryFunctionsMapToTheirModule() throws Exception
	{
		trace.sysBiosTrace();

		// The TSK write at 100 comes before any curTask write, so the task is unknown. After the
		// curTask write of 0xA0, the context is @A0, and the SWI and HWI records map to the module
		// __ti_sysbios__.
		assertEquals(Arrays.asList("100|_unknown_task|start", "110|@A0|main", "120|SWI|__ti_sysbios__",
				"130|HWI|__ti_sysbios__", "140|@A0|main", "150|@A0|foo"), rows(trace.execution, "Time", "Context", "Function"));
		// Going back to an existing task at 140 gives Run, not Enter.
		assertEquals(Arrays.asList("100|Enter|_unknown_task", "110|Enter|@A0", "120|Enter|SWI", "130|Enter|HWI",
				"140|Run|@A0", "150|Enter|@A0"), rows(trace.profile, "Time", "Event", "Context"));
		ProfilerFSM os = trace.profiler.fsmOS;
		assertEquals("TI RTOS", os.constructLongName("»"));
		ArrayList<String> contexts = new ArrayList<String>();
		for (ExecNode context : os.getChildren())
			contexts.add(context.getNameId() + "|" + context.nodeType + "|" + EnumState.fromID(((ProfilerFSM) context).getCurrState()));
		// The contexts are listed in the order they were created; only @A0 is running at the end.
		assertEquals(Arrays.asList("_unknown_task|Task|Waiting", "@A0|Task|Running", "SWI|Swi|Idle", "HWI|Hwi|Idle"), contexts);
		assertEquals(ExecNode.NodeType.Module, os.getChild("SWI").getChild("__ti_sysbios__").nodeType);
	}
}
