/*
 * Worker thread that builds the CDR inside run, unlike CDRLoader, then sends it through a
 * CDRClient with the same file fallback. load picks the builder by platform: vg in any case uses
 * the CDR constructor that takes the record. Anything else copies fields one by one, with
 * trimming, IP padding and derived call lengths. It logs under CDRLoader's logger name.
 */
package com.mycompany.ecs.cdr.client;

import com.mycompany.ecs.cdr.CDR;
import com.mycompany.ecs.cdr.CDRConstants;
import com.mycompany.ecs.cdr.CDRUtils;
import com.mycompany.ecs.cdr.transaction.IRecord;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public final class __CDRLoader_old extends Thread implements Serializable
{
	
	private static final Logger logger = Logger.getLogger(CDRLoader.class);
	static String logPrefix = "CDRLoader: ";
	
	private String dbConfig = null;
	private String dbData = null;
	private CDR cdr = null;
	private IRecord info = null;
	private String callID = null;
	
	static final long serialVersionUID = 446917050616333139L;
	
	/**
	 * Only stores the record; nothing is read from it until run calls load.
	 */
	public __CDRLoader_old(IRecord info, String dbConfig)
	{
		super();
		
		this.info = info;
		
		if(dbConfig != null)
		{
			this.dbConfig = dbConfig;
		}
	}
	
	@Override
	public void run() 
	{
		boolean success = false;
		
		try
		{
			//this should load the CDR
			load();
			
			// Each run makes its own client, but the config path it sets is a shared static value.
			CDRClient client = new CDRClient();
			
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
			
			// Five seconds, the same as the client's default.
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
	
	
	/**
	 * A null platform goes to the field-by-field builder.
	 */
	private void load() throws Exception
	{
		//determine whether info is from GVP or VG
		String platform = info.getPlatform();
		
		logger.info("platform: " + platform);
		
		if((platform != null) && (platform.equalsIgnoreCase("vg")))
		{
			logger.info("loading VG CDR");
			loadLegacy();
		}
		else
		{
			logger.info("loading GVP CDR");
			loadNextGen();
		}
	}
	
	/**
	 * Loads CDR object with reference to VG only format
	 *
	 */
	private void loadLegacy() throws Exception
	{
		if(info == null)
		{
			return;
		}
		
		cdr = new CDR(info);
	}
	
	/**
	 * Loads CDR object with reference to GVP only format
	 * 
	 */
	private void loadNextGen() throws Exception
	{
		// With no record, this returns leaving cdr null.
		if(info == null)
		{
			return;
		}
			String appserverIP = null;
			// Taken when loading starts; it is the reference for the total call length and the
			// default transfer end.
			long totalEndTime = -1L;
			
			cdr = new CDR();
			
			try
			{
				callID = info.getCallID();
			}
			catch(Exception e)
			{
				// A record that cannot give its call id gets an empty one, so logging and the CDR
				// still go ahead.
				callID = "";
			}
			
			// Only this path puts the call id in the log MDC; the vg path does not.
			MDC.put("callID", callID);
			
			try
			{
				totalEndTime = System.currentTimeMillis(); //set as soon as possible
				cdr.setTotalEndTime(totalEndTime);
			
				cdr.setCallID(callID);
				cdr.setPlatform(info.getPlatform());
			
				String tenant = info.getTenant();
				
				cdr.setTenant(tenant);
				
				String application = info.getApplication();
				
				cdr.setApplication(application);
				
				try
				{
					appserverIP = info.getAppserverIP();
					cdr.setAppserverIP(CDRUtils.padIP(appserverIP));
				}
				catch(Exception e)
				{
					logger.error("Error parsing app server ip address: " + e.getMessage());

					// When padding fails, the unpadded address is stored as is.
					cdr.setAppserverIP(appserverIP);
				}
				
				cdr.setStartTime(info.getStartTime());
				
					long endTimeBeforeXfer = info.getEndTimeBeforeXfer();
					logger.debug("got stop time before xfer from the app: " + endTimeBeforeXfer);
					
					if(endTimeBeforeXfer <= 0)	//if the app didn't set this set it to totalEndTime
					{
						endTimeBeforeXfer = cdr.getTotalEndTime();
						logger.debug("app did not set stop time before xfer, setting now equal to total_end_time: " + endTimeBeforeXfer);
					}
					
					cdr.setEndTimeBeforeXfer(endTimeBeforeXfer);
				cdr.setCLID(info.getCLID());
				cdr.setDNIS(info.getDNIS());
				cdr.setTransferNumber(info.getTransferNumber());
				
				cdr.setTesting(info.getTesting());
				cdr.setEngaged(info.getEngaged());
				cdr.setCompleted(info.getCompleted());
				cdr.setTransferred(info.getTransferred());
				cdr.setTermCode(info.getTermCode());
				
				// Both lengths use end times assigned above, so those must be set first. Example:
				// if the app gives no transfer end, it defaults to the total end time, and both
				// lengths end at the same moment.
				cdr.setCallLengthBeforeXfer(CDRUtils.calculateDuration(cdr.getStartTime(), cdr.getEndTimeBeforeXfer()));
				
				cdr.setTotalCallLength(CDRUtils.calculateDuration(info.getStartTime(), cdr.getTotalEndTime()));
				
				cdr.setFeatureField(info.getFeatureField());
				
				String asdf = info.getAsdf();
				
				if(asdf != null)
				{
					//trim asdf to the allowed length
					if(asdf.length() > CDRConstants.ASDF_LENGTH)
					{
						// Keeps the first ASDF_LENGTH characters, whereas trimParam keeps the
						// tail.
						cdr.setAsdf(asdf.substring(0, CDRConstants.ASDF_LENGTH));
					}
					else
					{
						cdr.setAsdf(asdf);
					}
				}
	
				String param0 = trimParam(info.getParam0());
				cdr.setParam0(param0);
				
				String param1 = trimParam(info.getParam1());
				cdr.setParam1(param1);
				
				String param2 = trimParam(info.getParam2());
				cdr.setParam2(param2);
				
				String param3 = trimParam(info.getParam3());
				cdr.setParam3(param3);
				
				String param4 = trimParam(info.getParam4());
				cdr.setParam4(param4);
				
				String param5 = trimParam(info.getParam5());
				cdr.setParam5(param5);
				
				String param6 = trimParam(info.getParam6());
				cdr.setParam6(param6);
				
				String param7 = trimParam(info.getParam7());
				cdr.setParam7(param7);
				
				String param8 = trimParam(info.getParam8());
				cdr.setParam8(param8);
				
				String ip = info.getGatewayIP();
				
				// A null gateway IP is only logged and leaves the field unset; a padding failure
				// stores null.
				if(ip == null)
				{
					logger.error("host is NULL");
				}
				else
				{
					try
					{
						ip = CDRUtils.padIP(ip);
					}
					catch(Exception e)
					{
						ip = null;
						logger.error("ERROR formatting host: " + e.getMessage());
					}
					
					cdr.setGatewayIP(ip);
				}
				
				cdr.setComponent(info.getComponent());
				
				cdr.setPort(info.getPort());
				
				cdr.setTrunkGroup(info.getTrunkGroup());
				
				cdr.setLangCode(info.getLangCode());
				
				try
				{
					String temp_list = info.getCallHistory();
					
					cdr.setCallHistory(temp_list);
				}
				catch(Exception e)
				{
					logger.error("Error getting call history: " + e.getMessage());
					
					cdr.setCallHistory(info.getCallHistory());
					
				}
				
				logger.info("Loaded:" + cdr.toFullString());
				
				cdr.setServiceID(info.getServiceID());
				
			}
			catch(Exception e)
			{
				// Any failure above is logged and swallowed, so run still sends a CDR holding only
				// the fields set before the error.
				logger.error("[" + callID + "]: ERROR with cdr collection: " + e.getMessage());
				//log stack trace
				StackTraceElement[] ste = e.getStackTrace();
				
				if(ste != null)
				{
					for(int i = 0; i < ste.length; ++i )
						logger.error(ste[i]);
				}
				
			}
	}
	
	/**
	 * Returns null for null input and the input itself when within MAX_PARAM_GVP. Otherwise it
	 * returns only the last MAX_PARAM_GVP characters, so a value ten characters over the limit
	 * loses its first ten.
	 */
	private String trimParam(String param)
	{
		String trimmed = null;
		
		if(param == null)
		{
			return null;
		}
		
		//trim if param is really long, keeping the last 50 characters
		int strLength = param.length();
		
		if(strLength <= CDRConstants.MAX_PARAM_GVP)
		{
			return param;
		}
		
		try
		{
			trimmed = param.substring(strLength - CDRConstants.MAX_PARAM_GVP);
		}
		catch(Exception e)
		{
			// Reached only if substring throws, and the method then returns null.
			logger.error("extractParam: error on param " + param + ": " + e.getMessage());
		}
		
		return trimmed;
	}
	
}
