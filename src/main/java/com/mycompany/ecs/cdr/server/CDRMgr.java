package com.mycompany.ecs.cdr.server;

import com.mycompany.ecs.cdr.CDR;
import com.mycompany.ecs.cdr.CDRUtils;
import com.mycompany.ecs.cdr.client.CDRClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * This class is responsible for processing CDR records from a local file 
 * and inserting them through a CDRClient. 
 */
public class CDRMgr extends Thread{
	
	private static Logger logger = Logger.getLogger(CDRMgr.class);
    private String  cdrFile = null;
    private String  cdrTempFile = null;  
    private CDRClient handler = null;

    
	/**
	 * File names are read once here, so changes to DBProxyKeys after construction do not reach
	 * this instance.
	 */
	public CDRMgr(){
       // Read CDR data file names from the
       // property class.
    	cdrFile = DBProxyKeys.DB_DATA_FILE;
    	cdrTempFile = DBProxyKeys.DB_DATA_FILE_TEMP;
    	handler = new CDRClient();
    	handler.setDBDataFile(DBProxyKeys.DB_DATA_FILE);
    	handler.setDBConfigFile(DBProxyKeys.DB_CONFIG_FILE);
		
	}

		 

	/**
	 * Reads the given file line by line and inserts every CDR it contains.
	 * Lines that cannot be inserted are written back through the FileWriter.
	 */
	public void sendDataToServer(File dataFile){
 
		FileInputStream in = null;
		BufferedReader br = null;
		String strLine = null;
		
		try {
			// Initalize handler; without it every line is written back through the FileWriter
			boolean ready = handler.initialise();
			// A failed initialise does not stop the pass: every line then fails the ready check
			// below and is written back, so no line read from the file is dropped.
			if( ready == false) {
				logger.error("Could not initalize CDRClient! Check database configuration! Writing the lines back..");
			}
			
			FileWriter writer = FileWriter.getInstance();

			// Open cdr input file
			in = new FileInputStream(dataFile);

			// Wrap the stream in a reader
			br = new BufferedReader(new InputStreamReader(in));
			
			// Read File Line By Line
	        while ((strLine = br.readLine()) != null)   {

	        	if( logger.isDebugEnabled() ) logger.debug("Processing:"+strLine);
		
        		try{
		 			// Get a CDR object from the input string
		 			CDR transObject = CDRUtils.stringToCDR(strLine);
		 			
		 			// An unparseable line is handled like a failed insert and written back
		 			// unchanged.
		 			if( transObject == null) {
		 				throw new Exception("Could not insert cdr: "+strLine);
		 			}
		 			
		 			//	 Use CDR handler request method to insert CDR into the 
		 			// database. A return true status means that the transaction
		 			// has completed successfully
		 			if(ready && handler.insertCDR(transObject) == true){
		 				if( logger.isDebugEnabled() ) 
		 					logger.debug(transObject.getTransId() + ":Successfully inserted CDR: "+transObject.toString());
		 			}else{
		 				throw new Exception("Could not insert cdr: "+strLine);
		 			}
	        			
	        	}catch(Exception e){
	        		// Catching per line keeps one bad record from ending the rest of the file.
	        		logger.error("Error: "+e.getMessage());
	        		// Write CDR to file
	        		writer.writeToFile(strLine);
	        	}
	        }

		}catch (Exception e) { // Catch exception if any
		  logger.error("Exception:Cannot insert cdr:"+e.getMessage()); 
		  return;
		  
		}finally {
			// Dispose all the resources after 
			// using them.
			try{
				if(br != null) br.close();
			}catch(Exception e){}
			try{
				if(in != null) in.close();
			}catch(Exception e){}
		}		
	}
	
	/**
	 * Returns false only when the rename fails; a missing data file or an undeletable old temp
	 * file both count as nothing to do and return true.
	 */
	public boolean processFile(){
		
		// declare CDR input file
		File fl = new File(cdrFile);
		File flt = new File(cdrTempFile);

		// the cdr file has to exist
		if(fl.exists() == false){
			if( logger.isDebugEnabled() ) logger.debug("No CDR file to process:"+cdrFile);
			return true;
		}
			
		int ntries = 0;
		// An old temporary file has to be removed first
		if(flt.exists() && flt.delete() == false){
			if( logger.isDebugEnabled() ) logger.debug("Cannot delete old file:"+cdrTempFile);
			return true;
		}
		flt = new File(cdrTempFile);
			
		// Create a temp file in an atomic operation
		if(!fl.renameTo(flt)){
			logger.error("Cannot rename file from:"+cdrFile+":to:"+cdrTempFile);
			return false;
		}
		else{
		    //Renamed confirmed; send DB data to server
			sendDataToServer(flt);
		}
		
		return true;
		
	}
	
	/* 
	 * Thread explicit run method
	 */
	public void run() {
     
		try{
		  // Continuous threads have to run until the
		  // termination of the parent application.
		  for(;;){

			  //dump all data from memory to file
			  FileWriter.getInstance().dumpAllDataToFile();
			  
			  // The return value is ignored; a failed rename is simply retried on the next cycle.
			  processFile();
			  
			  
			  // Sleep a constant time defined in the property file
			  Thread.sleep(DBProxyKeys.CDR_SLEEP);
		  }
				
		}catch(Exception e){

			// Any exception, including an interrupt during sleep, ends the loop and with it this
			// thread.
			StackTraceElement trace[] = e.getStackTrace();
			if(trace != null){
				for(int i = 0; i < trace.length; i++){	
					logger.error(trace[i]);
				}
			}
			
			// Terminate thread
			return;
		}
	}

}
