package com.ti.dvt.datamodel.analysis.prototyping2;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ti.dvt.datamodel.analysis.prototyping.BufferDataSource;
import com.ti.dvt.datamodel.core.ChannelDescriptor;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.IDataProcessor;
import com.ti.dvt.datamodel.core.Label;
import com.ti.dvt.datamodel.core.LongInt;
import com.ti.dvt.datamodel.core.SymbolicTranslator;
import com.ti.dvt.datamodel.core.UInteger;
import com.ti.dvt.datamodel.core.ULong;
import com.ti.dvt.datamodel.core.virtualbuffer.VirtualBuffer;
import com.ti.dvt.symbolmanager.SymbolManager;

/**
 * A TraceProfilerPreprocessor started as a host starts it, fed PC trace
 * records of 10 delta cycles each over the functions start 0x0100-0x0140
 * (boot.c), main 0x1000-0x1040 and foo 0x2000-0x2010 (main.c), and two
 * SysBIOS functions at 0x3000 and 0x3100.
 */
class ProfilerTrace
{
	/**
	 * Each entry holds a name, a start address, an end address (exclusive) and a file name.
	 * record() matches start <= address < end, and an address outside all of them fails at get().
	 */
	static final Object[][] FUNCTIONS = {
		{ "start", 0x0100, 0x0140, "boot.c" },
		{ "main", 0x1000, 0x1040, "main.c" },
		{ "foo", 0x2000, 0x2010, "main.c" },
		{ "ti_sysbios_knl_Swi_run", 0x3000, 0x3040, "Swi.c" },
		{ "ti_sysbios_hal_Hwi_dispatch", 0x3100, 0x3140, "Hwi.c" } };
	/** the trace the tests share: cycle, address */
	static final long[][] TRACE = { { 100, 0x0100 }, { 110, 0x1000 }, { 120, 0x2000 }, { 130, 0x200C }, { 140, 0x1008 },
		{ 150, 0x2000 }, { 160, 0x200C }, { 170, 0x103C }, { 180, 0x0108 }, { 190, 0x013C } };

	final TraceProfilerPreprocessor profiler = new TraceProfilerPreprocessor();
	/** the Function_Execution and Function_PerCall outputs, and PC_Trace_Profiler unless another target takes it */
	final VirtualBuffer profile = new VirtualBuffer(), execution = new VirtualBuffer(), perCall = new VirtualBuffer();
	/**
	 * Set by start(). It decides whether record() appends the two write fields, which must match
	 * the configured channel.
	 */
	private boolean writes;

	/**
	 * Connects the outputs, the first to profileTarget if given.
	 */
	ProfilerTrace(IDataProcessor profileTarget)
	{
		// Output 0 goes to the given target, and then profile stays empty.
		profiler.connectOutput(0, profileTarget != null ? profileTarget : profile);
		profiler.connectOutput(1, execution);
		profiler.connectOutput(2, perCall);
	}

	/**
	 * Resets and configures the profiler.
	 * @param writes true for a channel with "Write Address" and "Write Data"
	 */
	ProfilerTrace start(String level, boolean writes) throws Exception
	{
		this.writes = writes;
		profiler.setProfileLevel(level);
		profiler.reset();
		// The field order here is the order in which record() builds its values. The two must
		// change together.
		ChannelDescriptor channel = new ChannelDescriptor("PC trace");
		channel.addField("Cycle", LongInt.class);
		channel.addField("Delta Cycles", ULong.class);
		for (String name : new String[] { "Program Address", "Start Address", "End Address" })
			channel.addField(name, UInteger.class);
		for (String name : new String[] { "Function", "Filename", "Trace Status" })
			channel.addField(name, Label.class);
		if (writes)
		{
			channel.addField("Write Address", UInteger.class);
			channel.addField("Write Data", ULong.class);
		}
		profiler.configure(channel);
		return this;
	}

	/**
	 * Feeds one record; a write address of 0 means no write.
	 */
	void record(long cycle, long address, String status, long writeAddress, long writeData)
	{
		Object[] function = Arrays.stream(FUNCTIONS).filter(f -> (int) f[1] <= address && address < (int) f[2]).findFirst().get();
		// Every record carries a delta of 10 cycles, matching the 10-cycle spacing of TRACE.
		ArrayList<IDataField> record = new ArrayList<IDataField>(Arrays.asList(new LongInt(cycle), new ULong(10),
				new UInteger(address), new UInteger((int) function[1]), new UInteger((int) function[2]),
				new Label((String) function[0]), new Label((String) function[3]), new Label(status)));
		if (writes)
		{
			// The no-argument fields are left unset, so a write address of 0 gives a record with
			// no write, not a write to address 0.
			record.add(writeAddress == 0 ? new UInteger() : new UInteger(writeAddress));
			record.add(writeAddress == 0 ? new ULong() : new ULong(writeData));
		}
		profiler.processInput(record.toArray(new IDataField[0]));
	}

	/**
	 * Feeds the shared trace, with that status on the record at 130.
	 */
	void trace(String status130)
	{
		for (long[] r : TRACE)
			record(r[0], r[1], r[0] == 130 ? status130 : "", 0, 0);
	}

	/**
	 * Feeds a SysBIOS program's trace, after wiring the profiler as the
	 * debugger does: the listing sysbios.lst is one of the programs loaded,
	 * and it is named by the symbol translator of the data source feeding the
	 * profiler. Thread type writes (symbol + 20) switch to SWI, HWI and back
	 * to the task made current by the curTask write (symbol + 16).
	 */
	ProfilerTrace sysBiosTrace() throws Exception
	{
		String listing = Paths.get(getClass().getResource("sysbios.lst").toURI()).toString();
		// Two programs are loaded, so the profiler has to find sysbios.lst through the
		// translator's file, not as the only program.
		SymbolManager.get().getSymbolPackage(new String[] { listing }, null);
		SymbolManager.get().getSymbolPackage(new String[] { Paths.get(getClass().getResource("../other.lst").toURI()).toString() }, null);
		BufferDataSource source = new BufferDataSource();
		source.setBufferName("Trace/PC trace");
		source.setNumOutputs(1);
		source.connectOutput(0, profiler);
		SymbolicTranslator symbols = new SymbolicTranslator();
		symbols.setName("Trace symbols");
		symbols.set01_SymbolFiles(listing);
		DataModel model = new DataModel();
		model.addSource(source);
		model.addSource(symbols);
		// The channel is configured after the wiring, with the write fields the thread switches
		// need.
		start("Callee", true);
		record(100, 0x0100, "", 0x9014, 2); // thread type TSK
		record(110, 0x1000, "", 0x8010, 0xA0); // curTask
		record(120, 0x3000, "", 0x9014, 1); // SWI
		record(130, 0x3100, "", 0x9014, 0); // HWI
		record(140, 0x1008, "", 0x9014, 2); // TSK: back to the task
		record(150, 0x2000, "", 0, 0);
		return this;
	}

	/**
	 * @return the buffer's records, each as the named fields joined by "|"
	 */
	static List<String> rows(IBuffer buffer, String... fields) throws Exception
	{
		ArrayList<String> rows = new ArrayList<String>();
		// One record is reused for every row, and getRecord overwrites it each time.
		IDataField[] record = buffer.getFormat().createRecord();
		for (int i = 0; i < buffer.count(); i++)
		{
			buffer.getRecord(i, record);
			ArrayList<String> values = new ArrayList<String>();
			for (String field : fields)
				values.add(record[buffer.getFormat().findField(field)].toString());
			rows.add(String.join("|", values));
		}
		return rows;
	}
}
