package com.ti.dvt.datamodel.analysis.prototyping2;

import java.util.ArrayList;

/**
 * A node of the profiler tree with the state machine of its calls:
 * Idle, Ready (entered once a call), Running, Waiting (under a callee, or
 * while its parent waits), Exit (entered once a return), then Idle
 * again. A node runs its children with {@link #childRun}: in
 * {@link ExecMode#Stack} they form a call stack whose top runs, in
 * {@link ExecMode#Serial} one child runs at a time and the previous one
 * returns. Times are those of the events; the time of the latest event is
 * kept for the whole tree, and open intervals count up to it.
 */
public class ProfilerFSM extends ExecNode
{
	/** key of the Stats of the exclusive time of each call */
	public static final String P_ExclProfiler = "ExclProfiler";
	/** key of the Stats of the inclusive time of each call */
	public static final String P_InclProfiler = "InclProfiler";

	/**
	 * The order must match the state names given to the StateMachine below, because getID is the
	 * ordinal and the machine is indexed by it.
	 */
	public enum EnumState
	{
		Idle,
		Ready,
		Running,
		Waiting,
		Exit;

		public int getID()
		{
			return ordinal();
		}

		public static EnumState fromID(int id)
		{
			// An id outside 0..4 throws ArrayIndexOutOfBoundsException.
			return values()[id];
		}
	}

	/**
	 * The events of {@link ProfilerFSM#event(int, long)}.
	 */
	public enum EnumEvent
	{
		/** a call is made, the node does not run yet */
		Ready,
		/** a call is made and runs; nested in the open call when there is one */
		Enter,
		/** the node runs, in a new call when it is idle */
		Run,
		/** the innermost call returns */
		Exit,
		/** every call ends */
		Idle;

		public int getID()
		{
			return ordinal();
		}
	}

	public enum ExecMode
	{
		Stack,
		Serial
	}

	/**
	 * What {@link ProfilerFSM#childRun(ProfilerFSM, long, RunHint)} does with the child.
	 */
	public enum RunHint
	{
		/** calls it */
		Enter,
		/** makes it the running one */
		Run,
		/** makes it the running one and returns from it at the next transition */
		DeferExit,
		/** returns from it now */
		Exit
	}

	/**
	 * The outcome of a transition: type 1 a call (to entered, from its caller),
	 * 0 a run (from == to), -1 a return (from returned into to; both null when
	 * several calls returned at once).
	 */
	public static class ChildRunResult
	{
		public final int type;
		public final ExecNode from;
		public final ExecNode to;
		private ArrayList<ChildRunResult> exited;

		ChildRunResult(int type, ExecNode from, ExecNode to, ArrayList<ChildRunResult> exited)
		{
			this.type = type;
			this.from = from;
			this.to = to;
			this.exited = exited;
		}

		/**
		 * @return the returns (type -1 results) this transition caused, innermost first
		 */
		public ArrayList<ChildRunResult> getExited()
		{
			return exited;
		}
	}

	/**
	 * The active nodes of a node, the latest last: the call stack of a
	 * context, or the callees of a function that have not returned yet.
	 */
	public static class CallStack
	{
		private final ArrayList<ProfilerFSM> nodes = new ArrayList<ProfilerFSM>();

		public void add(ProfilerFSM node)
		{
			nodes.add(node);
		}

		/**
		 * Ends one active call of the node: it leaves the stack unless it still
		 * has recursive calls open.
		 * @return false when the node is not in the stack
		 */
		public boolean remove(ProfilerFSM node)
		{
			int index = nodes.lastIndexOf(node);
			if (index < 0)
				return false;
			// While recursive calls are still open the entry stays, so the node still counts as
			// active.
			if (node.recursiveStack.isEmpty())
				nodes.remove(index);
			return true;
		}

		public int indexOf(ProfilerFSM node)
		{
			return nodes.indexOf(node);
		}

		public int size()
		{
			return nodes.size();
		}

		/**
		 * @return true when the node is the latest one
		 */
		public boolean isCurrentActive(ProfilerFSM node)
		{
			return top() == node;
		}

		/**
		 * @return the node below the latest one, the caller of the running function, or null
		 */
		public ProfilerFSM getLastCaller()
		{
			return (nodes.size() < 2) ? null : nodes.get(nodes.size() - 2);
		}

		/**
		 * Brings the time accounting of the nodes' current states up to that time.
		 */
		public void partialUpdate(long time)
		{
			for (ProfilerFSM node : nodes)
				node.fsm.update(time);
		}

		ProfilerFSM top()
		{
			return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
		}

		ProfilerFSM pop()
		{
			return nodes.remove(nodes.size() - 1);
		}
	}

	/**
	 * The recursive calls of the node: the calls opened while its first call is still open.
	 */
	public class RecursiveStack
	{
		private final ArrayList<Call> calls = new ArrayList<Call>();

		/**
		 * Opens a recursive call at the tree's latest time.
		 */
		public void push()
		{
			// The state does not change for a recursive call; its time is kept only in the Call
			// list.
			fsm.count(EnumState.Ready.getID());
			calls.add(new Call(latestTime()));
		}

		/**
		 * Closes the innermost recursive call at the tree's latest time.
		 */
		public void pop()
		{
			fsm.count(EnumState.Exit.getID());
			closeCall(calls.remove(calls.size() - 1), latestTime(), true);
		}

		public boolean isEmpty()
		{
			return calls.isEmpty();
		}
	}

	/**
	 * An open call: when it began, the node's exclusive time then, and the
	 * exclusive time of the recursive calls made within it.
	 */
	private class Call
	{
		final long enterTime;
		final double exclusiveAtEnter;
		double innerExclusive = 0;

		Call(long time)
		{
			enterTime = time;
			// The exclusive time is taken now so that closeCall can subtract it and keep only the
			// running time within this call.
			exclusiveAtEnter = calExcludsive();
		}
	}

	protected ExecMode execMode = ExecMode.Stack;
	protected final CallStack activeNodeStack = new CallStack();
	protected final RecursiveStack recursiveStack = new RecursiveStack();
	/** the measurements of the node, e.g. "Runtime" */
	protected final ArrayList<Stats> measurements = new ArrayList<Stats>();
	/** measurements each node created below gets its own copy of */
	private final ArrayList<Stats> inheritedMeasurements = new ArrayList<Stats>();
	private final StateMachine fsm = new StateMachine("Idle", "Ready", "Running", "Waiting", "Exit");
	/**
	 * The outermost open call; null while the node is Idle.
	 */
	private Call call = null;
	private double inclusiveClosed = 0;
	private double recursiveClosed = 0;
	private boolean deferExit = false;
	/** on the node at the top of the tree: the time of the latest event */
	private long latest = Long.MIN_VALUE;

	public ProfilerFSM(String name)
	{
		this(name, NodeType.User);
	}

	public ProfilerFSM(String name, NodeType nodeType)
	{
		super(name, nodeType);
		refObjs.put(P_ExclProfiler, new Stats("Exclusive", Stats.Mode.Snapshot));
		refObjs.put(P_InclProfiler, new Stats("Inclusive", Stats.Mode.Snapshot));
	}

	public ProfilerFSM getChild(String name)
	{
		return (ProfilerFSM) findChild(name);
	}

	public ProfilerFSM addChild(String name)
	{
		return addChild(name, NodeType.User);
	}

	/**
	 * Adds a child, with its own copy of the measurements inherited from above.
	 */
	public ProfilerFSM addChild(String name, NodeType nodeType)
	{
		ProfilerFSM child = new ProfilerFSM(name, nodeType);
		// The child keeps the same templates, so nodes created under it get copies too; its
		// measurements are new Stats.
		child.inheritedMeasurements.addAll(inheritedMeasurements);
		for (Stats stats : inheritedMeasurements)
			child.measurements.add(new Stats(stats.name, stats.mode));
		attachChild(child);
		return child;
	}

	public ProfilerFSM getOrAddChild(String name)
	{
		return getOrAddChild(name, NodeType.User);
	}

	public ProfilerFSM getOrAddChild(String name, NodeType nodeType)
	{
		ProfilerFSM child = getChild(name);
		return (child != null) ? child : addChild(name, nodeType);
	}

	/**
	 * @param inherit true to give each node created below later its own copy
	 */
	public void addMeasurement(Stats stats, boolean inherit)
	{
		measurements.add(stats);
		if (inherit)
			inheritedMeasurements.add(stats);
	}

	/**
	 * @return the measurement of that name, or null
	 */
	public Stats getMeasurement(String name)
	{
		for (Stats stats : measurements)
		{
			if (stats.name.equals(name))
				return stats;
		}
		return null;
	}

	/**
	 * Makes each measurement of each node below and including this one
	 * include the values of the same measurement of its descendants.
	 */
	public void refreshMeasurementValue()
	{
		// Children are refreshed first, so each level is done before its parent reads it.
		for (ExecNode child : getChildren())
			((ProfilerFSM) child).refreshMeasurementValue();
		for (Stats stats : measurements)
		{
			double descendants = 0;
			for (ExecNode child : getChildren())
			{
				Stats childStats = ((ProfilerFSM) child).getMeasurement(stats.name);
				// A child without that measurement adds nothing.
				if (childStats != null)
					descendants += childStats.sum();
			}
			stats.descendants = descendants;
		}
	}

	public ExecMode getExecMode()
	{
		return execMode;
	}

	public int getCurrState()
	{
		return fsm.getCurrState();
	}

	public StateMachine.State getState(int id)
	{
		return fsm.getState(id);
	}

	public ArrayList<StateMachine.State> getStates()
	{
		return fsm.getStates();
	}

	/**
	 * @param states the states to sum, null for all
	 * @return the time spent in those states, the current stay counted up to the tree's latest time
	 */
	public double getExecSum(EnumState[] states)
	{
		double sum = 0;
		for (EnumState state : (states == null) ? EnumState.values() : states)
			sum += fsm.getTimeIn(state.getID(), latestTime());
		return sum;
	}

	/**
	 * @return the time the node was running (for the OS and contexts: the time they were current)
	 */
	public double calExcludsive()
	{
		return fsm.getTimeIn(EnumState.Running.getID(), latestTime());
	}

	/**
	 * @return the sum of the times from each call to its return, recursive calls included
	 */
	public double calIncludsive()
	{
		double inclusive = inclusiveClosed;
		long now = latestTime();
		// E.g. a call at 100, a recursive call at 130 and latest 150 give 50 + 20 = 70; the 20 is
		// counted twice, which calRecursiveIncludsive reports.
		if (call != null)
			inclusive += now - call.enterTime;
		for (Call open : recursiveStack.calls)
			inclusive += now - open.enterTime;
		return inclusive;
	}

	/**
	 * @return the part of {@link #calIncludsive()} counted twice: the times of the recursive calls
	 */
	public double calRecursiveIncludsive()
	{
		double recursive = recursiveClosed;
		long now = latestTime();
		for (Call open : recursiveStack.calls)
			recursive += now - open.enterTime;
		return recursive;
	}

	/**
	 * Applies an event (an {@link EnumEvent} id) to the node at that time.
	 */
	public void event(int eventId, long time)
	{
		// This must come first: RecursiveStack push and pop stamp their calls with latestTime().
		see(time);
		EnumState state = state();
		// An id outside the EnumEvent range throws.
		switch (EnumEvent.values()[eventId])
		{
		case Ready:
			if (state == EnumState.Idle)
				setState(EnumState.Ready, time);
			break;
		case Enter:
		case Run:
			// From Idle the node passes through Ready so a Call opens; on a busy node only Enter
			// opens a recursive call, and Run merely resumes it.
			if (state == EnumState.Idle)
				setState(EnumState.Ready, time);
			else if (eventId == EnumEvent.Enter.getID())
				recursiveStack.push();
			// The state is read again because it may have just become Ready.
			if (state() != EnumState.Running)
				setState(EnumState.Running, time);
			break;
		case Exit:
			// The innermost recursive call closes first, the outer call only when none is left; on
			// an idle node Exit does nothing.
			if (!recursiveStack.isEmpty())
				recursiveStack.pop();
			else if (state != EnumState.Idle)
				exit(time);
			break;
		case Idle:
			while (!recursiveStack.isEmpty())
				recursiveStack.pop();
			if (state != EnumState.Idle)
				setState(EnumState.Idle, time);
			break;
		}
	}

	public ChildRunResult childRun(ProfilerFSM child, long time)
	{
		return childRun(child, time, RunHint.Run);
	}

	/**
	 * Runs the child at that time as the hint says.
	 * @return what the transition did, null when an Exit finds nothing to return from
	 */
	public ChildRunResult childRun(ProfilerFSM child, long time, RunHint hint)
	{
		see(time);
		ArrayList<ChildRunResult> exited = new ArrayList<ChildRunResult>();
		ProfilerFSM top = activeNodeStack.top();
		// The last index is the innermost entry of a recursive child.
		int index = activeNodeStack.nodes.lastIndexOf(child);

		if (hint == RunHint.Exit)
		{
			if (index < 0)
				return null;
			returnTo(index, time, exited);
			return exitResult(exited);
		}
		// The child is already on top: nothing changes but the defer flag. Enter still falls
		// through and calls it recursively.
		if (child == top && hint != RunHint.Enter)
		{
			child.deferExit = (hint == RunHint.DeferExit);
			return new ChildRunResult(0, child, child, exited);
		}
		// Only in Stack mode does running a lower node return everything above it; in Serial mode
		// it is called anew below.
		if (index >= 0 && hint != RunHint.Enter && execMode == ExecMode.Stack)
		{
			// the calls above it return
			returnTo(index + 1, time, exited);
			child.deferExit = (hint == RunHint.DeferExit);
			return exitResult(exited);
		}

		ProfilerFSM previous = top;
		// A top marked DeferExit, or any top in Serial mode, returns before the new call begins.
		if (top != null && (top.deferExit || execMode == ExecMode.Serial))
			returnTo(activeNodeStack.size() - 1, time, exited);
		ProfilerFSM caller = activeNodeStack.top();
		if (caller != null && caller.state() == EnumState.Running)
			caller.setState(EnumState.Waiting, time);
		// The child is checked again after the returns; if it is still on the stack, this is a
		// recursive call and no new Call opens.
		if (activeNodeStack.indexOf(child) >= 0)
			child.recursiveStack.push();
		else if (child.state() == EnumState.Idle)
			child.setState(EnumState.Ready, time);
		activeNodeStack.add(child);
		runTop(time);
		child.deferExit = (hint == RunHint.DeferExit);
		// In Serial mode the call comes from the node it replaced; in Stack mode it comes from the
		// caller.
		return new ChildRunResult(1, (execMode == ExecMode.Serial) ? previous : caller, child, exited);
	}

	/**
	 * Returns from the calls of the stack from the top down to that index,
	 * then runs the new top.
	 */
	private void returnTo(int index, long time, ArrayList<ChildRunResult> exited)
	{
		while (activeNodeStack.size() > index)
		{
			ProfilerFSM node = activeNodeStack.pop();
			ProfilerFSM to = activeNodeStack.top();
			node.deferExit = false;
			// The node is still lower down, so only its recursive call ends, and it waits unless
			// it is also the new top.
			if (activeNodeStack.indexOf(node) >= 0)
			{
				node.recursiveStack.pop();
				if (node != to && node.state() == EnumState.Running)
					node.setState(EnumState.Waiting, time);
			}
			else
			{
				node.exit(time);
			}
			exited.add(new ChildRunResult(-1, node, to, null));
		}
		runTop(time);
	}

	/**
	 * The top of the stack runs, unless this node waits.
	 */
	private void runTop(long time)
	{
		ProfilerFSM top = activeNodeStack.top();
		// While this node waits, its top waits as well, so waiting spreads down the tree.
		EnumState active = (state() == EnumState.Waiting) ? EnumState.Waiting : EnumState.Running;
		if (top != null && top.state() != active)
			top.setState(active, time);
	}

	private static ChildRunResult exitResult(ArrayList<ChildRunResult> exited)
	{
		// A single return is reported as itself. Several returns become one -1 result with null
		// ends, and exited lists them all.
		ChildRunResult result = (exited.size() == 1) ? exited.get(0) : new ChildRunResult(-1, null, null, null);
		result.exited = exited;
		return result;
	}

	/**
	 * Returns from the call: Exit, then Idle.
	 */
	private void exit(long time)
	{
		// Exit and Idle share a time, so the Exit stay has zero length and entering Idle closes
		// the call.
		setState(EnumState.Exit, time);
		setState(EnumState.Idle, time);
	}

	private EnumState state()
	{
		return EnumState.fromID(fsm.getCurrState());
	}

	/**
	 * Moves to the state: leaving Idle opens a call, entering Idle closes it;
	 * the top of the node's stack pauses and resumes with the node.
	 */
	private void setState(EnumState state, long time)
	{
		EnumState previous = state();
		fsm.moveTo(state.getID(), time);
		if (previous == EnumState.Idle)
			call = new Call(time);
		if (state == EnumState.Idle && call != null)
		{
			closeCall(call, time, false);
			call = null;
		}
		ProfilerFSM top = activeNodeStack.top();
		// Only a change in whether this node runs affects its top: a waiting top resumes, or a
		// running top waits, and this recurses downwards.
		if (top == null || (previous == EnumState.Running) == (state == EnumState.Running))
			return;
		if (state == EnumState.Running && top.state() == EnumState.Waiting)
			top.setState(EnumState.Running, time);
		else if (previous == EnumState.Running && top.state() == EnumState.Running)
			top.setState(EnumState.Waiting, time);
	}

	/**
	 * Adds the call's exclusive and inclusive times to the per-call Stats and the totals.
	 */
	private void closeCall(Call closed, long time, boolean recursive)
	{
		double inclusive = time - closed.enterTime;
		// E.g. exclusive 10 at enter, 40 now and 12 in nested recursive calls gives 40 - 10 - 12 =
		// 18.
		double exclusive = calExcludsive() - closed.exclusiveAtEnter - closed.innerExclusive;
		((Stats) getRefObj(P_ExclProfiler)).completePartial(exclusive);
		((Stats) getRefObj(P_InclProfiler)).completePartial(inclusive);
		inclusiveClosed += inclusive;
		if (recursive)
			recursiveClosed += inclusive;
		// The closed recursive call has already been removed, so this is the call around it. When
		// the outer call closes, call is still closed itself and nothing is added.
		Call enclosing = recursiveStack.calls.isEmpty() ? call : recursiveStack.calls.get(recursiveStack.calls.size() - 1);
		if (enclosing != null && enclosing != closed)
			enclosing.innerExclusive += exclusive + closed.innerExclusive;
	}

	/**
	 * Keeps the time as the tree's latest.
	 */
	private void see(long time)
	{
		root().latest = time;
	}

	private long latestTime()
	{
		return root().latest;
	}

	private ProfilerFSM root()
	{
		ExecNode node = this;
		while (node.parent != null)
			node = node.parent;
		return (ProfilerFSM) node;
	}
}
