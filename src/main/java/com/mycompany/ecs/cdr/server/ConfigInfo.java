/*
 * Holds the settings and running counters of one named database configuration: primary and active
 * flags, a reset time, success and failure counts, a properties file name, and a table of DBInfo
 * entries keyed by an integer database code. Counter updates go through synchronized methods so
 * several threads can change them on the same instance without losing counts.
 */
package com.mycompany.ecs.cdr.server;

import java.io.Serializable;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Class representing a connection configuration.
 */
public class ConfigInfo implements Serializable{
	private static Logger logger = Logger.getLogger(ConfigInfo.class);
	
	private String configName = null;
	private boolean primary = false;
	private boolean active = false;
	private int resetTime = 0;
	private int successCount = 0;
	private int failedCount = 0;
	private String propsFile = null; 
	// Hastable containing DBInfo objects for every
	// database in this current configuration
	private Hashtable<Integer, DBInfo> dbInfoList = null;

	

	/**
	 * Constructor
	 */
	public ConfigInfo(){
		  
		  this.primary = false;
		  this.active = false;
		  this.resetTime = 0;
		  this.successCount = 0;
		  this.failedCount = 0;
		  this.propsFile = null;
		  this.dbInfoList = new Hashtable<Integer, DBInfo>();
	}
	
    /**
     * Returns null when no DBInfo has been added under dbEnum.
     */
    public DBInfo getdBInfo(int dbEnum){	
    	DBInfo dbObj = null;
    	
    	Integer enumInt = new Integer(dbEnum);
    	
    	if(dbInfoList != null)
    		dbObj = dbInfoList.get(enumInt);
    	
    	return dbObj;
    }

    
	
	/**
	 * A second call with the same dbEnum replaces the earlier entry, and Hashtable rejects a null
	 * dbObj with a NullPointerException.
	 */
	public void addDBInfo(DBInfo dbObj, int dbEnum){
		Integer enumInt = new Integer(dbEnum);
				
		dbInfoList.put(enumInt, dbObj);
	}

	public int getResetTime() {
		return resetTime;
	}

	/**
	 * The time arrives as text and is parsed here, so a non-numeric string throws
	 * NumberFormatException and leaves the previous value in place.
	 */
	public void setResetTime(String rst) {
		if(logger.isDebugEnabled()) logger.debug("Reset time:"+this.resetTime);
		this.resetTime = Integer.parseInt(rst);
	}

	

	public int getFailedCount() {
		return failedCount;
	}

	public synchronized void setFailedCount(int failedCount) {
		this.failedCount = failedCount;
	}
	
	/**
	 * failedCount++ is a read-modify-write, and synchronizing on this instance keeps two
	 * concurrent increments from collapsing into one.
	 */
	public synchronized void incrementFailedCount() {
		this.failedCount++;
	}


	public int getSuccessCount() {
		return successCount;
	}

	public synchronized void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}
	
	public synchronized void incrementSuccessCount() {
		this.successCount++;
	}


	public static Logger getLogger() {
		return logger;
	}

	public static void setLogger(Logger logger) {
		ConfigInfo.logger = logger;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
		if(logger.isDebugEnabled()) logger.debug("Active is:"+this.active);
	}

	public boolean isPrimary() {
		return primary;
	}

	/*
	 * Decide if this data source is the one of the primary
	 * or secondary choices assigned to the application.
	 */
	public void setPrimary(boolean primary) {
		this.primary = primary;
		if(logger.isDebugEnabled()) logger.debug("Primary is:"+this.primary);
	}

	public String getPropsFile() {
		return propsFile;
	}

	public void setPropsFile(String propsFile) {
		this.propsFile = propsFile;
	}

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	

}
