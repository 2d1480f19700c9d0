package com.ti.dvt.datamodel.example;

import java.io.File;

import com.ti.dvt.datamodel.analysis.CodeCoveragePCBasedCounting;
import com.ti.dvt.datamodel.analysis.prototyping2.TraceProfilerBuffer;
import com.ti.dvt.datamodel.analysis.prototyping2.TraceProfilerPreprocessor;
import com.ti.dvt.datamodel.core.ChannelDescriptor;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.IDataProcessor;
import com.ti.dvt.datamodel.core.Label;
import com.ti.dvt.datamodel.core.LongInt;
import com.ti.dvt.datamodel.core.UInteger;
import com.ti.dvt.datamodel.core.ULong;
import com.ti.dvt.datamodel.core.virtualbuffer.VirtualBuffer;
import com.ti.dvt.datamodel.ui.views.DataProvider;
import com.ti.dvt.datamodel.util.CSVUtil;
import com.ti.dvt.symbolmanager.SymbolManager;

/**
 * Plays the host, the analysis views of a debugger: loads the program listing
 * beside this class, wires the code coverage and the trace profiler in a data
 * model, feeds them a short PC trace, prints the function coverage and the flat
 * profile, and exports the profile to the CSV file named on the command line.
 */
public class HostExample
{
	/** the functions of program.lst: name, start, end (exclusive), file */
	private static final Object[][] FUNCTIONS = {
		{ "start", 0x1000, 0x1010, "boot.c" },
		{ "main", 0x1010, 0x1020, "main.c" },
		{ "scale", 0x1020, 0x1030, "main.c" },
		{ "checksum", 0x1030, 0x1038, "util.c" } };

	/** the program counter, one instruction every 10 cycles */
	private static final int[] TRACE = { 0x1000, 0x1004, 0x1010, 0x1014, 0x1020, 0x1024, 0x102C, 0x1018, 0x1020,
		0x1024, 0x102C, 0x101C, 0x1008 };

	public static void main(String[] args)
	{
		try
		{
			run(args.length > 0 ? args[0] : "profile.csv");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.exit(1);
		}
		// the buffers' page files keep worker threads alive
		System.exit(0);
	}

	private static void run(String csvFile) throws Exception
	{
		String listing = new File(HostExample.class.getResource("program.lst").toURI()).getPath();
		// the debugger loads the program's symbols
		SymbolManager.get().getSymbolPackage(new String[] { listing }, null);

		DataModel model = new DataModel();
		CodeCoveragePCBasedCounting coverage = new CodeCoveragePCBasedCounting();
		coverage.setOutFilePaths(listing);
		VirtualBuffer[] coverageBuffers = new VirtualBuffer[4];
		for (int i = 0; i < coverageBuffers.length; i++)
		{
			coverageBuffers[i] = new VirtualBuffer();
			coverage.connectOutput(i, coverageBuffers[i]);
		}
		TraceProfilerPreprocessor profiler = new TraceProfilerPreprocessor();
		profiler.setOutFilesPaths(listing);
		TraceProfilerBuffer profile = new TraceProfilerBuffer();
		profile.setReportStyle(TraceProfilerBuffer.EReportStyle.FuncProfileFlat.name());
		profiler.connectOutput(0, profile);
		profiler.connectOutput(1, new VirtualBuffer());
		profiler.connectOutput(2, new VirtualBuffer());
		model.addSource(coverage);
		model.addSource(profiler);

		ChannelDescriptor channel = new ChannelDescriptor("PC trace");
		channel.addField("Cycle", LongInt.class);
		channel.addField("Delta Cycles", ULong.class);
		channel.addField("Program Address", UInteger.class);
		channel.addField("Start Address", UInteger.class);
		channel.addField("End Address", UInteger.class);
		channel.addField("Function", Label.class);
		channel.addField("Filename", Label.class);
		channel.addField("Trace Status", Label.class);
		channel.addField("Disassembly", Label.class);
		IDataProcessor.IInput[] inputs = { coverage, profiler };
		for (IDataProcessor.IInput input : inputs)
		{
			input.reset();
			input.configure(channel);
		}
		for (int i = 0; i < TRACE.length; i++)
		{
			Object[] function = functionAt(TRACE[i]);
			for (IDataProcessor.IInput input : inputs)
			{
				input.processInput(new IDataField[] { new LongInt(100 + 10 * i), new ULong(10), new UInteger(TRACE[i]),
					new UInteger((Integer) function[1]), new UInteger((Integer) function[2]), new Label((String) function[0]),
					new Label((String) function[3]), new Label(""), new Label("") });
			}
		}
		for (IDataProcessor.IInput input : inputs)
			input.processDiscontinuity("end of trace");

		System.out.println("Function coverage:");
		print(coverageBuffers[1], "Function", "Instrs Covered Count", "Total Instrs", "Instrs Covered");
		System.out.println("Flat profile:");
		print(profile, "Function", "Calls", "Excl Total", "Incl Total");
		CSVUtil.writeCsv(null, csvFile, null, null, false, null, 0, -1, profile);
		System.out.println("Profile exported to " + csvFile);
	}

	private static Object[] functionAt(int address)
	{
		for (Object[] function : FUNCTIONS)
		{
			if ((Integer) function[1] <= address && address < (Integer) function[2])
				return function;
		}
		throw new IllegalArgumentException("no function at " + address);
	}

	/**
	 * Prints the named columns of each row of the buffer, read as a view reads them.
	 */
	private static void print(IBuffer buffer, String... columns) throws Exception
	{
		DataProvider provider = new DataProvider();
		int[] fields = new int[columns.length];
		for (int c = 0; c < columns.length; c++)
			fields[c] = buffer.getFormat().findField(columns[c]);
		for (int row = 0; row < provider.getItemCount(buffer); row++)
		{
			StringBuilder line = new StringBuilder(" ");
			for (int c = 0; c < columns.length; c++)
				line.append(' ').append(columns[c]).append(' ').append(provider.getLabel(buffer, row, fields[c]));
			System.out.println(line);
		}
	}
}
