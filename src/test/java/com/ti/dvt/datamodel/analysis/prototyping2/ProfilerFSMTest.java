/*
 * Drives ProfilerFSM's call stack by hand, with one Task node and three Function children moved
 * through childRun calls that each carry a time and a RunHint. Each test then reads the returned
 * ChildRunResult and the children's counters and times. JUnit builds a new instance per test, so
 * every test starts from an empty stack.
 */
package com.ti.dvt.datamodel.analysis.prototyping2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.ti.dvt.datamodel.analysis.prototyping2.ExecNode.NodeType;
import com.ti.dvt.datamodel.analysis.prototyping2.ProfilerFSM.ChildRunResult;
import com.ti.dvt.datamodel.analysis.prototyping2.ProfilerFSM.RunHint;

/**
 * The call stack rules of a task that TraceProfilerPreprocessor rests on,
 * beyond those its trace takes.
 */
public class ProfilerFSMTest
{
	/**
	 * Built again for each test, so the tests share no node state.
	 */
	private final ProfilerFSM task = new ProfilerFSM("CPU", NodeType.Task);
	private final ProfilerFSM start = task.addChild("start", NodeType.Function), main = task.addChild("main", NodeType.Function),
			foo = task.addChild("foo", NodeType.Function);

	/**
	 * Joins each entry of getExited in order as "type:from>to ", so one assertion checks the whole
	 * sequence of returns and its order.
	 */
	private static String returns(ChildRunResult result)
	{
		StringBuilder returns = new StringBuilder();
		for (ChildRunResult exited : result.getExited())
			returns.append(exited.type).append(':').append(exited.from.getNameId()).append('>').append(exited.to.getNameId()).append(' ');
		return returns.toString();
	}

	@Test
	public void aDeferredExitReturnsBeforeTheNextCallAndARunReturnsFromEveryCallAbove()
	{
		task.childRun(start, 100, RunHint.Enter);
		task.childRun(main, 110, RunHint.Enter);
		task.childRun(foo, 120, RunHint.Enter);
		// With DeferExit, foo stays on the stack at 130; its return only shows on the next call.
		task.childRun(foo, 130, RunHint.DeferExit);

		// The deferred exit is taken first: foo returns to main (one -1 entry), and the new call
		// to foo is made from main with type 1.
		ChildRunResult call = task.childRun(foo, 140, RunHint.Enter);
		assertEquals(1, call.type);
		assertSame(main, call.from);
		assertEquals("-1:foo>main ", returns(call));
		// A Run on start, which sits lower in the stack, returns from every frame above it, foo to
		// main and then main to start; the result itself has type -1 and no from.
		ChildRunResult back = task.childRun(start, 160, RunHint.Run);
		assertEquals(-1, back.type);
		assertNull(back.from);
		assertEquals("-1:foo>main -1:main>start ", returns(back));
		// Two exits: the deferred one, and the one forced by the Run at 160.
		assertEquals(2, foo.getState(ProfilerFSM.EnumState.Exit.getID()).getCounter());
		// 40 = (140 - 120) + (160 - 140), one term for each call of foo.
		assertEquals(40.0, foo.calIncludsive(), 0);
		// main runs alone only from 110 to 120; from 120 to 160, foo is on top.
		assertEquals(10.0, main.calExcludsive(), 0);
	}

	@Test
	public void aRecursiveCallIsCountedOnceInTheTimes()
	{
		// main calls itself twice, nesting three frames: 100-150, 110-140 and 120-130.
		task.childRun(main, 100, RunHint.Enter);
		task.childRun(main, 110, RunHint.Enter);
		task.childRun(main, 120, RunHint.Enter);
		task.childRun(main, 130, RunHint.Exit);
		task.childRun(main, 140, RunHint.Exit);
		task.childRun(main, 150, RunHint.Exit);

		// 90 = 50 + 30 + 10, the inclusive spans of all three frames.
		assertEquals(90.0, main.calIncludsive(), 0);
		// 40 = 30 + 10, the spans of the two frames that have main below them.
		assertEquals(40.0, main.calRecursiveIncludsive(), 0);
		Stats exclusive = (Stats) main.getRefObj(ProfilerFSM.P_ExclProfiler);
		// Exclusive time per frame: the outer frame 100-110 plus 140-150 = 20, the middle one
		// 110-120 plus 130-140 = 20, and the inner one 120-130 = 10. That gives a sum of 50, a max
		// of 20 and a count of 3.
		assertEquals(3, exclusive.count);
		assertEquals(50.0, exclusive.sum(), 0);
		assertEquals(20.0, exclusive.max(), 0);
		assertEquals(ProfilerFSM.EnumState.Idle.getID(), main.getCurrState());
	}
}
