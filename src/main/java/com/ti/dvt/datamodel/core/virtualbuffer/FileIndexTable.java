package com.ti.dvt.datamodel.core.virtualbuffer;

import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.ui.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An IndexTable implementation that uses file storage for small memory footprint and completely random access
 * within the table.
 */
class FileIndexTable implements IndexTable
{
	/** Size of a long (Java primitive) value in number of bytes */
	private static final int LONG_BYTE_SIZE = 8;

	/** Number of streams for accessing binary index table file. */
	private static final int NUM_INPUT_STREAMS = 10;
	
	/** Index of the default input stream that is always open. */
	private static final int DEFAULT_STREAM = 0;

	/**
	 * Each entry is one 8-byte big-endian long, so entry n starts at byte n * 8.
	 */
	private File indexFile;

	private DataOutputStream dataOutputStream;

	/**
	 * Slot 0 is opened by create and stays open until delete. Other slots are opened lazily by
	 * get, and a null slot means not open.
	 */
	private FileIndexInputStream[] dataInputStream = new FileIndexInputStream[NUM_INPUT_STREAMS];
	
	/** The index of the next input stream that is not open. */
	private int nextUnopenedInputStream = 0;

	/**
	 * Counts only successful writes, so it equals the number of longs handed to the output stream.
	 */
	private AtomicInteger entries = new AtomicInteger(0);

	/**
	 * add takes lockAdd and get takes lockGet. clear takes lockAdd and then lockGet, and any other
	 * code holding both must use the same order.
	 */
	private ReentrantLock lockAdd = new ReentrantLock();
	private ReentrantLock lockGet = new ReentrantLock();

	/**
	 * Creates an index table instance.
	 * @throws IOException
	 * 		If file creation fails.
	 */
	public FileIndexTable() throws IOException
	{
	    create();
	}

	private void create() throws IOException
	{
	    // create using File.createTempFile
	    File tempDir = new File(DataModel.getTempDir());
        if (tempDir.exists())
        {
            indexFile = File.createTempFile("vbf", ".idx", tempDir);
        }
        else
        {
            // Falls back to the system temp directory when the configured directory does not
            // exist.
            indexFile = File.createTempFile("vbf", ".idx");
        }
		indexFile.deleteOnExit();

		// Writes are buffered, so entries counted by add may not be readable yet. get flushes
		// after a short skip or an EOF.
		BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(indexFile));
		dataOutputStream = new DataOutputStream(bufferedOutputStream);

		// open the default stream
		openInputStream(DEFAULT_STREAM);
	}

	/**
	 * The new stream starts at byte 0. Afterwards nextUnopenedInputStream is the first null slot,
	 * or -1 once all 10 are open.
	 */
	private void openInputStream(int i) throws FileNotFoundException
	{
		BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(indexFile));
		dataInputStream[i] = new FileIndexInputStream(bufferedInputStream);
		
		boolean found = false;
		for (int j = 0; j < dataInputStream.length; j++)
		{
		    if (dataInputStream[j] == null)
		    {
		        // we found an array element that is null, so it is not open
	            nextUnopenedInputStream = j;
	            found = true;
	            break;
		    }
		}
		
		if (!found)
		{
		    nextUnopenedInputStream = -1;
		}
	}

	@Override
	public void delete()
	{
		try
		{
            // Closing the output stream flushes it. All slots are then nulled, so get must not run
            // until create reopens slot 0.
            dataOutputStream.close();
            // close and null each input stream
            for (int j = 0; j < dataInputStream.length; j++) {
                if (dataInputStream[j] != null)
                {
                    dataInputStream[j].close();
                }
                dataInputStream[j] = null;
            }
            
            nextUnopenedInputStream = DEFAULT_STREAM;
		}
		catch (IOException e)
		{
			Logger.warn("Closing FileIndexTable failed.", e);
		}
		finally
		{
			// The file is removed whether or not closing failed. If removal fails, it is left for
			// JVM exit.
			if (!indexFile.delete())
			{
				indexFile.deleteOnExit();
			}
		}
	}

	@Override
	public void clear() throws Exception {
		lockAdd.lock();

		try {
			lockGet.lock();

			try {
				// The old file is closed and removed before a fresh one is created. The count is
				// reset only after the new file exists.
				delete();
				create();
				this.entries.set(0);
			} finally {
				lockGet.unlock();
			}
		} finally {
			lockAdd.unlock();
		}
	}

	@Override
	public int entries()
	{
		return entries.get();
	}

	@Override
	public void add(long recordPosition)
	{
		lockAdd.lock();

		try {
			if (write(recordPosition)) {
				entries.incrementAndGet();
			}
		} finally {
			lockAdd.unlock();
		}
	}

	/**
	 * Returns -1 when the table is empty or a read fails.
	 */
	@Override
	public long get(int recordIndex)
	{
		lockGet.lock();

		try {
    		int size = entries();
    		if (size == 0)
    		{
    			return -1;
    		}
    
    		long recordPosition = -1;
    		boolean sequential = false;
    		int streamIndex = -1;
    		int forwardDiff = Integer.MAX_VALUE;
    		int forwardStreamIndex = -1;
    		int backwardDiff = Integer.MIN_VALUE;
    		int backwardStreamIndex = -1;
    		int diff = 0;
    		
            // step 0: if one of the streams already has that index
            // in cache, return that index
    		for (int i = 0; i < dataInputStream.length; i++)
            {
                // Slot 0 is tested by index because it is always open while the table exists.
                if (i == DEFAULT_STREAM || dataInputStream[i] != null)
                {
                    if (recordIndex == dataInputStream[i].getLastRecordIndex())
                    {
                        return dataInputStream[i].getLastRecordPosition();
                    }
                }
            }

    		// step 1: find the best stream
    		for (int i = 0; i < dataInputStream.length; i++)
    		{
    			if (i == DEFAULT_STREAM || dataInputStream[i] != null)
    			{
    				// A fresh stream has last index -1, so a request for 0 gives diff 1 and reads
    				// without skipping. With last index 5, requesting 9 gives diff 4, which makes
    				// it a forward candidate.
    				diff = recordIndex - dataInputStream[i].getLastRecordIndex();
    				if (diff == 1)
    				{
        				// step 1.a: see if one of the streams is in sequence
    					streamIndex = i;
    					sequential = true;
    					break;
    				}
    				else if (diff > 0 && diff < forwardDiff)
    				{
    				    // find the stream with smallest non-zero positive difference
    					forwardDiff = diff;
    					forwardStreamIndex = i;
    					sequential = false;
    				}
    				else if (diff <= 0 && diff > backwardDiff)
    				{
                        // find the stream with largest non-positive difference
    				    backwardDiff = diff;
    				    backwardStreamIndex = i;
                        sequential = false;
    				}
    			}
    		}
    		if (!sequential)
    		{
	            // step 2: if non-sequential, there is still a stream that can be efficiently used,
        		// OR if non-sequential, there is no stream available
    			try
        		{
	        	    long bytesToSkip = 0;
	        	    // An unopened slot is preferred over a forward candidate, so up to 10 streams
	        	    // open before any is reused.
	        	    if (nextUnopenedInputStream > -1)
	        	    {
	        	        // an available stream was not assigned to a thread used to read index values
	        	        streamIndex = nextUnopenedInputStream;
	        	        openInputStream(streamIndex);
	        			// The long cast keeps the product from overflowing int once recordIndex
	        			// reaches 268,435,456.
	        			bytesToSkip = recordIndex * (long) LONG_BYTE_SIZE;
	        	    }
	        	    else if (forwardStreamIndex != -1)
	        	    {
    	        	    // stream is already open
                        streamIndex = forwardStreamIndex;
	        	        // number of bytes to skip is the difference (minus one),
	        		    // times the number of bytes in each record
        		        bytesToSkip = (forwardDiff - 1) * (long) LONG_BYTE_SIZE;
	        	    }
	        	    else if (backwardStreamIndex != -1)
	        	    {
	        	        streamIndex = backwardStreamIndex;
    	                // requested record index is before the position open stream is at now
    	                // so close and re-open the stream
	        	        dataInputStream[streamIndex].close();
    	        	    openInputStream(streamIndex);
    	        	    // number of bytes to skip is the index of the record times
                        // the number of bytes in each record
    	        	    bytesToSkip = recordIndex * (long) LONG_BYTE_SIZE;
	        	    }
	        	    else
	        	    {
	        	        Logger.error("Illegal condition", new Throwable());
	        	    }

	        		// the stream's position is unknown until a record is read: after a failed skip,
	        		// no index matches the stream, and it is only used again once reopened
	        		dataInputStream[streamIndex].setLastRecordIndex(Integer.MAX_VALUE);
	        		long skippedBytes = dataInputStream[streamIndex].skip(bytesToSkip);
	        		// A short skip usually means the entries are still in the writer's buffer.
	        		if (bytesToSkip != skippedBytes)
        			{
	        		    // most likely cause is that the records haven't been written
	        		    // to the stream buffer yet, so we try to flush and seek again
	        			if (!flush())
	        			{
	        			    // flush failed, so we exit
	        				return -1;
	        			}

	        			// now the data should be available on the stream, so we skip again
	        			// by skipping the bytes left to be skipped
	        			long bytesLeftToSkip = bytesToSkip - skippedBytes;
	        			// The stream keeps the bytes already skipped, so the retry skips only the
	        			// remainder.
	        			long bytesSkippedOnRetry = dataInputStream[streamIndex].skip(bytesLeftToSkip);
	        			if (bytesLeftToSkip != bytesSkippedOnRetry)
	        			{
	        			    // we are having repeated difficulty in skipping to the correct position,
	        				// so we log error and exit
	        			    Logger.error("Requested " + bytesToSkip + " bytes to skip but actually skipped " + (skippedBytes
	        			    		+ bytesSkippedOnRetry) + " bytes.", new Throwable());
	        			    return -1;
	        			}
	        		}
	        	}
	        	catch (IOException e)
	        	{
	        		// reading to the stream failed, so we log error and exit
	        		Logger.error("Error skipping bytes in input stream.", e);
	        		return -1;
	        	}
    		}

    		// likewise, no index matches the stream until its read succeeds
    		dataInputStream[streamIndex].setLastRecordIndex(Integer.MAX_VALUE);

    		// invalidate record position value
    		dataInputStream[streamIndex].setLastRecordPosition(-1);
    	    try
    	    {
    	    	recordPosition = dataInputStream[streamIndex].readLong();
    	    }
    	    catch (EOFException e)
    	    {
    	    	// read index or record position beyond end of file/buffer, so flush and try again
    	    	if (flush())
    	    	{
    	    		try
    	    		{
    	    			recordPosition = dataInputStream[streamIndex].readLong();
    	    		}
	        		catch (IOException e2)
	        		{
	        			throw new IndexOutOfBoundsException();
	        		}
    	    	}
    	    	else
    	    	{
    	    		return -1;
    	    	}
    	    }
    	    catch (IOException e)
    	    {
    	    	// reading to the stream failed, so we log error and exit
    	    	Logger.error("Reading from FileIndexTable failed.", e);
    	    	return -1;
    	    }

    		// remember the index and the position, so that subsequent retrievals for the same
    	    // or sequential indexes can be handled without the skip call
    		dataInputStream[streamIndex].setLastRecordIndex(recordIndex);
    		dataInputStream[streamIndex].setLastRecordPosition(recordPosition);

    		return recordPosition;
		} finally {
			lockGet.unlock();
		}
	}

	/**
	 * Readers and writers hold different locks. This lock keeps flush, called from get, from
	 * running during write, called from add.
	 */
	ReentrantLock lockWrite = new ReentrantLock();

	/**
	 * @return True if the write was successful, false otherwise.
	 */
	private boolean write(long recordPosition)
	{
		lockWrite.lock();

		try
		{
			// DataOutputStream.writeLong writes long values to the stream in 
			// big endian byte order
			dataOutputStream.writeLong(recordPosition);
		}
		catch (IOException e)
		{
			Logger.error("Writing to FileIndexTable failed.", e);
			return false;
		}
		finally
		{
			lockWrite.unlock();
		}

		return true;
	}

	/**
	 * Ensures that all past writes and streamed are committed physically to the binary file.
	 *
	 * @return True if flush was successful, false otherwise.
	 */
	private boolean flush()
	{
		lockWrite.lock();

		try
		{
			dataOutputStream.flush();
		}
		catch (IOException e)
		{
			Logger.error("Flush failed.", e);
			return false;
		}
		finally
		{
			lockWrite.unlock();
		}

		return true;
	}
	
	/**
	 * Remembers the last index read on a stream and its position. This lets get serve repeated
	 * requests from memory and sequential requests with no skip.
	 */
	private static class FileIndexInputStream extends DataInputStream
	{
	    FileIndexInputStream(InputStream in)
        {
            super(in);
        }

	    /**
	     * -1 means the stream is at byte 0, so index 0 counts as sequential.
	     */
	    int lastRecordIndex = -1;

        /**
	     * The record position of the previous retrieval from this input stream.
	     */
	    long lastRecordPosition;

        void setLastRecordPosition(long recordPosition)
        {
            this.lastRecordPosition = recordPosition;
        }
        
        long getLastRecordPosition()
        {
            return lastRecordPosition;
        }
        
        int getLastRecordIndex()
        {
            return lastRecordIndex;
        }
        
        void setLastRecordIndex(int lastRecordIndex)
        {
            this.lastRecordIndex = lastRecordIndex;
        }
	}	
}
