/*
 * Part of the stand-ins for the debugger's symbol manager and disassembler (not
 * available here): where the real components read a loaded program's ELF/DWARF,
 * these read one plain-text program listing, parsed here for all of them.
 *
 * One entry a line, '#' starts a comment (but in an insn row's TEXT), numbers
 * are decimal or 0x-hex:
 *   cpu NAME                                  the CPU it is loaded on (optional)
 *   section NAME ADDRESS LENGTH code|data [LOAD_ADDRESS]
 *   function NAME FILE START END [library]    END exclusive
 *   line FILE LINE ADDRESS [COLUMN]           belongs to the function holding ADDRESS
 *   symbol NAME ADDRESS                       a data symbol
 *   insn ADDRESS SIZE TEXT...                 one instruction and its disassembly
 */
package com.ti.dvt.symbolmanager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

public class ProgramListing implements ISymbolFile
{
	/**
	 * A section row.
	 */
	static class Section
	{
		long address;
		long length;
		boolean code;
		long loadAddress;
	}

	/**
	 * An insn row.
	 */
	public static class Instruction
	{
		public final int size;
		public final String text;

		Instruction(int size, String text)
		{
			this.size = size;
			this.text = text;
		}
	}

	/**
	 * A function or symbol row.
	 */
	static class ListingSymbol implements ISymbol
	{
		private final String name;
		private final boolean function;
		private final long start;
		private final long end;
		private final boolean library;
		private ISymbol.FunctionLineInfo[] lines = new ISymbol.FunctionLineInfo[0];

		ListingSymbol(String name, boolean function, long start, long end, boolean library)
		{
			this.name = name;
			this.function = function;
			this.start = start;
			this.end = end;
			this.library = library;
		}

		boolean holds(long address)
		{
			return function && address >= start && address < end;
		}

		@Override
		public String getSymbolName()
		{
			return name;
		}

		@Override
		public String getFullSignature()
		{
			return name;
		}

		@Override
		public boolean isFunction()
		{
			return function;
		}

		@Override
		public boolean isLibrary()
		{
			return library;
		}

		@Override
		public boolean isInlined()
		{
			return false;
		}

		@Override
		public boolean isTrampoline()
		{
			return false;
		}

		@Override
		public long getAbsoluteValue()
		{
			return start;
		}

		@Override
		public void getLexicalScopes(long[] startAddress, long[] endAddress)
		{
			startAddress[0] = start;
			endAddress[0] = end;
		}

		@Override
		public ISymbol.FunctionLineInfo[] getFunctionLineInfo()
		{
			return lines;
		}

		@Override
		public ISymbol.FunctionLineInfo getFunctionLineInfoNearAddress(long address)
		{
			ISymbol.FunctionLineInfo near = null;
			for (ISymbol.FunctionLineInfo line : lines)
			{
				if (line.getLineAddress() <= address)
					near = line;
			}
			return near;
		}
	}

	private final String path;
	String cpu;
	final ArrayList<Section> sections = new ArrayList<Section>();
	final ArrayList<ListingSymbol> symbols = new ArrayList<ListingSymbol>();
	private final TreeMap<Long, Instruction> instructions = new TreeMap<Long, Instruction>();

	/**
	 * Reads the listing at path.
	 *
	 * @throws IOException when it cannot be read or a row is not understood
	 */
	public ProgramListing(String path) throws IOException
	{
		this.path = path;
		ArrayList<ISymbol.FunctionLineInfo> lines = new ArrayList<ISymbol.FunctionLineInfo>();
		List<String> rows = Files.readAllLines(Paths.get(path));
		for (int n = 0; n < rows.size(); n++)
		{
			try
			{
				readRow(rows.get(n).trim(), lines);
			}
			catch (RuntimeException e)
			{
				throw new IOException(path + ":" + (n + 1) + ": " + e.getMessage(), e);
			}
		}
		lines.sort(Comparator.comparingLong(ISymbol.FunctionLineInfo::getLineAddress));
		for (ListingSymbol symbol : symbols)
		{
			symbol.lines = lines.stream().filter(line -> symbol.holds(line.getLineAddress()))
					.toArray(ISymbol.FunctionLineInfo[]::new);
		}
	}

	private void readRow(String row, ArrayList<ISymbol.FunctionLineInfo> lines)
	{
		String[] f = row.split("\\s+", 4);
		if (f[0].equals("insn"))
		{
			instructions.put(number(f[1]), new Instruction((int) number(f[2]), f.length > 3 ? f[3] : ""));
			return;
		}
		int comment = row.indexOf('#');
		if (comment >= 0)
			row = row.substring(0, comment).trim();
		if (row.isEmpty())
			return;
		f = row.split("\\s+");
		switch (f[0])
		{
		case "cpu":
			cpu = f[1];
			break;
		case "section":
			Section section = new Section();
			section.address = number(f[2]);
			section.length = number(f[3]);
			section.code = f[4].equals("code");
			section.loadAddress = f.length > 5 ? number(f[5]) : section.address;
			sections.add(section);
			break;
		case "function":
			symbols.add(new ListingSymbol(f[1], true, number(f[3]), number(f[4]), f.length > 5 && f[5].equals("library")));
			break;
		case "line":
			lines.add(new ISymbol.FunctionLineInfo(f[1], number(f[2]), number(f[3]), f.length > 4 ? number(f[4]) : 0));
			break;
		case "symbol":
			symbols.add(new ListingSymbol(f[1], false, number(f[2]), -1, false));
			break;
		default:
			throw new IllegalArgumentException("unknown entry " + f[0]);
		}
	}

	private static long number(String text)
	{
		if (text.startsWith("0x") || text.startsWith("0X"))
			return Long.parseLong(text.substring(2), 16);
		return Long.parseLong(text);
	}

	/**
	 * @return the insn rows by address
	 */
	public TreeMap<Long, Instruction> getInstructions()
	{
		return instructions;
	}

	@Override
	public String getSymbolFileName()
	{
		return path;
	}

	@Override
	public int getNumberSymbols()
	{
		return symbols.size();
	}

	@Override
	public ISymbol getSymbolByIndex(int index)
	{
		return symbols.get(index);
	}
}
