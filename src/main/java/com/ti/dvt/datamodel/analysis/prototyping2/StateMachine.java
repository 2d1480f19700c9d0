package com.ti.dvt.datamodel.analysis.prototyping2;

import java.util.ArrayList;

/**
 * A machine that is in one of its states at a time. Each state counts how
 * often it was entered and how long the machine stayed in it; times are the
 * ones given with each move.
 */
public class StateMachine
{
	/**
	 * A state: its name, the number of times it was entered and the time
	 * spent in it up to the latest move or update.
	 */
	public static class State
	{
		private final Name name;
		private long counter = 0;
		private long totalExecTime = 0;

		State(String name)
		{
			this.name = new Name(name);
		}

		public Name getName()
		{
			return name;
		}

		public long getCounter()
		{
			return counter;
		}

		public long getTotalExecTime()
		{
			return totalExecTime;
		}
	}

	private final ArrayList<State> states = new ArrayList<State>();
	private int current;
	/** when the current state was entered, Long.MIN_VALUE before the first move */
	private long enterTime = Long.MIN_VALUE;

	/**
	 * @param names the states, whose ids are their positions; the machine starts in the first
	 */
	public StateMachine(String... names)
	{
		for (String name : names)
			states.add(new State(name));
	}

	public ArrayList<State> getStates()
	{
		return states;
	}

	public State getState(int id)
	{
		return states.get(id);
	}

	/**
	 * @return the id of the current state
	 */
	public int getCurrState()
	{
		return current;
	}

	/**
	 * Leaves the current state at that time and enters the given one, counting the entry.
	 */
	public void moveTo(int id, long time)
	{
		update(time);
		current = id;
		states.get(id).counter++;
	}

	/**
	 * Counts an entry into the state without moving to it.
	 */
	public void count(int id)
	{
		states.get(id).counter++;
	}

	/**
	 * Adds the time spent in the current state up to that time to its total.
	 */
	public void update(long time)
	{
		if (time > enterTime)
		{
			if (enterTime != Long.MIN_VALUE)
				states.get(current).totalExecTime += time - enterTime;
			enterTime = time;
		}
	}

	/**
	 * @return the time spent in the state, counting the current stay up to that time
	 */
	public long getTimeIn(int id, long time)
	{
		long total = states.get(id).totalExecTime;
		if (id == current && enterTime != Long.MIN_VALUE && time > enterTime)
			total += time - enterTime;
		return total;
	}
}
