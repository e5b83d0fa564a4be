package com.mycompany.ecs.cdr.server;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Manage database connection reset times.
 *
 * 
 *
 */
public final class DBResetMgr extends Thread {

	private static Logger logger = Logger.getLogger(DBResetMgr.class);


	//Default number of millis for this thread to sleep before checking the DB Status
	private long napTime = 0;
	
	private long lastResetTime = 0;

	/** Hour of day at which the prod db is reset */
	private int prodResetTime = 0;
	
	/** Hour of day at which the test db is reset */
	private int testResetTime = 0;

	/** Queue used to send reset requests to the DB monitor */
	private LinkedList<PoolInfo> dbMonitorQueue = null;

	
	/**
	 * Constructor
	 */
	public DBResetMgr (LinkedList<PoolInfo> dbMonitorQueue, int prodResetTime, int testResetTime ) {

		// Stored at construction, so a later initialize call does not change napTime; run does not
		// read napTime and sleeps on DB_SLEEP_CONFIG_INTERVAL instead.
		this.napTime = DBProxyKeys.DB_MAX_SLEEP;
		this.dbMonitorQueue = dbMonitorQueue;
		this.prodResetTime = prodResetTime;
		this.testResetTime = testResetTime;
		// Starting from now means the first reset request waits at least DB_MAX_SLEEP_CONFIG, 23
		// hours by default.
		this.lastResetTime = System.currentTimeMillis();
		
		
	}

	/**
	 * Handle reset time
	 */
	public long getLastResetTime( ) {
		return this.lastResetTime ;
	}

	/**
	 * Handle reset time
	 */
	public void setLastResetTime( long lastResetTime ) {
		this.lastResetTime = lastResetTime ;
	}

	/**
	 * Handle nap time
	 */
	public long getNapTime( ) {
		return this.napTime ;
	}

	/**
	 * Handle nap time
	 */
	public void setNapTime( long napTime ) {
		this.napTime = napTime ;
	}
	
	/**
	 * Handle reset time
	 */
	public int getProdResetTime( ) {
		return this.prodResetTime ;
	}

	/**
	 * Handle reset time
	 */
	public void setProdResetTime( int prodResetTime ) {
		this.prodResetTime = prodResetTime ;
	}

	/**
	 * Handle reset time
	 */
	public int getTestResetTime( ) {
		return this.testResetTime ;
	}

	/**
	 * Handle reset time
	 */
	public void setTestResetTime( int testResetTime ) {
		this.testResetTime = testResetTime ;
	}
	
	
	/**
	 * Get the current hour of the day (0-23)
	 */
	protected int getCurrentHour() {
		// Uses the default time zone; "H" yields 0 to 23, so parseInt always gets one or two
		// digits.
		Date today = Calendar.getInstance().getTime();        
		return Integer.parseInt(new SimpleDateFormat( "H" ).format(today));
	}

	/**
	 * Queue a reset request for the DB monitor
	 * @param  PoolInfo 	pi
	 */
	private void sendToResponseQueue(  PoolInfo pi ) {

		// Callers wait on the same list, so notify must be called while holding its monitor.
		synchronized (dbMonitorQueue) {

			dbMonitorQueue.addLast( pi );

			//signal request is ready
			dbMonitorQueue.notify();

		}
	}

	
	/**
	 * Periodically request pool resets at the configured hours - runs on seperate thread 
	 */
	public void run() {

		try {

			while (true) {

				//check if enough time has elapsed to connection request
				if ((System.currentTimeMillis() - lastResetTime) >= DBProxyKeys.DB_MAX_SLEEP_CONFIG) {

					// lastResetTime is set when a request is queued, so the next one waits for the
					// interval again.
					int currentHour = getCurrentHour();
					
					//check if should reset prod connection
					if ((currentHour >= getProdResetTime()) && (currentHour <= getProdResetTime() + 1)) {
						
						sendToResponseQueue( new PoolInfo( DBProxyKeys.POOL_PROD , true ) );
						setLastResetTime(System.currentTimeMillis());
						
						if (logger.isDebugEnabled())
							logger.debug("Requesting Production reset at hour:" + currentHour);
						
						
					}
					
					//check if should reset test connection
					if ((currentHour >= getTestResetTime()) && (currentHour <= getTestResetTime() + 1)) {
					
						sendToResponseQueue( new PoolInfo( DBProxyKeys.POOL_TEST , true ) );
						setLastResetTime(System.currentTimeMillis());
						
						if (logger.isDebugEnabled())
							logger.debug("Requesting Test reset at hour:" + currentHour);
						
						
					}

				}
					
				// The check repeats every DB_SLEEP_CONFIG_INTERVAL, 30 minutes by default.
				Thread.sleep(DBProxyKeys.DB_SLEEP_CONFIG_INTERVAL);
					
			} //end while

		} catch (Exception e) {

			// Any exception, including interruption of the sleep, ends the thread permanently
			// after logging; no further resets are queued.
			logger.error("Error: " +  e.getMessage());
			StackTraceElement[] stack = e.getStackTrace();
			if (stack != null) {
				for(int intCtr =0;  intCtr < stack.length; intCtr++) {
					logger.error(stack[intCtr]);
				}
			}

		}
	}

}
