package com.ti.dvt.datamodel.core.virtualbuffer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Responsibilities:
 * -Limit resources used by pagefile
 * -Once limits are exceeded, follow up with request for GC.
 * -Unlimitedly deletes files in its list to delete
 */


public class PagefileService
{
    
    private final static long SIZE_1MB = 1024*1024;
    private final static long SIZE_1GB = 1024*SIZE_1MB;
    
    public final static long GC_THRESHOLD = SIZE_1MB * 32; // 32MB threshold
    /**
     * With 1 MB pages, the limit is 128 pages.
     */
    public final static long TOTAL_SIZE_LIMIT_OPEN_PAGEFILES = SIZE_1MB*128; // 128MB total pagefiles total open
    public final static long PAGEFILE_SIZE = SIZE_1MB*1; // 1MB page files
    
    private static PagefileService singleInstance = null;    
    private final ArrayList<Pagefile> pagefiles = new ArrayList<Pagefile>();
    private final ExecutorService pagefileCloseExecutor;

    long mruTopRank;
	/**
	 * Requested bytes accumulate here across calls and reset to 0 each time a GC is triggered.
	 */
	private static int expectedTotalBytesToBeFreed = 0;
    private final List<File> filesToDelete = Collections.synchronizedList(new ArrayList<File>());
	CleanupThread cleanupThread = new CleanupThread();
    
    /**
     * Lazily created. The constructor starts the cleanup thread and the close executor.
     */
    synchronized public static PagefileService getDefault()
    {
        if (singleInstance == null)
        {
            singleInstance = new PagefileService();
        }
        return singleInstance;
    }

    private PagefileService()
    {
        cleanupThread.start();
        this.pagefileCloseExecutor = Executors.newSingleThreadExecutor();
    }
    
    // All operations to this should be synchronized
    synchronized public void registerPagefile(Pagefile pagefile)
    {
        pagefiles.add(pagefile);
    }
    
    synchronized public void unregisterPagefile(Pagefile pagefile)
    {
        pagefiles.remove(pagefile);
    }
    
    /**
     * Ranks strictly increase, so a later acquire always ranks above an earlier one.
     */
    synchronized public long getMruTopRank() {
        mruTopRank++;
        return mruTopRank;
    }
    
    
    
    synchronized public void doMaintenance()
    {
        // Maintenance is only done when pagefiles prepare to open.
        // Closing is deferred until the number of registered pagefiles reaches
        // the TOTAL_SIZE_LIMIT_OPEN_PAGEFILES limit.
        
        // LRU algorithm depends on iterating through complete list.
        
        if (pagefiles.size() < (TOTAL_SIZE_LIMIT_OPEN_PAGEFILES/PAGEFILE_SIZE))
        {
            return;
        }
        
        Pagefile lruPagefile = getLruPagefile();
        if (lruPagefile != null)
        {
            lruPagefile.scheduleCloseWithWriteback();
        }
    }



    /**
     * Finds the least recently used pagefile that is open and not pending close.
     *
     * @return The LRU pagefile, or null if there is none.
     */
    private Pagefile getLruPagefile()
    {
        // In the event a pagefile is held for a very long time on
        // continuous use, it would never be seen as LRU.
        
        ArrayList<Pagefile> openPagefiles = new ArrayList<Pagefile>();
        int numPagefiles = pagefiles.size();
        for (int i = 0; i < numPagefiles; i++)
        {
            Pagefile pagefile;
            try {
                pagefile = pagefiles.get(i);
            }
            catch (IndexOutOfBoundsException e) {
                // list shrank meanwhile; stop scanning
                break;
            }
            if (pagefile != null)
            {
                if (pagefile.isOpen() && !pagefile.isPendingClose())
                {
                    openPagefiles.add(pagefile);
                }
            }
        }
        
        if (openPagefiles.size() == 0)
        {
            return null;
        }
        
        // We should be getting no more than one new open per maintenace call
        // so the worst case we should be but at numOpenPageFiles + 1.
        assert(openPagefiles.size() <= ((TOTAL_SIZE_LIMIT_OPEN_PAGEFILES/PAGEFILE_SIZE)+1));
        
        Pagefile lruPagefile = openPagefiles.get(0);
        for (Pagefile pagefile : openPagefiles)
        {
            // Strict comparison keeps the earliest-listed page on equal ranks.
            if (pagefile.getMruRank() < lruPagefile.getMruRank())
            {
                lruPagefile= pagefile;
            }
        }        
        return lruPagefile;
    }
    
    public ExecutorService getPagefileCloseExecutor() {
        return this.pagefileCloseExecutor;
    }
    
    public void scheduleForDeletion(File file)
    {
        filesToDelete.add(file);
        // deleteOnExit is a last resort if the cleanup thread never succeeds.
        file.deleteOnExit();
    }
    
    public static void requestGarbageCollection()
    {
        requestGarbageCollection(GC_THRESHOLD);
    }
    
    public static void requestGarbageCollection(long expectedBytesToBeFreed)
    {
        // We first do accounting here, and only if those blow our threshold, do we actually request
        // a GC.
        expectedTotalBytesToBeFreed+=expectedBytesToBeFreed;
        // Each close requests 1 MB, so 32 closes trigger one System.gc().
        if (expectedTotalBytesToBeFreed >= GC_THRESHOLD)
        {
            expectedTotalBytesToBeFreed = 0;
            
            for (int i = 0; i < 1; i++)
            {
    	       System.gc();
            }            
        }
    }

	class CleanupThread extends Thread {

		boolean done = false;
		
		public void run() {
			
			while (!done) {
				// Files still present are retried on later passes, five seconds apart, until
				// deletion succeeds.
				for (int i = 0; i < filesToDelete.size(); i++) {		
					File file = filesToDelete.get(i);
					if (!file.exists()) {
						filesToDelete.remove(i);
					}
					else {
						boolean success = file.delete();
						if (success) {
							filesToDelete.remove(i);
						}
					}
				}
				
				try {
					sleep(1000*5);
				} catch (InterruptedException e) {
					// done
				}							
			}			
		}
		
	}

    
}
