/*
 * Turns the ProfilerFSM execution-node tree into report rows, either flat with one row per
 * function or detailed with extra caller and callee rows. processInput captures the profiler once
 * from the input record and reads the OS profile level. count() then rebuilds the row index
 * (funcNodeTable or detailNodeList) from the inherited nodeList, getReferenceToRecord maps a row
 * number to an entry of that index, and getRecord has the inner OutputRecord fill a buffer laid
 * out by configure(). The column layout is fixed when configure() runs, so it must run after the
 * report style is set and before records are read. An Exclusive OS profile level makes counts and
 * exclusive times come from the "Runtime" measurement and skips the inclusive totals, averages and
 * percentages.
 */
package com.ti.dvt.datamodel.analysis.prototyping2;

import com.ti.dvt.datamodel.core.ChannelDescriptor;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.FloatingPoint;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.Label;
import com.ti.dvt.datamodel.core.Numeric;
import com.ti.dvt.datamodel.core.ULong;
import com.ti.dvt.datamodel.ui.PropertyInfo;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Reads inherited state (nodeList, fsmProfiler, fmt, inputFmt, idxProfilerField) and keeps its own
 * row index for each report style.
 */
public class TraceProfilerBuffer extends ProfilerBuffer
{

	/*
	 * Constants definitions
	 *
	 */
	enum Attr
	{
		/**
		 * Constant names are emitted through name() into presentation strings, so renaming one
		 * changes the text a view receives.
		 */
		bgcolor,
		fgcolor,
		icon
	}

	/**
	 * The name() of each constant is the icon value written into the presentation column.
	 */
	enum Icon
	{
		device,
		os,
		kernel,
		thread,
		library,
		stack,
		function,
		callercallee,
		caller,
		callee
	}

	/**
	 * These names are the external values: setReportStyle matches them case-insensitively and
	 * getReportStyleInfo offers them as choices.
	 */
	public enum EReportStyle
	{
		FuncProfileFlat,
		FuncProfileDetails,
	}

	/**
	 * Pairs a node with its role in the details report: Default for an ordinary row, Callee for a
	 * User node under a function or module, and Caller for a User node under another function of
	 * the same task with a matching name. calleeNode is set only for Caller rows and supplies
	 * their inclusive-percentage denominator.
	 */
	static class ExecNodeEx
	{
		enum Type
		{
			Default,
			Caller,
			Callee
		}

		ProfilerFSM node = null;
		Type callType = Type.Default;
		ProfilerFSM calleeNode = null;

		public ExecNodeEx(ProfilerFSM node)
		{
			this.node = node;
		}

		public ExecNodeEx(ProfilerFSM node, Type callType)
		{
			this.node = node;
			this.callType = callType;
		}

		/**
		 * True for both Caller and Callee; such rows take their call count from the Ready-state
		 * counter and skip the partial-call, exclusive and stall average and percent columns.
		 */
		boolean isCallerCallee()
		{
			if( (callType != Type.Callee) && (callType != Type.Caller) )
			{
				return false;
			}

			return true;
		}
	}



	/**
	 * Data fields
	 *
	 */

	EReportStyle eReportStyle = EReportStyle.FuncProfileFlat;
	/**
	 * Null until processInput finds an OS profiler node; only the Exclusive value changes output,
	 * through isExclusiveOnly.
	 */
	TraceProfilerPreprocessor.ProfileLevel OSProfileLevel = null;
	/**
	 * Maps a function name id to every visible task-level node with that name; count() rebuilds it
	 * in flat style, and its key iteration order defines row numbers.
	 */
	Hashtable<String, ArrayList<ExecNode>> funcNodeTable = null;
	/**
	 * Rows of the details report in list order, rebuilt by count() in details style.
	 */
	ArrayList<ExecNodeEx> detailNodeList = null;
	/**
	 * Joins levels in long names; swapParentChildName passes it to String.split as a regular
	 * expression and escapes it only when it is ".".
	 */
	String separator = "\u00bb";
	OutputRecord outputRecord = null;
	/**
	 * When false, isHiddenNode hides Module nodes and names matching its "__" patterns; a change
	 * takes effect at the next count().
	 */
	boolean showLib = false;

	/**
	 * Functions
	 *
	 */

	int toFlatFuncProfile()
	{

		// With no node list yet, the table is cleared and zero rows are reported;
		// getReferenceToRecord also returns null in this state.
		if(nodeList == null)
		{
			funcNodeTable = null;
			return 0;
		}

		funcNodeTable = new Hashtable<String, ArrayList<ExecNode>>();

		// Group execution nodes from the same function
		for (ExecNode node : nodeList)
		{
			// Only Function or Module nodes whose parent is a Task, Swi or Hwi are grouped, so
			// User nodes and deeper levels never become flat rows.
			if( isTaskFunctionNode(node) && (!isHiddenNode(node)) )
			{
				// Grouping is by name alone: a function foo under task A and under Hwi B yields
				// one row that aggregates both nodes.
				String funcName = node.getName().getId();
				ArrayList<ExecNode> _nodes = funcNodeTable.get(funcName);
				if(_nodes == null)
				{
					_nodes = new ArrayList<ExecNode>();
					funcNodeTable.put(funcName, _nodes);
				}
				_nodes.add(node);
			}
		}

		// The row count is the number of distinct function names.
		return funcNodeTable.size();
	}

	int toDetailFuncProfile()
	{
		if(nodeList == null)
		{
			detailNodeList = null;
			return 0;
		}

		// A new list is built on every call, so row numbers handed out before the last count() may
		// point at different rows.
		detailNodeList = new ArrayList<ExecNodeEx>();

		// Group execution nodes with caller and callee
		for (ExecNode node : nodeList)
		{
			if( isHiddenNode(node) ){
				continue;
			}

			// Assumes every node in nodeList is a ProfilerFSM; otherwise the cast throws.
			ExecNodeEx newNode = new ExecNodeEx( (ProfilerFSM) node);
			// A User node under a function or module is listed as a Callee row of that parent.
			if(isFunctionUserNode(node))
			{
				newNode.callType = ExecNodeEx.Type.Callee;
			}
			detailNodeList.add(newNode);
			// Caller rows for a task-level function are appended right after its own row, before
			// later nodes are visited.
			if(isTaskFunctionNode(node))
			{
				addCallerNodes(node);
			}
		}

		return detailNodeList.size();
	}

	/**
	 * Scans the whole node list for User nodes whose grandparent is node's task and whose name id
	 * equals node's, and appends one Caller row per match with calleeNode set to node; returns how
	 * many were added. Example: task T has functions main and foo, and main has a User child foo,
	 * so foo gains one Caller row built from that child.
	 */
	private int addCallerNodes(ExecNode node)
	{
		int i = 0;

		ExecNode _parent = node.parent;

		for (ExecNode _node : nodeList)
		{
			// isFunctionUserNode guarantees that _node.parent is a non-null function or module
			// before its parent is read below; a hidden caller function suppresses the row.
			if( isFunctionUserNode(_node) && !isHiddenNode(_node.parent))
			{
				ExecNode _task = _node.parent.parent;
				if(_task == _parent && _node.getNameId().equals(node.getNameId()))
				{
					ExecNodeEx newNode = new ExecNodeEx( (ProfilerFSM) _node, ExecNodeEx.Type.Caller);
					newNode.calleeNode = (ProfilerFSM) node;
					detailNodeList.add(newNode);
					i++;
				}
			}
		}

		return i;
	}

	/**
	 * True only when the OS node's ProfileLevel parsed to Exclusive; getCallCounts and
	 * calExcludsive then read the "Runtime" measurement instead of state counters.
	 */
	private boolean isExclusiveOnly()
	{
		if( (OSProfileLevel != null) && (OSProfileLevel == TraceProfilerPreprocessor.ProfileLevel.Exclusive) )
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns the ProfileLevel property only for an OS node, and null for a null or non-OS node.
	 */
	private String getOSProfileLevel(ExecNode node)
	{
		String level = null;

		if(node != null && isOSNode(node))
		{
			level = node.getProperty("ProfileLevel");
		}

		return level;
	}

	private boolean isOSNode(ExecNode node)
	{
		if(node.nodeType == ExecNode.NodeType.OS)
			return true;

		return false;
	}

	/**
	 * Task, Swi and Hwi are all treated as thread-level parents.
	 */
	private boolean isTaskNode(ExecNode node)
	{
		if(node.nodeType == ExecNode.NodeType.Task || node.nodeType == ExecNode.NodeType.Swi || node.nodeType == ExecNode.NodeType.Hwi)
			return true;

		return false;
	}

	/**
	 * Module nodes count as functions, so they can form task-level rows and be parents of callee
	 * User nodes.
	 */
	private boolean isFunctionNode(ExecNode node)
	{
		if(node.nodeType == ExecNode.NodeType.Function || node.nodeType == ExecNode.NodeType.Module)
			return true;

		return false;
	}

	private boolean isModuleNode(ExecNode node)
	{
		if(node.nodeType == ExecNode.NodeType.Module)
			return true;

		return false;
	}

	private boolean isUserNode(ExecNode node)
	{
		if(node.nodeType == ExecNode.NodeType.User)
			return true;

		return false;
	}

	/**
	 * True only for a User node whose parent is a Function or Module node.
	 */
	private boolean isFunctionUserNode(ExecNode node)
	{
		if(isUserNode(node))
		{
			ExecNode pnode = node.getParent();
			if( (pnode == null) || (! isFunctionNode(pnode)) )
				return false;
		}
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * With showLib set nothing is hidden; otherwise Module nodes are hidden, as is any node whose
	 * long name ends in "__" or contains "__.", such as "T»lib__" or "T»a__.b".
	 */
	private boolean isHiddenNode(ExecNode node)
	{
		// node could be the parent of the caller/callee
		if(!isShowLib()) {
			if(node.nodeType == ExecNode.NodeType.Module)
			{
				return true;
			}
			else
			{
				 String fullName = node.constructLongName(separator);
				 if( fullName.endsWith("__") )
				 {
					 return true;
				 }
				 else if( fullName.contains("__.") )
				 {
					 return true;
				 }
			}
		}

		return false;
	}

	/**
	 * True only for a Function or Module node whose parent is a Task, Swi or Hwi node.
	 */
	private boolean isTaskFunctionNode(ExecNode node)
	{
		if(isFunctionNode(node))
		{
			ExecNode pnode = node.getParent();
			if( (pnode == null) || (! isTaskNode(pnode)) )
				return false;
		}
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * Inserts the group label as a new level before the last segment: for a callee, "T»main»foo"
	 * becomes "T»main»[Callees]»foo".
	 */
	private String insertCallGroupInName(String name, boolean callee)
	{
		String group = ( callee ) ? "[Callees]" : "[Callers]";
		int idx = name.lastIndexOf(separator);
		// With no separator, or one only at index 0, there is nothing to insert before; the name
		// is returned unchanged and an enabled assertion fails.
		if(idx <= 0)
		{
			assert(false);
			return name;
		}
		String newName = name.substring(0, idx);
		newName += separator;
		newName += group;
		newName += name.substring(idx, name.length());

		return newName;
	}

	/**
	 * Swaps the last two segments so a caller row reads from the called function: "T»main»foo"
	 * becomes "T»foo»main". A single segment is returned as is.
	 */
	private String swapParentChildName(String name)
	{
		String _separator = separator;
		// String.split treats its argument as a regular expression, so a "." separator must be
		// escaped to match literally.
		if(_separator.equals("."))
		{
			_separator = "\\.";
		}
		String[] tokens = name.split(_separator);
		int len = tokens.length;
		String newName;
		if (len >= 2)
		{
			String temp = tokens[len - 2];
			tokens[len - 2] = tokens[len - 1];
			tokens[len - 1] = temp;
		}
		else
		{
			newName = name;		// single name
			return newName;
		}

		newName = "";
		for (int i = 0; i < len; i++)
		{
			newName += tokens[i];
			if (i != len - 1)
				newName += separator;
		}

		return newName;
	}

	@Override
	public int count()
	{
		// The inherited count is kept only if the style matches neither case; each call rebuilds
		// the row index that getReferenceToRecord depends on.
		int count = super.count();

		if(eReportStyle == EReportStyle.FuncProfileFlat)
		{
			count = toFlatFuncProfile();
		}
		else if(eReportStyle == EReportStyle.FuncProfileDetails)
		{
			count = toDetailFuncProfile();
		}

		return count;
	}

	@Override
	public void configure(IChannelDescriptor newFmt) throws DataModel.ConfigurationException
	{
		// The parent configures first; the output layout built next reads inputFmt.name().
		super.configure(newFmt);

		outputRecord = new OutputRecord();
		// Replaces the format with the report layout for the current style, so a later
		// setReportStyle needs another configure() before the columns match.
		fmt = outputRecord.configure();

		fireNewFormatEvent();
	}

	private Object _getReferenceToRecord(int iRecord)
	{
		Object obj = null;

		switch(eReportStyle)
		{
		case FuncProfileFlat:
			// Flat rows are indexed through an array of the table's keys made on every call, so
			// order is the Hashtable's iteration order; an out-of-range index yields null.
			if( iRecord < funcNodeTable.size() )
			{
				obj = funcNodeTable.keySet().toArray()[iRecord];
			}
			break;
		case FuncProfileDetails:
			// Requires count() to have built the list for the current style.
			if( iRecord < detailNodeList.size() )
			{
				obj = detailNodeList.get(iRecord);
			}
			break;
		default:
			assert(false);
			break;
		}

		return obj;
	}

	@Override
	public Object getReferenceToRecord(int iRecord)
	{
		// A negative index, or no profiler or node list yet, gives null.
		if (iRecord < 0)
		{
			return null;
		}

		if ( (fsmProfiler == null) || (nodeList == null) )
		{
			return null;	// no data yet
		}

		return _getReferenceToRecord(iRecord);
	}

	private void resetRecord(IDataField[] buffer)
	{
		// Labels are cleared to null and numerics made uninitialized, so columns a row does not
		// set show blank instead of the previous row's values.
		for (IDataField field : buffer)
		{
			if( field instanceof Label )
			{
				( (Label) field).setText(null);
			}
			else if( field instanceof Numeric )
			{
				( (Numeric) field).setUninitialized();
			}
		}
	}

	@Override
	public void getRecord(Object ref, IDataField[] buffer)
	{
		if(ref == null || buffer == null)
			return;

		// Returns before resetting, leaving the buffer untouched, when no data or layout exists
		// yet.
		if ( (fsmProfiler == null) || (nodeList == null) || (outputRecord == null) )
		{
			return;	// no data yet
		}

		resetRecord(buffer);

		// The reference type must match the style: a String name for flat rows and an ExecNodeEx
		// for details; a mismatch fails the cast.
		switch(eReportStyle)
		{
		case FuncProfileFlat:
			{
				assert(ref instanceof String);
				String function = (String) ref;

				outputRecord.getFlatFunctionRecord(function, buffer);
			}
			break;
		case FuncProfileDetails:
			{
				assert(ref instanceof ExecNodeEx);
				ExecNodeEx node = (ExecNodeEx) ref;

				outputRecord.getDetailRecord(node, buffer);
			}
			break;
		default:
			assert(false);
			break;
		}
	}

	/**
	 * Fills the whole shared dumpRecord for ref and returns one of its fields; that field object
	 * is reused, so its value changes on the next call.
	 */
	@Override
	public IDataField getField(Object ref, int iField)
	{
		assert (outputRecord.dumpRecord != null);
		assert (iField < outputRecord.outputfmt.fieldCount());

		//Zero out the dump record
		for (int i = 0; i < outputRecord.dumpRecord.length; i++)
		{
			// Cleared here because getRecord returns before its own reset when data is missing,
			// which would otherwise hand back a stale value.
			IDataField field = outputRecord.dumpRecord[i];
			if (field instanceof Numeric)
			{
				((Numeric)field).setUninitialized();
			}
			else if (field instanceof Label)
			{
				((Label) field).setText(null);
			}
		}

		getRecord(ref, outputRecord.dumpRecord);

		return outputRecord.dumpRecord[iField];
	}

	@Override
	public void processInput(IDataField[] data)
	{
		assert (idxProfilerField >= 0);

		// With assertions disabled, a negative field index returns without notifying listeners.
		if (idxProfilerField < 0)
		{
			return;
		}

		// The profiler is captured once, from the first record whose field is non-null; later
		// records only trigger the update event.
		if (fsmProfiler == null)
		{
			// The field at idxProfilerField must be a DataFieldFSM, or the cast throws.
			DataFieldFSM _field = (DataFieldFSM) data[idxProfilerField];
			if (_field != null)
			{
				fsmProfiler = _field.getProfiler();
				// The OS level is read only when the captured profiler itself is an OS node.
				if (isOSNode(fsmProfiler))
				{
					OSProfileLevel = TraceProfilerPreprocessor.ProfileLevel.fromString( getOSProfileLevel(fsmProfiler) );
				}
			}
		}

        // Notify listeners that number of elements have updated.
       fireUpdateEvent(null, -1, 1);
	}

	@Override
	public void reset()
	{
		super.reset();
		// The level is parsed again only when processInput next sees a null fsmProfiler.
		OSProfileLevel = null;
	}

	/**
	 * Does nothing: rows are derived from the profiler's nodes at each count() rather than
	 * accumulated here.
	 */
	@Override
	public void onDiscontinuity(String msg)
	{
	}

	@Override
	public void onDetached()
	{
		// Dropping the profiler makes reads return nothing until processInput captures one again.
		super.onDetached();
		fsmProfiler = null;
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}

	/**
	 * Choices for a property combo box, with details listed first.
	 */
	public Object getReportStyleInfo()
	{
		String[] comboFields = {
			TraceProfilerBuffer.EReportStyle.FuncProfileDetails.name(),
			TraceProfilerBuffer.EReportStyle.FuncProfileFlat.name(),
			};
		return new PropertyInfo(comboFields);
	}

	public String getReportStyle()
	{
		return eReportStyle.name();
	}

	/**
	 * Matches case-insensitively; an unknown name keeps the current style, and a null argument
	 * throws. Row indexing follows the new style at the next count(), but the columns change only
	 * after configure().
	 */
	public void setReportStyle(String reportStyle)
	{
		for(EReportStyle style : EReportStyle.values())
		{
			if( reportStyle.equalsIgnoreCase( style.name() ) )
			{
				eReportStyle = style;
			}
		}
	}

	public boolean isShowLib()
	{
		return showLib;
	}

	/**
	 * Takes effect at the next count(), which re-filters hidden nodes.
	 */
	public void setShowLib(boolean showLib)
	{
		this.showLib = showLib;
	}

	/**
	 * Holds the output column layout and the index of each column; an index left at -1 means the
	 * column is absent from the current layout, and every write checks for that.
	 */
	class OutputRecord
	{

		/**
		 * Scratch record created from outputfmt and reused by getField.
		 */
		IDataField[] dumpRecord = null;

		String HDR_Source = "Name";
		String HDR_Function = "Function";
		/**
		 * A Label column that carries per-row styling text from Presentation rather than data.
		 */
		String HDR_Presentation = "_Presentation";
		String HDR_Count = "Calls";
		String HDR_PartialCount = "Partial Calls";
		String HDR_Excl_Total = "Excl Total";
		String HDR_Excl_Min = "Excl Min";
		String HDR_Excl_Max = "Excl Max";
		String HDR_Excl_Ave = "Excl Avg";
		String HDR_Excl_Percent = "Excl";
		String HDR_Incl_Total = "Incl Total";
		String HDR_Incl_Min = "Incl Min";
		String HDR_Incl_Max = "Incl Max";
		String HDR_Incl_Ave = "Incl Avg";
		String HDR_Incl_Percent = "Incl";
		String HDR_Stall_1 = "Stalls Total";
		String HDR_Stall_1_Ave = "Stalls Avg";
		String HDR_Stall_1_Percent = "Stalls";
		String HDR_FileName = "File Name";
		String HDR_Start_Addr = "Start Address";
		String HDR_End_Addr = "End Address";

		ChannelDescriptor outputfmt = null;

		int fieldIdxSource = -1;
		int fieldIdxPresentation = -1;
		int fieldIdxCount = -1;
		int fieldIdxPartialCount = -1;
		int fieldIdxExclTotal = -1;
		int fieldIdxExclPercent = -1;
		int fieldIdxExclMin = -1;
		int fieldIdxExclMax = -1;
		int fieldIdxExclAve = -1;
		int fieldIdxInclTotal = -1;
		int fieldIdxInclPercent = -1;
		int fieldIdxInclMin = -1;
		int fieldIdxInclMax = -1;
		int fieldIdxInclAve = -1;
		int fieldIdxStall_1 = -1;
		int fieldIdxStall_2 = -1;
		int fieldIdxStall_3 = -1;
		int fieldIdxStall_4 = -1;
		int fieldIdxStallPercent_1 = -1;
		int fieldIdxStallAve_1 = -1;
		int fieldIdxMem_1 = -1;
		int fieldIdxMem_2 = -1;
		int fieldIdxMem_3 = -1;
		int fieldIdxMem_4 = -1;
		int fieldIdxFilename = -1;
		int fieldIdxStartAddress = -1;
		int fieldIdxEndAddress = -1;
		String HDR_Status = "Status";
		int fieldIdxStatus = -1;

		String MSG_Error = "Bad Data";

		/**
		 * Adds columns in a fixed order and records each index by incrementing idx right after its
		 * addField, so the two must stay paired. Flat style gives 14 columns, with Status at index
		 * 13. Details gives 17, with File Name, Start Address and End Address at 13 to 15 and
		 * Status at 16.
		 */
		private ChannelDescriptor configure()
		{
			int idx = 0;
			outputfmt =  new ChannelDescriptor(inputFmt.name());

			switch(eReportStyle)
			{
			case FuncProfileFlat:
			case FuncProfileDetails:
				{
					if(eReportStyle == TraceProfilerBuffer.EReportStyle.FuncProfileFlat)
					{
						outputfmt.addField(HDR_Function, Label.class);
					}
					else
					{
						outputfmt.addField(HDR_Source, Label.class);
					}
					fieldIdxSource = idx++;

					outputfmt.addField(HDR_Presentation, Label.class);
					fieldIdxPresentation = idx++;

					outputfmt.addField(HDR_Count, ULong.class);
					fieldIdxCount = idx++;

					outputfmt.addField(HDR_PartialCount, ULong.class);
					fieldIdxPartialCount = idx++;

					outputfmt.addField(HDR_Excl_Percent, FloatingPoint.class);
					fieldIdxExclPercent = idx++;

					outputfmt.addField(HDR_Incl_Percent, FloatingPoint.class);
					fieldIdxInclPercent = idx++;

					outputfmt.addField(HDR_Stall_1_Percent, FloatingPoint.class);
					fieldIdxStallPercent_1 = idx++;

					outputfmt.addField(HDR_Excl_Ave, FloatingPoint.class);
					fieldIdxExclAve = idx++;

					outputfmt.addField(HDR_Incl_Ave, FloatingPoint.class);
					fieldIdxInclAve = idx++;

					outputfmt.addField(HDR_Stall_1_Ave, FloatingPoint.class);
					fieldIdxStallAve_1 = idx++;

					outputfmt.addField(HDR_Excl_Total, ULong.class);
					fieldIdxExclTotal = idx++;

					outputfmt.addField(HDR_Incl_Total, ULong.class);
					fieldIdxInclTotal = idx++;

					outputfmt.addField(HDR_Stall_1, ULong.class);
					fieldIdxStall_1 = idx++;

					if(eReportStyle == TraceProfilerBuffer.EReportStyle.FuncProfileFlat)
					{
						outputfmt.addField(HDR_Status, Label.class);
						fieldIdxStatus = idx++;
					}
					else
					{
						outputfmt.addField(HDR_FileName, Label.class);
						fieldIdxFilename = idx++;

						outputfmt.addField(HDR_Start_Addr, ULong.class);
						fieldIdxStartAddress = idx++;

						outputfmt.addField(HDR_End_Addr, ULong.class);
						fieldIdxEndAddress = idx++;

						outputfmt.addField(HDR_Status, Label.class);
						fieldIdxStatus = idx++;
					}
				}
				break;
			default:
				break;
			}

			// Create the dump record
			try
			{
				// Instantiates one field per column; on failure dumpRecord stays null and getField
				// cannot be used.
				dumpRecord = outputfmt.createRecord();
			}
			catch (IllegalAccessException e)
			{
				dumpRecord = null;
				assert (false) : e.getMessage(); // fail
			}
			catch (InstantiationException e)
			{
				dumpRecord = null;
				assert (false) : e.getMessage(); // fail
			}

			return outputfmt;
		}

		/**
		 * Compares node.calExcludsive() against the exclusive Stats sum, failing if that sum is
		 * larger, and against the "Runtime" sum with zero tolerance. Example: 1000 computed
		 * against a Runtime sum of 990 is 1% off and returns false; a non-positive or NaN total
		 * returns true.
		 */
		private boolean crossCheck(ProfilerFSM node)
		{
			// Cross check our calculation
			double exclTotal_1 = node.calExcludsive();
			if(exclTotal_1 > 0)
			{
				Stats exclStats = (Stats) node.getRefObj(ProfilerFSM.P_ExclProfiler);
				if (exclStats != null)
				{
					if ( (exclStats.count != 0 || exclStats.sum() != 0) )
					{
						double exclTotal_2 = exclStats.sum();

						if( exclTotal_2 > exclTotal_1 )
						{
							return false;
						}
					}
				}

				exclStats = node.getMeasurement("Runtime");
				if (exclStats != null)
				{
					double exclTotal_2 = exclStats.sum();

					double _error = Math.abs(exclTotal_1 - exclTotal_2);
					double _derror = _error * 100.0 / exclTotal_1;
					double _tolerance = 0.0;
					if(_derror > _tolerance)
					{
						return false;
					}
				}
			}

			return true;
		}

		long getPartialCalls(ProfilerFSM node)
		{
			// ProfilerFSM can be Module, Function or Library
			long partialCounts = 0;

			// Only Function nodes report partial calls; Module and other nodes return 0.
			if(node.nodeType != ExecNode.NodeType.Function)
				return 0;

			StateMachine.State readyState = node.getState(ProfilerFSM.EnumState.Ready.getID());
			StateMachine.State exitState = node.getState(ProfilerFSM.EnumState.Exit.getID());

			// The gap between the Ready and Exit counters: Ready 12 and Exit 10 give 2 partial
			// calls.
			partialCounts =  Math.abs( readyState.getCounter() - exitState.getCounter() );

			return partialCounts;
		}

		private void getDetailRecord(ExecNodeEx nodeEx, IDataField[] buffer)
		{
			// Each row gets a fresh Presentation, so styling never carries over between rows.
			ProfilerFSM node = nodeEx.node;

			//Allocate Presentation field
			Presentation presentationField = new Presentation();

			//Retrieve field source name
			String _sourceLongName = node.constructLongName(separator);
			// Caller and callee rows get a light gray background and a role icon, giving e.g.
			// "ROW{bgcolor:#f8f8f8},Name{icon:callee}"; default rows get only an icon for their
			// node type.
			if(nodeEx.callType == ExecNodeEx.Type.Callee)
			{
				_sourceLongName = insertCallGroupInName(_sourceLongName, true);
				presentationField.setRowBackgroung( presentationField.rgbLiteGray );
				presentationField.setSourceIcon(null, nodeEx.callType);
			}
			else if(nodeEx.callType == ExecNodeEx.Type.Caller)
			{
				_sourceLongName = swapParentChildName(_sourceLongName);
				_sourceLongName = insertCallGroupInName(_sourceLongName, false);
				presentationField.setRowBackgroung( presentationField.rgbLiteGray );
				presentationField.setSourceIcon(null, nodeEx.callType);
			}
			else
			{
				presentationField.setSourceIcon(node.nodeType, null);
			}
			if (fieldIdxSource >= 0) {((Label) buffer[fieldIdxSource]).setText(_sourceLongName);}

			//Call count
			boolean bCallerCallee = nodeEx.isCallerCallee();
			// Default rows take their count from getCallCounts.
			long counts = getCallCounts(node);
			if(bCallerCallee)
			{
				// caller/callee rows count entries into the Ready state
				counts = node.getState(ProfilerFSM.EnumState.Ready.getID()).getCounter();
			}
			if (counts > 0) {if (fieldIdxCount >= 0) {((ULong) buffer[fieldIdxCount]).setLong(counts);}}

			//Exclusive Total
			double exclTotal = calExcludsive(node);
			// Partial calls and the exclusive total, percentage, min, max and average are filled
			// only for default rows.
			if(! bCallerCallee)
			{
				long partialCounts = getPartialCalls(node);
				if (partialCounts > 0) {if (fieldIdxPartialCount >= 0) {((ULong) buffer[fieldIdxPartialCount]).setLong(partialCounts);}}

				if ( (counts > 0) || (exclTotal > 0) ) 
				{
					if (fieldIdxExclTotal >= 0) {((ULong) buffer[fieldIdxExclTotal]).setLong((long) exclTotal);}
				}

				//Exclusive %
				double exclTotalParent = calExcludsive((ProfilerFSM) node.getParent());
				// The exclusive share of the parent: 250 against a parent's 1000 gives 25.0. A NaN
				// total from exclusive-only mode fails the > 0 tests and leaves the column blank.
				if(exclTotalParent > 0 && exclTotal > 0)
				{
					double exclPercent = (exclTotal * 100.0) / exclTotalParent;

					if (fieldIdxExclPercent >= 0) {((FloatingPoint) buffer[fieldIdxExclPercent]).assign(exclPercent);}
				}

				//Exclusive Min & Max
				Stats exclStats = (Stats) node.getRefObj(ProfilerFSM.P_ExclProfiler);
				if (exclStats != null)
				{
					double dval;
					long lval;

					dval = exclStats.min();
					lval = (long) dval;
					if ( !Double.isNaN(dval) ) {if (fieldIdxExclMin >= 0) {((ULong) buffer[fieldIdxExclMin]).setLong(lval);}}
					dval = exclStats.max();
					lval = (long) dval;
					if ( !Double.isNaN(dval) ) {if (fieldIdxExclMax >= 0) {((ULong) buffer[fieldIdxExclMax]).setLong(lval);}}

					// Exclusive Average
					if (fieldIdxExclAve >= 0)
					{
						// In exclusive-only mode the average is the total over the Runtime count,
						// e.g. 900 over 3 calls gives 300.0; otherwise the exclusive Stats mean is
						// used.
						if ( isExclusiveOnly() )
						{
							if (counts > 0)
							{
								((FloatingPoint) buffer[fieldIdxExclAve]).assign((exclTotal / counts));
							}
						}
						else
						{
							dval = exclStats.mean();
							lval = (long) dval;
							if ( !Double.isNaN(dval) ) {((FloatingPoint) buffer[fieldIdxExclAve]).assign(dval);}
						}
					}
				}
			}		// non caller/callee

			// Exclusive-only mode leaves all inclusive columns blank.
			if( !isExclusiveOnly() )
			{
				//Inclusive Total
				double inclTotal = calIncludsive(node, true);
				// Inclusive time here excludes recursive time, because calIncludsive is called
				// with true.
				if ((counts > 0) || (inclTotal > 0)) 
				{
					if (fieldIdxInclTotal >= 0){((ULong) buffer[fieldIdxInclTotal]).setLong((long) inclTotal);}
				}

				double inclTotalParent = calIncludsive((ProfilerFSM) node.getParent(), true); // need to filter out recursive calls.
				// For a caller row the denominator is the called function's inclusive time, so 300
				// through this caller against 1200 for the function gives 25.0.
				if(nodeEx.callType == ExecNodeEx.Type.Caller)
				{
					inclTotalParent = calIncludsive(nodeEx.calleeNode, true);
				}
				if ( (inclTotalParent > 0) && (inclTotal > 0) )
				{
					double inclPercent = (inclTotal * 100.0) / inclTotalParent;
					if(fieldIdxInclPercent >= 0){((FloatingPoint) buffer[fieldIdxInclPercent]).assign(inclPercent);}
				}

				//Inclusive Min & Max & Average
				Stats inclStats = (Stats) node.getRefObj(ProfilerFSM.P_InclProfiler);
				if (inclStats != null)
				{
					double dval;
					long lval;

					dval = inclStats.min();
					lval = (long) dval;
					if ( !Double.isNaN(dval) ) 
					{
						if (fieldIdxInclMin >= 0) {((ULong) buffer[fieldIdxInclMin]).setLong(lval);}
					}

					dval = inclStats.max();
					lval = (long) dval;
					if ( !Double.isNaN(dval) ) 
					{
						if (fieldIdxInclMax >= 0) {((ULong) buffer[fieldIdxInclMax]).setLong(lval);}
					}

					dval = inclStats.mean();
					lval = (long) dval;
					if ( !Double.isNaN(dval) ) 
					{
						if(fieldIdxInclAve >= 0){((FloatingPoint) buffer[fieldIdxInclAve]).assign(dval);}
					}
				}
			}

			//Pipeline Stalls Total
			Stats stall1_Stats = node.getMeasurement("Pipeline stall");
			// The stall total is written for every row kind when positive; the average and
			// percentage only for default rows. The percentage divides the truncated total by
			// exclusive time: 50 stalls over 1000 gives 5.0.
			if (stall1_Stats != null)
			{
				double dval = stall1_Stats.sum();
				long lval = (long) dval;
				if ( !Double.isNaN(dval) && (dval > 0) )
				{
					if (fieldIdxStall_1 >= 0) {((ULong) buffer[fieldIdxStall_1]).setLong(lval);}
				}

				if(! bCallerCallee)
				{
					//Pipeline Stalls Average
					if( (counts != 0) && (fieldIdxStallAve_1 >= 0) )
					{
						((FloatingPoint) buffer[fieldIdxStallAve_1]).assign(dval / counts);
					}

					//Pipeline Stalls %
					if( (exclTotal != 0) && (fieldIdxStallPercent_1 >= 0) )
					{
						((FloatingPoint) buffer[fieldIdxStallPercent_1]).assign((lval * 100.0) / exclTotal);
					}
				}
			}

			//Filename, Start Address & End Address
			if( (fieldIdxFilename >= 0) && (fieldIdxStartAddress >= 0) && (fieldIdxEndAddress >= 0) )
			{
				long start = 0;
				long end = 0;
				String filename = null;

				start = node.getPropertyValue("StartAddress");
				end = node.getPropertyValue("EndAddress");
				filename = node.getProperty("Filename");

				if( start > 0)
					((ULong) buffer[fieldIdxStartAddress]).setLong(start);
				if( end > 0)
					((ULong) buffer[fieldIdxEndAddress]).setLong(end);
				if( filename != null)
					((Label) buffer[fieldIdxFilename]).setText(filename);
			}

			//Status
			if( fieldIdxStatus >= 0 )
			{
				// Any positive Errors property marks the row as bad data.
				long error = node.getPropertyValue("Errors");
				if( error > 0 )
				{
					((Label) buffer[fieldIdxStatus]).setText(MSG_Error);
				}
			}

			// Writes styling only when some entry was appended.
			if( (fieldIdxPresentation >= 0) && ( ! presentationField.strValue.isEmpty()) )
			{
				((Label) buffer[fieldIdxPresentation]).setText(presentationField.strValue);
			}
		}

		/**
		 * Exclusive-only mode counts Runtime samples, and 0 when the measurement is absent;
		 * otherwise the Exit state's counter is used.
		 */
		long getCallCounts(ProfilerFSM node)
		{
			long _count = 0;

			if( isExclusiveOnly() )
			{
				//Call count
				Stats exclStats = node.getMeasurement("Runtime");
				if (exclStats != null)
				{
					_count = exclStats.count;
				}
			}
			else
			{
				//Call count
				_count = node.getState(ProfilerFSM.EnumState.Exit.getID()).getCounter();
			}

			return _count;
		}

		/**
		 * Returns NaN in exclusive-only mode when the node has no Runtime measurement; callers
		 * test > 0, which NaN fails.
		 */
		double calExcludsive(ProfilerFSM node)
		{
			double excl = Double.NaN;

			if( isExclusiveOnly() )
			{
				Stats exclStats = node.getMeasurement("Runtime");
				if (exclStats != null)
				{
					excl = exclStats.sum();
				}
			}
			else
			{
				excl = node.calExcludsive();
			}

			return excl;
		}

		/**
		 * With excludeRecursive set, subtracts the recursive share: 1000 inclusive with 300
		 * recursive gives 700.
		 */
		double calIncludsive(ProfilerFSM node, boolean excludeRecursive)
		{
			double inclusive = node.calIncludsive();

			if(excludeRecursive)
			{
				double recursiveInclusive = node.calRecursiveIncludsive();
				inclusive -= recursiveInclusive;
			}

			return inclusive;
		}

		// Aggregates all execution nodes of one function into a single row
		void getFlatFunctionRecord(String function, IDataField[] buffer)
		{
			assert (eReportStyle == EReportStyle.FuncProfileFlat);

			// With no table yet, the buffer keeps its cleared values.
			if (funcNodeTable == null)
			{
				return;
			}

			//Presentation field
			if (fieldIdxPresentation >= 0) {((Label) buffer[fieldIdxPresentation]).setText(null);}
			
			//Retrieve field source name
			ArrayList<ExecNode> nodes = funcNodeTable.get(function);
			// Flat rows show the bare function name, not a long name.
			String _sourceLongName = function;
			if (fieldIdxSource >= 0) {((Label) buffer[fieldIdxSource]).setText(_sourceLongName);}
			
			//Call count, Exclusive Total, Exclusive Min, Exclusive Max
			long counts = 0;
			long partialCounts = 0;
			long exclTotal = 0;
			long inclTotal = 0;
			long pipelineStall = 0;
			// Sentinels meaning no sample seen; the min and max columns are written only if some
			// node's Stats replaced them.
			long exclMin = Long.MAX_VALUE;
			long exclMax = Long.MIN_VALUE;
			long inclMin = Long.MAX_VALUE;
			long inclMax = Long.MIN_VALUE;
			long errors = 0;

			// Retrieve root-node for finding out exclusive/inclusive percentage from root.

			ProfilerFSM root = (ProfilerFSM) nodeList.get(0);

			int levelUp = root.level - 1;
			assert(levelUp >= 0);
			while(levelUp-- > 0){
				ProfilerFSM parent = (ProfilerFSM) root.getParent();
				assert(root != null);
				root = parent;
			}

			double rootExclTotal = calExcludsive(root);
			// Recursive time is left out of the root total to match the per-node inclusive sums.
			double rootInclTotal = calIncludsive(root, true);		// Need to exclude recursive calls.

			// Each node of the function adds its calls, exclusive, inclusive, partial and stall
			// totals; min and max are taken across nodes and error values are OR'ed together.
			for (ExecNode enode : nodes)
			{
				ProfilerFSM node = (ProfilerFSM) enode;
				// Sum up call counts
				long _count = getCallCounts(node);
				
				counts += _count;

				// Sum up exclusive time
				exclTotal += calExcludsive(node);

				long _partialCount = getPartialCalls(node);
				partialCounts += _partialCount;
				//Partial Counts
				if (partialCounts > 0) {if (fieldIdxPartialCount >= 0) {((ULong) buffer[fieldIdxPartialCount]).setLong(partialCounts);}}

				//Sum up inclusive time
				double _inclTotal = calIncludsive(node, true);
				// A compound += of a double into a long narrows each addition, dropping any
				// fraction.
				inclTotal += _inclTotal;

				//Exclusive and inclusive Min & Max
				Stats exclStats = (Stats) node.getRefObj(ProfilerFSM.P_ExclProfiler);
				if (exclStats != null)
				{
					double dval;
					long lval;

					dval = exclStats.min();
					lval = (long) dval;
					if ( !Double.isNaN(dval) ) 
					{
						exclMin = Math.min(exclMin, lval);
					}

					dval = exclStats.max();
					lval = (long) dval;
					if ( !Double.isNaN(dval) )
					{
						exclMax = Math.max(exclMax, lval);
					}
				}

				Stats inclStats = (Stats) node.getRefObj( ProfilerFSM.P_InclProfiler );
				if (inclStats != null)
				{
					double dval;
					long lval;

					dval = inclStats.min();
					lval = (long) dval;
					if ( !Double.isNaN(dval) )
					{
						inclMin = Math.min(inclMin, lval);
					}

					dval = inclStats.max();
					lval = (long) dval;
					if ( !Double.isNaN(dval) )
					{
						inclMax = Math.max(inclMax, lval);
					}
				}

				//Sum up Pipeline Stalls
				Stats stall1_Stats = node.getMeasurement("Pipeline stall");
				if (stall1_Stats != null)
				{
					double dval = stall1_Stats.sum();
					long lval = (long) dval;
					if ( !Double.isNaN(dval) && (dval > 0) )
					{
						pipelineStall += lval;
					}
				}

				// Errors (bad data)
				errors |= node.getPropertyValue("Errors");
			}

			if (counts > 0) {if (fieldIdxCount >= 0){((ULong) buffer[fieldIdxCount]).setLong(counts);}}

			//Partial Counts
			if (partialCounts > 0) {if (fieldIdxPartialCount >= 0){((ULong) buffer[fieldIdxPartialCount]).setLong(partialCounts);}}

			// Exclusive columns appear when there are calls or time: 1000 over 4 calls averages
			// 250.0.
			if ( (counts > 0) || (exclTotal > 0) ) 
			{
				if (fieldIdxExclTotal >= 0) {((ULong) buffer[fieldIdxExclTotal]).setLong(exclTotal);}

				// Exclusive Average 
				if ( (counts > 0) && (fieldIdxExclAve >= 0) )
				{
					((FloatingPoint) buffer[fieldIdxExclAve]).assign(exclTotal / (double) counts);
				}

				// Exclusive %
				if ((rootExclTotal > 0) && (exclTotal > 0))
				{
					// Relative to the root's exclusive time rather than the parent's, unlike the
					// details report.
					double exclPercent = (exclTotal * 100.0) / rootExclTotal;
					if (fieldIdxExclPercent >= 0) {((FloatingPoint) buffer[fieldIdxExclPercent]).assign(exclPercent);}
				}
			}

			// Exclusive-only mode skips the inclusive totals, averages and percentages, and here
			// also the exclusive min and max.
			if( !isExclusiveOnly() )
			{
				if ( (counts > 0) || (inclTotal > 0) )
				{
					if (fieldIdxInclTotal >= 0) {((ULong) buffer[fieldIdxInclTotal]).setLong(inclTotal);}

					if ( (counts > 0) && (fieldIdxInclAve >= 0) )
					{
						((FloatingPoint) buffer[fieldIdxInclAve]).assign(inclTotal / (double) counts);
					}

					// Inclusive %
					if ((rootInclTotal > 0) && (inclTotal > 0))
					{
						double inclPercent = (inclTotal * 100.0) / rootInclTotal;
						if (fieldIdxInclPercent >= 0) {((FloatingPoint) buffer[fieldIdxInclPercent]).assign(inclPercent);}
					}

					//Exclusive Min & Max
					if ((exclMin != Long.MAX_VALUE) && (fieldIdxExclMin >= 0)) {((ULong) buffer[fieldIdxExclMin]).setLong(exclMin);}
					if ((exclMax != Long.MIN_VALUE) && (fieldIdxExclMax >= 0)) {((ULong) buffer[fieldIdxExclMax]).setLong(exclMax);}
				}
			}
			// Inclusive min and max are written whenever some node supplied them, in either mode.
			if ((inclMin != Long.MAX_VALUE) && (fieldIdxInclMin >= 0)) {((ULong) buffer[fieldIdxInclMin]).setLong(inclMin);}
			if ((inclMax != Long.MIN_VALUE) && (fieldIdxInclMax >= 0)) {((ULong) buffer[fieldIdxInclMax]).setLong(inclMax);}
			
			//Pipeline Stalls Sum
			if (fieldIdxStall_1 >= 0) {((ULong) buffer[fieldIdxStall_1]).setLong(pipelineStall);}

			//Pipeline Stalls Average
			if( (counts != 0) && (fieldIdxStallAve_1 >= 0) )
			{
				((FloatingPoint) buffer[fieldIdxStallAve_1]).assign((double) pipelineStall / counts);
			}

			//Pipeline Stalls %
			if( (exclTotal != 0) && (fieldIdxStallPercent_1 >= 0) )
			{
				((FloatingPoint) buffer[fieldIdxStallPercent_1]).assign((pipelineStall * 100.0) / exclTotal);
			}

			// Column: Status
			if ((errors != 0) && (fieldIdxStatus >= 0))
			{
				((Label) buffer[fieldIdxStatus]).setText(MSG_Error);
			}
		}

		/**
		 * Builds comma-separated entries of the form field{attr:value}, e.g.
		 * "ROW{bgcolor:#f8f8f8},Name{icon:caller}".
		 */
		class Presentation
		{
			/**
			 * Shadows the outer separator inside this class, so entries are joined with "," rather
			 * than the name separator.
			 */
			final String separator = ",";
			final String fieldRow = "ROW";
			final String rgbLiteGray = "#f8f8f8";

			String strValue = "";

			void reset()
			{
				strValue = "";
			}

			void appendPresentation(String field, String attr, String value)
			{
				// No comma goes before the first entry.
				if(!strValue.isEmpty())
					strValue += separator;
				strValue += field;
				strValue += "{";
				strValue += attr;
				strValue += ":";
				strValue += value;
				strValue += "}";
			}

			void setRowBackgroung(String rgb)
			{
				appendPresentation(fieldRow, Attr.bgcolor.name(), rgb);
			}

			/**
			 * With nodeType null the icon comes from the row role; otherwise it comes from the
			 * node type, with Task, Hwi and Swi sharing the thread icon. An icon left null, as for
			 * User nodes, is concatenated as the text "null".
			 */
			void setSourceIcon(ExecNode.NodeType nodeType, ExecNodeEx.Type nodeTypeEx)
			{
				String icon = null;
				if(nodeType == null)
				{
					if(nodeTypeEx != null)
					{
						switch(nodeTypeEx)
						{
							case Caller:
								icon = Icon.caller.name();
								break;
							case Callee:
								icon = Icon.callee.name();
								break;
							default:
								break;
						}
					}

					appendPresentation(HDR_Source, Attr.icon.name(), icon);
					return;
				}

				switch (nodeType)
				{
				case Core:
					icon = Icon.device.name();
					break;
				case OS:
					icon = Icon.os.name();
					break;
				case Task:
				case Hwi:
				case Swi:
					icon = Icon.thread.name();
					break;
				case Function:
					icon = Icon.function.name();
					break;
				case Module:
					icon = Icon.library.name();
					break;
				case User:
					break;
				default:
					break;
				}

				appendPresentation(HDR_Source, Attr.icon.name(), icon);
			}
		}
	}
}
