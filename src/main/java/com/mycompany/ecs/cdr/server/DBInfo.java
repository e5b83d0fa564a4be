/*
 * Serializable bean describing one database: its name, number, primary and active flags, a reset
 * time parsed from text, a properties file path, and success and failure counters. The four
 * counter writers are synchronized on the instance while the counter getters are not. The primary,
 * active and reset-time setters log the value at debug level.
 */
package com.mycompany.ecs.cdr.server;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Holds information about a database and its success and failure counters.
 */
public class DBInfo implements Serializable {

    private static Logger logger = Logger.getLogger(DBInfo.class);
	private String dbName = null;
	private int dbNum = 0;
	private boolean primary = false;
	private boolean active = false;
    private int resetTime = 0;
	private int successCount = 0;
	private int failedCount = 0;
	private String propsFile = null;

     /**
      * Repeats the defaults the field initializers already give; dbNum is left at its initial 0.
      */
     public DBInfo() {
		dbName = null;
		primary = false;
		active = false;
		resetTime = 0;
		successCount = 0;
		failedCount = 0;
		propsFile = null;
     }

    public int getResetTime() {
        return resetTime;
    }

    /**
     * Parses decimal text with Integer.parseInt, so "30" gives 30, while null, empty or
     * non-numeric text throws NumberFormatException and leaves resetTime unchanged. The raw text
     * is logged before parsing, so a bad value still shows in the debug log.
     */
    public void setResetTime(String value) {
	   if (logger.isDebugEnabled()) {
        logger.debug("Reset time:"+value);
	   }
	   resetTime = Integer.parseInt(value);
    }

	public int getFailedCount() {
		return failedCount;
	}

    public synchronized void setFailedCount(int _failed) {
		failedCount = _failed;
	}

	/**
	 * Synchronized because ++ is a read followed by a write, and concurrent increments on one
	 * instance would otherwise be lost.
	 */
	public synchronized void incrementFailedCount() {
		failedCount++;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public synchronized void setSuccessCount(int value) {
		successCount = value;
	}
	public synchronized void incrementSuccessCount() {
		successCount++;
	}

    public boolean isActive() {
        return active;
    }

    public void setActive( boolean value) {
        active = value;
	   if (logger.isDebugEnabled()) {
        logger.debug("Active is:"+active);
	   }
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName( String value) {
        dbName = value;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary( boolean value) {
        primary = value;
	   if (logger.isDebugEnabled()) {
        logger.debug("Primary is:"+primary);
	   }
    }

    public int getDbNum() {
        return dbNum;
    }

    public void setDbNum( int value) {
        dbNum = value;
    }

    public String getPropsFile() {
        return propsFile;
    }

    public void setPropsFile( String value) {
        propsFile = value;
    }
}
