package com.ti.dvt.datamodel.analysis;

import com.ti.dvt.datamodel.core.ChannelDescriptor;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.DataProcessor;
import com.ti.dvt.datamodel.core.FloatingPoint;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.IDataProcessor;
import com.ti.dvt.datamodel.core.Label;
import com.ti.dvt.datamodel.core.Numeric;
import com.ti.dvt.datamodel.core.RecordBlock;
import com.ti.dvt.datamodel.core.UInteger;
import com.ti.dvt.datamodel.core.ULong;
import com.ti.dvt.datamodel.metadata.IMetadata;
import com.ti.dvt.datamodel.metadata.target.CpuInfo;
import com.ti.dvt.datamodel.metadata.target.ProgramLoadedEvent;
import com.ti.dvt.datamodel.ui.Logger;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.symbolmanager.ISymbol;
import com.ti.dvt.symbolmanager.ISymbolFile;
import com.ti.dvt.symbolmanager.ISymbolPackage;
import com.ti.dvt.symbolmanager.SymbolManager;
import com.ti.dvt.tidisassembly.TIDisassembly;
import com.ti.dvt.util.logging.logging.DVTLogger;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * Counts coverage from sampled program addresses. Each input record sets a bit in the code section
 * that holds its address. A discontinuity turns those bits into line, function, file and
 * instruction coverage on outputs 0 to 3, built from symbol line info and instruction counts from
 * the disassembler.
 */
public class CodeCoveragePCBasedCounting extends DataProcessor  implements IDataProcessor.IInput  {

	/**
	 * Per source line. totalInstructions is computed once from the line's address ranges.
	 * totalExecutedInstructions is counted again for each run. Several functions can share one
	 * line.
	 */
	static class LineInfo
	{
		int totalInstructions;
		int totalExecutedInstructions;
		HashSet<String> functionNameList = new HashSet<String>();
		ArrayList<LineRange> lineRanges = new ArrayList<LineRange>();
		boolean badData = false;
	}

	/**
	 * An inclusive address range emitted for one source line. endColumnNumber is never set here.
	 */
	static class LineRange {
		long startAddress;
		long endAddress;
		long startColumnNumber;
		long endColumnNumber;
	}

	/**
	 * Per function, keyed by file and signature. Addresses are inclusive. coveredLines is indexed
	 * by source line number.
	 */
	static class FunctionInfo
	{
		String name;
		String fileName;
		long startAddress = -1;
		long endAddress = -1;
		long executedInstructionsCount = 0;
		long instructionsCount = 0;
		BitSet executedInstructionsBitSet;		
		int lineCount;
		BitSet coveredLines;
		double percentInstructionCoverage = 0.0d;
		double percentLineCoverage = 0.0d;
		boolean badData = false;
		int occurrenceCount = 1;
		ArrayList<Long> startAddressList = new ArrayList<Long>();

	}

	/**
	 * Per file. Its instruction counts are summed from its functions at output time.
	 */
	static class FileInfo
	{
		String name;
		long executedInstructionsCount;
		long instructionsCount;		
		BitSet coveredLines = new BitSet(256);
		double percentInstructionCoverage;
		double percentLineCoverage;	
		HashSet<String> functionList = new HashSet<String>();
		boolean badData = false;
	}

	/**
	 * One code section. Bit n of the bit set stands for startAddress + n. Lookups use the run
	 * address, not the load address.
	 */
	static class SectionInfo
	{
		int sectionIndex;
		long startLoadAddress;
		long startAddress;
		int length;		
		BitSet executedInstructionsBitSet;
		long instructionCount;
	}

	private final static int LineCoverageOutputIndex = 0;
	private final static int FunctionCoverageOutputIndex = 1;
	private final static int FileCoverageOutputIndex = 2;
	private final static int InstructionCoverageOutputIndex = 3;

	public static final String SYMBOL_FILE_DELIMETER = ",";

	private final static String LOAD_ADDRESS_NAME = "Load Address";
	private final static String PROGRAM_ADDRESS_NAME = "Program Address";
	private final static String TRACE_STATUS_NAME = "Trace Status";
	private final static String DISASSEMBLY_NAME = "Disassembly";
	private final static int DISASSEMBLY_SYMBOL_INDEX = 0;
	private final static String UNKNOWN = "UNKNOWN";
	private final static String COVERAGE_YES = "YES";
	private final static String COVERAGE_NO = "NO";
	private final static String BAD_DATA = "Bad Data";

	private final static String FPHEAD_01 = ".fphead";
	private final static String DOT_WORD = " .word ";	
	private final static String SAMPLE_NOT_VERIFIED = "Sample not verified";

	private final static String XDC_FUNCTION_FILTER_01 = "xdc_runtime_";
	private final static String XDC_FUNCTION_FILTER_02 = "__xdc__init";
	private final static String XDC_FUNCTION_FILTER_03 = "_auto_init_elf";
	private final static String XDC_FUNCTION_FILTER_04 = "_c_int00";
	private final static String UIA_FUNCTION_FILTER_01 = "ti_uia_";
	private final static String SYSBIOS_FUNCTION_FILTER_01 = "ti_sysbios_";
	private final static String UNKNOWN_FUNCTION_FILTER_01 = "unknown_0x";

	private boolean cannotProceed = false;
	private int loadAddressFieldIndex = -1;
	private int programAddressFieldIndex = -1;
	private int traceStatusFieldIndex = -1;
	private int disassemblyFieldIndex = -1;
	
	private IChannelDescriptor inputFormat = null;
	private IChannelDescriptor lineCoverageOutputFormat = null;
	private IChannelDescriptor functionCoverageOutputFormat = null;
	private IChannelDescriptor fileCoverageOutputFormat = null;
	private IChannelDescriptor instructionCoverageOutputFormat = null;
	
	protected IDataField lineCoverageOutputRecord[];
	protected IDataField functionCoverageOutputRecord[];
	protected IDataField fileCoverageOutputRecord[];
	protected IDataField instructionCoverageOutputRecord[];

	protected ISymbolPackage symbolPackage = null;
	
	private TIDisassembly tiDisassembly;
	private int family4Dissassembly = 0;
	private int subFamily4Dissassembly = 0;
	private int revision4Dissassembly = 0;

	protected String cpuName = null;
	protected String outFilePaths = null;
	

	protected boolean symbolsSourceChanged = false;
	private boolean	discontinuityReceived = false;
	private boolean tiDisassemblyClosed = true;
	
	protected boolean showLibrary = false;
	protected boolean optimizedCode = false;
	protected boolean merge = false;	///////< if TRUE and discontinuity occur,  do not reset code section information 
	
	
	//// coverage Maps from symbol (DWARF) 

	private TreeMap<String, TreeMap<Integer, LineInfo>> 	file2LineInfoMap;
	private TreeMap<String, FunctionInfo> 					functionInfoMap4Unknowns;
	private TreeMap<String, FunctionInfo>					functionInfoMap;
	private TreeMap<String, FileInfo>						fileInfoMap;

	// used to collected addresses with BAD_DATA addresses
	private HashSet<Long> badAddresses = new HashSet<Long>();


	//// code sections
	private ArrayList<SectionInfo> codeSectionInfoList;
	
	//// helpers
	private SectionInfo lastUsedSectionInfo;
	private long instructionCount;
	private boolean noDataProcessed = true;

	private DVTLogger dvtLogger = DVTLogger.getLogger(this);

	/////// performance metrics
	long startTime;
	long endTime;


	/**
	 * Starts with four outputs. The disassembly defaults stay in use until a CpuInfo with
	 * different values arrives.
	 */
	public CodeCoveragePCBasedCounting() 
	{
		super();
		this.setNumOutputs(4);			
		
		// default disassembly settings, replaced by the CpuInfo metadata
		family4Dissassembly = 0x140;				
		revision4Dissassembly = 0x7f;
		subFamily4Dissassembly = 0x66;
		tiDisassembly = new TIDisassembly();
	}

	@Override
	public IDataProcessor.IInput getInput(int nInput) 
	{
	    // Only input 0 exists.
	    if (nInput == 0) return this;
	    else return null;
	}

	/**
	 * Only closes the disassembler. Coverage state is kept, and the disassembler is reopened
	 * lazily when instructions are next counted.
	 */
	@Override
	public void reset() {		
		dvtLogger.trace(getClass().getName(), "reset()", null, "Reset invoked");		
		tiDisassembly.disassemblyClose();
		tiDisassemblyClosed = true;
		dvtLogger.trace(getClass().getName(), "reset()", null, "Reset Exiting");		
	}

	
	@Override
	public void processInput(IDataField[] inputRecord) 
	{
		dvtLogger.traceFinest( getClass().getName(), "processInput()", null,"processInput invoked" );
				
		if( cannotProceed )
		{
			return;
		}

		// Symbols are reloaded lazily on the first record after a program load or a change of CPU,
		// paths or library filter. If no symbol package can be found, cannotProceed stays set and
		// every later record is dropped.
		if( symbolsSourceChanged )
		{
			nsnDebug("ProcessInput: before processSymbolsAndFillMaps ");
			processSymbolsAndFillMaps();
			nsnDebug("ProcessInput: AFTER processSymbolsAndFillMaps ");
			symbolsSourceChanged = false;
			if( cannotProceed )
			{
				return;
			}
		}

		// Clearing is deferred to the first record after a discontinuity. This keeps the maps and
		// section bits readable until new data arrives. It runs after any symbol reload above, so
		// the sections are rebuilt from the new package.
		if( discontinuityReceived ) 
		{
			clear();
			discontinuityReceived = false;
		}
		
		// the load address stands in for a missing program address
		int addressFieldIndex = ( programAddressFieldIndex != -1 ) ? programAddressFieldIndex : loadAddressFieldIndex;

		// program address is invalid => returns
		if( addressFieldIndex == -1 )
		{
			return;
		}
		
		// Records with an invalid address are dropped without being counted.
		if( ! ((Numeric) inputRecord[ addressFieldIndex ] ).isValidNumber() )
		{
			return;
		}
		
		IDataField programAddressField = inputRecord[ addressFieldIndex ];
		long programAddress = -1; 
		
		// Only UInteger and ULong addresses are read. Any other numeric type leaves the address at
		// -1.
		if( programAddressField instanceof UInteger )
		{
			programAddress = ((UInteger)programAddressField).longValue();
		}
		else if( programAddressField instanceof ULong )
		{
			programAddress = ((ULong) programAddressField).longValue();
		}
		
		
		// collects BAD_DATA addresses
		if( disassemblyFieldIndex != -1 )
		{
			IDataField disassemblyField = inputRecord[ disassemblyFieldIndex ];
			String disassemblyFieldContent = ((Label)disassemblyField).toString();

			// A disassembly containing " .word " marks the address as bad data. The sample then
			// sets no section bit and is only flagged through processBadAddresses.
			if( disassemblyFieldContent.contains( DOT_WORD ) )
			{
				badAddresses.add( programAddress );
				return;
			}
		}

		// collects BAD_DATA addresses
		if( traceStatusFieldIndex != -1 )
		{
			IDataField traceStatusField = inputRecord[ traceStatusFieldIndex ];
			String traceStatusFieldContent = ((Label)traceStatusField).toString();

			// Samples whose trace status is not verified are handled the same way: flagged, not
			// counted.
			if( SAMPLE_NOT_VERIFIED.equals( traceStatusFieldContent ) )
			{
				badAddresses.add( programAddress );
				return;
			}
		}

		// last code section used
		if( lastUsedSectionInfo != null && 
				programAddress >= lastUsedSectionInfo.startAddress && 
				programAddress < lastUsedSectionInfo.startAddress + lastUsedSectionInfo.length )
		{
			// The bit index is the address offset into the section, one bit per address unit, and
			// only addresses the trace reports get set. For a section starting at 0x1000, address
			// 0x1010 sets bit 16. The cast to int fits because length is an int.
			int bitIndex = (int) (programAddress - lastUsedSectionInfo.startAddress);
			lastUsedSectionInfo.executedInstructionsBitSet.set( bitIndex );
		}
		else
		{
			// A hit here replaces the cached section, so consecutive samples in the same section
			// skip this search.
			for( SectionInfo sectionInfo : codeSectionInfoList )
			{
				if( programAddress >= sectionInfo.startAddress && 
						programAddress < sectionInfo.startAddress + sectionInfo.length )
				{
					int bitIndex = (int) (programAddress - sectionInfo.startAddress);

					sectionInfo.executedInstructionsBitSet.set( bitIndex );
									
					lastUsedSectionInfo = sectionInfo;

					break;
				}
			}
		}
		
		dvtLogger.traceFinest( getClass().getName(), "processInput()", null,"processInput exiting" );
	}

	
	// Output coverage information here
	@Override
	public void processDiscontinuity(String msg) 
	{		
		nsnDebug("processDiscontinuity start ");
		
		dvtLogger.trace( getClass().getName(), "processDiscontinuity()", null, "processDiscontinuity invoked" );

		discontinuityReceived = true;
		// Marks that a discontinuity has been processed. Until then, instruction coverage output
		// is skipped.
		noDataProcessed = false;
		// Without sections, no output of any kind is sent for this discontinuity.
		if( codeSectionInfoList == null )
		{	
			dvtLogger.logThrowable( getClass().getName(), "processDiscontinuity()", null, "Cannot Proceed: sectionInfoList is NULL",
					new Exception("Cannot Proceed: sectionInfoList is NULL"));
			return;
		}

		try
		{
		
		// iterate through all code sections and collect coverage info across all of them
		for( SectionInfo sectionInfo : codeSectionInfoList )
		{

			dvtLogger.traceFine( getClass().getName(), "processDiscontinuity()", null, 
					"sectionInfo.length=" + sectionInfo.length);
			dvtLogger.traceFine( getClass().getName(), "processDiscontinuity()", null, 
					"sectionInfo.executedInstructionsBitSet.length()=" + sectionInfo.executedInstructionsBitSet.length());
			dvtLogger.traceFine( getClass().getName(), "processDiscontinuity()", null, 
					"sectionInfo.executedInstructionsBitSet.size()=" + sectionInfo.executedInstructionsBitSet.size());
			dvtLogger.traceFine( getClass().getName(), "processDiscontinuity()", null, 
					"sectionInfo.executedInstructionsBitSet.cardinality()=" + sectionInfo.executedInstructionsBitSet.cardinality());
			dvtLogger.traceFine( getClass().getName(), "processDiscontinuity()", null, 
					"-sectionInfo.executedInstructionsBitSet=" +  sectionInfo.executedInstructionsBitSet.toString());			
		
			// iterates through this code section's instructions
			// collecting line coverage data
			for( int bitIndex = 0; bitIndex < sectionInfo.length; bitIndex ++ )
			{
				if( sectionInfo.executedInstructionsBitSet.get(bitIndex) )
				{
					long realAddress = bitIndex + sectionInfo.startAddress;
			
					// Addresses with no function, an inlined or trampoline symbol, no line info,
					// or no entry in functionInfoMap add nothing. This mirrors the filters applied
					// when the maps were built.
					ISymbol symbol = getSymbolPackage().getFunctionSymbolByAddress( realAddress, -1, false );
					
					if( symbol == null )
					{
						continue;
					}

					if(symbol.isInlined() || symbol.isTrampoline() )
					{
						continue;
					}
					
					String functionName = symbol.getFullSignature();

					if( symbol.getFunctionLineInfo() == null || symbol.getFunctionLineInfo().length == 0 )
					{
						continue;
					}

					String symboleFileName = symbol.getFunctionLineInfo()[0].getFileName();
					
					// The map key is the file name joined directly to the signature, so "main.c"
					// and "foo" give "main.cfoo". It uses the file of the symbol's first line
					// entry, the same way the key was built when the maps were filled.
					String fileNameFunctionNameKey = symboleFileName + functionName; 
					FunctionInfo functionInfo = functionInfoMap.get( fileNameFunctionNameKey );
					
					if( functionInfo == null )
					{
						continue;
					}

					functionInfo.executedInstructionsCount ++;
					
					// Every copy of a duplicated function resolves to one key, but
					// instructionsCount covers only the first copy's range. The check reports when
					// the executed count passes the instruction count.
					if( functionInfo.instructionsCount < functionInfo.executedInstructionsCount )
					{
						nsnDebug( functionName + " address=" + realAddress + 
								" instructionsCount=" + functionInfo.instructionsCount +
								" executedInstructionsCount=" + functionInfo.executedInstructionsCount);
					}
					
					ISymbol.FunctionLineInfo functionLineInfo = 
						symbol.getFunctionLineInfoNearAddress( realAddress );
						
					if( functionLineInfo != null )
					{
						String fileName = functionLineInfo.getFileName();
						int lineNumber = (int) (functionLineInfo.getLineNumber());

						TreeMap<Integer, LineInfo> line2LineInfoMap = 
							file2LineInfoMap.get( fileName );

						if( line2LineInfoMap != null )
						{
							LineInfo lineInfo = line2LineInfoMap.get( lineNumber ); 
							
							// only the first line range holding the address is counted
							for( LineRange lineRange : lineInfo.lineRanges )
							{
								// Range ends are inclusive, the same as getLineEndAddress
								// produces.
								if( realAddress >= lineRange.startAddress && 
										realAddress <= lineRange.endAddress )
								{
									lineInfo.totalExecutedInstructions ++;
									functionInfo.coveredLines.set(lineNumber);
									
									if( lineInfo.totalExecutedInstructions > lineInfo.totalInstructions )
									{
										nsnDebug( lineNumber + "  " + fileName + " address=" + realAddress + " totalInstructions=" + lineInfo.totalInstructions +
												" totalExecutedInstructions=" + lineInfo.totalExecutedInstructions );
									}
								
									break;
								}
							}
						}
						
						// Each function seen executing is added to its file here as well, so a
						// file's function list can grow beyond what symbol loading put in it.
						FileInfo fileInfo = fileInfoMap.get( fileName );
						if( fileInfo == null )
						{
							fileInfo = new FileInfo();
							fileInfoMap.put( fileName, fileInfo );
						}
						
						fileInfo.name = fileName;
						
						if( ! fileInfo.functionList.contains( functionName ) )
						{	
							fileInfo.functionList.add( functionName );	
						}
					}
				}
			}
		}

		// updates Bad Data into lineInfo, FunctionInfo and FileInfo

		processBadAddresses();

		// Outputs function Coverage
		
		nsnDebug("Starting outputFunctionCoverage ");
		((Output)this.getOutput( FunctionCoverageOutputIndex )).sendDiscontinuity( msg );
		setStartTime();		
		outputFunctionCoverage();
		setEndTime();
		printTaskDuration( "outputFunctionCoverage" );
		
		// Output Line coverage
		
		nsnDebug("Starting outputLineCoverage ");
		((Output)this.getOutput( LineCoverageOutputIndex )).sendDiscontinuity( msg );
		setStartTime();		
		outputLineCoverage();
		setEndTime();
		printTaskDuration( "outputLineCoverage" );

		// OutputFileCoverage
		
		nsnDebug("Starting outputFileCoverage ");
		((Output)this.getOutput( FileCoverageOutputIndex )).sendDiscontinuity( msg );
		// Must run after outputLineCoverage, because that method fills fileInfo.coveredLines,
		// which field 5 of the file record counts.
		setStartTime();		
		outputFileCoverage();
		setEndTime();
		printTaskDuration( "outputFileCoverage" );

		// Outputs instruction coverage
	
		nsnDebug("Starting outputInstructionCoverage ");
		((Output)this.getOutput( InstructionCoverageOutputIndex )).sendDiscontinuity( msg );
		setStartTime();		
		outputInstructionCoverage();
		setEndTime();
		printTaskDuration( "outputInstructionCoverage" );

		nsnDebug("Starting outputUnknownFunctionCoverage ");
		setStartTime();		
		// Must run after outputInstructionCoverage, which is the only place that fills
		// functionInfoMap4Unknowns. That map stays empty unless optimizedCode is set and a
		// discontinuity has been processed. Its records go out on the function channel after that
		// channel's discontinuity has already been sent.
		outputUnknownFunctionCoverage();
		setEndTime();
		printTaskDuration( "outputFunctionCoverage" );
		
		}
		catch (Exception e)
		{
			dvtLogger.logThrowable( getClass().getName(), "processDiscontinuity()", null, null, e );			
		}
		
		dvtLogger.trace( getClass().getName(), "processDiscontinuity()", null, "processDiscontinuity exiting" );
		nsnDebug("processDiscontinuity -----EXITING-----");
	}

	private void processBadAddresses()
	{
		// Each flagged address marks its function, its nearest line and that line's file as Bad
		// Data. The bad address itself adds nothing to the executed counts.
		for( long address : badAddresses )
		{
			ISymbol symbol = getSymbolPackage().getFunctionSymbolByAddress( address, -1, false );
			
			if( symbol == null )
			{
				continue;
			}
			
			if(symbol.isInlined() || symbol.isTrampoline() )
			{
				continue;
			}
			
			String functionName = symbol.getFullSignature();

			if( symbol.getFunctionLineInfo() == null || symbol.getFunctionLineInfo().length == 0 )
			{
				continue;
			}

			String symboleFileName = symbol.getFunctionLineInfo()[0].getFileName();
			
			String fileNameFunctionNameKey = symboleFileName + functionName; 
			FunctionInfo functionInfo = functionInfoMap.get( fileNameFunctionNameKey );
			
			if( functionInfo == null )
			{
				continue;
			}

			// A function is flagged even when its nearest line lookup returns nothing.
			functionInfo.badData = true;

			
			ISymbol.FunctionLineInfo functionLineInfo = 
				symbol.getFunctionLineInfoNearAddress( address );
				
			if( functionLineInfo != null )
			{
				String fileName = functionLineInfo.getFileName();
				int lineNumber = (int) (functionLineInfo.getLineNumber());

				TreeMap<Integer, LineInfo> line2LineInfoMap = 
					file2LineInfoMap.get( fileName );

				if( line2LineInfoMap != null )
				{
					LineInfo lineInfo = line2LineInfoMap.get( lineNumber ); 
					lineInfo.badData = true;
				}

				FileInfo fileInfo = fileInfoMap.get( fileName );
				if( fileInfo != null )
				{
					fileInfo.badData = true;
				}
			}
		}
	}


	// clears coverage information 
	public void clear()
	{
		dvtLogger.trace( getClass().getName(), "clear()", null, "clear() invoked" );

		// creates sections info
		createSectionInfos();

		// clears function coverage info
		if( functionInfoMap != null )
		{
			for( FunctionInfo funtionInfo : functionInfoMap.values() )
			{
				funtionInfo.executedInstructionsCount = 0;
				// The covered-line bits are indexed by source line number and rebuilt for each
				// run. totalInstructions and lineCount are static and are not reset.
				funtionInfo.coveredLines = new BitSet(160);
				funtionInfo.badData = false;
			}
		}

		// clears file coverage info
		if( fileInfoMap != null )
		{
			for( FileInfo fileInfo : fileInfoMap.values() )
			{
				fileInfo.coveredLines.clear();
				fileInfo.badData = false;
			}
		}

		// unknown functions are counted again from the sections at each output
		if( functionInfoMap4Unknowns != null )
		{
			// Unknown functions are rebuilt from scratch at each instruction coverage output.
			functionInfoMap4Unknowns.clear();
		}

		// bad addresses accumulate with the sections when merge is set
		if( !isMerge() )
		{
			// With merge set, the section bits survive clear, so the bad addresses found alongside
			// them are kept too.
			badAddresses.clear();
		}

		// clears line coverage info
		if( file2LineInfoMap != null )
		{
			for( String fileNameKey : file2LineInfoMap.keySet() )
			{  
				TreeMap<Integer, LineInfo> line2LineInfoMap  = file2LineInfoMap.get( fileNameKey );

				if( line2LineInfoMap != null )
				{
					Set<Integer> lineNumbersSet = line2LineInfoMap.keySet();
					for( Integer currentLine : lineNumbersSet )
					{
						LineInfo lineInfo = line2LineInfoMap.get(currentLine);
						if( lineInfo != null )
						{
							lineInfo.totalExecutedInstructions = 0;
							lineInfo.badData = false;
						}
					}				
				}
			}
		}

		dvtLogger.trace( getClass().getName(), "clear()", null, "clear() exiting" );
	}


	private void outputLineCoverage()
	{
		dvtLogger.trace( getClass().getName(), "outputLineCoverage()", null, "outputLineCoverage() invoked" );

		int lineProcessed = 0;
		int totalLines2Process = 0;

		// compute total line to process
		for( String fileNameKey : file2LineInfoMap.keySet() )
		{
			totalLines2Process += file2LineInfoMap.get(fileNameKey).keySet().size();
		}

		for( String fileNameKey : file2LineInfoMap.keySet() )
		{
			FileInfo fileInfo =  fileInfoMap.get( fileNameKey );
			if( fileInfo == null )
			{
				continue;
			}		

			Set<Integer> lineNumbersSet = file2LineInfoMap.get( fileNameKey ).keySet();

			dvtLogger.traceFine( getClass().getName(), "outputLineCoverage()", null, 
					"fileNameKey=" + fileNameKey + "  lineNumbers=" + lineNumbersSet.size() + 
					" " + lineNumbersSet.toString());

			for( Integer currentLine : lineNumbersSet )
			{  
				LineInfo lineInfo = file2LineInfoMap.get( fileNameKey ).get(currentLine);
				try
				{
					// one line may have several different functions contributing to its instruction execution
					 for( String functionName : lineInfo.functionNameList )
					{
						// Each function that shares a line gets its own record with the same
						// totals. Progress advances once per line, not once per record.
						lineCoverageOutputRecord = lineCoverageOutputFormat.createRecord();	
						lineCoverageOutputRecord[0] = new Label( fileNameKey );
						lineCoverageOutputRecord[1] = new Label( functionName );
						lineCoverageOutputRecord[2] = new ULong( currentLine );

						// The line percentage is executed over total instructions times 100. For
						// example, 2 of 8 gives 25.0. Any value above zero marks the line covered
						// for its file.
						double codeCoveragePercent = 100 * lineInfo.totalExecutedInstructions;

						if( lineInfo.totalInstructions == 0 )
						{
							codeCoveragePercent = 0.0d;
						}
						else
						{
							codeCoveragePercent /= lineInfo.totalInstructions;
						}

						if( codeCoveragePercent > 0 )
						{
							fileInfo.coveredLines.set(currentLine);
						}

						lineCoverageOutputRecord[3] = new ULong( lineInfo.totalInstructions );
						lineCoverageOutputRecord[4] = new ULong( lineInfo.totalExecutedInstructions );

						lineCoverageOutputRecord[5] = new FloatingPoint( codeCoveragePercent );

						if( codeCoveragePercent > 0 )
						{	
							lineCoverageOutputRecord[6] = new Label( COVERAGE_YES );
						}
						else
						{	
							lineCoverageOutputRecord[6] = new Label( COVERAGE_NO );
						}

						if ( lineInfo.badData )
						{
							lineCoverageOutputRecord[7] = new Label( BAD_DATA);
						}
						else
						{
							lineCoverageOutputRecord[7] = new Label( "" );
						}
										 
						this.getOutput( LineCoverageOutputIndex ).getInput().processInput( lineCoverageOutputRecord );								
					}

					lineProcessed ++;
					updateProgress( lineProcessed, totalLines2Process, LineCoverageOutputIndex );
				}
				catch (Exception e) 
				{
					dvtLogger.logThrowable( getClass().getName(), "outputLineCoverage()", null, null, e );
				}
			}
		}

		updateProgressDone( LineCoverageOutputIndex );		
				
				
		dvtLogger.trace( getClass().getName(), "outputLineCoverage()", null, "outputLineCoverage() Exiting" );
	}



	private void outputFileCoverage()
	{

		dvtLogger.trace( getClass().getName(), "outputFileCoverage()", null, "outputFileCoverage() invoked" );

		int fileProcessed = 0;
		int totalFiles2Process = fileInfoMap.keySet().size();

		for( String fileName : fileInfoMap.keySet() )
		{
			FileInfo fileInfo =  fileInfoMap.get( fileName );
			if( fileInfo == null )
			{
				continue;
			}

			fileInfo.executedInstructionsCount = 0;
			fileInfo.instructionsCount = 0;
			int totalFileLines = 0;
			int totalCoveredLines = 0;
			double percentFileLineCoverage = 0.0d;
			
			//accumulates executed instructions in per function coverage maps
			for( String fileFunctionName : fileInfo.functionList )
			{
				// Only functions whose key file equals this file name contribute to the file
				// totals.
				String fileNameFunctionNameKey = fileName + fileFunctionName;
				FunctionInfo functionInfo = functionInfoMap.get( fileNameFunctionNameKey );
				if( functionInfo != null )
				{
					fileInfo.executedInstructionsCount += functionInfo.executedInstructionsCount;
					fileInfo.instructionsCount += functionInfo.instructionsCount;
					
					if( functionInfo.coveredLines != null )
					{
						totalCoveredLines += functionInfo.coveredLines.cardinality();
					}
					totalFileLines += functionInfo.lineCount;
				}			
			}
			
			if( totalFileLines == 0 )
			{
				percentFileLineCoverage = 0.0d;				
			}
			else
			{
				// Multiplying by 100 before dividing keeps the fraction. For example, 3 covered of
				// 12 lines gives 25.0. A total of zero yields 0 rather than a division error.
				percentFileLineCoverage = 100 * totalCoveredLines;
				percentFileLineCoverage /= totalFileLines;
			}
					 
				
			if(  fileInfo.instructionsCount == 0 )
			{
				fileInfo.percentInstructionCoverage = 0.0d;
			}
			else
			{
				fileInfo.percentInstructionCoverage = 100L * fileInfo.executedInstructionsCount;
				fileInfo.percentInstructionCoverage /= fileInfo.instructionsCount;
			}
			
			fileInfo.percentLineCoverage = percentFileLineCoverage; 
				
			if( fileInfo.percentInstructionCoverage > 100 )
			{
				nsnDebug( fileName + "-----------Function list-------------");

				for( String fileFunctionName : fileInfo.functionList )
				{
					nsnDebug( fileFunctionName );
				}
			}
			
			try
			{
				fileCoverageOutputRecord = fileCoverageOutputFormat.createRecord();	
				fileCoverageOutputRecord[0] = new Label( fileInfo.name );
				fileCoverageOutputRecord[1] = new ULong( fileInfo.instructionsCount);
				fileCoverageOutputRecord[2] = new ULong( fileInfo.executedInstructionsCount);
				fileCoverageOutputRecord[3] = new FloatingPoint( fileInfo.percentInstructionCoverage );
				// Total Lines is the number of distinct lines in this file's line map. The line
				// percentage is computed from per-function line counts and covered-line bits
				// summed over the file's functions. The two can differ when functions share lines.
				fileCoverageOutputRecord[4] = new ULong( file2LineInfoMap.get(fileInfo.name).size() );
				fileCoverageOutputRecord[5] = new ULong( fileInfo.coveredLines.cardinality() );
				fileCoverageOutputRecord[6] = new FloatingPoint( fileInfo.percentLineCoverage );
				
				if ( fileInfo.badData )
				{
					fileCoverageOutputRecord[7] = new Label( BAD_DATA);
				}
				else
				{
					fileCoverageOutputRecord[7] = new Label( "" );
				}
	
				this.getOutput(FileCoverageOutputIndex).getInput().processInput( fileCoverageOutputRecord );
				
				fileProcessed ++;
				updateProgress( fileProcessed, totalFiles2Process, FileCoverageOutputIndex );
			}
			catch (Exception e) {
				dvtLogger.logThrowable( getClass().getName(), "outputFileCoverage()", null, null, e );
			}
		}
		
		updateProgressDone( FileCoverageOutputIndex );
				
		dvtLogger.trace( getClass().getName(), "outputFileCoverage()", null, "outputFileCoverage() exiting" );
	}

	
	private void outputFunctionCoverage()
	{

		dvtLogger.trace( getClass().getName(), "outputFunctionCoverage()", null, "outputFunctionCoverage() invoked" );
	
		int functionProcessed = 0;
		int totalFunctions2Process = functionInfoMap.keySet().size();
		
		for( String fileNameFunctionNameKey :  functionInfoMap.keySet())
		{
			FunctionInfo functionInfo = functionInfoMap.get(fileNameFunctionNameKey);
			
			double percentInstructionCoverage;
			
			  // A function with no counted instructions reports 0 rather than dividing by zero.
			  // Values above 100 are logged and still sent.
			  if(  functionInfo.instructionsCount == 0L )
		      { 
				  percentInstructionCoverage = 0.0d;
		      }
			  else
			  {
				  percentInstructionCoverage = 100L * functionInfo.executedInstructionsCount;
				  percentInstructionCoverage /= functionInfo.instructionsCount;
			  }
		
			  if( percentInstructionCoverage > 100 )
			  {
				  dvtLogger.logSevere( getClass().getName(), "outputFunctionCoverage()", null,
					  "ERROR: computed a percentInstructionCoverage value that is > 100%" +
					  " percentInstructionCoverage= " + percentInstructionCoverage	);
			  }

			  functionInfo.percentInstructionCoverage = percentInstructionCoverage;
			
			  double percentLineCoverage;
			  
			  if(  functionInfo.lineCount == 0 )
		      { 
				  percentLineCoverage = 0.0d;
				}
				else
				{
					percentLineCoverage = 100 * functionInfo.coveredLines.cardinality();
					percentLineCoverage /= functionInfo.lineCount;
				}
				
			  if( percentLineCoverage > 100 )
			  {
					  dvtLogger.logSevere( getClass().getName(), "outputFunctionCoverage()", null,
						  "ERROR: computed a percentLineCoverage value that is > 100%" +
						  " percentLineCoverage= " + percentLineCoverage	);
			  }

			  functionInfo.percentLineCoverage = percentLineCoverage;
			  
			try
			{
				functionCoverageOutputRecord = functionCoverageOutputFormat.createRecord();	
				functionCoverageOutputRecord[0] = new Label( functionInfo.fileName );
				functionCoverageOutputRecord[1] = new Label( functionInfo.name );
				functionCoverageOutputRecord[2] = new ULong( functionInfo.instructionsCount );
				functionCoverageOutputRecord[3] = new ULong( functionInfo.executedInstructionsCount );
				functionCoverageOutputRecord[4] = new FloatingPoint( functionInfo.percentInstructionCoverage );
				functionCoverageOutputRecord[5] = new ULong( functionInfo.lineCount );
				functionCoverageOutputRecord[6] = new ULong( functionInfo.coveredLines.cardinality() );
				functionCoverageOutputRecord[7] = new FloatingPoint( functionInfo.percentLineCoverage );
				functionCoverageOutputRecord[8] = new ULong( functionInfo.startAddress );
				functionCoverageOutputRecord[9] = new ULong( functionInfo.endAddress );
				
				if ( functionInfo.badData )
				{
					functionCoverageOutputRecord[10] = new Label( BAD_DATA);
				}
				else
				{
					functionCoverageOutputRecord[10] = new Label( "" );
				}

				this.getOutput(FunctionCoverageOutputIndex).getInput().processInput( functionCoverageOutputRecord );

				functionProcessed ++;
				updateProgress( functionProcessed, totalFunctions2Process, FunctionCoverageOutputIndex );
			}
			catch (Exception e) {
				dvtLogger.logThrowable( getClass().getName(), "outputFunctionCoverage()", null, null, e );
			}
		}
		
		updateProgressDone( FunctionCoverageOutputIndex );
				
		dvtLogger.trace( getClass().getName(), "outputFunctionCoverage()", null, "outputFunctionCoverage() exiting" );
	}


	
	private void outputUnknownFunctionCoverage()
	{

		dvtLogger.trace( getClass().getName(), "outputUnknownFunctionCoverage()", null, "outputUnknownFunctionCoverage() invoked" );
	
		int functionProcessed = 0;
		int totalFunctions2Process = functionInfoMap4Unknowns.keySet().size();
		
		for( String functionName :  functionInfoMap4Unknowns.keySet())
		{
			FunctionInfo functionInfo = functionInfoMap4Unknowns.get( functionName );
			
			double percentInstructionCoverage;
			
			// No zero check is needed here, because every unknown entry holds at least one
			// instruction.
			percentInstructionCoverage = 100L * functionInfo.executedInstructionsCount;
			percentInstructionCoverage /= functionInfo.instructionsCount;
		
			if( percentInstructionCoverage > 100 )
			{
				dvtLogger.logSevere( getClass().getName(), "outputFunctionCoverage()", null,
					  "ERROR: computed a percentInstructionCoverage value that is > 100%" +
					  " percentInstructionCoverage= " + percentInstructionCoverage	);
			}
 
		  functionInfo.percentInstructionCoverage = percentInstructionCoverage;
			
		  // unknown functions do not have lines, so the line coverage is 0
		  functionInfo.percentLineCoverage = 0.0d;
			
			try
			{
				functionCoverageOutputRecord = functionCoverageOutputFormat.createRecord();	
				functionCoverageOutputRecord[0] = new Label( functionInfo.fileName );
				functionCoverageOutputRecord[1] = new Label( functionInfo.name );
				functionCoverageOutputRecord[2] = new ULong( functionInfo.instructionsCount );
				functionCoverageOutputRecord[3] = new ULong( functionInfo.executedInstructionsCount );
				functionCoverageOutputRecord[4] = new FloatingPoint( functionInfo.percentInstructionCoverage );
				functionCoverageOutputRecord[5] = new ULong( 0 );
				functionCoverageOutputRecord[6] = new ULong( 0 );
				functionCoverageOutputRecord[7] = new FloatingPoint( functionInfo.percentLineCoverage );
				functionCoverageOutputRecord[8] = new ULong( functionInfo.startAddress );
				functionCoverageOutputRecord[9] = new ULong( functionInfo.endAddress );

				this.getOutput(FunctionCoverageOutputIndex).getInput().processInput( functionCoverageOutputRecord );

				functionProcessed ++;
				updateProgress( functionProcessed, totalFunctions2Process, FunctionCoverageOutputIndex );
			}
			catch (Exception e) {
				dvtLogger.logThrowable( getClass().getName(), "outputFunctionCoverage()", null, null, e );
			}
		}
		
		updateProgressDone( FunctionCoverageOutputIndex );
				
		dvtLogger.trace( getClass().getName(), "outputUnknownFunctionCoverage()", null, "outputUnknownFunctionCoverage() exiting" );
	}


	
	private void outputInstructionCoverage()
	{
		dvtLogger.trace( getClass().getName(), "outputInstructionCoverage()", null, "outputInstructionCoverage() invoked" );
	
		// if no input data or non-Optimized code, returns
		if( !isOptimizedCode() || noDataProcessed )
		{
			dvtLogger.trace( getClass().getName(), "outputInstructionCoverage()", null, "outputInstructionCoverage() exiting" );
			return;
		}

		String functionName = "";
		String fileName = "";
		Long lineNumber = 0L;		
		
		int instructionProcessed = 0;
		int totalInstruction2Process = 0;

		// ensures that disassembly is open
		if( tiDisassemblyClosed )
		{
			loadDisassembly();
			tiDisassemblyClosed = false;
		}
		
		// computes total instructions to process
		for( SectionInfo sectionInfo : codeSectionInfoList )
		{
			totalInstruction2Process += sectionInfo.length;			
		}
		

		int minimumOpCodeSizeInBytes = tiDisassembly.getMinOpCodeSize();			

		for( SectionInfo sectionInfo : codeSectionInfoList )
		{		
			int sectionIndex = 0;
			while( sectionIndex < sectionInfo.length ) 
			{
				long address = sectionIndex + sectionInfo.startAddress; 
				int bits2Jump;
				int numberOfOpcode = tiDisassembly.getNumOfOpCodes( address , true);
				
				String disassembly; 
				if( numberOfOpcode > 0 )
				{					
					// The step is the minimum opcode size times the opcode count. With a 2-byte
					// minimum and 2 opcodes, it advances 4 addresses. Coverage is read only from
					// the bit at the instruction's first address.
					bits2Jump = minimumOpCodeSizeInBytes * numberOfOpcode;
					disassembly = tiDisassembly.disassemblyAddr( address );
	
					// A .fphead word is skipped without a record, which matches its exclusion from
					// instruction counts.
					if( disassembly != null && disassembly.contains( FPHEAD_01 ) )
					{
						sectionIndex += bits2Jump;
						continue;
					}
					
				}
				else
				{
					// Addresses with no opcode still get a record, one per address unit, labelled
					// UNKNOWN.
					bits2Jump = 1;
					
					// these are unknown instructions => do not exist any
					// corresponding symbol/line information
					// we still want to track the coverage information
					// for these instructions
					
					disassembly = UNKNOWN;
				}
				
				
				instructionProcessed += bits2Jump;

				String coverage; 
				if( sectionInfo.executedInstructionsBitSet.get(sectionIndex ) )
				{
					coverage = COVERAGE_YES;
				}
				else
				{
					coverage = COVERAGE_NO;
				}

				sectionIndex += bits2Jump;

				// get function and line info
				ISymbol symbol = getSymbolPackage().getFunctionSymbolByAddress( address, -1, false );

				// unknows/hand crafted instruction => no Symbol is defined for it
				if( symbol == null )
				{
					// functionName, fileName and lineNumber are declared outside the loop, but
					// every path that reaches the record assigns them again.
					functionName = UNKNOWN;
					fileName = UNKNOWN;
					lineNumber = 0L;
				}
				else
				{
					// Skipped instructions advance progress without a record. Their step was
					// already added above.
					if(symbol.isInlined() || symbol.isTrampoline() )
					{
						instructionProcessed ++;
						updateProgress( instructionProcessed, totalInstruction2Process, InstructionCoverageOutputIndex );
						
						continue;
					}
					
					
					if ( !isShowTILibrary() && symbol.isLibrary() )
					{
						instructionProcessed ++;
						updateProgress( instructionProcessed, totalInstruction2Process, InstructionCoverageOutputIndex );
						continue;
					}
					
					functionName = symbol.getFullSignature();			

					if ( !isShowTILibrary() && isFilteredTILibrary( functionName ) )
					{
						instructionProcessed ++;
						updateProgress( instructionProcessed, totalInstruction2Process, InstructionCoverageOutputIndex );
						continue;
					}

					// here we process functions like unknown_0x41640
					if( functionName != null && functionName.startsWith( UNKNOWN_FUNCTION_FILTER_01 ) )
					{
						ISymbol.FunctionLineInfo[] functionLineInfoList = symbol.getFunctionLineInfo();

						if( functionLineInfoList == null )
						{
							instructionProcessed ++;
							updateProgress( instructionProcessed, totalInstruction2Process, InstructionCoverageOutputIndex );							
							continue;
						}

						fileName = functionLineInfoList[0].getFileName();
						if( fileName == null || fileName.length() == 0 )
						{
							instructionProcessed ++;
							updateProgress( instructionProcessed, totalInstruction2Process, InstructionCoverageOutputIndex );							
							continue;
						}						
						
						lineNumber = 0L ;

						// Functions named unknown_0x are counted here one instruction at a time
						// and keyed by name only. The count starts at one when the entry is
						// created, so the division in outputUnknownFunctionCoverage never divides
						// by zero.
						FunctionInfo functionInfo = functionInfoMap4Unknowns.get( functionName );
						if( functionInfo == null )
						{
							functionInfo = new FunctionInfo();
							functionInfo.name = functionName;
							functionInfo.fileName = fileName;
							functionInfoMap4Unknowns.put( functionName, functionInfo);
						}
						
						functionInfo.instructionsCount++;
						
						if( COVERAGE_YES.equals( coverage ) )
						{	
							functionInfo.executedInstructionsCount++;
						}
						
					}
					else
					{
						ISymbol.FunctionLineInfo functionLineInfo = symbol.getFunctionLineInfoNearAddress( address );

						if( functionLineInfo != null )
						{
							fileName = functionLineInfo.getFileName();
							lineNumber = functionLineInfo.getLineNumber();
						}
						else
						{
							fileName = UNKNOWN;
							lineNumber = 0L;
						}
					}
				}

				try
				{

					instructionCoverageOutputRecord = instructionCoverageOutputFormat.createRecord();
					instructionCoverageOutputRecord[0] = new Label( fileName );
					instructionCoverageOutputRecord[1] = new Label( functionName );
					instructionCoverageOutputRecord[2] = new ULong( lineNumber );
					instructionCoverageOutputRecord[3] = new ULong( address );

					instructionCoverageOutputRecord[4] = new Label( disassembly );
					instructionCoverageOutputRecord[5] = new Label( coverage );

					this.getOutput( InstructionCoverageOutputIndex ).getInput().processInput(instructionCoverageOutputRecord);

					instructionProcessed ++;
					updateProgress( instructionProcessed, totalInstruction2Process, InstructionCoverageOutputIndex );
				}
				catch (Exception e) 
				{
					dvtLogger.logThrowable( getClass().getName(), "outputInstructionCoverage()", null, null, e );
				}
			}
		}
		
		updateProgressDone( InstructionCoverageOutputIndex );
				
		dvtLogger.trace( getClass().getName(), "outputInstructionCoverage()", null, "outputInstructionCoverage() exiting" );
	}

	@Override
	public void processMetadata(IMetadata metadata) {
		
		dvtLogger.trace( getClass().getName(), "processMetadata()", null, "processMetadata() invoked" );
		
		// A program load only raises the flag. The maps are rebuilt on the next input record.
		if( metadata instanceof ProgramLoadedEvent )
		{
			dvtLogger.trace( getClass().getName(), "processMetadata" , null, "Received ProgramLoadedEvent event" );
			symbolsSourceChanged = true;	
		}
		else if( metadata instanceof CpuInfo) 
		{
			dvtLogger.trace( getClass().getName(), "processMetadata" , null, "Received CpuInfo" );
			CpuInfo cpuInfo = (CpuInfo) metadata;
			
			// A CpuInfo carrying a name selects symbols by CPU. Otherwise its out file paths are
			// used.
			if( cpuInfo.getName() != null )
			{
				String newCpuName = cpuInfo.getName();
				setCpuName( newCpuName );
				dvtLogger.traceFine( getClass().getName(), "processMetadata" , null, "newCpuName = " + newCpuName );
			}
			else
			{
				String newOutFilePaths = cpuInfo.getOutFilesPaths();
				setOutFilePaths( newOutFilePaths );
				dvtLogger.traceFine( getClass().getName(), "processMetadata" , null, "newOutFilePaths = " + newOutFilePaths );
			}
			
			boolean cpuDetailsChanged = false;
			
			// get disassembly information
			
			if( family4Dissassembly != cpuInfo.getCpuFamily() )
			{
				family4Dissassembly = cpuInfo.getCpuFamily();
				cpuDetailsChanged = true;
			}
			if( revision4Dissassembly != cpuInfo.getCpuRevision() )
			{
				revision4Dissassembly = cpuInfo.getCpuRevision();
				cpuDetailsChanged = true;
			}
			Integer subFamily = cpuInfo.getCpuSubFamily();
			// The subfamily's decimal digits are read again as hexadecimal. For example, 66
			// becomes 0x66, which is 102. This is the same form as the constructor default.
			int newSubFamily = Integer.parseInt(subFamily.toString(),16);			
			if( subFamily4Dissassembly != newSubFamily )
			{
				subFamily4Dissassembly = newSubFamily;
				cpuDetailsChanged = true;
			}

			// The disassembler is reopened when the CPU details or the symbol source change. The
			// maps themselves wait for the next input record.
			if( cpuDetailsChanged || symbolsSourceChanged )
			{
				loadDisassembly( );
			}
			
			
		}
		
		// sends metadata to the next block
		sendMetadata( metadata );
		
		dvtLogger.trace( getClass().getName(), "processMetadata()", null, "processMetadata() exiting" );
		
	}

	@Override
	public void configure(IChannelDescriptor fmt)
			throws DataModel.ConfigurationException {
		
		nsnDebug("before configure ") ;
		dvtLogger.trace( getClass().getName(), "configure()", null, "configure() invoked" );

		try
		{
			cannotProceed = false;
			inputFormat = fmt;

			
			// checks inputs
			configureFormat();
	

			setStartTime();			
			loadDisassembly();
			
			// When a symbol change is pending, building the maps is left to the first processInput
			// call. Otherwise it is done now. The disassembler is opened first because
			// getInstructionCount needs it.
			if( !symbolsSourceChanged)
			{
				nsnDebug("configure: before processSymbolsAndFillMaps ");
				processSymbolsAndFillMaps();
				nsnDebug("configure: AFTER processSymbolsAndFillMaps ");
			}
			setEndTime();
			printTaskDuration( "processSymbolsAndFillMaps)" );
			
				
			setStartTime();			
			createSectionInfos();
			setEndTime();
			printTaskDuration( "createSectionInfos" );

			}
		catch (DataModel.ConfigurationException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			dvtLogger.logThrowable( getClass().getName(), "configure()", null, null, e );
		}
		
		
		dvtLogger.trace( getClass().getName(), "configure()", null, "configure() exiting" );
		
	}

	private void configureFormat() throws DataModel.ConfigurationException 
	{
		dvtLogger.trace( getClass().getName(), "configureFormat()", null, "configureFormat() invoked" );
		lineCoverageOutputFormat = new ChannelDescriptor("CodeCoverage4Line");
		functionCoverageOutputFormat = new ChannelDescriptor("CodeCoverage4Function");
		fileCoverageOutputFormat = new ChannelDescriptor("CodeCoverage4File");
		instructionCoverageOutputFormat = new ChannelDescriptor("InstructionCoverage");


		try
		{
			loadAddressFieldIndex = inputFormat.findField( LOAD_ADDRESS_NAME );
		}
		catch (Exception e)
		{
			loadAddressFieldIndex = -1;
		}

		try
		{
			programAddressFieldIndex = inputFormat.findField( PROGRAM_ADDRESS_NAME );
		}
		catch (Exception e)
		{
			programAddressFieldIndex = -1;
			dvtLogger.logThrowable( getClass().getName(), "configureFormat()", null, "Program Address Fields not found", e );
		}

		// At least one address field is required. The load address is used only when the program
		// address is absent.
		if( programAddressFieldIndex == -1 && loadAddressFieldIndex == -1 )
		{
			cannotProceed = true;
			throw new DataModel.ConfigurationException("Both 'load Address' and 'Program Address' are missing" );
		}

		// check valid of various fields
		try
		{
			traceStatusFieldIndex = inputFormat.findField( TRACE_STATUS_NAME );
		}
		catch (Exception e)
		{
			traceStatusFieldIndex = -1;
		}
		
		try
		{
			disassemblyFieldIndex = inputFormat.findField( DISASSEMBLY_NAME );
		}
		catch (Exception e)
		{
			disassemblyFieldIndex = -1;
		}

		//Line coverageOutputFields
		lineCoverageOutputFormat.addField("File Name", Label.class);
		lineCoverageOutputFormat.addField("Function", Label.class);		
		lineCoverageOutputFormat.addField("Line Number", ULong.class); 

		lineCoverageOutputFormat.addField("Total Instrs", ULong.class);
		lineCoverageOutputFormat.addField("Instrs Covered Count", ULong.class);
		lineCoverageOutputFormat.addField("Instrs Covered", FloatingPoint.class);
		lineCoverageOutputFormat.addField("Covered", Label.class);
		lineCoverageOutputFormat.addField("Status", Label.class);

		((Output)getOutput( LineCoverageOutputIndex )).setFormat(lineCoverageOutputFormat);

		//Function coverageOutputFields
		functionCoverageOutputFormat.addField("File Name", Label.class);
		functionCoverageOutputFormat.addField("Function", Label.class);
		functionCoverageOutputFormat.addField("Total Instrs", ULong.class);
		functionCoverageOutputFormat.addField("Instrs Covered Count", ULong.class);
		functionCoverageOutputFormat.addField("Instrs Covered", FloatingPoint.class);
		functionCoverageOutputFormat.addField("Total Lines", ULong.class);
		functionCoverageOutputFormat.addField("Lines Covered Count", ULong.class);
		functionCoverageOutputFormat.addField("Lines Covered", FloatingPoint.class);
		functionCoverageOutputFormat.addField("Start Address", ULong.class);
		functionCoverageOutputFormat.addField("End Address", ULong.class);								
		functionCoverageOutputFormat.addField("Status", Label.class);


		((Output)getOutput( FunctionCoverageOutputIndex )).setFormat(functionCoverageOutputFormat);

		//File coverage output fields
		fileCoverageOutputFormat.addField("File Name", Label.class);
		fileCoverageOutputFormat.addField("Total Instrs", ULong.class);
		fileCoverageOutputFormat.addField("Instrs Covered Count", ULong.class);
		fileCoverageOutputFormat.addField("Instrs Covered", FloatingPoint.class);
		fileCoverageOutputFormat.addField("Total Lines", ULong.class);
		fileCoverageOutputFormat.addField("Lines Covered Count", ULong.class);
		fileCoverageOutputFormat.addField("Lines Covered", FloatingPoint.class);
		fileCoverageOutputFormat.addField("Status", Label.class);
		((Output)getOutput( FileCoverageOutputIndex )).setFormat(fileCoverageOutputFormat);

		//Instruction coverage output fields
		instructionCoverageOutputFormat.addField("File Name", Label.class);
		instructionCoverageOutputFormat.addField("Function", Label.class);
		instructionCoverageOutputFormat.addField("Line Number", ULong.class);		
		instructionCoverageOutputFormat.addField("Address", ULong.class);
		// Hex display is applied to field index 0 of this format.
		instructionCoverageOutputFormat.setDisplayFormat( IChannelDescriptor.DisplayFormat.Hex, 0);	
		instructionCoverageOutputFormat.addField("Disassembly", Label.class);
		instructionCoverageOutputFormat.addField("Covered", Label.class);

		((Output)getOutput( InstructionCoverageOutputIndex )).setFormat(instructionCoverageOutputFormat);
		
		dvtLogger.trace( getClass().getName(), "configureFormat()", null, "configureFormat() exiting." );

	}

	// creates section information based on ISymbol Package
	private void createSectionInfos()
	{
		dvtLogger.trace( getClass().getName(), "createSectionInfos()", null, "createSectionInfos() invoked" );

		lastUsedSectionInfo = null;
		instructionCount = 0;


		// does not create again the sections information if merge is set to TRUE 
		// and the list is NOT null
		if( ( !isMerge() || codeSectionInfoList == null ) && getSymbolPackage() != null )
		{
			codeSectionInfoList = new ArrayList<SectionInfo>(); 

			for( int sectionIndex = 0; sectionIndex < getSymbolPackage().getNumSections(); sectionIndex ++ )
			{
				if( getSymbolPackage().isCodeSection(sectionIndex) )
				{
					SectionInfo sectionInfo = new SectionInfo(); 

					sectionInfo.sectionIndex = sectionIndex;
					sectionInfo.startLoadAddress = getSymbolPackage().getSectionLoadAddress(sectionIndex);
					sectionInfo.startAddress = getSymbolPackage().getSectionAddress(sectionIndex);
					sectionInfo.length = (int) getSymbolPackage().getSectionLength(sectionIndex);
					sectionInfo.executedInstructionsBitSet = new BitSet( sectionInfo.length );

					codeSectionInfoList.add( sectionInfo );
					
					// The end passed is start + length - 1 because getInstructionCount includes
					// its end address. A section at 0x2000 with length 0x40 is counted over 0x2000
					// to 0x203F.
					sectionInfo.instructionCount = getInstructionCount( sectionInfo.startAddress, 
							sectionInfo.startAddress + sectionInfo.length - 1 );
						
					instructionCount += sectionInfo.instructionCount;
				}
			}		
		}

		dvtLogger.trace( getClass().getName(), "createSectionInfos()", null, "instructionCount = " + instructionCount );

		dvtLogger.trace( getClass().getName(), "createSectionInfos()", null, "createSectionInfos() exiting" );
	}
	

	@Override
	public IDataProcessor getDataProcessor() {
		return this;
	}

	@Override
	public void configureRecordStorageBlock(RecordBlock recordStorageBlock) {

	}

	
	// create coverage maps
	private synchronized void processSymbolsAndFillMaps()
	{
		dvtLogger.trace( getClass().getName(), "processSymbolsAndFillMaps()", null, "configureRecordStorageBlock() invoked" );		
		
		// Without a symbol package, no maps are built and all further input is ignored.
		if( getSymbolPackage() == null )
		{
			cannotProceed = true;
			dvtLogger.trace( getClass().getName(), "processSymbolsAndFillMaps()", null, "getSymbolPackage() returns null -> processSymbolsAndFillMaps() exiting" );		
			return;
		}
		ISymbolFile[] symbolFiles = getSymbolPackage().getSymbolFiles();
		//>>>>>>MAPS
		file2LineInfoMap = new TreeMap< String, TreeMap< Integer, LineInfo > >();
		functionInfoMap = new TreeMap< String, FunctionInfo >();
		fileInfoMap = new TreeMap< String, FileInfo >();
		functionInfoMap4Unknowns = new TreeMap< String, FunctionInfo >();
		////<<<<<<MAPS

		badAddresses = new HashSet<Long>();
		
		// Process the loaded symbol files
		int symbolFilecount = symbolFiles.length;
		long[] startAddressBuffer = new long[1];
		long[] endAddressBuffer = new long[1];
		ISymbol.FunctionLineInfo[] functionLineInfoList = null;
		boolean addSymbol = true;
		
		//Loop through all the symbol files
		for ( int symbolFileIndex = 0; symbolFileIndex < symbolFilecount; symbolFileIndex++)
		{
			int symbolcount = symbolFiles[symbolFileIndex].getNumberSymbols();

			dvtLogger.trace( getClass().getName(), "processSymbolsAndFillMaps()", null, 
					"symbolcount=" + symbolcount );
			
			// Loop through all the symbols in this file
			for ( int i = 0; i < symbolcount; i++)
			{
				ISymbol symbol = symbolFiles[symbolFileIndex].getSymbolByIndex( i );

				addSymbol = true;

				// if this is not a function, we skip it
				if( symbol == null  )
				{
					addSymbol = false;
				}
				else if ( ! symbol.isFunction() )
				{
					addSymbol = false;
				}
				else if( symbol.isInlined() || symbol.isTrampoline() )
				{
					addSymbol = false;
				}

				
				if( addSymbol ) 
				{
					if( !isShowTILibrary() ) 					
					{	
						if ( symbol.isLibrary() )
						{
							addSymbol = false;
						}
						else 
						{
							String functionName = symbol.getFullSignature();
							
							// fixed name prefix filters for TI libraries
							if( isFilteredTILibrary( functionName ) )
							{
								addSymbol = false;								
							}
						}
					}
				}
				
				if( addSymbol )
				{		
					functionLineInfoList = symbol.getFunctionLineInfo();
					
				    // no functionLineInfo returned => skip
					if( functionLineInfoList == null || functionLineInfoList.length == 0 )
					{						
						dvtLogger.traceFine( getClass().getName(), "processSymbolsAndFillMaps()", null,
							"LineInfos ==NULL or EMPTY for function=" + symbol.getFullSignature()
							);
						continue;
					}

					String functionName = symbol.getFullSignature();
					
					// debug code here to detect duplicate function 
					boolean outputLineInfo = false;
					if( outputLineInfo )
					{
						printFunctionLineInfo(symbol);
					}
					
					// get the enclosing function symbol in case of names starting with $
					if( functionName != null && functionName.startsWith("$") )
					{
						// A name starting with "$" is replaced by the function that owns the start
						// address of its lexical scope. The key and lines below then use that
						// enclosing function's name.
						symbol.getLexicalScopes( startAddressBuffer , endAddressBuffer);
						symbol = getSymbolPackage().getFunctionSymbolByAddress( startAddressBuffer[0], -1, false );
						functionName = symbol.getFullSignature();
					}
					

					// check for DUPLICATED functions
					// compute function coverage based on functionName + fileName
					String symboleFileName = symbol.getFunctionLineInfo()[0].getFileName();
					String fileNameFunctionNameKey = symboleFileName + functionName; 
					
					// The first symbol for a key fixes its name, file, address range, instruction
					// count and line count.
					FunctionInfo functionInfo = functionInfoMap.get( fileNameFunctionNameKey );
					if( functionInfo == null )
					{
						functionInfo = new FunctionInfo();

						functionInfoMap.put( fileNameFunctionNameKey, functionInfo);
						functionInfo.name = functionName;
						
						if( symbol.getFunctionLineInfo() != null && 
								symbol.getFunctionLineInfo().length > 0 )
						{
							functionInfo.fileName = symbol.getFunctionLineInfo()[0].getFileName();
						}
						
						symbol.getLexicalScopes( startAddressBuffer , endAddressBuffer);
						
						functionInfo.startAddress = startAddressBuffer[0];
						// The lexical scope end is exclusive, so one is subtracted to make
						// endAddress inclusive. getInstructionCount and getLineEndAddress both
						// treat the end as inclusive.
						functionInfo.endAddress = endAddressBuffer[0] - 1;
						
						functionInfo.startAddressList.add( functionInfo.startAddress );
						
						functionInfo.instructionsCount = getInstructionCount( functionInfo.startAddress, functionInfo.endAddress );
						functionInfo.lineCount = computesFunctionLineCount( functionLineInfoList );
						
						functionInfo.coveredLines = new BitSet(256);
						
					}
					else
					{	
						// A later copy with the same file and function key only adds to
						// occurrenceCount and startAddressList. Its lines, ranges and instruction
						// count are not added.
						functionInfo.occurrenceCount ++;

						symbol.getLexicalScopes( startAddressBuffer , endAddressBuffer);
						long startAddress =  startAddressBuffer[0];
						long endAddress =  endAddressBuffer[0] ;
						
						functionInfo.startAddressList.add( startAddress );	
						
						continue;
					}
					
					// over all functionLineInfos
					for( int functionLineInfoListIndex = 0; 
					                functionLineInfoListIndex < functionLineInfoList.length;
					                functionLineInfoListIndex ++ )
					{
						// gets line info
						String fileName = functionLineInfoList[ functionLineInfoListIndex ].getFileName();
						Integer lineNumber = (int) functionLineInfoList[ functionLineInfoListIndex ].getLineNumber();

						// Entries without a file name add no line or file information.
						if( fileName == null ) 
						{
							continue;
						}
						
						// creates/gets lineFunctionInfos
						if( file2LineInfoMap.containsKey( fileName ) == false )
						{ 
							// associates the function name with this line of code
							// Function info "maps" a line coverage to an instruction coverage

							TreeMap<Integer, LineInfo> lineNumber2LineInfosMap = new TreeMap<Integer, LineInfo>();

							LineInfo lineInfo = new LineInfo();
							lineInfo.functionNameList.add( functionName );

							LineRange lineRange = new LineRange();
							lineRange.startAddress = functionLineInfoList[ functionLineInfoListIndex ].getLineAddress();
							lineRange.endAddress = getLineEndAddress( functionInfo, functionLineInfoList, functionLineInfoListIndex );
							lineRange.startColumnNumber = functionLineInfoList[ functionLineInfoListIndex ].getColummNumber();
							
							lineInfo.lineRanges.add( lineRange );

							lineNumber2LineInfosMap.put( lineNumber, lineInfo );

							file2LineInfoMap.put( fileName, lineNumber2LineInfosMap );
						}
						else
						{
							// updates the information for the existing line

							TreeMap<Integer, LineInfo> lineNumber2LineInfosMap = file2LineInfoMap.get( fileName );

							// A line reached from several places, or by several functions,
							// collects one range per line entry. All of those ranges count toward
							// its total.
							if( lineNumber2LineInfosMap.containsKey( lineNumber ) == false )
							{ 
								LineInfo lineInfo = new LineInfo();
								lineInfo.functionNameList.add( functionName );
			
								LineRange lineRange = new LineRange();
								lineRange.startAddress = functionLineInfoList[ functionLineInfoListIndex ].getLineAddress();
								lineRange.endAddress = getLineEndAddress( functionInfo, functionLineInfoList, functionLineInfoListIndex );
								lineRange.startColumnNumber = functionLineInfoList[ functionLineInfoListIndex ].getColummNumber();
								
								lineInfo.lineRanges.add( lineRange );

								lineNumber2LineInfosMap.put( lineNumber, lineInfo );
							}
							else
							{
								LineInfo lineInfo = lineNumber2LineInfosMap.get( lineNumber );
								lineInfo.functionNameList.add( functionName );

								LineRange lineRange = new LineRange();
								lineRange.startAddress = functionLineInfoList[ functionLineInfoListIndex ].getLineAddress();
								lineRange.endAddress = getLineEndAddress( functionInfo, functionLineInfoList, functionLineInfoListIndex );
								lineRange.startColumnNumber = functionLineInfoList[ functionLineInfoListIndex ].getColummNumber();
								
								lineInfo.lineRanges.add( lineRange );
							}
						}

						if( fileInfoMap.containsKey( fileName ) )
						{
							FileInfo fileInfo = fileInfoMap.get( fileName );
							if( ! fileInfo.functionList.contains( functionName ) )
							{
								fileInfo.functionList.add( functionName );
							}
						}
						else
						{
							FileInfo fileInfo = new FileInfo();
							fileInfo.name = fileName;							
							fileInfo.functionList.add( functionName );
							fileInfoMap.put( fileName, fileInfo );
						}
					}
				}
				
			}
		}

		// loops over all Line Info and computes total of instructions per line 
		// take care of the case of several different functions contributing to instruction execution of the same line
		for( String fileNameKey : fileInfoMap.keySet() )
		{
			// This lookup depends on each file in fileInfoMap having a line map, which holds
			// because both are created together.
			TreeMap<Integer, LineInfo> line2LineInfoTreeMap = file2LineInfoMap.get( fileNameKey );
			
			// Every file in fileInfoMap also has a line map, because both are created together for
			// each non-null file name in the loop above. totalInstructions is the sum over all of
			// the line's ranges.
			for( Integer aLine : line2LineInfoTreeMap.keySet() ) 
			{
				LineInfo lineInfo = line2LineInfoTreeMap.get( aLine );
				lineInfo.totalInstructions  = 0;
				

				for( LineRange lineRange : lineInfo.lineRanges )
				{
					lineInfo.totalInstructions += getInstructionCount( lineRange.startAddress, lineRange.endAddress );
				}
			}
		}

		dvtLogger.trace( getClass().getName(), "processSymbolsAndFillMaps()", null, "file2LineFunctionInfoMap size=" + file2LineInfoMap.size() );
		dvtLogger.trace( getClass().getName(), "processSymbolsAndFillMaps()", null, "functionInfoMap size=" + functionInfoMap.size() );

		dvtLogger.trace( getClass().getName(), "processSymbolsAndFillMaps()", null, "processSymbolsAndFillMaps() exiting" );
}
	
	private int computesFunctionLineCount( ISymbol.FunctionLineInfo[] functionLineInfoList )
	{
		// use a set of line numbers to compute real line count
		HashSet<Long> realLines = new HashSet<Long>();
		
		for( ISymbol.FunctionLineInfo functionlineInfo : functionLineInfoList )
		{
			realLines.add( functionlineInfo.getLineNumber() );
		}
		
		return realLines.size();
	}
	
	private long getLineEndAddress( FunctionInfo functionInfo,
			ISymbol.FunctionLineInfo[] functionLineInfoList, int functionLineInfoListIndex  ) 
	{
		long endAddress; 
		
		if( functionLineInfoListIndex < functionLineInfoList.length-1 )
		{
			// A line's range runs up to the byte before the next line entry's address. The last
			// entry runs to the function's inclusive end. With entries at 0x100 and 0x108, the
			// first range is 0x100 to 0x107.
			endAddress = functionLineInfoList[ functionLineInfoListIndex + 1 ].getLineAddress() - 1;
		}
		else
		{
			endAddress = functionInfo.endAddress;
		}
		return endAddress;
	}



	private ISymbolPackage getSymbolPackage() 
	{
		dvtLogger.trace( getClass().getName(), "getSymbolPackage()", null, "getSymbolPackage() invoked" );
		// While symbolsSourceChanged is set, every call fetches the package again. The flag is
		// cleared only after processSymbolsAndFillMaps runs in processInput.
		if( symbolPackage == null || symbolsSourceChanged )
		{
			if (cpuName == null)
			{
				if( outFilePaths != null && outFilePaths.length() != 0 )
				{
					// The paths string holds one or more symbol files separated by
					// SYMBOL_FILE_DELIMETER. The paths are used only when no CPU name is set.
					symbolPackage = SymbolManager.get().getSymbolPackage(outFilePaths.split(SYMBOL_FILE_DELIMETER),null);
				}
			}
			else
			{
				// A CPU name, when set, takes precedence over the out file paths.
				IDECPU cpu = IDEAdapterManager.getCurrentIDE().getCPUByName(cpuName);
				symbolPackage = SymbolManager.get().getSymbolPackage(null,cpu);
			}
		}

		dvtLogger.trace( getClass().getName(), "getSymbolPackage()", null, "getSymbolPackage() exiting" );
		return symbolPackage;
	}



	public void loadDisassembly()
	{
		if( tiDisassembly == null )
		{
			nsnDebug("before loadDisassembly ");
			tiDisassembly = new TIDisassembly();
			nsnDebug("AFTER loadDisassembly ");
		}

		tiDisassembly.disassemblyClose();
		
		if ( getSymbolPackage() != null ) 
		{	
			if (getSymbolPackage().getSymbolFiles() != null && 
					getSymbolPackage().getSymbolFiles().length > 0 &&
					getSymbolPackage().getSymbolFiles()[DISASSEMBLY_SYMBOL_INDEX] != null &&
					getSymbolPackage().getSymbolFiles()[DISASSEMBLY_SYMBOL_INDEX].getSymbolFileName() != null &&
					getSymbolPackage().getSymbolFiles()[DISASSEMBLY_SYMBOL_INDEX].getSymbolFileName().length() != 0 )
			{
	        	// Only the first symbol file of the package is opened for disassembly, using the
	        	// current family, subfamily and revision.
	        	String returnedError = tiDisassembly.disassemblyOpen( 
	        			getSymbolPackage().getSymbolFiles()[DISASSEMBLY_SYMBOL_INDEX].getSymbolFileName(),
	        			getSymbolPackage().getSymbolFiles()[DISASSEMBLY_SYMBOL_INDEX],
	        			family4Dissassembly, 
	        			subFamily4Dissassembly, 
	        			revision4Dissassembly);
	        	if (returnedError != null) 
	        	{
	        	    Logger.error(returnedError, getName());
	        	}
			}				
		}
		
		// The flag is cleared even when no symbol file was opened.
		tiDisassemblyClosed = false;
	}

	protected long getInstructionCount( long startAddress, long endAddress) 
	{
		long address;
		
		// ensures that disassembly is open
		if( tiDisassemblyClosed )
		{
			loadDisassembly();
			tiDisassemblyClosed = false;
		}
		
        int numberOfInstructions = 0;			
        int minimumOpCodeSizeInBytes = tiDisassembly.getMinOpCodeSize();			

        // Both ends are included. Bytes with no opcode are skipped one at a time and are not
        // counted. Instructions whose disassembly is missing or contains .fphead are stepped over
        // but not counted.
        for ( address = startAddress; address <= endAddress ; ) 
        {
            int numberOfOpcode = tiDisassembly.getNumOfOpCodes(address);
            
            if (numberOfOpcode > 0) 
            {
            	boolean goodInstruction = isGoodInstruction( address );
            	
            	if( goodInstruction ) numberOfInstructions ++;
            	
                address += (minimumOpCodeSizeInBytes * numberOfOpcode);
            } else
                address++;
        }

		return numberOfInstructions;
	}


	/**
	 * A missing disassembly counts as not an instruction, the same as .fphead.
	 */
	private boolean isGoodInstruction(long address) 
	{
		boolean goodInstruction;
		
		String disassembly = tiDisassembly.disassemblyAddr( address );

		if( disassembly == null )
		{
			goodInstruction = false;
		}
		else if( disassembly.contains( FPHEAD_01 ) )
		{
			goodInstruction = false;
		}		
		else
		{
			goodInstruction = true;
		}
		
		return goodInstruction;
	}


	
	/**
	 * Matches on fixed name prefixes only. A null name is never filtered.
	 */
	private boolean isFilteredTILibrary( String functionName )
	{
		
		// fixed name prefix filters for TI libraries
		
		if ( functionName == null )	return false;
		
		if ( functionName.startsWith( XDC_FUNCTION_FILTER_01 ) ||
				functionName.startsWith( XDC_FUNCTION_FILTER_02 ) ||
				functionName.startsWith( XDC_FUNCTION_FILTER_03 ) ||
				functionName.startsWith( XDC_FUNCTION_FILTER_04 ) ||
				functionName.startsWith( UIA_FUNCTION_FILTER_01 ) ||
				functionName.startsWith( SYSBIOS_FUNCTION_FILTER_01 ) )
		{
			return true;
		}
		
		return false;
	}

	@Override
	public int getNumInputs() {
		return 1;
	}
	
	public long getInsructionCount()
	{
		return instructionCount;
	}

	public String getCpuName()
	{
		return cpuName;
	}
	
	/**
	 * The flag is raised only on a real change, including a change to or from null. An equal value
	 * leaves the current maps in place.
	 */
	public void setCpuName(String cpuName)
	{
		if( cpuName == null )
		{
			if( this.cpuName == null ) return;
			
		}
		else
		{
			if( cpuName.equals( this.cpuName )) return;
				
		}
		
		this.cpuName = cpuName;
		symbolsSourceChanged = true;
	}
	
	public String getOutFilePaths()
	{
		return outFilePaths;
	}
	
	public void setOutFilePaths(String outFilePaths)
	{
		if( outFilePaths == null )
		{
			if( this.outFilePaths == null ) return;			
		}
		else
		{
			if( outFilePaths.equals( this.outFilePaths) ) return;				
		}
		
		this.outFilePaths = outFilePaths;
		symbolsSourceChanged = true;
	}

	public boolean isShowTILibrary() {
		return showLibrary;
	}

	/**
	 * Library filtering is applied when the maps are built, so toggling it forces a rebuild.
	 */
	public void setShowTILibrary(boolean showTILibrary) {
		if( this.showLibrary != showTILibrary )
		{
			this.showLibrary = showTILibrary;
			symbolsSourceChanged = true;
		}
	}

	public boolean isMerge() {
		return merge;
	}

	/**
	 * Takes effect at the next clear. It does not raise symbolsSourceChanged.
	 */
	public void setMerge(boolean merge) {
		this.merge = merge;
	}
	
	public boolean isOptimizedCode() {
		return optimizedCode;
	}

	public void setOptimizedCode(boolean optimizedCode) {
		this.optimizedCode = optimizedCode;
	}

	
	/**
	 * Drops the maps and sections. Output after this needs configure to run again.
	 */
	@Override
	public void onDetached() {
		super.onDetached();

        tiDisassembly.disassemblyClose();

        file2LineInfoMap = null;
        functionInfoMap = null;
        fileInfoMap = null;
        functionInfoMap4Unknowns =  null;
        
        codeSectionInfoList = null;
	}
	
	private void printTaskDuration( String taskName )
	{
		dvtLogger.logInfo( getClass().getName(), "printTaskDuration()", null, taskName + " took (ms)=" + (endTime-startTime)  );
	}

	private void printTimeMessage( String msg )
	{
		nsnDebug( "-----" + new Date().toString() + "  " + msg );	
	}

	private void setEndTime() 
	{
		endTime = System.currentTimeMillis();
	}

	private void setStartTime() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * Has no body, so debug calls here only build their message strings.
	 */
	private void nsnDebug( String message )
	{
	}

	private void printMemoryUsage2( String message )
	{
		long heapSize = Runtime.getRuntime().totalMemory(); 
		long freeHeapSize = Runtime.getRuntime().freeMemory(); 
				
		long heapMaxSize = Runtime.getRuntime().maxMemory(); 
		
		nsnDebug( "-----" + message + "  " + 
				"heapSize/freeHeap/heapMaxSize=" + heapSize/1000L + "/" + freeHeapSize/1000L+ "/" + heapMaxSize/1000L);
		
	}

	private void printFunctionLineInfo( ISymbol symbol ) 
	{
		ISymbol.FunctionLineInfo[] functionLineInfoList = symbol.getFunctionLineInfo();

		nsnDebug("\n\n------Function: " + symbol.getSymbolName() + 
				 "----(filename/linenumber/column/lineAddress\n"	);

		for( ISymbol.FunctionLineInfo flinfo : functionLineInfoList )
		{
			nsnDebug( "functionLineInfo: "+ 
			flinfo.getFileName() + " / "+ 
			flinfo.getLineNumber() + " / " +  
			flinfo.getColummNumber() + " / " +
			flinfo.getLineAddress() + " / "
			);
		}
	}

	private void printDuplicateFunctionDetails(FunctionInfo functionInfo,
			String functionName, long startAddress, long endAddress) 
	{
		long instructionsCount = getInstructionCount( functionInfo.startAddress, functionInfo.endAddress );
		
		nsnDebug( "duplicate--- " +  functionName + " startAddress=" + startAddress + " / " + functionInfo.startAddress + 
				 " endAddress=" + endAddress + " / " + functionInfo.endAddress +
			" instructionsCount=" + instructionsCount + 
			" fileName=" + functionInfo.fileName );

	}

	

}
