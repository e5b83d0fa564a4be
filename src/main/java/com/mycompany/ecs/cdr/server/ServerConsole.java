package com.mycompany.ecs.cdr.server;

import com.mycompany.ecs.cdr.CDR;
import com.mycompany.ecs.pool.ConnectionPoolManager;

import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
* This is the consol class to run the DBProxy server.
* The main (in this class) runs only a single instance
* of the DBProxy server.
* <p>
*/
public class ServerConsole {
	
	private static Logger logger = Logger.getLogger(ServerConsole.class);

	DatabaseCfg dbm = null;
	
	private Thread cdrServerThread = null;
	private Thread cdrProcessThread = null;

	private Thread dbMonitorThread = null;		// monitors databases
	private Thread dbResetMgrThread = null;		// resets connection pools
	private Thread cdrMgrThread = null;  

		
	private LinkedList<CDR> cdrQueue = null;
	private LinkedList<PoolInfo> dbmRequestQueue = null;
	
	
	public ServerConsole(int cdrPort) { 
		
		// A port of 0 keeps the configured CDR_PORT; any other value overrides it for the whole
		// process, since CDR_PORT is static.
		if (cdrPort != 0) {
			DBProxyKeys.CDR_PORT = cdrPort;
		}
		// Both queues are created here and shared by reference with the worker threads started in
		// init, so they must exist before init runs.
		cdrQueue = new LinkedList<CDR>();
		dbmRequestQueue = new LinkedList<PoolInfo>();
	}
	
	public void init(String configFile)	throws Exception {
		
		// load proerties from configuration file or use the default properties.
		logger.info("Loading configuration from " + configFile);
		// A failed config load only logs and returns, so no thread is started and main still exits
		// normally.
		if (!DBProxyKeys.initialize(configFile)) {
			logger.error("init: Error loading config file:" + configFile);
			return;
		} else {
			logger.info("init: Config loaded successfully:");
			logger.info(DBProxyKeys.print());
		}

		// create static Database Configuration to be used throughout the MS.
		logger.info("init: Creating database configuration");
		dbm = DatabaseCfg.getInstance();
		if(dbm==null){
			throw new Exception("Cannot create database manager.");
		}
		
		// create connection pool manager.
		logger.info("init: Creating connection pool manager.");
		ConnectionPoolManager cpm = DatabaseCfg.createProdCPM(true);
		if (cpm == null) {
			throw new Exception("Cannot create production connection pool manager.");
		}
		
		// The request queue is published to DatabaseCfg before the monitor and reset threads
		// start, so failed tasks have somewhere to go.
		DatabaseCfg.setDbmRequestQueue(dbmRequestQueue);
		logger.info("info: Connection Pool Managers created.");
		
		//
		// Hand the DBMonitor the request queue (where failed tasks should be put in),
		// then start the DBMonitor which will re-init connection pools.
		dbMonitorThread = new DBMonitor(dbmRequestQueue, cpm);
		dbMonitorThread.setName("DBMonitor");
		dbMonitorThread.start();
		logger.info("init: DB Monitor thread started.");

		// create DBResetMgr thread. This thread re-initializes the
		// connection pools according to the configured reset times.
		dbResetMgrThread = new DBResetMgr(dbmRequestQueue, 
		DatabaseCfg.getResetTime(true), DatabaseCfg.getResetTime(false));
		dbResetMgrThread.setName("DBResetMgr");
		dbResetMgrThread.start();
		logger.info("init: DB Reset Manager thread started.");

		//
		// Start the CDR server and pass it a LinkedList reference. This list
		// will be populated with CDR records from insert request clients. The
		// CDR updater class (started in the CDRMgr thread) will update the
		// appropriate CDR record table with records from this.cdrQueue list.
		cdrServerThread = new CDRServer(DBProxyKeys.CDR_PORT, cdrQueue);
		cdrServerThread.setName("CDRSrvr");
		cdrServerThread.start();
		logger.info("init: CDR server thread started on port " + 
			DBProxyKeys.CDR_PORT);
		
		// start the CDR queue processing thread. Pass in the database
		// configuration so the CDR process thread can use it.
		cdrProcessThread = new CDRQueueHandler(cdrQueue, dbm);
		cdrProcessThread.setName("CDRQueHndlr");
		cdrProcessThread.start();
		logger.info("init: CDR Queue Handler thread started.");

		// This thread will create all CDR related tables and CDRUpdater objects if needed
		// upon receiving context info in the CDR queue handler thread.
		cdrMgrThread = new CDRMgr();
		cdrMgrThread.setName("CDRMgr");
		cdrMgrThread.start();
		logger.info("init: CDR Mgr thread started.");
	}
	
	/**
	*  Starts the DBProxy server using the optional configuration file argument.
	*/
	public static void main(String[] args) {

		int cdrPort = 0;
		String configFile = null;
		// The config file is taken only when exactly one argument is given; otherwise null is
		// passed to init.
		if (args.length == 1) {
			configFile = args[0];
		}
		
		// Port 0 means the CDR port is left as configured.
		ServerConsole serverConsole = new ServerConsole(cdrPort);
		try {
			serverConsole.init(configFile);
		}
		catch (Exception exc) {
			logger.error("Error initializing DBProxy: " + exc.getMessage());
			
			StackTraceElement[] stack = exc.getStackTrace();
			if (stack != null) {
				for(int i=0; i<stack.length; i++) {
					logger.error(stack[i]);	
				}
			}

			// Any exception from init ends the process with status 1, even if some threads had
			// already started.
			System.exit(1);
		}
 
		// main returns right after init; the started threads keep the process alive.
		logger.trace("main is done, exiting");
	}
}
