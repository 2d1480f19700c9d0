package com.ti.dvt.datamodel.core.virtualbuffer;

import com.ti.dvt.datamodel.core.DataModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provides a virtual memory-mapped buffer backed by multiple pages.
 * <p/>
 * If asked to allocate a block of space that goes beyond the current size of the current
 * pagefile, a new Pagefile is created.  Requested blocks of space are guaranteed to not
 * cross page boundaries.
 * 
 */
public class MultiPagefileBuffer {

    /**
     * Thrown when a single allocation is larger than one page and so can never fit inside a page.
     */
    public static class MultiPagefileBufferException extends RuntimeException {

        public MultiPagefileBufferException() {
            super();
        }

        public MultiPagefileBufferException(String s) {
            super(s);
        }
    }

    /**
     * Thrown when an attempt is made to access a Pagefile
     * that's has been cleared from this MultiPagefileBuffer. 
     */
    public static class PagefileClearedException extends RuntimeException {
        public PagefileClearedException() {
        }

        public PagefileClearedException(String message) {
            super(message);
        }
    }    
    
    /**
     * Entry k covers global bytes k * pagefileSize up to (k + 1) * pagefileSize - 1. totalSize is
     * always the list size times pagefileSize.
     */
    private final ArrayList<Pagefile> pagefiles = new ArrayList<Pagefile>();
    private final long pagefileSize = PagefileService.PAGEFILE_SIZE;
    private long totalSize = 0;


    // add another page when memory is increased
    private synchronized void addPagefile() throws FileNotFoundException, IOException {

        File pageFilePath = null;
        
        File tempDir = new File(DataModel.getTempDir());
        if (tempDir.exists())
        {
            // createTempFile adds a unique part to the name. Suffixes can repeat after clear
            // resets the list without causing collisions.
            pageFilePath = File.createTempFile("vbf", ".pgf" + pagefiles.size(), tempDir);
        }
        else
        {
            pageFilePath = File.createTempFile("vbf", ".pgf" + pagefiles.size());
        }
	    
        pageFilePath.deleteOnExit();
        Pagefile pagefile = new Pagefile(pageFilePath);

        pagefiles.add(pagefile);
        totalSize += pagefileSize;
    }

    /** 
     * Computes local index into a pagefile for a global index.  Local index always
     * starts at 0 regardless of where in the multi-pagefile buffer the page starts.
     * Note that the global index must be coming from allocateBlock(), or an exception
     * can be thrown due to pagefileIndex being out of range. 
     * 
     * @param globalIndex This index should come from allocateBlock.
     * @return Local index into a pagefile buffer for that of this global index.
     */
    public int getLocalIndex(long globalIndex) {
        // With 1 MB pages (1,048,576 bytes), global 2,100,000 is page 2, local 2,100,000 -
        // 2,097,152 = 2,848. For a non-negative index the result is below the page size, so the
        // cast does not throw.
        return castToInt(globalIndex % pagefileSize);
    }

    /** 
     * Get pageFile
     * @param globalIndex This index should come from allocateBlock
     *   
     * @return pageFile
     */
    public synchronized Pagefile getPagefile(long globalIndex)
    {
        // Only an index past the current page count is detected. After clear and regrowth, an old
        // index resolves to whatever new page now sits at that position.
        long pagefileIndex = globalIndex / pagefileSize;
        
        try
        {
            return pagefiles.get((int) pagefileIndex);
        }
        catch (IndexOutOfBoundsException iobe)
        {
            // Pagefile was purged from our list due to a "clear".
            throw new PagefileClearedException(); 
        }
        
    }

    /**
     * Allocates a contiguous amount of memory, and returns a global index pointer to the 
     * start of that block of allocated memory.
     * <p/>
     * Requests that would cause the block of memory to cross page boundaries are re-allocated so
     * they don't cross page boundaries.
     * 
     *
     * @param startGlobalIndex Index pointer to begin searching for allocated space from.  Typically
     * the endIndex of the last allocated block.
     * @param allocationSize Size of desired contiguous block of memory (in bytes)
     * @return globalIndex to allocated block. (actual location of buffer record writes)
     * 
     */
    public long allocateBlock(long startGlobalIndex, int allocationSize) throws FileNotFoundException, IOException {

        // check last global index in this page/buffer
        long lastIndexInLastPageBuffer = ((startGlobalIndex / pagefileSize) + 1) * pagefileSize - 1;

        // check for end global index in this virtual buffer (if this virtual buffer happened to be the last one)
        long endIndex = startGlobalIndex + allocationSize - 1;

        // Check to see if we are crossing page boundaries.  If we are, the block is moved to
        // the first position of a new page.
        long allocateSpaceAtGlobalIndex;

        // Example with 1 MB pages: start 1,048,000 and size 1,000 end at 1,048,999, past
        // 1,048,575. The block moves to 1,048,576, the first byte of the next page.
        if (endIndex > lastIndexInLastPageBuffer) {
            allocateSpaceAtGlobalIndex = lastIndexInLastPageBuffer + 1;
        } else {
            allocateSpaceAtGlobalIndex = startGlobalIndex;
        }

        // Check to see if we need to expand our virtual buffer to accomodate the requested block size
        long maxIndexOfRequest = allocateSpaceAtGlobalIndex + allocationSize;

        // maxIndexOfRequest is one past the block's last byte.
        if (maxIndexOfRequest > totalSize) // We need to grow the virtual buffer
        {
            // Check to be sure that the requested size of buffer isn't greater than what we
            // claim we'll create.
            if (allocationSize > pagefileSize) {
                throw new MultiPagefileBufferException(
                        "MultiPagefileBuffer allocation size request of " + allocationSize + "exceeds pagefile size (" + pagefileSize + ")");
            }

            // The +1 covers a partial page. When the shortfall is an exact multiple of the page
            // size, one page more than needed is added.
            long numNewPages = ((maxIndexOfRequest - totalSize) / pagefileSize) + 1;

            for (int i = 0; i < numNewPages; i++) {
                addPagefile();
            }
        }
        return allocateSpaceAtGlobalIndex;
    }

    /**
     * Clears all Pagefiles held by this MultiPagefileBuffer.  The actual Pagefile clearing
     * is performed on a separate thread as blocking during pagefile delete can hold things
     * up.
     */
    synchronized void clear()
    {
        // Nothing to delete. The size is still reset so the buffer starts over.
        if (pagefiles.isEmpty())
        {
            // If ArrayList is empty, this buffer was either created and never used or has
            // been cleared previously.  Either way, we can reset the totalSize to zero and 
            // just return.
            totalSize = 0;
            return;
        }
                
        /* 
         * Clone our pagefiles Arraylist and then clear the original to keep any further calls
         * to this buffer from being halted by blocking requests in pagefile deletion taking
         * place.  
         */
        @SuppressWarnings("unchecked")
        final ArrayList<Pagefile> pagefiles_clone = (ArrayList<Pagefile>) pagefiles.clone();
        pagefiles.clear();
        
        totalSize = 0;
        
        // A new single-thread executor is created per clear. shutdown lets its thread end once the
        // task finishes.
        ExecutorService clearExecutor = Executors.newSingleThreadExecutor();
        clearExecutor.execute(new Runnable()
        {
            public void run()
            {
                for (Pagefile pagefile : pagefiles_clone)
                {
                    pagefile.delete();
                }
                pagefiles_clone.clear();
                PagefileService.requestGarbageCollection();
            }            
        });
        // the executor's thread ends once the task is done
        clearExecutor.shutdown();
    }

    public void dispose() {
        clear();
    }

    /**
     * Convenience method, used to safely cast a long to an int.  If long won't fit in an int, then an 
     * ArithmeticException is thrown.
     * 
     * @param n long to cast down to int.
     * @return The casted long.
     */
    private int castToInt(long n)
    {
        // Values outside the int range throw instead of being truncated.
        if (n < Integer.MIN_VALUE || n > Integer.MAX_VALUE)
        {
            throw new ArithmeticException("Value is out of range");
        }
        return (int) n;
    }

}
