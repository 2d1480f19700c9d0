/*
 * Stand-in for the debugger's symbol manager (not available here): it loads
 * program listings (see ProgramListing) in place of the programs' ELF/DWARF and
 * keeps the packages it loaded.
 */
package com.ti.dvt.symbolmanager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.ti.dvt.ideadapter.IDECPU;

public class SymbolManager
{
	/**
	 * The listings loaded together, with their sections in the listings' order.
	 */
	private static class ListingPackage implements ISymbolPackage
	{
		private final String[] paths;
		private final ProgramListing[] listings;
		private final ArrayList<ProgramListing.Section> sections = new ArrayList<ProgramListing.Section>();
		private IDECPU cpu;

		ListingPackage(String[] paths) throws IOException
		{
			this.paths = paths;
			listings = new ProgramListing[paths.length];
			for (int i = 0; i < paths.length; i++)
			{
				listings[i] = new ProgramListing(paths[i]);
				sections.addAll(listings[i].sections);
				if (cpu == null && listings[i].cpu != null)
					cpu = new IDECPU(listings[i].cpu);
			}
		}

		@Override
		public ISymbolFile[] getSymbolFiles()
		{
			return listings;
		}

		@Override
		public IDECPU getIDECPU()
		{
			return cpu;
		}

		/**
		 * @return the first symbol of the listings that matches, or null
		 */
		private ISymbol find(Predicate<ProgramListing.ListingSymbol> match)
		{
			for (ProgramListing listing : listings)
			{
				for (ProgramListing.ListingSymbol symbol : listing.symbols)
				{
					if (match.test(symbol))
						return symbol;
				}
			}
			return null;
		}

		@Override
		public ISymbol getSymbolByName(String name)
		{
			return find(symbol -> symbol.getSymbolName().equals(name));
		}

		@Override
		public ISymbol getFunctionSymbolByAddress(long address, int page, boolean exact)
		{
			return find(symbol -> symbol.holds(address));
		}

		@Override
		public int getNumSections()
		{
			return sections.size();
		}

		@Override
		public boolean isCodeSection(int section)
		{
			return sections.get(section).code;
		}

		@Override
		public long getSectionAddress(int section)
		{
			return sections.get(section).address;
		}

		@Override
		public long getSectionLoadAddress(int section)
		{
			return sections.get(section).loadAddress;
		}

		@Override
		public long getSectionLength(int section)
		{
			return sections.get(section).length;
		}
	}

	private static final SymbolManager MANAGER = new SymbolManager();
	private final ArrayList<ListingPackage> packages = new ArrayList<ListingPackage>();

	public static SymbolManager get()
	{
		return MANAGER;
	}

	/**
	 * Returns the package already loaded for those listings (or, with files
	 * null, for that CPU), else loads the listings as a new package.
	 *
	 * @return the package, or null when there is none for the CPU or a listing cannot be read
	 */
	public synchronized ISymbolPackage getSymbolPackage(String[] files, IDECPU cpu)
	{
		String[] paths = files == null ? null : Arrays.stream(files).map(String::trim).toArray(String[]::new);
		for (ListingPackage symbolPackage : packages)
		{
			if (paths != null ? Arrays.equals(paths, symbolPackage.paths)
					: cpu != null && symbolPackage.cpu != null && cpu.getCPU().equals(symbolPackage.cpu.getCPU()))
				return symbolPackage;
		}
		if (paths == null)
			return null;
		try
		{
			ListingPackage symbolPackage = new ListingPackage(paths);
			packages.add(symbolPackage);
			return symbolPackage;
		}
		catch (IOException e)
		{
			Logger.getLogger(SymbolManager.class.getName()).log(Level.WARNING, "Loading " + Arrays.toString(paths) + " failed.", e);
			return null;
		}
	}

	/**
	 * @return every package loaded
	 */
	public synchronized ISymbolPackage[] getSymbolPackages()
	{
		return packages.toArray(new ISymbolPackage[0]);
	}
}
