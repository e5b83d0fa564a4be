package com.mycompany.ecs.cdr.server;

import org.apache.log4j.Logger;

/**
 * ResetConnectionPool Class
 * This class is run in a separate thread to reset the connection pool.
 */
public class ResetConnectionPool implements Runnable
{
	private static Logger logger = Logger.getLogger(ResetConnectionPool.class);
	private String cfgName = null;
	private boolean production = false;
	// Possible database numbers: 
	// 0: Reset all database 
	// 1: Production DB 1 only 
	// 2: Production DB 2 only 
	// 3: Production DB 3 only
	private int dbNum = 0;

	public ResetConnectionPool( String cfgName, 
			boolean production, int dbNum)
	{
		this.cfgName = cfgName;
		this.production = production;
		this.dbNum = dbNum;
	}

	public void run()
	{
		boolean resetvalue=false;
		try
		{
			// If inputs not defined then return
		    if (cfgName==null)
		    {
		        logger.error("Config name cannot be null");
			    return;
		    }
			
		    // Set the reset flag while the reset is running
		    DBMonitor.setResetFlag( cfgName, true);
	
			// Check whether reset is for all databases
			if ( dbNum == 0)  					
			{
			    if (logger.isDebugEnabled()) 
			        logger.debug("Resetting production config");

				// Set links to a known state
				DBMonitor.setConnectionState(cfgName, resetvalue); 
				//Reset the DB
				resetvalue=DatabaseCfg.resetAllProdCfg();
			    //Set the new status of links
			    DBMonitor.setConnectionState(cfgName, resetvalue); 
			    if (resetvalue) {
			        DBMonitor.setConnectionState(DBMonitor.prodDBState1, DatabaseCfg.getProdCPMInstance().isConnectionValid(DBProxyKeys.DB_PRIMARY));
			        DBMonitor.setConnectionState(DBMonitor.prodDBState2, DatabaseCfg.getProdCPMInstance().isConnectionValid(DBProxyKeys.DB_SECONDARY));
			        DBMonitor.setConnectionState(DBMonitor.prodDBState3, DatabaseCfg.getProdCPMInstance().isConnectionValid(DBProxyKeys.DB_TERTIARY));
			    }

			    if (logger.isDebugEnabled()) 
			        logger.debug("Resetting production config:"+ resetvalue);
			}
			else
			{
			    // If only a single db needs to be reset
			    if ( dbNum == DBProxyKeys.DB_PRIMARY ) 
			    {
			        if (logger.isDebugEnabled()) 
			            logger.debug("Resetting production db 1");
					// Set links to a known state
				    DBMonitor.setConnectionState(cfgName, resetvalue); 
				    //Reset the DB
				    resetvalue=DatabaseCfg.resetProdDBConn(DBProxyKeys.DB_PRIMARY);
				    //Set the new status of links
				    DBMonitor.setConnectionState(cfgName, resetvalue); 
				    if (logger.isDebugEnabled()) 
				        logger.debug("Resetting production db 1:"+ resetvalue);
			    } 
			    else if ( dbNum == DBProxyKeys.DB_SECONDARY ) 
			    {
			        if (logger.isDebugEnabled()) 
			            logger.debug("Resetting production db 2");
					// Set links to a known state
				    DBMonitor.setConnectionState(cfgName, resetvalue); 
				    //Reset the DB 
				    resetvalue=DatabaseCfg.resetProdDBConn(DBProxyKeys.DB_SECONDARY);
				    //Set the new status of links
				    DBMonitor.setConnectionState(cfgName, resetvalue);

				    if (logger.isDebugEnabled()) 
				        logger.debug("Resetting production db 2:"+ resetvalue);
				}
				else if ( dbNum == DBProxyKeys.DB_TERTIARY ) 
                {
                    if (logger.isDebugEnabled()) 
                        logger.debug("Resetting production db 3");
                    // Set links to a known state
                    DBMonitor.setConnectionState(cfgName, resetvalue); 
                    //Reset the DB 
                    resetvalue=DatabaseCfg.resetProdDBConn(DBProxyKeys.DB_TERTIARY);
                    //Set the new status of links
                    DBMonitor.setConnectionState(cfgName, resetvalue);

                    if (logger.isDebugEnabled()) 
                        logger.debug("Resetting production db 3:"+ resetvalue);
                }
					else
					{
						logger.error("Cannot reset connection pool because of "
							+ "invalid arguments." );
					}
			} // End If for all
		}
		catch (Exception e)
		{
			logger.error("Exception when resetting connection pool with params:" 
					+ cfgName + ":" + production + ":" + dbNum );
		}
		finally
		{
			// Reset the reset flag in the thread safe fashion
		    DBMonitor.setResetFlag(cfgName, false);
		}
	}
}
