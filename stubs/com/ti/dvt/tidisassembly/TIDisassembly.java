/*
 * Stand-in for the debugger's disassembler TIDisassembly (not available here):
 * it reads the insn rows of a program listing (see
 * com.ti.dvt.symbolmanager.ProgramListing) instead of decoding the program.
 */
package com.ti.dvt.tidisassembly;

import java.io.IOException;
import java.util.TreeMap;

import com.ti.dvt.symbolmanager.ISymbolFile;
import com.ti.dvt.symbolmanager.ProgramListing;

public class TIDisassembly
{
	private TreeMap<Long, ProgramListing.Instruction> instructions = new TreeMap<Long, ProgramListing.Instruction>();
	private int minOpCodeSize = 1;

	/**
	 * Reads the instructions of the listing at fileName. The listing gives each
	 * instruction's size and text, so the CPU family, sub-family and revision
	 * are not needed.
	 *
	 * @return null, or the error when the listing cannot be read
	 */
	public String disassemblyOpen(String fileName, ISymbolFile symbolFile, int family, int subFamily, int revision)
	{
		try
		{
			instructions = new ProgramListing(fileName).getInstructions();
			minOpCodeSize = instructions.values().stream().mapToInt(insn -> insn.size).min().orElse(1);
			return null;
		}
		catch (IOException e)
		{
			disassemblyClose();
			return "Cannot disassemble " + fileName + ": " + e.getMessage();
		}
	}

	/**
	 * Forgets the instructions read.
	 */
	public void disassemblyClose()
	{
		instructions = new TreeMap<Long, ProgramListing.Instruction>();
		minOpCodeSize = 1;
	}

	/**
	 * @return the size in bytes of the smallest instruction (1 when none is read)
	 */
	public int getMinOpCodeSize()
	{
		return minOpCodeSize;
	}

	/**
	 * @return the size of the instruction starting at address in minimum op-code sizes, 0 where none starts
	 */
	public int getNumOfOpCodes(long address)
	{
		ProgramListing.Instruction insn = instructions.get(address);
		return insn == null ? 0 : insn.size / minOpCodeSize;
	}

	/**
	 * The same as getNumOfOpCodes(address): the flag changes nothing for a listing.
	 */
	public int getNumOfOpCodes(long address, boolean flag)
	{
		return getNumOfOpCodes(address);
	}

	/**
	 * @return the text of the instruction starting at address, or null
	 */
	public String disassemblyAddr(long address)
	{
		ProgramListing.Instruction insn = instructions.get(address);
		return insn == null ? null : insn.text;
	}
}
