/*
 * Runs as a consumer thread that takes PoolInfo results off a shared linked list and turns them
 * into total, success and failure counts for the production configuration and three databases. The
 * counts and connection flags live in a static map of ConfigState entries keyed by four fixed
 * names, which the constructor fills, so the static lookups find nothing before one DBMonitor is
 * built. After each result the thread checks whether the whole configuration or a single database
 * pool needs a reset. When one does, it flags that entry as in progress and starts a
 * ResetConnectionPool thread for it. Other threads can change connection flags and reset flags
 * through the static setters.
 */
package com.mycompany.ecs.cdr.server;

import com.mycompany.ecs.pool.ConnectionPoolManager;

import java.util.Hashtable;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Monitor thread that processes pool requests from the queue.
 *
 * <p>Keeps success and failure counts for the production configuration and
 * each database, and starts a connection pool reset when one is required.
 *
 */
public final class DBMonitor extends Thread {

    private static Logger logger = Logger.getLogger(DBMonitor.class);
    /**
     * These are the keys of the four entries in the shared map, and they are also passed to
     * ResetConnectionPool to name what it resets.
     */
    public static final String prodCfgState = "prodCfg";
    public static final String prodDBState1 = "prodDB1Cfg";
    public static final String prodDBState2 = "prodDB2Cfg";
    public static final String prodDBState3 = "prodDB3Cfg";
    /**
     * Shared by every instance and by the static methods, so each constructor call replaces all
     * four entries. Hashtable synchronizes single get and put calls only, not the read-then-set
     * updates made on an entry.
     */
    private static Hashtable<String, ConfigState> list = new Hashtable<String, ConfigState>();
    private LinkedList<PoolInfo> requestQueue = null;
    /**
     * Holds the request most recently taken from the queue; only run writes and reads it.
     */
    private PoolInfo request = null;

    /*
    * Landing pad to get input information into this thread
    */
    public DBMonitor(LinkedList<PoolInfo> requestQueue, ConnectionPoolManager cpm) {
        // The queue's monitor is the lock that run waits on.
        this.requestQueue = requestQueue;
        // add all config names to the list.
        list.put(DBMonitor.prodCfgState, new ConfigState(DBMonitor.prodCfgState, true)); // prod config connection valid.
        // The production config entry always starts as up, while each database entry takes its
        // starting state from the pool manager's current validity check.
        list.put(DBMonitor.prodDBState1, new ConfigState(DBMonitor.prodDBState1, cpm.isConnectionValid(DBProxyKeys.DB_PRIMARY)));
        list.put(DBMonitor.prodDBState2, new ConfigState(DBMonitor.prodDBState2, cpm.isConnectionValid(DBProxyKeys.DB_SECONDARY)));
        list.put(DBMonitor.prodDBState3, new ConfigState(DBMonitor.prodDBState3, cpm.isConnectionValid(DBProxyKeys.DB_TERTIARY)));
    }

    /**
     * Set the connection state of a specified configuration.
     */
    public static synchronized void setConnectionState(String key, boolean isValid) {
	   if (logger.isDebugEnabled()) {
	       logger.debug("setConnectionState()");
	   }
	   // Unknown keys are ignored. This method holds the DBMonitor class lock, but setResetFlag
	   // and isDbUp do not take it.
	   ConfigState state = list.get(key);
	   if (state == null) {
	       return;
	   }
	   state.setConnectionUp(isValid);
    }

    /**
     * Zeroes all three counters of all four entries and restarts every reset clock, so the
     * elapsed-time checks measure from now. run calls this right after starting a full config
     * reset.
     */
    private void resetAllProdCounters() {
	   if (logger.isDebugEnabled()) {
	       logger.debug("resetAllProdCounters()");
	   }
        ConfigState state = list.get(DBMonitor.prodCfgState);
        state.setCount(0);
        state.setFailCount(0);
        state.setSuccCount(0);
	   state.setLastResetTime(System.currentTimeMillis());
        state = list.get(DBMonitor.prodDBState1);
        state.setCount(0);
        state.setFailCount(0);
        state.setSuccCount(0);
	   state.setLastResetTime(System.currentTimeMillis());
        state = list.get(DBMonitor.prodDBState2);
        state.setCount(0);
        state.setFailCount(0);
        state.setSuccCount(0);
	   state.setLastResetTime(System.currentTimeMillis());
        state = list.get(DBMonitor.prodDBState3);
        state.setCount(0);
        state.setFailCount(0);
        state.setSuccCount(0);
	   state.setLastResetTime(System.currentTimeMillis());
    }

    /**
     * Count is the window size that isResetRequired compares with its maximum. Unknown keys are
     * ignored.
     */
    private void incrementCountList(String key) {
	   ConfigState  state = list.get(key);
	   if (state == null) {
	       return;
	   }

        state.setCount( state.getCount() + 1);
	   if (logger.isDebugEnabled()) {
	       logger.debug("incrementCountList: name:" + key + " count:" + state.getCount());
	   }
    }

    private void incrementSuccCountList(String key) {
	   ConfigState  state = list.get(key);
	   if (state == null) {
	       return;
	   }

        state.setSuccCount(state.getSuccCount() + 1);
	   if (logger.isDebugEnabled()) {
	       logger.debug("incrementSuccCountList: name:" + key + " count:" + state.getSuccCount());
	   }
    }
	
    private void incrementFailCountList(String key) {
	   ConfigState  state = list.get(key);
    	   if (state == null) {
	    	return;
	   }
        state.setFailCount(state.getFailCount() + 1);
	   if (logger.isDebugEnabled()) {
            logger.debug("incrementFailCountList: name:" + key + " count:" + state.getFailCount());
	   }
    }

    /**
     * Only the production config entry is updated, whatever name the request carries. It gets one
     * success or one failure and one more in its count.
     */
    private void updateConfig(PoolInfo pi) {
	   if (pi == null) {
            return;
	   }
	   if (pi.getCfgName() == null) {
            return;
	   }
        if (logger.isDebugEnabled()) {
            logger.debug("updateConfig: config:" +pi.getCfgName());
        }

        String key = null;
	   key = DBMonitor.prodCfgState;
	   if (pi.getResult() == DBProxyKeys.POOL_SUCC) {
			incrementSuccCountList(key);
	   } else {
			incrementFailCountList(key);
	   }
	   incrementCountList(key);
    }

    /**
     * A dbNum of 0, or any number other than the three known ones, leaves every counter unchanged.
     * Otherwise both the database entry and the production config entry get one more count and one
     * more success or failure, so the config entry totals the results of all databases.
     */
    private void updateDB(PoolInfo pi) {
	   if (pi == null) {
            return;
	   }
	   if (pi.getDbNum() == 0) {
            return;
	   }

        String key = null;
        if (logger.isDebugEnabled()) {
            logger.debug("updateDB: db:" +pi.getDbNum());
        }

	   if (pi.getDbNum() == DBProxyKeys.DB_PRIMARY) {
            key = DBMonitor.prodDBState1;
	   } else if (pi.getDbNum() == DBProxyKeys.DB_SECONDARY) {
            key = DBMonitor.prodDBState2;
	   } else if (pi.getDbNum() == DBProxyKeys.DB_TERTIARY) {
            key = DBMonitor.prodDBState3;
	   } else {
            return;
	   }

	   incrementCountList(DBMonitor.prodCfgState);

	   if (pi.getResult() == DBProxyKeys.POOL_SUCC) {
			incrementSuccCountList(key);
			incrementSuccCountList(DBMonitor.prodCfgState);
	   } else {
			incrementFailCountList(key);
			incrementFailCountList(DBMonitor.prodCfgState);
	   }
	   incrementCountList(key);
    }

    /**
     * Returns the stored connection flag for one of the three known database numbers. Any other
     * number, or a missing entry, gives false.
     */
    public static boolean isDbUp(int dbNum) {
	   String key = null;
	   ConfigState state = null;
	   boolean retVal = false;
	   if (dbNum == DBProxyKeys.DB_PRIMARY) {
            key = DBMonitor.prodDBState1;
	   } else if (dbNum == DBProxyKeys.DB_SECONDARY) {
            key = DBMonitor.prodDBState2;
	   } else if (dbNum == DBProxyKeys.DB_TERTIARY) {
            key = DBMonitor.prodDBState3;
	   }

	   if (key == null) {
		return retVal;
	   }

	   state = list.get(key);
	   if (state == null) {
		return retVal;
	   }

	   retVal = state.isConnectionUp();
	   return retVal;
    }

    /**
     * Returns false while a config reset is in progress. It returns true in two cases: the config
     * connection is down and at least DB_MAX_SLEEP_CONN milliseconds have passed since its last
     * reset, or the connection is up but all three database entries are down. On true the config
     * counters are zeroed and the clock is restarted, so a down connection with last reset T
     * triggers again only once now minus T reaches the interval anew.
     */
    private boolean isConfigResetRequired(boolean forced) {
	   String key = null;
	   ConfigState state = null;
	   boolean retVal = false;
	   key = DBMonitor.prodCfgState;

	   state = list.get(key);
	   if (state == null) {
		return retVal;
	   }

	   // reset in progress, so dont check.
	   if (state.isResetInProgress()) {
		return false;
	   }

	   if (logger.isDebugEnabled()) {
            logger.debug("isConfigResetRequired: name:" + key);
	   }

	   // connection has been down for at least the minimum sleep time since the last reset.
	   if (!state.isConnectionUp() && 
			((System.currentTimeMillis() - state.getLastResetTime()) >= DBProxyKeys.DB_MAX_SLEEP_CONN)) {
         if (logger.isDebugEnabled()) {
            logger.debug("isConfigResetRequired - connection needs to be reset: name:" + key);
         }
		retVal = true;
	   }

	   // connection is up, but needs a reset when all databases are down.
	   else if (state.isConnectionUp()) {
		// Any single database still up is enough to return false here, and the config counters are
		// left untouched.
		if (list.get(DBMonitor.prodDBState1).isConnectionUp()) {
			return false;
		}
		if (list.get(DBMonitor.prodDBState2).isConnectionUp()) {
			return false;
		}
		if (list.get(DBMonitor.prodDBState3).isConnectionUp()) {
			return false;
		}
        	if (logger.isDebugEnabled()) {
           		logger.debug("isConfigResetRequired - prod config needs to be reset - All db down: name:" + key);
        	}
		retVal = true;
	   }
	   if (retVal) {
		state.setLastResetTime(System.currentTimeMillis());
		state.setCount(0);
        	state.setFailCount(0);
        	state.setSuccCount(0);
	   }
          return retVal;
    }

    /**
     * Returns false while this entry's reset is in progress. It returns true when the connection
     * is down and DB_MAX_SLEEP_CONN has elapsed since the last reset, or when it is up and a full
     * window holds strictly more failures than successes. For example, with maxDbCount 10, a
     * window of 6 failures and 4 successes gives true, while 5 and 5 gives false.
     */
    private boolean isResetRequired(String key, int maxDbCount) {
	   ConfigState state = null;
	   boolean retVal = false;

	   state = list.get(key);
	   if (state == null) {
		return retVal;
	   }

	   // reset in progress, so dont check.
	   if (state.isResetInProgress()) {
		return false;
	   }

	   if (logger.isDebugEnabled()) {
            logger.debug("isResetRequired: name:" + key + 
						" maxdBCount:" + maxDbCount +
						" dbCount:" + state.getCount() +
						" dBFailcount:" + state.getFailCount()
						);
	   }

	   // connection has been down for at least the minimum sleep time since the last reset.
	   if (!state.isConnectionUp() && 
			((System.currentTimeMillis() - state.getLastResetTime()) >= DBProxyKeys.DB_MAX_SLEEP_CONN)) {
         if (logger.isDebugEnabled()) {
            logger.debug("isResetRequired - connection needs to be reset: name:" + key);
         }
		retVal = true;
	   }

	   // connection is up, but more failures than successes over the count window.
	   else if (state.isConnectionUp() && (state.getCount() >= maxDbCount) && 
		(state.getFailCount() > state.getSuccCount())) {
		retVal = true;
		if (logger.isDebugEnabled()) {
			logger.debug("Need to reset pool :" + key);
		}
	   }
	   if (retVal) {
		state.setLastResetTime(System.currentTimeMillis());
		state.setCount(0);
        	state.setFailCount(0);
        	state.setSuccCount(0);
	   } else if (state.getCount() >= maxDbCount) {
		state.setCount(0);
        	state.setFailCount(0);
        	state.setSuccCount(0);
	   }
          return retVal;
    }

	/**
	 * While the flag is true, both reset checks return false for this entry. Unknown keys are
	 * ignored, and no lock is taken.
	 */
	public static void setResetFlag(String key, boolean f) {
	   ConfigState state = list.get(key);
	   if (state == null) {
		return;
	   }
	   state.setResetInProgress(f);
	}

    /**
     * Loops forever: it waits on the queue's monitor until the queue holds a request and removes
     * the first one while still holding the lock. It then processes the request outside the lock,
     * so producers are not blocked during counter updates and reset checks. InterruptedException
     * is swallowed and the wait resumes, so interrupting this thread does not end it.
     */
    public void run() {
        while (true) {
            synchronized (requestQueue) {
                while (requestQueue.isEmpty()) {
                    try {
					  if (logger.isDebugEnabled()) {
		 				  logger.debug("Waiting on Request Queue.");
					  }
                        requestQueue.wait();
                    } catch (InterruptedException e) { }
                }
                request = requestQueue.removeFirst();
            }

            try {
                // LinkedList accepts null elements, and a null one is simply skipped.
                if (request == null) {
                    continue;
                }
		    	  if (logger.isDebugEnabled()) {
                    logger.debug("Processing request:" + request.toString());
		    	  }
		    	  // An explicit config reset is skipped when the active production config name
		    	  // equals the primary one, ignoring case. Otherwise it flags the reset, starts a
		    	  // ResetConnectionPool thread with database number 0 and zeroes all counters.
		    	  // Either way the request adds to no counter.
		    	  if (request.isResetCfgRequest()) {
					if (DatabaseCfg.getActiveProdCfg().compareToIgnoreCase(DatabaseCfg.getPrimaryProdCfg()) == 0) {
					  // this is primary prod config file, no reset allowed.
					  continue;
					} else {
		  				if (logger.isDebugEnabled()) {
						  logger.debug("Time to reset config :" + DBMonitor.prodCfgState);
						}
						// The flag is set before the thread starts, so isConfigResetRequired
						// returns false and no second config reset starts while this one runs.
						setResetFlag(DBMonitor.prodCfgState, true);
						new Thread(new ResetConnectionPool(DBMonitor.prodCfgState, true, 0)).start();
						resetAllProdCounters();
					}
					continue;
		    	  }
		    	  if (request.getCfgName() != null) {
				  updateConfig(request);
		    	  } else {
				  updateDB(request);
		    	  }

			  // A config reset takes precedence: it zeroes all counters and skips the database
			  // checks for this request. The primary is checked only when no config reset is
			  // needed. The secondary and tertiary checks run whatever the primary check returns,
			  // so one request can start up to three database reset threads. Each isResetRequired
			  // call may clear its window, so each check runs once per request.
			  if (isConfigResetRequired(true)) {
					if (logger.isDebugEnabled()) {
		   				logger.debug("Resetting config :" + DBMonitor.prodCfgState);
					}
					setResetFlag(DBMonitor.prodCfgState, true);
					new Thread(new ResetConnectionPool(DBMonitor.prodCfgState, true, 0)).start();
					resetAllProdCounters();
					continue;
		    	  } else if (isResetRequired(DBMonitor.prodDBState1, DBProxyKeys.DB_COUNT_MAX)) {
					if (logger.isDebugEnabled()) {
		   				logger.debug("Resetting dB :" + DBMonitor.prodDBState1);
					}
					setResetFlag(DBMonitor.prodDBState1, true);
					new Thread(new ResetConnectionPool(DBMonitor.prodDBState1, true, DBProxyKeys.DB_PRIMARY)).start();
		        }
		        if (isResetRequired(DBMonitor.prodDBState2, DBProxyKeys.DB_COUNT_MAX)) {
					if (logger.isDebugEnabled()) {
		   				logger.debug("Resetting dB :" + DBMonitor.prodDBState2);
					}
					setResetFlag(DBMonitor.prodDBState2, true);
					new Thread(new ResetConnectionPool(DBMonitor.prodDBState2, true, DBProxyKeys.DB_SECONDARY)).start();
		        }
		        if (isResetRequired(DBMonitor.prodDBState3, DBProxyKeys.DB_COUNT_MAX)) {
					if (logger.isDebugEnabled()) {
		   				logger.debug("Resetting dB :" + DBMonitor.prodDBState3);
					}
					setResetFlag(DBMonitor.prodDBState3, true);
					new Thread(new ResetConnectionPool(DBMonitor.prodDBState3, true, DBProxyKeys.DB_TERTIARY)).start();
		    	  }
           } catch (Exception e) { 
                logger.error("An exception has occurred:" + e.getMessage() + e.getStackTrace());
		    }
        }
    }
}
