/*
 * Turns a stream of decoded program-trace records into function-level profiling results. Each
 * record is parsed by InputRecord, which finds columns by name, tracks function entry and exit,
 * and derives OS context changes from watched memory writes and trace status text. processInput
 * drives a tree of ProfilerFSM nodes (root, an "OS" node, context or task children, and function
 * children under the running task). It adds runtime and stall cycles to each function's Stats and,
 * from Inclusive level up, switches the task's running child. The resulting ChildRunResult feeds
 * CalleeProfiler and three logs, each filling one output channel. configure must run before
 * processInput, and reset rebuilds the OS subtree.
 */
package com.ti.dvt.datamodel.analysis.prototyping2;

import com.ti.dvt.datamodel.analysis.prototyping.BufferDataSource;
import com.ti.dvt.datamodel.core.ChannelDescriptor;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.DataProcessor;
import com.ti.dvt.datamodel.core.FloatingPoint;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.IDataProcessor;
import com.ti.dvt.datamodel.core.Label;
import com.ti.dvt.datamodel.core.LongInt;
import com.ti.dvt.datamodel.core.SymbolicTranslator;
import com.ti.dvt.datamodel.core.UInteger;
import com.ti.dvt.datamodel.core.ULong;
import com.ti.dvt.datamodel.metadata.IMetadata;
import com.ti.dvt.datamodel.metadata.target.EndpointInfo;
import com.ti.dvt.datamodel.ui.PropertyInfo;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.symbolmanager.ISymbol;
import com.ti.dvt.symbolmanager.ISymbolFile;
import com.ti.dvt.symbolmanager.ISymbolPackage;
import com.ti.dvt.symbolmanager.SymbolManager;

import java.util.ArrayList;
import java.util.Stack;
import java.util.TreeMap;

/**
 * Every nested class is an inner class that reads this instance's inputRecord, fsmOS, profileLevel
 * and targetProgramType directly, so per-record state is shared rather than passed between them.
 */
public class TraceProfilerPreprocessor extends ProfilerPreprocessor
{

	/**
	 * Status texts are matched with contains() against the trace status label, so a status
	 * carrying several messages can match more than one of them; PIPELINESTALL_STRING is also the
	 * name of the per-function stall Stats measurement.
	 */
	public final static String PIPELINESTALL_STRING        = "Pipeline stall";
	public final static String EXECUTIONCONTINUED_STRING   = "Execution continued";
	public final static String INTERRUPT_ENTER             = "Interrupt/exception occurred";
	public final static String INTERRUPT_SWITCH            = "Interrupt context switch cycles";
	public final static String INTERRUPT_RETURN            = "Return from interrupt instruction";
	public final static String SAMPLE_NOT_VERIFIED         = "Sample not verified";
	public final static String DATA_GAP                    = "Gap in data trace collection";
	public final static String BAD_DATA                    = "Bad data trace";
	public final static String STALL_COLLECTION            = "Stall timing collection";

	/**
	 * Distinct powers of two, so several can be OR-ed into one mask; statusErrors reports
	 * ERROR_BIT_SAMPLE_NOT_VERIFIED or nothing.
	 */
	public final static long   ERROR_BIT_SAMPLE_NOT_VERIFIED = 0x1;
	public final static long   ERROR_BIT_DATA_GAP            = 0x2;
	public final static long   ERROR_BIT_BAD_DATA            = 0x4;
	public final static long   ERROR_BIT_STALL_COLLECTION    = 0x8;

	/**
	 * Name of the per-function Stats that accumulates delta cycles; processInput expects every
	 * function node to carry a measurement under this name.
	 */
	public final static String RUNTIME = "Runtime";

	/**
	 * Set by configure; InputRecord.findField resolves column indices against it and yields -1
	 * while it is null.
	 */
	protected IChannelDescriptor inputFmt = null;
	/**
	 * One output per log, created in initOutput; each output's format is the channel descriptor of
	 * the matching log record.
	 */
	protected DataProcessor.Output outputProfile = null;
	protected DataProcessor.Output outputExecutionGraph = null;
	protected DataProcessor.Output outputPerCall = null;

	/**
	 * Stays null until configure receives a non-null format, and processInput returns at once
	 * while it is null.
	 */
	protected InputRecord inputRecord = null;

	/**
	 * Records seen since the last reset; the value 1 marks the first record, which starts the
	 * default task.
	 */
	long recCount = 0;

	/**
	 * Root of the FSM tree; fsmOS is its "OS" child and fsmDefaultTask a task under fsmOS, and
	 * reset replaces both.
	 */
	ProfilerFSM profiler = null;
	ProfilerFSM fsmOS = null;
	ProfilerFSM fsmDefaultTask = null;
	/**
	 * When false, isFunctionEnd returns false for every record, so no exit is ever flagged from
	 * the end-address window.
	 */
	boolean detectFunctionEnd = true;

	ProfileLog logProfile = null;
	ExecutionLog logExecution = null;
	PerCallLog logPerCall = null;
	TargetUtil targetUtil = new TargetUtil();
	/**
	 * First package found by getSymbolPackage, reused by every later lookup and also published on
	 * fsmOS; reset clears it.
	 */
	ISymbolPackage cachedSymbolPackage = null;
	CalleeProfiler calleeProfiler = new CalleeProfiler();

	//model properties
	String cpuName = null;
	/**
	 * Allows mapFunction to fold library functions into shared Module nodes, but only when the
	 * target is detected as SysBIOS.
	 */
	boolean mapBIOS = true;
	boolean profileSourceLine = false;
	boolean profileMemory = false;
	/**
	 * Defaults to Callee, which enables call-tree switching and per-callee accounting in
	 * processInput.
	 */
	ProfileLevel profileLevel = ProfileLevel.Callee;
	/**
	 * When non-empty, getTraceProgramFileName returns this value without searching the model;
	 * processMetadata can set it.
	 */
	String outFilesPaths = null;
	/**
	 * Set by InputRecord.locateContextSwitchAddress from whether both context addresses were
	 * found; getContext only decodes memory writes for SysBIOS.
	 */
	TargetProgramType targetProgramType = TargetProgramType.Unknown;

	/**
	 * Internal timing and report helper; its level starts at 0, which turns off every timing, init
	 * and report path.
	 */
	Dev dev = new Dev();

	/**
	 * Outputs and the FSM tree are built here so the outputs have a format and fsmOS exists before
	 * configure and reset run.
	 */
	public TraceProfilerPreprocessor()
	{
		super();
		initOutput();
		setupProfiler();
	}



	/**
	 * Each log builds its record from its own public fields, and the matching output takes that
	 * record's channel descriptor, so all three channels advertise a format before any input
	 * format is known.
	 */
	private void initOutput()
	{
		logProfile = new ProfileLog(); 
		outputProfile = (DataProcessor.Output)createOutput();
		ChannelDescriptor cd = logProfile.outputRec.cd;
		outputProfile.setFormat(cd);

		logExecution = new ExecutionLog();
		outputExecutionGraph = (DataProcessor.Output)createOutput();
		cd = logExecution.outputRec.cd;
		outputExecutionGraph.setFormat(cd);

		logPerCall = new PerCallLog();
		outputPerCall = (DataProcessor.Output)createOutput();
		cd = logPerCall.outputRec.cd;
		outputPerCall.setFormat(cd);
	}


	/**
	 * The root node is hidden; the "OS" child made here is removed and recreated on every reset.
	 */
	private void setupProfiler()
	{
		profiler = new ProfilerFSM("PCTrace");
		fsmOS = profiler.getOrAddChild("OS", ExecNode.NodeType.OS);
		profiler.setVisible(false);
	}

	/**
	 * Besides caching, stores the package on the current OS node under the key "SymbolPackage"; an
	 * OS node created later by reset does not receive it here.
	 */
	private void setSymbolPackage(ISymbolPackage symPackage)
	{
		cachedSymbolPackage = symPackage;
		if (fsmOS != null)
		{
			fsmOS.refObjs.put("SymbolPackage", cachedSymbolPackage);
		}
	}

	/**
	 * Search order is the cache; then the sole package when exactly one exists and no CPU was
	 * named; then, for each package in array order, a case-insensitive CPU name match followed by
	 * a substring match of `file` against its symbol file names. The first hit is cached;
	 * otherwise null. Example: cpu "core_1" matches a package whose IDE CPU reports "CORE_1".
	 */
	private ISymbolPackage getSymbolPackage(String cpu, String file)
	{
		if (cachedSymbolPackage != null)
			return cachedSymbolPackage;

		// if specific CPU not given, try to get first available
	    ISymbolPackage[] symPackages = SymbolManager.get().getSymbolPackages();
	    if (symPackages == null)
	    	return null;
	    // With a CPU named, even a single package must pass the CPU or file test below before it
	    // is chosen.
	    if ((symPackages.length == 1) && (cpu == null))
	    {
    		ISymbolPackage symPackage = symPackages[0];
    		setSymbolPackage(symPackage);
    		return symPackage;
	    }

	    for (ISymbolPackage symPackage: symPackages)
	    {
	    	// search across symbol packages
	    	
	    	// first, try compare CPU name
	    	if (symPackage.getIDECPU() != null)
	    	{
	    		// Local variable that hides the cpuName field of the same name.
	    		String cpuName = symPackage.getIDECPU().getCPU();
	    		if ((cpu != null) && (cpu.compareToIgnoreCase(cpuName) == 0))
	    		{
	    			setSymbolPackage(symPackage);
	    			return symPackage;
	    		}
	    	}

	    	// if cpu not match, try compare output file
	    	for (ISymbolFile symFile: symPackage.getSymbolFiles())
	    	{
	    		String fname = symFile.getSymbolFileName();
	    		// Substring test, so a short file name can match a longer path, and the first
	    		// package in array order wins.
	    		if ((fname != null) && (file != null) && (fname.contains(file)))
	    		{
	        		setSymbolPackage(symPackage);
	    			return symPackage;
	    		}
	    	}
	    }

	    return null;
	}

    /**
     * Returns the symbol's absolute value, or Long.MIN_VALUE when there is no package, no such
     * symbol, or the symbol value is -1; callers compare against that same sentinel.
     */
    private long lookupSymbolAddress(String cpu, String outFile, String name)
    {
    	final long INVALID_ADDR = Long.MIN_VALUE;
    	ISymbolPackage symPackage = getSymbolPackage(cpu, outFile);
    	if (symPackage != null)
    	{
	    	ISymbol symbol = symPackage.getSymbolByName(name);
	    	if (symbol != null)
	    	{
	    		long addr = symbol.getAbsoluteValue();
	    		if (addr != -1L)
	    		{
	    			return addr;
	    		}
	    	}
    	}
    	return INVALID_ADDR;
    }

    /**
     * Picks a CPU from the matching symbol package, else by name from the current IDE, else the
     * IDE's first CPU, and evaluates the expression there. Returns the value written into
     * result[0] on success, or Long.MIN_VALUE when no CPU is found or evaluation fails.
     */
    private long evaluateExpr(String cpu, String outFile, String expr)
    {
    	final long INVALID_VALUE = Long.MIN_VALUE;
    	ISymbolPackage symPackage = getSymbolPackage(cpu, outFile);
    	IDECPU ideCpu = null;
    	if (symPackage != null)
    	{
    		ideCpu = symPackage.getIDECPU();
    	}

    	if (ideCpu == null)
    	{
    		if ((cpu != null) && (!cpu.isEmpty()))
	    	{
	    		// get CPU by name from currently attached IDE
	    		ideCpu = IDEAdapterManager.getCurrentIDE().getCPUByName(cpu);
	    	}
    		else
    		{
    			// get first available CPU adapter
    			IDECPU[] ideCPUs = IDEAdapterManager.getCurrentIDE().getCPUList();
    			if ((ideCPUs != null) && (ideCPUs.length > 0))
    			{
    				ideCpu = ideCPUs[0];
    			}
    		}
    	}

    	if (ideCpu != null)
    	{
    		final int NumberDisplayMode = -1; // default
			long result[] = new long[1];
			StringBuffer symbolResults = new StringBuffer();
			// The evaluator writes its value into the one-element array; only a return code of 0
			// is taken as success.
			boolean succeed = (ideCpu.evaluate(expr, result, symbolResults, NumberDisplayMode) == 0);

	    	if (succeed)
	    	{
	    		return result[0];
	    	}
    	}

    	return INVALID_VALUE;
    }

	/**
	 * An explicit outFilesPaths wins. Otherwise walks up to the data source root, takes its name
	 * (the buffer name for a BufferDataSource) up to the first '/', and returns the symbol files
	 * of the first SymbolicTranslator whose name starts with that prefix. Example: root
	 * "Core1/Trace" gives prefix "Core1", which matches a translator "Core1_Symbols". Returns null
	 * without a model or a match.
	 */
	String getTraceProgramFileName()
	{
		SymbolicTranslator dp = null;

		if (outFilesPaths != null && !outFilesPaths.isEmpty())
			return outFilesPaths;

		if (model == null)
			return null;

		IDataProcessor root = null;
		IDataProcessor node = this;
		// The loop ends only through the break, when the current node has no parents.
		while(root == null)
		{
			ArrayList<IDataProcessor> parents = model.getParents(node);
			if (parents.isEmpty())
			{
				root = node;
				break;
			}
			
			// only the first parent is followed
			node = parents.get(0);
		}

		String prefix = "";
		String dsName = root.getName();
		if (root instanceof BufferDataSource)
			dsName = ((BufferDataSource)root).getBufferName();

		int separator = dsName.indexOf('/');
		// The test is > 0, so a name without '/' or starting with '/' keeps the empty prefix,
		// which matches the first translator found.
		if (separator > 0)
		{
			prefix = dsName.substring(0, separator);
		}

		ArrayList<IDataProcessor> dps = model.getDataProcessors(/*filter*/null, SymbolicTranslator.class, /*recursive*/true);

		for (IDataProcessor candidate : dps)
		{
			if (candidate.getName().startsWith(prefix))
			{
				dp = (SymbolicTranslator)candidate;
				break;
			}
		}

		if (dp != null)
		{
			return dp.get01_SymbolFiles();
		}

		return null;
	}

	/**
	 * Logs are cleared even for a null format. With a format, a new InputRecord resolves its
	 * column indices against inputFmt, so inputFmt must be assigned first. The context-address
	 * lookup then sets targetProgramType before the outputs take their formats again.
	 */
	@Override
	public void configure(IChannelDescriptor fmt) throws DataModel.ConfigurationException
	{
		inputFmt = fmt;
		
		logProfile.reset();
		logExecution.reset();
		logPerCall.reset();
		
		if (fmt == null) return;

		inputRecord = new InputRecord();
		inputRecord.init();
		// Besides finding the two watched addresses, this sets targetProgramType, which renames or
		// hides the current fsmOS.
		inputRecord.locateContextSwitchAddress(cpuName, getTraceProgramFileName());

		logProfile.init(fmt);
		logExecution.init(fmt);
		logPerCall.init(fmt);

		outputProfile.setFormat(logProfile.outputRec.cd);
		outputExecutionGraph.setFormat(logExecution.outputRec.cd);
		outputPerCall.setFormat(logPerCall.outputRec.cd);

		dev.init();
	}

	/**
	 * Clears all profiling results: per-record and task state, logs, the whole FSM tree under the
	 * root, the record count and the internal timing tree. The OS node is recreated with runtime
	 * and pipeline-stall Stats in Snapshot mode and a default task.
	 */
	@Override
	public void reset()
	{
		if (inputRecord != null)
		{
			// This lookup runs before cachedSymbolPackage is cleared below, so it still uses the
			// previously cached package.
			inputRecord.locateContextSwitchAddress(cpuName, getTraceProgramFileName());
		}

		if (inputRecord != null)
		{
			// reset clears only per-record fields and resetTaskContext only the saved task id;
			// currFunction, flags, currContext and hwiStack keep their values.
			inputRecord.reset();
			inputRecord.resetTaskContext();
		}

		cachedSymbolPackage = null;

		logProfile.reset();
		logExecution.reset();
		logPerCall.reset();

		Stats stats = new Stats(PIPELINESTALL_STRING, Stats.Mode.Snapshot);
		Stats runtime = new Stats(RUNTIME, Stats.Mode.Snapshot);

		// Discards every task, context and function node from the previous run.
		profiler.removeAllChildren();
		fsmOS = profiler.getOrAddChild("OS", ExecNode.NodeType.OS);
		fsmOS.addMeasurement(stats, true);
		fsmOS.addMeasurement(runtime, true);
		fsmOS.setProperty("ProfileLevel", profileLevel.name());

		// Receives records until the first context change; processInput makes it the running task
		// on the first record.
		fsmDefaultTask = fsmOS.getOrAddChild("_unknown_task", ExecNode.NodeType.Task);

		recCount = 0;

		dev.reset();
	}

	/**
	 * Returns the first child of fsmOS whose state is Running, or null when there is none or no OS
	 * node; every child is cast to ProfilerFSM.
	 */
	private ProfilerFSM getCurrentTask()
	{
		if (fsmOS == null)
		{
			return null;
		}

		for (final ExecNode enode: fsmOS.getChildren())
		{
			ProfilerFSM fsmTask = (ProfilerFSM)enode;
			if (ProfilerFSM.EnumState.fromID(fsmTask.getCurrState()) == ProfilerFSM.EnumState.Running)
			{
				return fsmTask;
			}
		}
		return null;
	}


	/**
	 * Returns this record's delta cycles when the status text mentions a pipeline stall, else
	 * null; also null when either column is absent. Example: status "Pipeline stall" with delta 7
	 * gives 7.
	 */
	ULong pipelineStall()
	{
		if ((inputRecord.statusTrace == null) || (inputRecord.deltaCycles == null))
		{
			return null;
		}

		if (inputRecord.statusTrace.toString().contains(PIPELINESTALL_STRING))
			return new ULong(inputRecord.deltaCycles.longValue());

		return null;
	}

	/**
	 * Returns the ERROR_BIT_SAMPLE_NOT_VERIFIED value when the status mentions an unverified
	 * sample, else null; needs both the status and delta-cycle columns.
	 */
	ULong statusErrors()
	{
		if ((inputRecord.statusTrace == null) || (inputRecord.deltaCycles == null))
		{
			return null;
		}

		if (inputRecord.statusTrace.toString().contains(SAMPLE_NOT_VERIFIED))
			return new ULong(ERROR_BIT_SAMPLE_NOT_VERIFIED);

		return null;
	}

	/**
	 * Per record: parse fields, apply any context switch to the OS node, find or create the
	 * function node under the running task, add its cycle Stats, and from Inclusive level switch
	 * the task's running child. Then the three outputs are sent. An AssertionError stops all later
	 * processing.
	 */
	@Override
	public void processInput(IDataField[] data)
	{
		if (inputRecord == null)
		{
			assert(false);
			return;
		}
		
		// reset/clear the logProfile for every input record
		logProfile.reset();

		// Counted before the stop check, so records skipped after a failure still show up in the
		// report total.
		recCount++;
		// Set by the AssertionError handler below; once set, each later call only counts the
		// record and returns.
		if (dev.debugStopProcessing) return;
		dev.enter();
		dev.enterSubsection("inputData");

		long time = 0;
		ProfilerFSM.ChildRunResult ret = null;
		try
		{
			// setData parses fields and derives function flags and contextName for this record;
			// getTime depends on the Cycle column it reads.
			inputRecord.setData(data);
			time = inputRecord.getTime();

			// Makes the default task running at the first record's time and seeds currContext with
			// its name, so getCurrentTask has a running task and getContext's duplicate check has
			// a starting context.
			if (recCount == 1)
			{
				fsmOS.childRun(fsmDefaultTask, time);
				inputRecord.currContext = fsmDefaultTask.getNameId(); //initialize context
			}

			dev.enterSubsection("process");

			// HWI and SWI contexts each map to one shared node named after the type; any other
			// name, such as a task handle "@8000ABCD" or a task restored from hwiStack, becomes a
			// Task node. childRun makes that node the OS node's running child at this time.
			if (inputRecord.isContextChange())
			{
				String context = inputRecord.contextName;
				if (context == OSContext.Type.HWI.name())
				{
					ProfilerFSM hwi = fsmOS.getOrAddChild(context, ExecNode.NodeType.Hwi);
					fsmOS.childRun(hwi, time);
				}
				else if (context == OSContext.Type.SWI.name())
				{
					ProfilerFSM swi = fsmOS.getOrAddChild(context, ExecNode.NodeType.Swi);
					fsmOS.childRun(swi, time);
				}
				else if (context == OSContext.Type.SYS.name())
				{
					assert(false): "Unsupported context SYS";
				}
				else
				{
					ProfilerFSM task = fsmOS.getOrAddChild(context, ExecNode.NodeType.Task);
					fsmOS.childRun(task, time);
				}
			}

			String funcName = inputRecord.function.toString();
			// An empty function name skips all function accounting, but the outputs below are
			// still considered.
			if (!funcName.isEmpty())
			{
				ProfilerFSM fsmCurrentTask = getCurrentTask();

				if (fsmCurrentTask != null)
				{
					// A mapped function is accounted under its shared mappedName, so all library
					// functions with the same prefix land in one Module node.
					IFunctionMapper.MappedFunctionInfo mappedFunc = inputRecord.getMappedFunctionInfo();
					if (mappedFunc != null)
					{
						funcName = mappedFunc.mappedName;
					}

					if (!funcName.isEmpty())
					{
						ExecNode.NodeType nodeType = ExecNode.NodeType.Function;
						if (mappedFunc != null)
							nodeType = mappedFunc.nodeType;
						// Nodes are created once per task and name; start address, end address and
						// filename are stored only from the record that creates a Function node.
						ProfilerFSM fsmFunc = fsmCurrentTask.getChild(funcName);
						if(fsmFunc == null)
						{
							fsmFunc = fsmCurrentTask.addChild(funcName, nodeType);
							if (nodeType == ExecNode.NodeType.Function)
							{
								fsmFunc.setProperty("StartAddress", inputRecord.addressFunctionStart.toString());
								fsmFunc.setProperty("EndAddress", inputRecord.addressFunctionEnd.toString());
								fsmFunc.setProperty("Filename", inputRecord.filename.toString());
							}
						}
						boolean functionStart = (inputRecord.functionEnterFlag == 1);
						boolean functionEnd = (inputRecord.functionExitFlag == 1);

						// Many real functions share one Module node, so an end flag is dropped
						// here and in inputRecord (the outputs below read it), and a start is
						// ignored while that node is already the active one.
						if (nodeType == ExecNode.NodeType.Module)
						{
							//remove ambiguity: function start and function end should not appear at the same time
							if (functionEnd)
							{
								functionEnd = false;
								inputRecord.functionExitFlag = 0;
							}

							if (functionStart && fsmCurrentTask.activeNodeStack.isCurrentActive(fsmFunc))
							{
								functionStart = false;
							}
						}

						// Delta cycles build up as a partial entry on RUNTIME; at a function start
						// any leftover partial is closed with 0 first, so the new call starts a
						// fresh partial.
						if (inputRecord.deltaCycles.isValidNumber())
						{
							Stats statRuntime = fsmFunc.getMeasurement(RUNTIME);
							assert(statRuntime != null);
							if (functionStart)
							{
								if (statRuntime.partial > 0)  //can happen if deltaCycles are detected in a function without corresponding function start point
									statRuntime.completePartial(0);
							}
							statRuntime.pushPartial(inputRecord.deltaCycles.doubleValue());
						}

						// Stall cycles are added to the function's pipeline-stall partial in the
						// same way as runtime.
						ULong pipelineStall = pipelineStall();
						if (pipelineStall != null)
						{
							Stats statPipelineStall = fsmFunc.getMeasurement(PIPELINESTALL_STRING);
							assert(statPipelineStall != null);
							statPipelineStall.pushPartial(pipelineStall.doubleValue());
						}

						// The Errors property is overwritten each record that reports an error bit
						// and left as is otherwise.
						ULong statusErrors = statusErrors();
						if (statusErrors != null)
						{
							fsmFunc.setProperty("Errors", statusErrors.toString());
						}


						// Every record that reaches a function node sends a Run event to the OS
						// node at its time.
						fsmOS.event(ProfilerFSM.EnumEvent.Run.getID(), time);
						// At Exclusive level only node Stats are kept; the task's running child is
						// switched only from Inclusive upward, so ret stays null below it.
						if (profileLevel.level >= ProfileLevel.Inclusive.level)
						{
							// A start gives Enter, else an end gives DeferExit, else Run. Example:
							// enter flag 1 and exit flag 0 give Enter.
							ProfilerFSM.RunHint hint = functionStart?ProfilerFSM.RunHint.Enter:(functionEnd?ProfilerFSM.RunHint.DeferExit:ProfilerFSM.RunHint.Run);
							// The exit flag counts consecutive records in the end window, so a
							// flag of 2 or more (repeat records at the end) causes no switch.
							// Extended records switch only when they are in the end window.
							if (inputRecord.functionExitFlag <= 1)
							{
								if (!inputRecord.isExtended() || functionEnd)
								{
									ret = fsmCurrentTask.childRun(fsmFunc, time, hint);
								}
							}

							// Per-callee accounting needs Callee level, a task running in Stack
							// mode, and a result from childRun.
							if ((profileLevel.level >= ProfileLevel.Callee.level) && (fsmCurrentTask.getExecMode() == ProfilerFSM.ExecMode.Stack) && ret != null)
							{
								calleeProfiler.process(time, ret);
							}
						}
					}
				}
			}
		}
		catch (AssertionError e)
		{
		   // rethrow the exception with some extra info
		   dev.debugStopProcessing = true;
		   // debugStopProcessing is set before rethrowing, and the record's time is appended to
		   // the message to locate the failing record.
		   throw new AssertionError(e.getMessage() + " [ time = " + time + "]");
		}

		dev.enterSubsection("sendOutput");
		// The raw field carries the OS subtree, so a sent profile record exposes the live tree;
		// logProfile.reset at the top clears it each record.
		logProfile.raw.setProfiler(fsmOS);
		// Extended records produce no output on any channel.
		if (!inputRecord.isExtended())
		{
			// A profile row is sent only on a context change, the first record of a start or end
			// window (flag exactly 1), or a function switch.
			if (   (inputRecord.isContextChange())
				|| (inputRecord.functionEnterFlag == 1)
				|| (inputRecord.functionExitFlag == 1)
				|| (inputRecord.isFunctionSwitch()))
			{
				logProfile.fill(ret);
				outputProfile.sendInput(logProfile.outputRec.getFields());
			}

			// Sent only when the current context or displayed function differs from the last one
			// sent.
			if (logExecution.fill())
			{
				outputExecutionGraph.sendInput(logExecution.outputRec.getFields());
			}

			// Sent only when the result resolved an exit or a completed call.
			if (logPerCall.fill(ret))
			{
				outputPerCall.sendInput(logPerCall.outputRec.getFields());
			}
		}
		dev.enterSubsection("main");
		dev.exit();
	}

	/**
	 * Refreshes measurements, re-sends the profile and execution records as they stand after the
	 * last processInput, then sends the discontinuity on all three channels. The per-call channel
	 * gets only the marker. dev.report prints only when its level is above 0.
	 */
	@Override
	public void processDiscontinuity(String msg)
	{
		this.fsmOS.refreshMeasurementValue();
		outputProfile.sendInput(logProfile.outputRec.getFields());
		outputProfile.sendDiscontinuity(msg);
		outputExecutionGraph.sendInput(logExecution.outputRec.getFields());
		outputExecutionGraph.sendDiscontinuity(msg);
		outputPerCall.sendDiscontinuity(msg);
		dev.report();
	}
	
	

	/**
	 * A non-empty out-files path from endpoint metadata replaces outFilesPaths, so later symbol
	 * lookups use it instead of searching the model; the metadata is then passed on to the
	 * superclass.
	 */
	@Override
	public void processMetadata(IMetadata metadata)
	{
		if (metadata instanceof EndpointInfo)
		{
			EndpointInfo endpointInfo = (EndpointInfo) metadata;
			String epOutFilesPaths = endpointInfo.getOutFilesPaths();
			if (epOutFilesPaths != null && !epOutFilesPaths.isEmpty())
				this.outFilesPaths = epOutFilesPaths;
		}
		super.processMetadata(metadata);
	}


	@Override
	public void setName(String newName)
	{
		super.setName(newName);
	}

	/**
	 * Drops the FSM root so Dev.report no longer prints it; processInput and reset still use
	 * fsmOS.
	 */
	@Override
	public void onDetached()
	{
		super.onDetached();
		profiler = null;
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}

	//model properties

	public static enum TargetProgramType {
		Unknown,
		SysBIOS,
		Linux,
		OSE,
		UIA,
		CustomHooks
	}


	public String getCpuName() {
		return cpuName;
	}

	public void setCpuName(String cpuName) {
		this.cpuName = cpuName;
	}

	public boolean isMapBIOS() {
		return mapBIOS;
	}

	public void setMapBIOS(boolean mapBIOS) {
		this.mapBIOS = mapBIOS;
	}

	public boolean isProfileSourceLine() {
		return profileSourceLine;
	}

	public void setProfileSourceLine(boolean profileSourceLine) {
		this.profileSourceLine = profileSourceLine;
	}

	public boolean isProfileMemory() {
		return profileMemory;
	}

	public void setProfileMemory(boolean profileMemory) {
		this.profileMemory = profileMemory;
	}


	public String getProfileLevel() {
		return profileLevel.name();
	}

	/**
	 * Level names are resolved by ProfileLevel.fromString; an unrecognised name leaves the level
	 * unchanged and null returns early (and fails the assertion when assertions are on).
	 */
	public void setProfileLevel(String level) {
		assert(level != null);
		if (level == null)
			return;
		ProfileLevel _profileLevel = ProfileLevel.fromString(level);
		if (_profileLevel != null)
			profileLevel = _profileLevel;
	}

	/**
	 * Choices offered for the level property; None is not among them.
	 */
	public Object getProfileLevelInfo() {
		String[] comboFields = { ProfileLevel.Exclusive.name(),
				ProfileLevel.Inclusive.name(),
				ProfileLevel.Callee.name() };
		return new PropertyInfo(comboFields);
	}

	public String getOutFilesPaths() {
		return outFilesPaths;
	}

	public void setOutFilesPaths(String outFilesPaths) {
		this.outFilesPaths = outFilesPaths;
	}


	public String getTargetProgramType() {
		return targetProgramType.name();
	}

	/**
	 * Case-insensitive match against the enum names; an unknown name leaves the type unchanged and
	 * fails the assertion when assertions are on.
	 */
	public void setTargetProgramType(String targetProgramType) {
		for (TargetProgramType t : TargetProgramType.values()) {
			if (targetProgramType
					.equalsIgnoreCase(t.name())) {
				setTargetProgramType(t);
				return;
			}
		}
		assert (false);
	}

	/**
	 * Only SysBIOS and Unknown are offered as choices, although setTargetProgramType accepts every
	 * enum name.
	 */
	public Object getTargetProgramTypeInfo() {
		String[] comboFields = { TargetProgramType.SysBIOS.name(),
				TargetProgramType.Unknown.name() };
		return new PropertyInfo(comboFields);
	}

	/**
	 * Applies the type's display side effects to the current nodes, if they exist: SysBIOS gives
	 * the OS node a fixed name; Unknown hides the OS node and renames the default task "CPU"; OSE
	 * and Linux name the OS node after the type; UIA and CustomHooks fail an assertion.
	 */
	private void setTargetProgramType(TargetProgramType type)
	{
		targetProgramType = type;
		switch(targetProgramType){
			case SysBIOS:
			{
				if (fsmOS != null)
					fsmOS.setNameId("TI RTOS");
			}
			break;
			case Unknown:{
				if (fsmOS != null) {
					fsmOS.setVisible(false);
				}
				if (fsmDefaultTask !=null) {
					fsmDefaultTask.setNameId("CPU");
				}
				break;
			}
			case UIA:
			case CustomHooks:
				assert(false);
				break;
			case OSE:
			case Linux:
			  if (fsmOS != null) {
		
			    fsmOS.setNameId(targetProgramType.name());
			  }
		}
	}

	/**
	 * The numeric levels are ordered, so processInput gates features with comparisons such as
	 * level >= Inclusive.level.
	 */
	public static enum ProfileLevel {
		None(0),
		Exclusive(1),
		Inclusive(2),  // exclusive + time for descendant functions
		Callee(3);  // inclusive + per-callee time of the function
		
		int level;
		private ProfileLevel(int level){
			this.level = level;
		}
		
		/**
		 * Returns the level with that number, or None for any number not listed.
		 */
		static ProfileLevel fromInt(int level)
		{
			for (ProfileLevel plevel : ProfileLevel.values())
			{
				if (plevel.level == level)
				{
					return plevel;
				}
			}
			return None;
		}
		
		/**
		 * Checks each level in declaration order for an exact case-insensitive name or a
		 * case-sensitive substring. A name containing two level names resolves to the earlier one:
		 * "Exclusive or Callee" gives Exclusive. No match gives null, while null input gives None.
		 */
		static ProfileLevel fromString(String name)
		{
			assert(name != null);
			if (name == null)
				return None;
			for (ProfileLevel plevel : ProfileLevel.values())
			{
				if (plevel.name().equalsIgnoreCase(name))
					return plevel;
				if (name.contains(plevel.name()))
					return plevel;
			}
			return null;
		}
	}



	/**
	 * map returns null when a function is not folded into a shared node, and callers then keep the
	 * original name.
	 */
	interface IFunctionMapper
	{
		/**
		 * name is the original function, mappedName the shared node name used in the tree and the
		 * logs, and nodeType the kind of node to create.
		 */
		class MappedFunctionInfo
		{
			String name = null;
			String mappedName = null;
			ExecNode.NodeType nodeType = ExecNode.NodeType.Function;

			public MappedFunctionInfo()
			{
			}

			public MappedFunctionInfo(String name, String mappedName, ExecNode.NodeType nodeType)
			{
				this.name = name;
				this.mappedName = mappedName;
				this.nodeType = nodeType;
			}
			/**
			 * Copies the three fields into a new object without calling Object.clone.
			 */
			@Override
			protected MappedFunctionInfo clone()
			{
				MappedFunctionInfo newObj = new MappedFunctionInfo();
				newObj.name = name;
				newObj.mappedName = mappedName;
				newObj.nodeType = nodeType;
				return newObj;
			}
		}
		public MappedFunctionInfo map(String function);
	}


	/**
	 * Keeps the current and previous thread type and task id; each setter moves the current value
	 * into the previous one, so getContext can read a transition such as HWI to TSK.
	 */
	static class OSContext
	{
		public enum Type
		{
			NONE,
			HWI,
			SWI,
			TSK,
			SYS
		};

		Type type = Type.NONE;
		String tskID = null;

		Type prevType = Type.NONE;
		String prevTskID = null;

		/**
		 * Clears only the current task id; types and previous values are kept.
		 */
		void reset()
		{
			tskID = null;
		}

		static boolean isType(String name, Type type)
		{
			return name.equals(type.name());
		}

		/**
		 * Each isX test checks the current type when `current` is true and the previous type
		 * otherwise.
		 */
		boolean isNone(boolean current)
		{
			Type _type = current?this.type:this.prevType;
			if (_type == Type.NONE)
				return true;
			return false;
		}

		boolean isHWI(boolean current)
		{
			Type _type = current?this.type:this.prevType;
			if (_type == Type.HWI)
				return true;
			return false;
		}

		boolean isSWI(boolean current)
		{
			Type _type = current?this.type:this.prevType;
			if (_type == Type.SWI)
				return true;
			return false;
		}

		boolean isTSK(boolean current)
		{
			Type _type = current?this.type:this.prevType;
			if (_type == Type.TSK)
				return true;
			return false;
		}

		boolean isSYS(boolean current)
		{
			Type _type = current?this.type:this.prevType;
			if (_type == Type.SYS)
				return true;
			return false;
		}

		Type getType()
		{
			return type;
		}

		/**
		 * Returns the type that was current before, which getContext uses as the start of the
		 * transition.
		 */
		Type setType(Type type)
		{
			prevType = this.type;
			this.type = type;
			return prevType;
		}
		
		// maps the SysBIOS thread type value to a context type
		Type setType(int type)
		{
			Type ret;
			switch(type)
			{
			case 0:
				ret = setType(Type.HWI);
				break;
			case 1:
				ret = setType(Type.SWI);
				break;
			case 2:
				ret = setType(Type.TSK);
				break;
			case 3:
				ret = setType(Type.SYS);
				break;
			default:
				ret = setType(Type.NONE);
				assert(false): "Undefined SysBIOS context type " + type;
			}

			return ret;
		}

		String getTskID()
		{
			return tskID;
		}

		/**
		 * Keeps the old id in prevTskID before storing the new one.
		 */
		boolean setTskID(String tskID)
		{
			prevTskID = this.tskID;
			this.tskID = tskID;
			if (prevTskID != this.tskID)
				return true;
			return false;
		}
	};


	/**
	 * An inner class so the address lookups can call the outer evaluateExpr and
	 * lookupSymbolAddress and share the cached symbol package.
	 */
	class SysBiosContext extends OSContext implements IFunctionMapper
	{
		/**
		 * Tries the debugger expression for the field's address first. Otherwise adds a fixed 16
		 * to the base symbol's address, for example 0x80001000 gives 0x80001010. Long.MIN_VALUE
		 * when both fail.
		 */
		long locateContextSwitchAddress(String cpu, String outFile)
		{
			final String symbolBase = "ti_sysbios_knl_Task_Module__state__V";
			final String symbolFull = symbolBase + ".curTask";
			final String symbolExpr = "&" + symbolFull;
			final int offset = 16;
			long result = Long.MIN_VALUE;

			long addr = evaluateExpr(cpu, outFile, symbolExpr);
			if (addr != Long.MIN_VALUE)
			{
				result = addr;
			}
			else
			{
				addr = TraceProfilerPreprocessor.this.lookupSymbolAddress(cpu, outFile, symbolBase);
				if (addr != Long.MIN_VALUE)
			    {
					result = addr + offset;
			    }
			}

			return result;
		}

		/**
		 * Same two-step lookup as the task address, with a fixed offset of 20: a base of
		 * 0x80001000 gives 0x80001014.
		 */
		long locateContextTypeAddress(String cpu, String outFile)
		{
			final String symbolBase = "ti_sysbios_BIOS_Module__state__V";
			final String symbolFull = symbolBase + ".threadType";
			final String symbolExpr = "&" + symbolFull;
			final int offset = 20;
			long result = Long.MIN_VALUE;

			long addr = evaluateExpr(cpu, outFile, symbolExpr);
			if (addr != Long.MIN_VALUE)
			{
				result = addr;
			}
			else
			{
				addr = TraceProfilerPreprocessor.this.lookupSymbolAddress(cpu, outFile, symbolBase);
				if (addr != Long.MIN_VALUE)
			    {
					result = addr + offset;
			    }
			}

			return result;
		}

		String lookupContextName(long handle)
		{
			return "@" + Long.toHexString(handle).toUpperCase();
		}

		/**
		 * Shared node names that mapped library functions are folded into.
		 */
		final String TiLib          = "__ti_sysbios__";
		final String SysBios        = "__ti_sysbios__";
		final String XdcRuntime     = "__xdc__";
		final String UiaRuntime     = "__ti_uia__";

		/**
		 * Prefix tests run in order, and the first hit gives a Module mapping; null for null,
		 * empty or unmatched names.
		 */
		@Override
		public MappedFunctionInfo map(String function)
		{
			MappedFunctionInfo result = null;

			if (function == null || function.isEmpty())
				return result;

			if (function.startsWith("ti_sysbios_"))
			{
				result = new MappedFunctionInfo(function, SysBios, ExecNode.NodeType.Module);
			}
			else if (function.startsWith("ti_uia_"))
			{
				result = new MappedFunctionInfo(function, UiaRuntime, ExecNode.NodeType.Module);
			}
			else if (function.startsWith("xdc_runtime_"))
			{
				result = new MappedFunctionInfo(function, XdcRuntime, ExecNode.NodeType.Module);
			}

			return result;
		}
	}


	/**
	 * Holds the column indices resolved for one format, the typed fields of the current record,
	 * and state kept across records (current function, enter/exit counters, current context,
	 * deferred switch, interrupt stack).
	 */
	class InputRecord
	{

		/**
		 * -1 marks a column missing from the format; setData leaves the matching field null.
		 */
		int idx_ProgramAddress  = -1;
		int idx_LoadAddress     = -1;
		int idx_Code            = -1;
		int idx_Cycle           = -1;
		int idx_DeltaCycles     = -1;
		int idx_NanoSecs        = -1;
		int idx_MicroSecs       = -1;
		int idx_MilliSecs       = -1;
		int idx_Secs            = -1;
		int idx_TraceStatus     = -1;
		int idx_XDS560TStatus   = -1;
		int idx_SymbolAddress   = -1;
		int idx_StartAddress    = -1;
		int idx_EndAddress      = -1;
		int idx_Source          = -1;
		int idx_Disassembly     = -1;
		int idx_FunctionStart   = -1;
		int idx_Filename        = -1;
		int idx_Function        = -1;
		int idx_LineNumber      = -1;
		int idx_ReadAddress     = -1;
		int idx_ReadData        = -1;
		int idx_ReadSizeInBits  = -1;
		int idx_WriteAddress    = -1;
		int idx_WriteData       = -1;
		int idx_WriteSizeInBits = -1;

		int idx_StallCycleDataBinary       = -1;
		int idx_StallCycleData             = -1;
		int idx_StallEventNames            = -1;

		int idx_MemoryEventBinary          = -1;
		int idx_MemoryEvent                = -1;
		int idx_MemoryEventNames           = -1;

		int idx_ExternalEvent              = -1;
		int idx_TargetStateDescriptor      = -1;

		IDataField[] record = null;

		/**
		 * True only for a record whose function differs from the previous record's function.
		 */
		boolean       functionSwitched = false;

		LongInt       cycle = null;
		ULong         deltaCycles = null;
		FloatingPoint timeNS = null;
		UInteger      addressProgram = null;
		UInteger      addressLoad = null;
		Label         statusTrace = null;
		Label         statusXDS560T = null;
		Label         function = null;
		UInteger      addressFunctionStart = null;
		UInteger      addressFunctionEnd = null;
		ULong         functionStart = null;
		Label         filename = null;
		UInteger      writeAddress = null;
		ULong         writeData = null;
		Label         stallCycle = null;
		Label         stallEventNames = null;
		Label         memoryEvent = null;
		Label         memoryEventNames = null;



		/**
		 * Each flag counts consecutive records that meet the start or end condition and drops to 0
		 * when it is not met, so 1 marks the first record of a run.
		 */
		String        lastFunction = null;
		String        currFunction = null;
		int           functionEnterFlag = 0;
		int           functionExitFlag = 0;


		/**
		 * currContext is the context last accepted by getContext; deferContextSwitch marks a
		 * change waiting for the next function switch.
		 */
		String        currContext = null;
		boolean       deferContextSwitch = false; //add delay for context switch
		/**
		 * Long.MIN_VALUE means not found; getContext then never matches a write address to it.
		 */
		long          contextSwitchAddress = Long.MIN_VALUE;
		long          contextTypeAddress = Long.MIN_VALUE;
		SysBiosContext sysBiosContext = new SysBiosContext();
		String        contextName = null;
		/**
		 * Names of running tasks saved on interrupt entry and restored on interrupt return.
		 */
		Stack<String> hwiStack = new Stack<String>();
		IFunctionMapper.MappedFunctionInfo mappedFunctionInfo = null;


		InputRecord()
		{
		}

		/**
		 * Returns -1 both when no format is set and when the format has no such field, so both
		 * cases look the same to callers.
		 */
		int findField(String name)
		{
			int idx = -1;
			if (inputFmt == null)
				return idx;

			try
			{
				idx = inputFmt.findField(name);
			}
			catch (NoSuchFieldException e)
			{
				idx = -1;
			}
			return idx;
		}

		/**
		 * Column names must match the input channel's field names exactly; each missing one stays
		 * -1.
		 */
		void init()
		{
			if (inputFmt == null)
			{
				return;
			}

			idx_ProgramAddress = findField("Program Address");
			idx_LoadAddress    = findField("Load Address");
			idx_Code           = findField("Code");
			idx_Cycle          = findField("Cycle");
			idx_DeltaCycles    = findField("Delta Cycles");
			idx_NanoSecs       = findField("Nano Secs");
			idx_MicroSecs      = findField("Micro Secs");
			idx_MilliSecs      = findField("Milli Secs");
			idx_Secs           = findField("Secs");
			idx_TraceStatus    = findField("Trace Status");
			idx_XDS560TStatus  = findField("XDS560T Status");
			idx_SymbolAddress  = findField("Symbol Address");
			idx_StartAddress   = findField("Start Address");
			idx_EndAddress     = findField("End Address");
			idx_Source         = findField("Source");
			idx_Disassembly    = findField("Disassembly");
			idx_FunctionStart  = findField("Function Start");
			idx_Filename       = findField("Filename");
			idx_Function       = findField("Function");
			idx_LineNumber     = findField("Line Number");
			idx_ReadAddress    = findField("Read Address");
			idx_ReadData       = findField("Read Data");
			idx_ReadSizeInBits = findField("Read Size in Bits");
			idx_WriteAddress   = findField("Write Address");
			idx_WriteData      = findField("Write Data");
			idx_WriteSizeInBits= findField("Write Size in Bits");

			idx_StallCycleDataBinary           = findField("Stall Cycle Data binary");
			idx_StallCycleData                 = findField("Stall Cycle Data");
			idx_StallEventNames                = findField("Stall Event Names");
			idx_MemoryEventBinary              = findField("Memory Event binary");
			idx_MemoryEvent                    = findField("Memory Event");
			idx_MemoryEventNames               = findField("Memory Event Names");
			idx_ExternalEvent                  = findField("External Event");
			idx_TargetStateDescriptor          = findField("Target State Descriptor");

		}

		/**
		 * Clears per-record fields only; functionStart and filename are not cleared here but are
		 * reassigned each record when their columns exist.
		 */
		void reset()
		{
			cycle = null;
			deltaCycles = null;
			timeNS = null;
			addressProgram = null;
			addressLoad = null;
			statusTrace = null;
			statusXDS560T = null;
			function = null;
			addressFunctionStart = null;
			addressFunctionEnd = null;
			writeAddress = null;
			writeData = null;

			stallCycle = null;
			stallEventNames = null;
			memoryEvent = null;
			memoryEventNames = null;

			contextName = null;

			functionSwitched = false;
			mappedFunctionInfo = null;
		}


		/**
		 * Only the saved task id is cleared; thread types and the interrupt stack keep their
		 * values.
		 */
		void resetTaskContext()
		{
			sysBiosContext.reset();
		}

		/**
		 * Order matters: clear, read typed fields (casts assume each column's type), detect a
		 * function switch, map the function, derive the context (it needs functionSwitched), then
		 * update the enter and exit counters.
		 */
		void setData(IDataField[] data)
		{
			record = data;
			reset();

			if (idx_Cycle >= 0)
			{
				cycle = (LongInt)data[idx_Cycle];
			}
			if (idx_DeltaCycles >= 0)
			{
				deltaCycles = (ULong)data[idx_DeltaCycles];
			}
			if (idx_NanoSecs >= 0)
			{
				timeNS = (FloatingPoint)data[idx_NanoSecs];
			}
			if (idx_ProgramAddress >= 0)
			{
				addressProgram = (UInteger)data[idx_ProgramAddress];
			}
			if (idx_LoadAddress >= 0)
			{
				addressLoad = (UInteger)data[idx_LoadAddress];
			}
			if (idx_TraceStatus >= 0)
			{
				statusTrace = (Label)data[idx_TraceStatus];
			}
			if (idx_XDS560TStatus >= 0)
			{
				statusXDS560T = (Label)data[idx_XDS560TStatus];
			}
			if (idx_Function >= 0)
			{
				function = (Label)data[idx_Function];

				//check function change
				if (function.isValid())
				{
					// The first valid function after construction has no currFunction, so it is
					// not a switch; a switch also restarts both counters.
					if (currFunction != null && !function.toString().equals(currFunction))
					{
						functionSwitched = true;
						lastFunction = currFunction;
						functionEnterFlag = 0;
						functionExitFlag = 0;
					}
				}

				if (function.isValid())
				{
					mapFunction();
				}

			}
			if (idx_StartAddress >= 0)
			{
				addressFunctionStart = (UInteger)data[idx_StartAddress];
			}
			if (idx_EndAddress >= 0)
			{
				addressFunctionEnd = (UInteger)data[idx_EndAddress];
			}
			if (idx_FunctionStart >= 0)
			{
				functionStart = (ULong)data[idx_FunctionStart];
			}
			if (idx_Filename >= 0)
			{
				filename = (Label)data[idx_Filename];
			}
			if (idx_WriteAddress >= 0)
			{
				writeAddress = (UInteger)data[idx_WriteAddress];
			}
			if (idx_WriteData >= 0)
			{
				writeData = (ULong)data[idx_WriteData];
			}
			if (idx_StallCycleData >= 0)
			{
				 stallCycle = (Label)data[idx_StallCycleData];
			}
			if (idx_StallEventNames >= 0)
			{
				stallEventNames = (Label)data[idx_StallEventNames];
			}
			if (idx_MemoryEvent >= 0)
			{
				memoryEvent = (Label)data[idx_MemoryEvent];
			}
			if (idx_MemoryEventNames >= 0)
			{
				memoryEventNames = (Label)data[idx_MemoryEventNames];
			}

			//calculate Context needs function switch detection, so must be done after it
			getContext();

			// Extended records never change currFunction or the enter counter; they only advance
			// or clear the exit counter.
			if (isExtended())
			{
				if (function.isValid())
				{
					if (function != null)
					{
						assert (currFunction.equals(function.toString()));

						if (isFunctionEnd())
						{
							functionExitFlag++;
						}
						else
						{
							functionExitFlag = 0;
						}
					}
				}
			}
			else
			{
				// Example: two consecutive records in the end window give exit counts 1 then 2,
				// and only the first is treated as the exit.
				if (function.isValid())
				{
					if (function != null)
					{
						currFunction = function.toString();
						if (isFunctionStart())
						{
							functionEnterFlag++;

						}
						else
						{
							functionEnterFlag = 0;
						}
						if (isFunctionEnd())
						{
							functionExitFlag++;
						}
						else
						{
							functionExitFlag = 0;
						}
					}
				}
			}

		}

		/**
		 * Returns the Cycle column value, or 0 when the format has no Cycle column.
		 */
		long getTime()
		{
			long time = 0;
			if (cycle != null)
			{
				time = cycle.longValue();
			}
			return time;
		}

		/**
		 * True when there is no delta-cycle column or its value is not a valid number; such
		 * records are skipped for output and most switching.
		 */
		boolean isExtended()
		{
			if ((deltaCycles!= null) && (deltaCycles.isValidNumber()))
			{
				return false;
			}
			return true;
		}

		/**
		 * A valid Function Start column decides alone (any value above 0). Otherwise the record is
		 * a start when the program address equals the function start address, for example 0x1000
		 * and 0x1000.
		 */
		boolean isFunctionStart()
		{
			if ((functionStart!= null) && (functionStart.isValidNumber()))
			{
				if (functionStart.intValue() > 0)
					return true;
				return false;
			}

			if ((addressProgram == null) || (addressFunctionStart == null))
			{
				return false;
			}

			if (addressProgram.isValidNumber() && addressFunctionStart.isValidNumber())
			{
				if ((addressProgram.compareTo(addressFunctionStart) == 0))
				{
					return true;
				}
				else{
					return false;
				}
			}
			return false;
		}

		/**
		 * A record is an end when its program address lies in a window of 1.5 opcodes just below
		 * the end address. With 4-byte opcodes the window is 6, so an end of 0x2000 matches
		 * addresses 0x1FFA to 0x1FFF.
		 */
		boolean isFunctionEnd()
		{
			if (!detectFunctionEnd)
				return false;

			if ((addressProgram == null) || (addressFunctionEnd == null))
			{
				return false;
			}

			if (addressProgram.isValidNumber() && addressFunctionEnd.isValidNumber())
			{
				int addr = addressProgram.intValue();
				int addrEnd = addressFunctionEnd.intValue();
				int opcodeSize = targetUtil.getOpCodeSize();
				int opcodeSizePadded = opcodeSize + (opcodeSize>>1);

				if ((addr < addrEnd) && (addr >= (addrEnd - opcodeSizePadded)))  //we use nearest opcode size to approximate this range
				{
					return true;
				}
				else{
					return false;
				}
			}
			return false;
		}

		boolean isFunctionSwitch()
		{
			return functionSwitched;
		}

		public long getContextSwitchAddress()
		{
			return contextSwitchAddress;
		}

		public void setContextSwitchAddress(long addr)
		{
			contextSwitchAddress = addr;
		}

		public long getContextTypeAddress()
		{
			return contextTypeAddress;
		}

		public void setContextTypeAddress(long addr)
		{
			contextTypeAddress = addr;
		}

		/**
		 * Both addresses must be found for the target to count as SysBIOS; otherwise it is set to
		 * Unknown.
		 */
		void locateContextSwitchAddress(String cpu, String outFile)
		{
			contextSwitchAddress = Long.MIN_VALUE;
			contextTypeAddress = Long.MIN_VALUE;
			contextSwitchAddress = sysBiosContext.locateContextSwitchAddress(cpu, outFile);
			contextTypeAddress = sysBiosContext.locateContextTypeAddress(cpu, outFile);

			if ((contextSwitchAddress != Long.MIN_VALUE) && (contextTypeAddress != Long.MIN_VALUE))
			{
				setTargetProgramType(TargetProgramType.SysBIOS);
			}
			else
			{
				setTargetProgramType(TargetProgramType.Unknown);
			}

			return;
		}

		/**
		 * Up to three sources can set contextName for a record: a write to the task-pointer
		 * address, a write to the thread-type address, and interrupt status text. The result is
		 * then checked against currContext and may be deferred until the next function switch.
		 */
		void getContext()
		{
			if (targetProgramType == TargetProgramType.SysBIOS)
			{
				// Write address and data are masked to 32 bits before being compared with the
				// found addresses.
				if ((writeAddress.isValidNumber()) && (writeData.isValidNumber()))
				{
					long addr = writeAddress.longValue();
					long data = writeData.longValue();
					addr = targetUtil.maskAddress(addr);
					data = targetUtil.maskData(data);

					// The written data is a task handle, and its "@HEX" name becomes the new
					// context. In TSK state it is also saved as the task id, but it is not applied
					// when the only saved interrupted task has that same name.
					if (addr == contextSwitchAddress)
					{
						String strContext = sysBiosContext.lookupContextName(data);

						//check nest HWI
						if (sysBiosContext.isTSK(true))
						{
		        			//conditionedly update tskID
		        			sysBiosContext.setTskID(strContext);

		        			if (!((hwiStack.size() == 1) && (hwiStack.peek().equals(strContext))))
		        				contextName = strContext;
						}
						else
							contextName = strContext;
					}
					else if (addr == contextTypeAddress)
					{
						// The outer check already requires SysBIOS, so only the first case is
						// reached.
						switch(targetProgramType){
						case SysBIOS:
						{
							OSContext.Type prevType = sysBiosContext.setType((int)data);
							OSContext.Type currType = sysBiosContext.getType();

							switch(currType){
								case HWI:
									switch(prevType){
									case NONE:
									case SWI:
									case TSK:
										contextName = sysBiosContext.type.name();
										break;
									case HWI:
										contextName = sysBiosContext.type.name();

										break;
									case SYS:
										assert(false) : "Unsupported context transition: "+prevType.name()+" -> "+currType.name();
										break;
									}
									break;

								case SWI:
									switch(prevType){
									case NONE:
									case HWI:
									case TSK:
										contextName = sysBiosContext.type.name();
										break;
									case SWI:
										//already in SWI, should not detect SWI again
									case SYS:
										assert(false) : "Unsupported context transition: "+prevType.name()+" -> "+currType.name();
										break;
									}
									break;

								case TSK:
									switch(prevType){
									case NONE:
									case SWI:
										contextName = sysBiosContext.getTskID();
										break;
									case HWI:
										//go back to the current tsk in case of we do not see Context Switch
										if (hwiStack.isEmpty())
											contextName = sysBiosContext.getTskID();
										break;

									case TSK:
									case SYS:
										assert(false) : "Unsupported context transition: "+prevType.name()+" -> "+currType.name();
										break;
									}
									break;
								case SYS:
									contextName = sysBiosContext.type.name();
									assert(false) : "Unsupported context transition: "+prevType.name()+" -> "+currType.name();
									break;

								default:
									assert(false) : "Unsupported context transition: "+prevType.name()+" -> "+currType.name();
									break;
							}
							break;
						}
						default:
							assert(false);
							break;
						}
					}
				}
			}

			//check interrupt in
			if (inputRecord.statusTrace != null)
			{
				// Entry saves the running task's name (a running task must exist) and switches to
				// HWI; return pops the saved name and switches back only when HWI is the running
				// node. One status can hold both texts, and both are then applied in this order.
				if (inputRecord.statusTrace.toString().contains(INTERRUPT_ENTER))
				{
					contextName = OSContext.Type.HWI.name();
					assert(getCurrentTask() != null);
					hwiStack.push(getCurrentTask().getNameId());
				}
				//check return from interrupt
				if (inputRecord.statusTrace.toString().contains(INTERRUPT_RETURN))
				{
					assert(!hwiStack.isEmpty()): "Corrupted HWI stack";
					assert(getCurrentTask() != null);
					String lastTask = hwiStack.pop();
					if (getCurrentTask().getNameId().equals(OSContext.Type.HWI.name()))
						contextName = lastTask;
				}

			}

			//check context switch conflict/delay
			if (contextName != null)
			{
				if (contextName.equals(currContext))
				{
					contextName = null;
				}
				else
				{
					currContext = contextName;
					if (!functionSwitched)
					{
						//defer context switch until function switch
						deferContextSwitch = true;
						contextName = null;
					}
				}
			}
			else if (functionSwitched)
			{
				//resolve previous context change conflict and added function switch
				if (deferContextSwitch)
				{
					contextName = currContext;
					deferContextSwitch = false;
				}
			}

		}

		boolean isContextChange()
		{
			if (contextName != null)
				return true;
			return false;
		}

		IFunctionMapper.MappedFunctionInfo getMappedFunctionInfo()
		{
			return mappedFunctionInfo;
		}

		/**
		 * mappedFunctionInfo stays null unless the target is SysBIOS with mapBIOS on and the name
		 * matches a prefix; reset clears it each record.
		 */
		void mapFunction()
		{
			if (function == null)
				return;

			if ((targetProgramType == TargetProgramType.SysBIOS) && (mapBIOS))
			{
				//if there is a match, mappedFunction is not null, otherwise, it's still null
				mappedFunctionInfo = sysBiosContext.map(function.toString());
			}
		}

	};



	/**
	 * Builds the execution-graph channel, whose columns come from the public fields below; one row
	 * is sent whenever the running context or function changes.
	 */
	class ExecutionLog implements Cloneable
	{
	    private RecordBuilder.Record outputRec;

	    private final String ChannelName = "Function_Execution";

		public ULong Time = new ULong();
		public Label Context = new Label();
		public Label Function = new Label();
		public Label Presentation = new Label();


        public ExecutionLog()
        {
        	outputRec = RecordBuilder.buildRecordByObj(ChannelName, this);
        }


		void init(IChannelDescriptor fmt)
		{
		}

		/**
		 * Presentation is always "State"; the other fields are cleared.
		 */
		void reset()
		{
			Time.setUninitialized();
			Context.setText(null);
			Function.setText(null);
			Presentation.setText("State");
		}

		void preprocessInput(IDataField[] input)
		{
		}

		/**
		 * Time is updated on each non-extended, valid record, but the result is true only when the
		 * context or (mapped) function differs from the last one sent. Example: context T1 with
		 * the function moving from F to G gives true.
		 */
		boolean fill()
		{
			boolean changed = false;

			if (inputRecord.isExtended())
			{
				return changed;
			}

			if (!inputRecord.function.isValid())
			{
				return changed;
			}

			Time.setLong(inputRecord.getTime());

			{
				String context = inputRecord.currContext;
				String func = inputRecord.currFunction;

				IFunctionMapper.MappedFunctionInfo mappedInfo = inputRecord.getMappedFunctionInfo();
				if (mappedInfo != null)
					func = mappedInfo.mappedName;

				if (!context.equals(Context.toString()) || !func.equals(Function.toString()))
				{
					Context.setText(context);
					Function.setText(func);
					changed = true;
				}
			}

			return changed;
		}


	}


	/**
	 * Builds the per-call channel: one row per completed call, with enter and exit times and
	 * exclusive and inclusive cycles.
	 */
	class PerCallLog implements Cloneable
	{
	    private RecordBuilder.Record outputRec;

	    private final String ChannelName = "Function_PerCall";

		public Label Context = new Label();
		public Label Function = new Label();
		public ULong EnterTime = new ULong();
		public ULong ExitTime = new ULong();
		public ULong Exclusive = new ULong();
		public ULong Inclusive = new ULong();


        public PerCallLog()
        {
        	outputRec = RecordBuilder.buildRecordByObj(ChannelName, this);
        }

		void init(IChannelDescriptor fmt)
		{
		}

		void reset()
		{
			Context.setText(null);
			Function.setText(null);
			EnterTime.setUninitialized();
			ExitTime.setUninitialized();
			Exclusive.setUninitialized();
			Inclusive.setUninitialized();
		}

		void preprocessInput(IDataField[] input)
		{
		}

		/**
		 * An exit result reports the node it came from, using the last entries of that node's
		 * exclusive and inclusive Stats (cast to long). An enter result reports the node it came
		 * from if that node is Idle, else the first exited node. A run result reports nothing. The
		 * enter time is worked back from the inclusive value: an exit at 5000 with inclusive 1200
		 * gives 3800.
		 */
		boolean fill(ProfilerFSM.ChildRunResult ret)
		{
			boolean changed = false;
			if (ret == null)
				return changed;

			switch(ret.type)
			{
			case -1: // exit
			{
				if (ret.from != null)
				{
					ProfilerFSM node = (ProfilerFSM)ret.from;
					Function.setText(node.getNameId());

					Stats exclStats = (Stats)(node.getRefObj(ProfilerFSM.P_ExclProfiler));
					double excl = exclStats.getLastEntry();
					Exclusive.setLong((long)excl);

					Stats inclStats = (Stats)(node.getRefObj(ProfilerFSM.P_InclProfiler));
					double incl = inclStats.getLastEntry();
					Inclusive.setLong((long)incl);

					changed = true;
				}
				break;
			}
			case 0: // run
			{
				break;
			}
			case 1: // enter
			{
				if (ret.from != null)
				{
					ProfilerFSM node = (ProfilerFSM)ret.from;
					if (node.getCurrState() == ProfilerFSM.EnumState.Idle.getID())
					{
						Function.setText(node.getNameId());

						Stats exclStats = (Stats)(node.getRefObj(ProfilerFSM.P_ExclProfiler));
						double excl = exclStats.getLastEntry();
						Exclusive.setLong((long)excl);

						Stats inclStats = (Stats)(node.getRefObj(ProfilerFSM.P_InclProfiler));
						double incl = inclStats.getLastEntry();
						Inclusive.setLong((long)incl);

						changed = true;
					}
					else
					{
						if (ret.getExited().size() > 0)
						{
							ProfilerFSM exitedNode = (ProfilerFSM)ret.getExited().get(0).from;
							Function.setText(exitedNode.getNameId());

							Stats exclStats = (Stats)(exitedNode.getRefObj(ProfilerFSM.P_ExclProfiler));
							double excl = exclStats.getLastEntry();
							Exclusive.setLong((long)excl);

							Stats inclStats = (Stats)(exitedNode.getRefObj(ProfilerFSM.P_InclProfiler));
							double incl = inclStats.getLastEntry();
							Inclusive.setLong((long)incl);

							changed = true;
						}
					}
				}
				break;
			}
			default:
				assert(false);
			}

			if (changed)
			{
				long exitTime = inputRecord.getTime();
				long enterTime = exitTime - Inclusive.longValue();
				String context = inputRecord.currContext;
				EnterTime.setLong(enterTime);
				ExitTime.setLong(exitTime);
				Context.setText(context);
			}

			return changed;
		}
	}


	/**
	 * Builds the profile event channel: one row per context change or function event, plus the raw
	 * FSM tree.
	 */
	class ProfileLog implements Cloneable
	{
	    private RecordBuilder.Record outputRec;

	    private final String ChannelName = "PC_Trace_Profiler";

	    public ULong Time = new ULong();
		public Label EventClass = new Label();
		public Label Event = new Label();
		public Label Data1 = new Label();
		public Label Data2 = new Label();

		public Label Context = new Label();

		public Label Function = new Label();
		public ULong Exclusive = new ULong();
		public ULong Inclusive = new ULong();

		public DataFieldFSM raw = new DataFieldFSM();


		public Label ContextPresentation = new Label();
		public Label PerCallPresentation = new Label();


        public ProfileLog()
        {
        	outputRec = RecordBuilder.buildRecordByObj(ChannelName, this);
        }

		void init(IChannelDescriptor fmt)
		{
		}

		/**
		 * Presentation hints are fixed to "State" and "Line"; everything else is cleared, and the
		 * tree reference is dropped.
		 */
		void reset()
		{
		    Time.setUninitialized();
			EventClass.setText(null);
			Event.setText(null);
			Data1.setText(null);
			Data2.setText(null);
			Context.setText(null);

			Function.setText(null);
			Exclusive.setUninitialized();
			Inclusive.setUninitialized();
			raw.setProfiler(null);

			ContextPresentation.setText("State");
			PerCallPresentation.setText("Line");
		}

		void preprocessInput(IDataField[] input)
		{
		}

		/**
		 * Data1 holds the (mapped) current function and Context holds currContext. A function
		 * result sets the event columns; otherwise a context change sets HWI, SWI or "TSK" with
		 * "CtxChg". Data2 prefixes the raw function name with a call-depth marker such as "|>> ".
		 */
		void fill(ProfilerFSM.ChildRunResult ret)
		{
			raw.setProfiler(fsmOS);

			Time.setLong(inputRecord.getTime());

			String func = inputRecord.currFunction;
			IFunctionMapper.MappedFunctionInfo mappedInfo = inputRecord.getMappedFunctionInfo();
			if (mappedInfo != null)
				func = mappedInfo.mappedName;
			Data1.setText(func);

			Context.setText(inputRecord.currContext);

			if (ret != null)
			{
				fillFuncEvent(ret);
			}
			else if (inputRecord.isContextChange())
			{
				if (OSContext.isType(inputRecord.contextName,OSContext.Type.HWI)
						|| OSContext.isType(inputRecord.contextName,OSContext.Type.SWI))
				{
					EventClass.setText(inputRecord.contextName);
				}
				else
				{
					EventClass.setText("TSK");
				}
				Event.setText("CtxChg");
			}

			if (dev != null)
			{
				Data2.setText(dev.getStackPrefix() + inputRecord.currFunction);
			}

		}

		/**
		 * The event is Return for an exit; Exit for a run on the first end record with no enter
		 * flag, else Run; Enter for an enter. Return and Enter also report a node's last exclusive
		 * and inclusive values, picked as in PerCallLog.
		 */
		void fillFuncEvent(ProfilerFSM.ChildRunResult ret)
		{
			if (ret == null)
				return;

			EventClass.setText("FUNC");

			switch (ret.type)
			{
				case -1: // exit
				{
					Event.setText("Return");
					if (ret.from != null)
					{
						ProfilerFSM node = (ProfilerFSM)ret.from;
						Function.setText(node.getNameId());

						Stats exclStats = (Stats)(node.getRefObj(ProfilerFSM.P_ExclProfiler));
						double excl = exclStats.getLastEntry();
						Exclusive.setLong((long)excl);

						Stats inclStats = (Stats)(node.getRefObj(ProfilerFSM.P_InclProfiler));
						double incl = inclStats.getLastEntry();
						Inclusive.setLong((long)incl);
					}
					break;
				}

				case 0: // run
				{
					if (	(inputRecord.functionExitFlag == 1)
						&& 	(inputRecord.functionEnterFlag == 0))
					{
						Event.setText("Exit");
					}
					else
					{
						Event.setText("Run");
					}
					break;
				}

				case 1: // enter
				{
					Event.setText("Enter");

					if (ret.from != null)
					{
						ProfilerFSM node = (ProfilerFSM)ret.from;
						if (node.getCurrState() == ProfilerFSM.EnumState.Idle.getID())
						{
							Function.setText(node.getNameId());

							Stats exclStats = (Stats)(node.getRefObj(ProfilerFSM.P_ExclProfiler));
							double excl = exclStats.getLastEntry();
							Exclusive.setLong((long)excl);

							Stats inclStats = (Stats)(node.getRefObj(ProfilerFSM.P_InclProfiler));
							double incl = inclStats.getLastEntry();
							Inclusive.setLong((long)incl);
						}
						else
						{
							if (ret.getExited().size() > 0)
							{
								ProfilerFSM exitedNode = (ProfilerFSM)ret.getExited().get(0).from;
								Function.setText(exitedNode.getNameId());

								Stats exclStats = (Stats)(exitedNode.getRefObj(ProfilerFSM.P_ExclProfiler));
								double excl = exclStats.getLastEntry();
								Exclusive.setLong((long)excl);

								Stats inclStats = (Stats)(exitedNode.getRefObj(ProfilerFSM.P_InclProfiler));
								double incl = inclStats.getLastEntry();
								Inclusive.setLong((long)incl);
							}
						}
					}
					break;
				}

				default:
					assert(false);
			}
		}

	}

	/**
	 * Mirrors each call under its caller as a child node named after the callee, with its
	 * measurements cleared, and tracks it in the caller's activeNodeStack. Recursion depth is
	 * counted in recursiveStack instead of firing another Ready.
	 */
	class CalleeProfiler
	{
		void process(long time, ProfilerFSM.ChildRunResult ret)
		{
			if (ret == null)
				return;

			switch (ret.type)
			{
			// Handles one exit or, when both ends are null, a batch of exits. Each exited callee
			// copy is taken off its caller's active stack and goes Idle at this time, unless a
			// recursive level is still open, in which case one level is popped.
			case -1: // exit
			{
				ProfilerFSM caller = (ProfilerFSM)ret.to;
				ProfilerFSM callee = (ProfilerFSM)ret.from;
				ArrayList<ProfilerFSM.ChildRunResult> exitedResults = null;
				if (caller == null && callee == null)
				{
					// several nodes exited at once
					exitedResults = ret.getExited();
					assert(exitedResults != null && !exitedResults.isEmpty());
				}
				else
				{
					exitedResults = new ArrayList<ProfilerFSM.ChildRunResult>();
					exitedResults.add(ret);
				}

				if (exitedResults != null)
				{
					for (ProfilerFSM.ChildRunResult exitedResult : exitedResults)
					{
						caller = (ProfilerFSM)exitedResult.to;
						callee = (ProfilerFSM)exitedResult.from;
						ProfilerFSM profileCallee = caller.getChild(callee.getNameId());
						if (profileCallee == null)
						{
							profileCallee = caller.addChild(callee.getNameId());
							profileCallee.measurements.clear();
						}
						if (caller.activeNodeStack.remove(profileCallee))
						{
							if (profileCallee.recursiveStack.isEmpty())
								profileCallee.event(ProfilerFSM.EnumEvent.Idle.getID(), time);
							else
								profileCallee.recursiveStack.pop();
						}
					}
				}
				break;
			}
			// A run keeps the same node, so only the last caller's active stack gets a partial
			// update at this time.
			case 0: // run
			{
				ProfilerFSM caller = (ProfilerFSM)ret.from;
				ProfilerFSM callee = (ProfilerFSM)ret.to;
				assert(callee != null && caller == callee);
				ProfilerFSM.CallStack stack = ((ProfilerFSM)callee.getParent()).activeNodeStack;
				caller = stack.getLastCaller();
				if (caller != null)
				{
					caller.activeNodeStack.partialUpdate(time);
				}
				break;
			}
			// Closes any callees that exited during this switch before opening the new one. A
			// callee copy already Ready counts as a recursive call; otherwise it becomes Ready and
			// is added once to the caller's stack. With no caller, nothing is recorded.
			case 1: // enter
			{
				ProfilerFSM caller = (ProfilerFSM)ret.from;
				ProfilerFSM callee = (ProfilerFSM)ret.to;
				assert(callee != null);
				if (caller != null)
				{
					for (ProfilerFSM.ChildRunResult exited : ret.getExited())
					{
						ProfilerFSM exitedNode = (ProfilerFSM)exited.from;
						ProfilerFSM exitedCallee = caller.getChild(exitedNode.getNameId());
						if (exitedCallee == null)
						{
							exitedCallee = caller.addChild(exitedNode.getNameId());
							exitedCallee.measurements.clear();
						}
						if (caller.activeNodeStack.remove(exitedCallee))
						{
							if (exitedCallee.recursiveStack.isEmpty())
								exitedCallee.event(ProfilerFSM.EnumEvent.Idle.getID(), time);
							else
								exitedCallee.recursiveStack.pop();
						}
					}

					ProfilerFSM fsmCallee = caller.getChild(callee.getNameId());
					if (fsmCallee == null)
					{
						fsmCallee = caller.addChild(callee.getNameId());
						fsmCallee.measurements.clear();
					}

					if (fsmCallee.getCurrState() == ProfilerFSM.EnumState.Ready.getID())
					{
						// recursive call
						fsmCallee.recursiveStack.push();
					}
					else
					{
						fsmCallee.event(ProfilerFSM.EnumEvent.Ready.getID(), time);
						ProfilerFSM.CallStack callstack = caller.activeNodeStack;
						if (callstack.indexOf(fsmCallee) < 0)
						{
							callstack.add(fsmCallee);
						}
					}
				}
				break;
			}
			default:
				assert(false);
				break;
			}
		}
	}

	/**
	 * Internal timing of processInput: a level above 0 enables init and report, 2 or more times
	 * each call, and 3 or more times each subsection, all with System.nanoTime.
	 */
	class Dev
	{
		private String DVTProfilerName = "DVT_Profiler";
		private String ProfilerRoot = "processInput";
		int level = 0;
		ProfilerFSM profDVT = null;
		ProfilerFSM profProcessInput = null;
		boolean debugStopProcessing = false;

		/**
		 * Reuses a profiler shared through the model under DVTProfilerName, replacing only its
		 * processInput child so timings from an earlier configure are dropped.
		 */
		void init()
		{
			if (level <= 0)
				return;
			if (model == null)
				return;

			profDVT = (ProfilerFSM)model.getDataObj(DVTProfilerName);
			if (profDVT == null)
			{
				profDVT = new ProfilerFSM(DVTProfilerName);
				model.putDataObject(DVTProfilerName, profDVT);
			}
			else
			{
				ProfilerFSM root = profDVT.getChild(ProfilerRoot);
				if (root != null)
				{
					profDVT.removeChild(root);
				}
			}
			profProcessInput = profDVT.getOrAddChild(ProfilerRoot);
			// Serial mode makes each subsection a sibling run under processInput rather than a
			// nested call.
			profProcessInput.execMode = ProfilerFSM.ExecMode.Serial;
		}

		void reset()
		{
			if (profDVT != null)
				profDVT.removeAllChildren();
		}

		long time()
		{
			return System.nanoTime();
		}

		void enter()
		{
			if (level < 2)
				return;
			profProcessInput.event(ProfilerFSM.EnumEvent.Enter.getID(), time());
			enterSubsection("main");
		}

		void exit()
		{
			if (level < 2)
				return;
			exitSubsection("main");
			profProcessInput.event(ProfilerFSM.EnumEvent.Exit.getID(), time());
		}

		void enterSubsection(String name)
		{
			if (level < 3)
				return;
			profProcessInput.childRun(profProcessInput.getOrAddChild(name), time());
		}

		void exitSubsection(String name)
		{
			if (level < 3)
				return;
			profProcessInput.childRun(profProcessInput.getOrAddChild(name), time(), ProfilerFSM.RunHint.Exit);
		}


		/**
		 * Prefixes are cached by depth: depth 3 gives "|>>> ". At 50 or more the depth is capped
		 * at 50 and later prefixes use "." instead of ">", while prefixes already cached keep ">".
		 */
		TreeMap<Integer, String> stackPrefix = new TreeMap<Integer, String>();
		int stackPrefixMax = 50;
		String stackPrefixHead = "|";
		String stackPrefixBody = ">";
		String stackPrefixTail = " ";

		String getStackPrefix(int size)
		{
			String str = stackPrefix.get(size);
			if (str == null)
			{
				if (size >= stackPrefixMax)
				{
					assert(false): "Profiler call stack size > " +  size;
					size = stackPrefixMax;
					stackPrefixBody = ".";
				}

				str = stackPrefixHead;
				for (int ii = 0; ii < size; ii++)
				  str += stackPrefixBody;
				str += stackPrefixTail;

				stackPrefix.put(size, str);
				return str;
			}
			return str;
		}

		/**
		 * Uses the depth of the running task's active stack, and only in Stack mode; otherwise the
		 * prefix is empty.
		 */
		String getStackPrefix()
		{
			ProfilerFSM fsmCurrentTask = getCurrentTask();
			if ((fsmCurrentTask != null) && (fsmCurrentTask.execMode == ProfilerFSM.ExecMode.Stack))
				return getStackPrefix(fsmCurrentTask.activeNodeStack.size());
			return "";
		}

		/**
		 * Prints the record total, then the profiling tree and the internal timing tree when they
		 * exist.
		 */
		void report()
		{
			if (level <= 0)
				return;

			System.out.println("TraceProfilerPreprocessor - total record processed = " + recCount);
			if (profiler != null)
				reportPrint(profiler, 0);
			if (profDVT != null)
				reportPrint(profDVT, 0);
		}

		/**
		 * Right-pads with spaces up to the width; longer strings are returned unchanged.
		 */
		String pad(String str, int width)
		{
			int size = str.length();
			for (int ii = size; ii < width; ii++)
				str += " ";
			return str;
		}

		/**
		 * The top call prints a header of state names. Each node row is indented two spaces per
		 * depth and has 24-character columns showing total time and count per state, then the
		 * node's exec sum. Children are printed after it.
		 */
		void reportPrint(ProfilerFSM node, int offset)
		{
			final int columnWidth = 24;
			String soffset = "";
			String _space = "  ";
			String msg = "";
			for (int ii = 0; ii < offset; ii++)
				soffset += _space;
			if (offset == 0)
			{
				msg = pad("", columnWidth);
				for (StateMachine.State state : node.getStates())
				{
					msg += pad(state.getName().getId(), columnWidth);
				}
				System.out.println(msg);
			}

			msg = soffset;
			msg += node.getName().getId();
			msg = pad(msg, columnWidth);
			for (StateMachine.State state : node.getStates())
			{
				msg += pad(Long.toString(state.getTotalExecTime()) + " (" + Long.toString(state.getCounter()) + ")", columnWidth);
			}
			msg += pad(Double.toString(node.getExecSum(null)), columnWidth);
			System.out.println(msg);

			for(ExecNode child: node.getChildren())
			{
				ProfilerFSM childFSM = (ProfilerFSM)child;
				reportPrint(childFSM, offset+1);
			}

		}
	}

	/**
	 * Assumes 4-byte opcodes and 32-bit addresses and data: maskAddress(0x180000000L) gives
	 * 0x80000000.
	 */
	class TargetUtil
	{
		int getOpCodeSize()
		{
			return 4;
		}

		long maskAddress(long address)
		{
			return address & 0xffffffffL;
		}

		long maskData(long data)
		{
			return data & 0xffffffffL;
		}
	}


}
