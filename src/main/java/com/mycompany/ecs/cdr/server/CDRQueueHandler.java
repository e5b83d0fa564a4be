package com.mycompany.ecs.cdr.server;

import com.mycompany.ecs.cdr.CDR;
import com.mycompany.ecs.cdr.dao.InsertCDR;
import com.mycompany.ecs.pool.ConnectionPoolManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Takes CDRs off the shared queue, collects up to three database connections and hands the record
 * with them to an InsertCDR thread; without a connection the record is requeued or written to
 * file.
 */
public class CDRQueueHandler extends Thread{
  
	private static Logger logger = Logger.getLogger(CDRQueueHandler.class);
	private LinkedList<CDR> requestQueue = null;
	private CDR record = null;
	private DatabaseCfg dbc = null;
	
	
	public CDRQueueHandler(LinkedList<CDR> reqQueue, DatabaseCfg dbConfig){
		requestQueue = reqQueue;
		dbc = dbConfig;
	}

	
	public void run(){
		
		Connection prodConn = null;
		
		for(;;){
			
			// Stays true until the record has been requeued,
			// written to file or handed to an insert thread
			boolean toggleCommit = true;

			synchronized(requestQueue){
				// The loop re-checks emptiness after every wake-up. An interrupt is only logged,
				// so interrupting this thread does not stop it.
				while(requestQueue.isEmpty() == true){
					try{
						if( logger.isDebugEnabled() )	
							logger.debug("Waiting on CDR Queue...");
						requestQueue.wait();
					}catch(InterruptedException ie){
						logger.info("Interrupted waiting");
					}
				}
				logger.info("Stopped waiting, grabbing first request from queue");
				// Removal happens under the queue lock, the same lock producers hold for addLast
				// and notify.
				record = requestQueue.removeFirst();
			}
			
			// Check if we have a valid object from the queue
			if(record == null){
				toggleCommit = true;
				
				// This should never happen actually
				continue;
			}
			
			String transId = record.getTransId();		
			FileWriter writer = FileWriter.getInstance();
			if(dbc == null){
			    logger.error(transId+":No database config manager exist. Writing to file...");
				writer.writeToFile(record);
				toggleCommit = true;
				continue;
			}
			
			// Lets make sure we have the production
			// DB cfg manager.
			ConnectionPoolManager cpm = null;
			try{
				cpm = dbc.getProdCPMInstance();
				if( logger.isDebugEnabled() ) logger.debug(transId+":Prod CPM available.");
			}catch(Exception ef){
				logger.error(transId+":Cannot get a production connection pool manager");
			}
			// Read before the null check so that a missing pool manager is charged to the
			// currently active configuration.
			String dbCfgStr = dbc.getActiveProdCfg();
			if(cpm == null){
				logger.error(transId+":Connection pool manager is null");
				writer.writeToFile(record);
				toggleCommit = true;
				
				// Since production config is null, we don't know exactly which
				// configuration is for sure fail so we have to increment the
				// currently active.
				dbc.incrementFailureCount(dbCfgStr, transId);
				continue;
			}
						
			boolean retStatus = false;
			Connection conn = null;
			
				ArrayList<Connection> cal = new ArrayList<Connection>();
				try{
					long connTimeOut = DBProxyKeys.CONN_TIMEOUT;
	
					try{
						// First try to get a connection from primary configuration
						if(logger.isDebugEnabled()) logger.debug(transId+":Getting primary connection");
						// Each source is tried on its own, so a failure on one does not skip the
						// others. Connections enter cal in primary, secondary, tertiary order, and
						// only for databases DBMonitor reports up.
						if(DBMonitor.isDbUp(DBProxyKeys.DB_PRIMARY) == true) {
							prodConn = cpm.getConnection("cdr", 
								connTimeOut, DBProxyKeys.DB_PRIMARY);
							if(prodConn != null) {
								cal.add(prodConn);
							}
						}
					}catch(Exception e){
						logger.error(transId+":Exception - Cannot get a primary connection"+e.getMessage());
					}
							
							
					try{
						// Then try to get a connection from secondary configuration
						if(logger.isDebugEnabled()) logger.debug(transId+":Getting secondary connection");
						if(DBMonitor.isDbUp(DBProxyKeys.DB_SECONDARY) == true) {
							prodConn = cpm.getConnection("cdr", 
								connTimeOut, DBProxyKeys.DB_SECONDARY);
							if(prodConn != null) {
								cal.add(prodConn);
							}
						}
					}catch(Exception e){
						logger.error(transId+":Exception - Cannot get a secondary connection"+e.getMessage());
					}
					
					
			
					try{
						// Then try to get a connection from tertiary configuration
						if(logger.isDebugEnabled()) logger.debug(transId+":Getting tertiary connection");
						if(DBMonitor.isDbUp(DBProxyKeys.DB_TERTIARY) == true) {
							prodConn = cpm.getConnection("cdr", 
								connTimeOut, DBProxyKeys.DB_TERTIARY);
							if(prodConn != null) {
								cal.add(prodConn);
							}
						}
					}catch(Exception e){
						logger.error(transId+":Exception - Cannot get a tertiary connection"+e.getMessage());
					}
							
						
						
					// If we couldn't get at least one connection, lets requeue 
					// the request
					int retries = cal.size();
					logger.info("got " + retries + " connections");
					if(retries <= 0) {
						if( logger.isDebugEnabled() ) logger.debug(transId+":No Connection pool available.");
								
						// Requeue only while the queue size and the number
						// of requeue attempts are within their limits.
						if(requestQueue.size() < DBProxyKeys.CDR_QUEUE_MAXBUFFER &&
								record.getRequeuingNum() < DBProxyKeys.CDR_REQUEUE_MAX){

									
							if( logger.isDebugEnabled() ) {
								logger.debug(transId+":Requeing CDR request and queue size is "+requestQueue.size());
							}
									
							record.incrementRequeuingAttempt();
							synchronized(requestQueue){
									requestQueue.addLast(record);
								}
							// Cleared before sleeping so that if the sleep throws, the catch below
							// does not queue the same record a second time.
							toggleCommit = false;
						
							// We sleep before trying again			
							Thread.sleep(DBProxyKeys.CDR_REQQUEUE_MAX_SLEEP);
							continue;
						}

						if( logger.isDebugEnabled() ) logger.debug(transId+":Writing to file.");
						record.setRequeuingNum(0);
						writer.writeToFile(record);
						toggleCommit = false;
							
						// It's impossible to know which database config this
						// record belongs to, so the failure count is incremented
						// for all of them.
						dbc.incrementFailureCount(DBProxyKeys.DB_PRIMARY, transId);
						dbc.incrementFailureCount(DBProxyKeys.DB_SECONDARY, transId);
						dbc.incrementFailureCount(DBProxyKeys.DB_TERTIARY, transId);						
					} else {
						if( logger.isDebugEnabled() ) logger.debug(transId+":Connection available.");

						// The connections in cal go to the InsertCDR thread and are not closed
						// here; cal is a new list on each iteration.
						InsertCDR insertCDR = new InsertCDR(record, cal);
						insertCDR.start();

						toggleCommit = false;
					}								
				}catch(Exception e){
					
					logger.error(transId+":Exception:"+e.getMessage());
					StackTraceElement trace[] = e.getStackTrace();
					if(trace != null){
						for(int i = 0; i < trace.length; i++){
							logger.error(trace[i]);
						}
					}
					
					// Connections collected so far are closed before the record is requeued or
					// written.
					for(int i = 0; i < cal.size(); i++){
						try{cal.get(i).close();}catch(Exception e3){logger.error("Error closing connection "+i);}
					}
					
					// True only if the exception came before the record was requeued, written or
					// handed over, so each record ends up in exactly one of those places.
					if(toggleCommit == true){
						// Requeue only while the queue size and the number
						// of requeue attempts are within their limits.
						if(requestQueue.size() < DBProxyKeys.CDR_QUEUE_MAXBUFFER &&
								record.getRequeuingNum() < DBProxyKeys.CDR_REQUEUE_MAX){

									
							if( logger.isDebugEnabled() ) {
								logger.debug(transId+":Requeing CDR request.");
							}
									
							record.incrementRequeuingAttempt();
							synchronized(requestQueue){
									requestQueue.addLast(record);
								}
							try{
								Thread.sleep(DBProxyKeys.CDR_REQQUEUE_MAX_SLEEP);
							}catch(Exception ed){}			
						}else{
							record.setRequeuingNum(0);
							writer.writeToFile(record);
									
							dbc.incrementFailureCount(DBProxyKeys.DB_PRIMARY, transId);
							dbc.incrementFailureCount(DBProxyKeys.DB_SECONDARY, transId);
							dbc.incrementFailureCount(DBProxyKeys.DB_TERTIARY, transId);
						}						
					}					
				}
			}
		}		
	}
