package com.ti.dvt.datamodel.core.virtualbuffer;

import com.ti.dvt.datamodel.ui.Logger;
import com.ti.dvt.util.logging.DvtLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

/**
 * 
 * A class that represents a page of MappedByteBuffer memory mapping
 * to an associated backing file.  Code using Pagefile acquires a lock
 * as so before using methods "getRandomAccessFile" and "getMappedByteBuffer"
 * to access corresponding MappedByteBuffer backing store.  When finished
 * with that access releaseAccessLock() should be called to allow potential
 * close of the file associated with the Pagefile
 * 
 * Note, once delete is called, assume the Pagefile is 
 * no longer usable.
 */
public class Pagefile {

    /**
     * Every Pagefile registers with the shared service when constructed. It is unregistered only
     * when its file is deleted.
     */
    private final PagefileService pagefileService = PagefileService.getDefault();
    
    /*Member Variables*/
    private MappedByteBuffer  mappedByteBuffer;
    private RandomAccessFile  randomAccessFile;
    private final File        file;
    private boolean           open            = false;
    private final ReentrantLock lock          = new ReentrantLock();
    /**
     * Number of holders between acquireAccessLock and releaseAccessLock. A scheduled close is
     * abandoned while it is above zero.
     */
    private int               accessCount;
    /**
     * Larger means more recently acquired. The service closes the open page with the smallest
     * rank.
     */
    private long              mruRank         = 0;

    
    /**
     * Constructor
     * 
     * @param pageFilePath
     */
    public Pagefile(File pageFilePath) {

        this.file = pageFilePath;
        
        pagefileService.registerPagefile(this);
    }

    public void acquireAccessLock()
    {
        lock.lock();
        try
        {
            // The count rises under the same lock the close task takes, so a queued close sees
            // this holder and leaves the file open.
            accessCount++;
            if (!open)
            {
                // Maintenance runs before this page opens, so it cannot choose this page. If open
                // fails, the buffer stays null for this holder.
                pagefileService.doMaintenance();
                open();
            }
            mruRank = pagefileService.getMruTopRank(); // We rank this pagefile as MRU.
        } finally
        {
            lock.unlock();
        }
    }
    
    public void releaseAccessLock()
    {
        lock.lock();
        try
        {
            // Releasing never closes the file. Closing happens only through
            // scheduleCloseWithWriteback.
            accessCount--;
        } 
        finally
        {
            lock.unlock();
        }
  
    }
    
    private void open()
    {
        try
        {
            randomAccessFile = new RandomAccessFile(file, "rw");
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
            Logger.error("", e);
            return;
        }

        FileChannel fileChannel = randomAccessFile.getChannel();
        
        /* The map call may fail when system resources are low.  We catch that, request GC
         * and retry the mapping until the timeout is reached.
         */
        boolean success = false;
        
        // Retries every second for up to 120 seconds. An interrupt is swallowed and the time still
        // counts.
        int sleep = 1000;
        int totalSleep = 0;
        int timeOut = 120000;
        while (!success && (totalSleep < timeOut))
        {
            try
            {
                this.mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, PagefileService.PAGEFILE_SIZE);
                success = true;
            }
            catch (IOException e)
            {
                DvtLog.getLogger().log(Level.INFO,"Mapping failed: " + e.getMessage() + ". Doing GC and trying again...");
                // 32 MB reaches GC_THRESHOLD alone, so every failed map triggers System.gc().
                PagefileService.requestGarbageCollection(PagefileService.PAGEFILE_SIZE*32);
                try
                {                
                    totalSleep += sleep;
                    Thread.sleep(sleep);
                }
                catch (InterruptedException e1)
                {
                }
            }
        }
        if (success)
        {                
            open = true;
        }
        else
        {                
            DvtLog.getLogger().log(Level.SEVERE,"Mapping still failed after " + timeOut + "ms of garbage collection!");
            closeFile();
        }
    }
    
    public void scheduleCloseWithWriteback()
    {
        // Set before queueing so the LRU scan does not pick this page again while the close is
        // pending.
        pendingClose = true;
        // We schedule a writeback request on the close executor.  The actual
        // file close/writeback that results depends on whether the file is still
        // open and there are no outstanding accessers of the file.
        // Afterwards a GC is requested; it does not guarantee any objects will be returned.
        pagefileService.getPagefileCloseExecutor().execute(new Runnable()
        {
            public void run()
            {
                lock.lock();
                try {
                    // Rechecked under the lock, because the page may have been reacquired or
                    // closed since it was queued.
                    if (!open || (accessCount > 0))
                    {
                        // If there are outstanding accessers, we want to leave this file
                        // open, and it may be chosen to close again
                        pendingClose = false;
                        return;
                    }
                    
                    open = false;
                    // Writes mapped changes to the file before the channel closes. The mapping
                    // itself is released only when the buffer is collected, hence the GC request.
                    mappedByteBuffer.force();
                    closeFile();
                }
                finally {
                    lock.unlock();
                }
                PagefileService.requestGarbageCollection(PagefileService.PAGEFILE_SIZE);
            }            
        });
    }
    
    
	/**
	 * Deletes the backing physical file.
	 */
	void delete() {
        // Deletion skips force, so unwritten mapped contents are discarded.
        lock.lock();
        try
        {
            if (open)
            {
                closeFile();
                open = false;
            }
            deleteFile();
        }
        finally
        {
            lock.unlock();
        }
    }

    private void closeFile()
    {
        // Null mappedByteBuffer next; nothing should ever be holding onto a
        // copy of this buffer after access lock is released.
        try
        {
            randomAccessFile.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        randomAccessFile = null;
        mappedByteBuffer = null;
        // Clearing the flag lets the page be chosen for closing again after it reopens.
        pendingClose = false;
    }

    private void deleteFile()
    {
        pagefileService.unregisterPagefile(this);
        
        // Deletion can fail while a mapping is still live, so the file is queued for the cleanup
        // thread to retry.
        boolean success = file.delete();
        if (!success)
        {
            // Try again later
            pagefileService.scheduleForDeletion(file);
        }
    }
    

    public MappedByteBuffer getMappedByteBuffer()
    {
        return mappedByteBuffer;
    }
    
    public RandomAccessFile getRandomAccessFile()
    {
        return randomAccessFile;
    }

    public File getFile()
    {
        return file;
    }

    public boolean isOpen()
    {
        return open;
    }
    
    private boolean pendingClose = false;
    public boolean isPendingClose()
    {
        return this.pendingClose;
    }
    
    public long getMruRank()
    {
        return mruRank;
    }
    
}
