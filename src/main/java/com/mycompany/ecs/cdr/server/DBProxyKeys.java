package com.mycompany.ecs.cdr.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Define keys for DB Proxy Manager.
 * 
 */
public final class DBProxyKeys {

	/**
	 * Shared logger for the static loading and setting methods.
	 */
	private static Logger logger = Logger.getLogger(DBProxyKeys.class);

	
	/**
	 * Default Server Timeout in milliseconds - 30 seconds
	 */
	public static final int DEFAULT_SERVER_SOCKET_TIMEOUT   = 30000;

	/**
	 * Default CDR port for Server
	 */
	public static final int DEFAULT_CDR_PORT              = 2048;

	/**
	 * Default backlog for Server
	 */
	public static final int DEFAULT_BACKLOG                 = 10;
	

	/**
	 * Maximum Socket Timeout for the server in milliseconds - 5 seconds
	 */
	public static final int MAX_SOCKET_TIMER              = 5 * 1000;

	/** Default number of threads used to process the CDR message */
	public static int MAX_THREAD = DEFAULT_BACKLOG * 10; 

	/**
	 * Default CDR port for Server
	 */
	public static int CDR_PORT = DEFAULT_CDR_PORT;

	/** Default number of seconds to wait before reporting no threads are available */
	public static int THREAD_MGR_WAIT = 60 * 5; // 5 minutes 
	
	/** Default amount of time to wait if failed to establish a connection with pool manager */
	public static long CONN_TIMEOUT = 1000 * 2 ; // 2 seconds

	/** Default location of connection pool configuration directory */
	public static String CONN_POOL_DIR =  "/config";

	/** Default number of milliseconds to wake up the CDR Manager to look for new CDR files and process them.  */
	public static  long CDR_SLEEP = ( 1000 * 60 ) * 30; // 30 minutes

	/** Pool Config identifier for Production  */
	public static final String POOL_PROD = "PROD";
	
	/** Pool Config identifier for Test */
	public static final String POOL_TEST = "TEST";

	/** Pool Config identifier for success */
	public static final int POOL_SUCC = 0;
	
	/** Pool Config identifier for failure */
	public static final int POOL_FAIL = 1;
	
	
	/** Default number of connection pools to be used */
	public static int POOL_COUNT_MAX =(DEFAULT_BACKLOG>0) ? DEFAULT_BACKLOG: 10;

	/** Default number of pool configurations */
	public static int CFG_COUNT_MAX = (MAX_THREAD>0) ? MAX_THREAD : 100;

	/** Default size of DB units per pool id */
	public static int DB_COUNT_MAX = 10;

	/** Default name of file to backup static DB info that is to be loaded after the DB Pool Manager failure */
	public static  String DB_DATA_FILE =  "/home/appuser/dbBackUpData";

	/** Default name of temp file to backup static DB info that is to be saved during dbConfig load processing, if successful, it will replace DB_DATA_FILE */
	public static  String DB_DATA_FILE_TEMP =  DB_DATA_FILE + "_temp";
	
	/** Default name of the backup file to be used to save dbConfig.txt during updates */
	public static String DB_CONFIG_FILE = "/usr/local/tomcat/webapps/ROOT/dbConfig.txt";

	/** Separator for parameter lists */
	public static final String PARAMS_SEPARATOR = ",";

	/** Default Property file if not defined in the configuration file */
	public static String DB_DEFAULT_PROPERTIES_FILE = "db.properties";
	
	
	/** Default number of milliseconds for the DB Monitor to sleep before checking the DB Status again */
	public static  long DB_MAX_SLEEP =  60 * 30 * 1000; // 30 minutes

	/** Default number of milliseconds for the DB Monitor to sleep before checking the DB Status again - connections */
	public static  long DB_MAX_SLEEP_CONN = 60 * 30 * 1000; // 30 minutes

	/** Default number of milliseconds for the DB Monitor to sleep before checking the DB Status again - for statics tasks - 23 hours */
	public static  long DB_MAX_SLEEP_CONFIG =  (60 * 60 * 23 * 1000); // 23 hours
	
	/** Default number of milliseconds for the DB Monitor to get wake up and check if its time to reload the config  - For configurations defined in DBProxyKeys */
	public static long DB_SLEEP_CONFIG_INTERVAL = (60 * 30 * 1000); // 30 minutes

	/** Default number of records that filedrivermanager will load in memory. anything after this just stays in the file for now */
	public static int FILE_MAXBUFFER = DEFAULT_BACKLOG;
	
	/** Default number of records that dirdrivermanager will load in memory. anything after this just stays in the file for now */
	public static int CDR_QUEUE_MAXBUFFER = 1000;

	/** Default number of milliseconds for the CDR Driver Manager Local Requeue expires */
	public static long CDR_REQQUEUE_MAX_SLEEP = 100;

	/** CDR maximum number of attempts to process a CDR message requeued from the Local wait queue */
	public static int CDR_REQUEUE_MAX = 3;

	/** CDR the time to wait for client response when sending to CDR Record Manager */
	public static int CDR_DB_TIMEOUT = 1 ; 

	/** Default number of records that dirdrivermanager will load in memory. anything after this just stays in the file for now */
	public static int REQ_QUEUE_MAXBUFFER = FILE_MAXBUFFER * 10;

	/** Default number of seconds for the Request Driver Manager Local Requeue expires */
	public static long REQ_REQQUEUE_MAX_SLEEP = 5;

	/** Request maximum number of attempts to process a request message requeued from the Local wait queue */
	public static int REQ_REQUEUE_MAX = 2;

	/** the time to wait for client response when sending a request to Database */
	public static int REQ_DB_TIMEOUT =  5	;

	/** Code to identify a null database is to be selected */
	public static final int DB_NULL = 0;

	/** Code to identify a primary database is to be used */
	public static final int DB_PRIMARY = 1;	
	
	/** Code to identify a secondary database is to be used */
	public static final int DB_SECONDARY = 2;	

	/** Code to identify a tertiary database is to be used */
	public static final int DB_TERTIARY = 3;	

	/** Config variable identifier for the production db  */
	public static final String CFG_PROD = "prod";

	/** Config variable identifier for the test db  */
	public static final String CFG_TEST = "test";
	
	/** Config variable identifier for the db name  */
	public static final String CFG_POOLNAME = ".poolname";

	/** Config variable identifier for the primary db name in the config file - keep in mind the Pool ID is added to the property */
	public static final String CFG_PRIMARY = ".primary";

	/** Config variable identifier for the scheduled restart time in the config file - keep in mind the Pool ID is added to the property */
	public static final String CFG_RESETTIME = ".reset";

	/** Config Pool identifier */
	public static final String CFG_DB =  ".db";

	/**
	 * Loads the properties file and sets the keys from its values.
	 * @param propFile		String - properties file name.
	 * @return boolean	- true if keys set successfully.
	 * @return boolean	- false if keys <b>NOT</b> set successfully.
	 * @throws IOException		if the properties file could not be read.
	 */
	public static synchronized boolean initialize(String propFile) throws IOException {

		// Holds the loaded file; loadProperties either returns a fresh Properties or throws, so
		// setKeys sees null only if that changes.
		Properties props;
		String propertiesFile = propFile;

		//check properties file format
		if (!propertiesFile.startsWith("/"))
			propertiesFile = System.getProperty("user.dir") + "/" + propertiesFile ;

		// A relative name is taken from the working directory, so "db.properties" is opened as
		// "<working directory>/db.properties".
		props = DBProxyKeys.loadProperties(propertiesFile);

		//set the DBProxyKeys.
		boolean blnResult = setKeys(props);

		return (blnResult);

	}

	/**
	 * Loads the database properties file.
	 * @param propertiesFile		String - properties file name.
	 * @return Properties		- properties list with DB info from the file.
	 * @throws IOException		if the properties file was not found.
	 */
	private static Properties loadProperties(String propertiesFile) throws IOException {

		InputStream fis = null;
		Properties p = null;
		int intCtr =0;
		
		try {
			fis = new FileInputStream(propertiesFile);
			p = new Properties();
			try {

				// The stream is closed and nulled on success so the finally block does not close
				// it a second time.
				p.load(fis);
				fis.close();
				fis = null;

			} catch (IOException e) {

				logger.error("loadProperties: Unable to load the properties file. Make sure " +
						propertiesFile + " is in the CLASSPATH.");
				StackTraceElement[] stack = e.getStackTrace();
				if (stack != null) {
					for(intCtr =0;  intCtr < stack.length; intCtr++) {
						logger.error(stack[intCtr]);
					}
				}
				// The exception is rethrown after its stack is logged, so initialize propagates it
				// rather than returning false.
				throw e;

			} finally {
				if ( fis != null ) 
					fis.close();
			}
		} catch (IOException e1) {
		    throw e1;
		}

		return p;
	}

	/**
	 * Sets the keys from the loaded properties.
	 * @param p		Properties - instance of java.util.Properties.
	 * @return boolean 	- true if all keys were set, false otherwise.
	 */
	private static boolean setKeys(Properties p) {

		//return if invalid parameter
		if ( p == null ) return false;

		
		String strToken = null;

		try {

			// Every key is required: a missing key makes getProperty return null and trim throw,
			// and a non-numeric value throws NumberFormatException; either way the catch returns
			// false.
			MAX_THREAD = Integer.parseInt(p.getProperty("MAX_THREAD").trim());
			CDR_PORT = Integer.parseInt(p.getProperty("CDR_PORT").trim());
			THREAD_MGR_WAIT = Integer.parseInt(p.getProperty("THREAD_MGR_WAIT").trim());
			// Parsed as int, so values above 2147483647 milliseconds fail and setKeys returns
			// false.
			CONN_TIMEOUT = Integer.parseInt(p.getProperty("CONN_TIMEOUT").trim());
			CONN_POOL_DIR = p.getProperty("CONN_POOL_DIR").trim();
			CDR_SLEEP = Long.parseLong(p.getProperty("CDR_SLEEP").trim());
			
			// Assignments run in order and are not rolled back, so a failure partway leaves the
			// earlier keys updated and the later ones at their previous values.
			POOL_COUNT_MAX = Integer.parseInt(p.getProperty("POOL_COUNT_MAX").trim());
			CFG_COUNT_MAX = Integer.parseInt(p.getProperty("CFG_COUNT_MAX").trim());
			DB_COUNT_MAX  = Integer.parseInt(p.getProperty("DB_COUNT_MAX").trim());
			DB_MAX_SLEEP = Long.parseLong(p.getProperty("DB_MAX_SLEEP").trim());
			DB_MAX_SLEEP_CONN =  Long.parseLong(p.getProperty("DB_MAX_SLEEP_CONN").trim());
			DB_MAX_SLEEP_CONFIG = Long.parseLong(p.getProperty("DB_MAX_SLEEP_CONFIG").trim());
			DB_SLEEP_CONFIG_INTERVAL = Long.parseLong(p.getProperty("DB_SLEEP_CONFIG_INTERVAL").trim());
			DB_DEFAULT_PROPERTIES_FILE = p.getProperty("DB_DEFAULT_PROPERTIES_FILE").trim();
			DB_DATA_FILE  =  p.getProperty("DB_DATA_FILE").trim();
			DB_DATA_FILE_TEMP = p.getProperty("DB_DATA_FILE_TEMP").trim();
			DB_CONFIG_FILE = p.getProperty("DB_CONFIG_FILE").trim();
			
			FILE_MAXBUFFER = Integer.parseInt(p.getProperty("FILE_MAXBUFFER").trim());
			CDR_QUEUE_MAXBUFFER = Integer.parseInt(p.getProperty("CDR_QUEUE_MAXBUFFER").trim());
			// The value is parsed as an int and widened to long, so a value beyond the int range
			// is rejected even though the field is a long.
			CDR_REQQUEUE_MAX_SLEEP = Integer.parseInt(p.getProperty("CDR_REQQUEUE_MAX_SLEEP").trim());
			CDR_REQUEUE_MAX = Integer.parseInt(p.getProperty("CDR_REQUEUE_MAX").trim());
			CDR_DB_TIMEOUT = Integer.parseInt(p.getProperty("CDR_DB_TIMEOUT").trim());
			
			REQ_QUEUE_MAXBUFFER = Integer.parseInt(p.getProperty("REQ_QUEUE_MAXBUFFER").trim());
			REQ_REQQUEUE_MAX_SLEEP = Integer.parseInt(p.getProperty("REQ_REQQUEUE_MAX_SLEEP").trim());
			REQ_REQUEUE_MAX = Integer.parseInt(p.getProperty("REQ_REQUEUE_MAX").trim());
			REQ_DB_TIMEOUT = Integer.parseInt(p.getProperty("REQ_DB_TIMEOUT").trim());

			if (logger.isDebugEnabled())
				logger.debug("setKeys - Setting keys successful.");
			
			

		} catch (Exception e) {
			// The cause is logged only at debug level; with debug off a false result carries no
			// reason in the log.
			if (logger.isDebugEnabled())
				logger.debug("setKeys - Exception:" + e.getMessage());
			return false;
		}

		return true;

	}

	
	/**
	 * Returns the current properties for debugging.
	 */
	public static String print(){

		StringBuffer sb = new StringBuffer();
		// Only part of the keys is listed; REQ_QUEUE_MAXBUFFER, REQ_REQQUEUE_MAX_SLEEP and
		// REQ_REQUEUE_MAX do not appear in the output.
		sb.append("MAX_THREAD=" + MAX_THREAD);
		sb.append("\n");
		sb.append("CDR_PORT=" + CDR_PORT);
		sb.append("\n");
		sb.append("THREAD_MGR_WAIT=" + THREAD_MGR_WAIT);
		sb.append("\n");
		
		sb.append("CONN_TIMEOUT=" + CONN_TIMEOUT);
		sb.append("\n");
		sb.append("CONN_POOL_DIR=" + CONN_POOL_DIR);
		sb.append("\n");
		sb.append("CDR_SLEEP=" + CDR_SLEEP);
		sb.append("\n");
		
		sb.append("POOL_COUNT_MAX=" + POOL_COUNT_MAX);
		sb.append("\n");
		
		sb.append("CFG_COUNT_MAX=" + CFG_COUNT_MAX);
		sb.append("\n");
		
		sb.append("DB_COUNT_MAX=" + DB_COUNT_MAX);
		sb.append("\n");
		
		sb.append("DB_MAX_SLEEP=" + DB_MAX_SLEEP);
		sb.append("\n");
		
		sb.append("DB_MAX_SLEEP_CONN=" + DB_MAX_SLEEP_CONN);
		sb.append("\n");
		sb.append("DB_MAX_SLEEP_CONFIG=" + DB_MAX_SLEEP_CONFIG);
		sb.append("\n");
		sb.append("DB_SLEEP_CONFIG_INTERVAL=" + DB_SLEEP_CONFIG_INTERVAL);
		sb.append("\n");
		sb.append("DB_DEFAULT_PROPERTIES_FILE=" + DB_DEFAULT_PROPERTIES_FILE);
		sb.append("\n");
		sb.append("DB_DATA_FILE=" + DB_DATA_FILE);
		sb.append("\n");
		sb.append("DB_DATA_FILE_TEMP=" + DB_DATA_FILE_TEMP);
		sb.append("\n");
		sb.append("DB_CONFIG_FILE=" + DB_CONFIG_FILE);
		sb.append("\n");
		sb.append("FILE_MAXBUFFER=" + FILE_MAXBUFFER);
		sb.append("\n");
		sb.append("CDR_QUEUE_MAXBUFFER=" + CDR_QUEUE_MAXBUFFER);
		sb.append("\n");
		sb.append("CDR_REQQUEUE_MAX_SLEEP=" + CDR_REQQUEUE_MAX_SLEEP);
		sb.append("\n");
		sb.append("CDR_REQUEUE_MAX=" + CDR_REQUEUE_MAX);
		sb.append("\n");
		sb.append("CDR_DB_TIMEOUT=" + CDR_DB_TIMEOUT);
		sb.append("\n");
		
		sb.append("REQ_DB_TIMEOUT=" + REQ_DB_TIMEOUT);
		sb.append("\n");
		

		return sb.toString();
		
	}

	
}
