/*
 * Collects text lines in memory and appends them to the DB_DATA_FILE file in batches. getInstance
 * creates the single instance, and its private constructor also creates the static buffer and
 * counter, so getInstance must run before any write. writeToFile adds a line and, once the count
 * reaches FILE_MAXBUFFER, calls dumpAllDataToFile within the same lock. That method writes each
 * buffered line, drops the lines that were written and keeps the ones that failed.
 */
package com.mycompany.ecs.cdr.server;

import com.mycompany.ecs.cdr.CDR;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * FileWriter Class
 * This class should be a wrapper on the  writeToFile method
 */

public final  class FileWriter {
    /**
     * Logger instance.
     */
	
    private static Logger logger = Logger.getLogger(FileWriter.class);
    private static ArrayList<String> buffer;
    private static FileWriter instance = null;
    /**
     * Tracks the number of lines in buffer; after a dump it is set to the count of lines that
     * failed and stayed behind.
     */
    private static int currentSize = 0;
    
    /**
     * Constructor
     */
    private FileWriter() {
        buffer = new ArrayList<String>();
        currentSize =0 ;
    }

    public static synchronized FileWriter getInstance() {
          if (logger.isDebugEnabled()) 
              logger.debug("getInstance starts.");
          
          if (instance == null)
              instance = new FileWriter();
          
          return instance;
    }

    /**
     * Appends every buffered line to DB_DATA_FILE and removes it from the buffer; a line that
     * fails stays for the next dump. Does nothing when the buffer is empty.
     */
    public synchronized void dumpAllDataToFile()
    {
		String mName = "dumpAllDataToFile: ";

		if (logger.isDebugEnabled()) 
			logger.debug(mName + "started");

		// Returning here means an empty buffer never opens or creates the file.
		if (currentSize == 0) {
			if (logger.isDebugEnabled()) 
				logger.debug(mName + "No data to dump, "
						+ "returning");
			return;
		}

		FileOutputStream outfs = null;
		PrintWriter logOut = null;
        String dstring = null;

		try { 
			File outputFile = new File(DBProxyKeys.DB_DATA_FILE); 
			if (logger.isDebugEnabled()) 
				logger.debug(mName + "writing to " + outputFile);

			// The true flag opens the file in append mode, so earlier dumps are kept.
			outfs = new FileOutputStream(outputFile, true);
			logOut = new PrintWriter(outfs);
			
			Iterator<String> itr = buffer.iterator();
			while (itr.hasNext()) {
			    try {
			    	dstring = itr.next();
					logOut.println(dstring);
					logOut.flush();
					// PrintWriter does not throw on I/O errors, so checkError is the only sign of
					// failure; the throw skips itr.remove and keeps the line.
					if (logOut.checkError())
						throw new IOException("write failed");
					if (logger.isDebugEnabled()) 
						logger.debug(mName + "written data is: " 
		    				+ dstring);
			        // Each line is removed once it is written. Lines that fail are logged and kept.
			        itr.remove();
			    } catch (Exception ex) {
			    	logger.error(mName + "Error writing data: " 
			    			+ dstring + "; err: "+ ex.getMessage());
			    }
			}
			// Recounting from the buffer keeps failed lines in the count: with 10 lines and 2
			// failures, currentSize becomes 2.
			currentSize = buffer.size();
		} catch (IOException e) {
			logger.error(mName + "IOError writing to file: " 
					+ e.getMessage());
			StackTraceElement[] elements = e.getStackTrace();
    		if (elements != null)
    			for (int i = 0; i < elements.length; i++)
        			logger.error(elements[i]);
		} catch (Exception e) {
			logger.error(mName + "Error writing to file: " 
					+ e.getMessage());
			StackTraceElement[] elements = e.getStackTrace();
    		if (elements != null)
    			for (int i = 0; i < elements.length; i++)
        			logger.error(elements[i]);
		} finally {
			try
			{
				if (outfs != null)
					outfs.close();
				if (logOut != null)
					logOut.close();
			}
			catch ( Exception ee)
			{
			   logger.error(mName + "Error closing file resources: " 
				+ee.getMessage());
			}
	    }
    }

    public synchronized void writeToFile(String dString) 
    {
		try {
 			buffer.add(dString);
			currentSize++;
			// If lines keep failing, the count stays at or above the limit, so every later call
			// retries the dump.
			if (currentSize >= DBProxyKeys.FILE_MAXBUFFER)
	    		dumpAllDataToFile();
		} catch (Exception e) {
			logger.error("writeToFile: Error writing CDR string: " + e.getMessage());
		}
    }

    public void writeToFile(CDR cObj)
    {
		try { 
			// A null cObj throws here, and the catch below logs it.
			writeToFile(cObj.toString());
		}catch (Exception fe) {
			logger.error("writeToFile: Error writing CDR: " + fe.getMessage());
		}
    }
}
