/*
 * Worker thread that sends one call record to the database proxies, with the file fallback. The
 * constructor builds the CDR at once, so bad input fails before the thread starts. run then
 * configures a new CDRClient, initialises it and inserts, tagging log lines with the call id
 * through the log4j MDC.
 */
package com.mycompany.ecs.cdr.client;

import com.mycompany.ecs.cdr.CDR;
import com.mycompany.ecs.cdr.transaction.IRecord;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public final class CDRLoader extends Thread implements Serializable
{
	
	private static final Logger logger = Logger.getLogger(CDRLoader.class);
	static String logPrefix = "CDRLoader: ";
	
	private String dbConfig = null;
	private String dbData = null;
	private CDR cdr = null;
	private String callID = null;
	
	static final long serialVersionUID = 446917050616333139L;
	
	/**
	 * A null dbConfig leaves the client's current static config path unchanged in run.
	 */
	public CDRLoader(IRecord info, String dbConfig) throws Exception
	{
		callID = info.getCallID();
		
		cdr = new CDR(info);
		
		if(dbConfig != null)
		{
			this.dbConfig = dbConfig;
		}
	}
	
	@Override
	public void run() 
	{
		boolean success = false;
		// Removed again in the finally block, so the tag covers only this thread's work.
		MDC.put("callID", callID);
		
		CDRClient client = null;
		
		try
		{
			
			client = new CDRClient();
			
			if(dbConfig != null)
			{
				logger.trace("Setting db config to " + dbConfig);
				client.setDBConfigFile(dbConfig);
			}
			else
			{
				logger.trace("dbConfig is null");
			}
			
			if(dbData != null)
			{
				client.setDBDataFile(dbData);
			}
			
			client.setTimeout(5000);
			
			if(client.initialise())
			{
				logger.info("DBHandler initialized, inserting..");
				success = client.insertCDR(cdr);
				logger.trace("success: " + success);
			}
			else
			{
				logger.error("DBHandler has not been initialized");
				// The message-less exception only routes the failure to the logging catch below;
				// success stays false.
				throw new Exception();
			}
		
		}
		catch(Exception ex)
		{
			logger.error("Exception inserting CDR: " + ex.getMessage());

			StackTraceElement[] ste = ex.getStackTrace();
			
			if(ste != null)
			{
				for(int i = 0; i < ste.length; ++i )
					logger.error(ste[i]);
			}
			
		}
		catch(Error err)
		{
			// Errors are caught as well, so the thread logs them and ends normally.
			logger.error("ERROR inserting CDR: " + err.getMessage());

			StackTraceElement[] ste = err.getStackTrace();
			
			if(ste != null)
			{
				for(int i = 0; i < ste.length; ++i )
					logger.error(ste[i]);
			}
			
		}
		finally
		{
			logger.info("CDR thread done. Insert: " + success);
			
			MDC.remove("callID");
		}
		
	}

	public void setDbConfig(String dbConfig)
	{
		logger.trace("setDbConfig: dbConfig came as " + dbConfig);
		
		if(dbConfig != null)
		{
			this.dbConfig = dbConfig;
		}
	}
	
	public String getDbConfig()
	{
		return this.dbConfig;
	}

	/**
	 * Null is ignored, so a set path cannot be cleared; it must be set before start for run to see
	 * it.
	 */
	public void setDbData(String dbData)
	{
		logger.trace("setDbData: dbData came as " + dbData);
		
		if(dbData != null)
		{
			this.dbData = dbData;
		}
	}
	
	public String getDbData()
	{
		return this.dbData;
	}
	
}
