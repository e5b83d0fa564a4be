package com.mycompany.ecs.cdr.server;

import com.mycompany.ecs.pool.ConnectionPoolManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * DatabaseCfg Class
 * This class is the wrapper of com.mycompany.ecs.pool.ConnectionPoolManager.
 * When always be used to get an instance of ConnectionPoolManager which is used
 * to allocate and recycle or terminate connections
 * This class is a thread safe singleton by using syncronized method
 */

public final class DatabaseCfg {
    /** The logger instance for this class **/

    private static Logger logger = Logger.getLogger(DatabaseCfg.class);
    /**
     * Set by createProdCPM and read without a lock by resetProdDBConn and resetAllProdCfg.
     */
    private static ConnectionPoolManager prodCPM = null;
    private static DatabaseCfg cfg = null;
    /**
     * Keyed by config name. Filled only by the constructor, so every static lookup below needs
     * getInstance to have run first.
     */
    private static Hashtable<String, ConfigInfo> prodCfgInfo = null;
    private static Hashtable<String, DBInfo> prodDBInfo = null;
    /**
     * Must be set before any increment method runs, because they synchronize on this queue.
     */
    private static LinkedList<PoolInfo> dbmRequestQueue = null;

    /**
     * Constructor
     * 
     * @param prop
     *                that has the pool configuration properties
     */
    private DatabaseCfg(Properties prop) {
        // The tables are static but created per instance. Building a second instance would replace
        // them, which getInstance prevents.
        prodCfgInfo = new Hashtable<String, ConfigInfo>();
        prodDBInfo = new Hashtable<String, DBInfo>();

        configureMgr(prop);
    }

    public static synchronized void setDbmRequestQueue(
            LinkedList<PoolInfo> dbmRequestQueue) {
        DatabaseCfg.dbmRequestQueue = dbmRequestQueue;
    }

    /**
     * This method creates an instance of DatabaseCfg based on the properties
     * file
     * 
     * @return a single instance
     * @exception IOException
     *                if the getInstance throws an IOException
     * @exception Exception
     *                if anything else goes wrong
     */
    public static synchronized DatabaseCfg getInstance() throws IOException,
            Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("getInstance starts.");
        }
        // The properties file is read only on the first call. Later edits to it are not seen until
        // the process restarts.
        if (cfg == null) {
            cfg = new DatabaseCfg(
                    loadProperties(DBProxyKeys.DB_DEFAULT_PROPERTIES_FILE));
        }
        return cfg;
    }

    /**
     * Returns the reset time for the DB pool
     * 
     * @param production
     *                not used; the production configuration is always used
     * @return The time during which the DB resets
     */
    public static int getResetTime(boolean production) {
        int resetTime = -1;
        ConfigInfo ci = null;
        Hashtable cfgInfo = prodCfgInfo;

        if (cfgInfo != null) {
            Enumeration e = cfgInfo.elements();
            ci = null;

            if (e.hasMoreElements()) {
                ci = (ConfigInfo) e.nextElement();
                resetTime = ci.getResetTime();
            }
        }
        return resetTime;
    }

    /**
     * This method creates an instance of ConnectionPoolManager based on the
     * properties object. <br>
     * The user calls this method to get an instance of ConnectionPoolManager,
     * and uses the ConnectionPoolManager instance to allocate or recycle
     * connections
     * 
     * @param usePrimary
     *                Flag which indicates if pool manager should be created
     *                using primary configuration first
     * @return pool manager
     * @exception IOException
     *                if the getInstance throws an IOException
     */
    public static synchronized ConnectionPoolManager createProdCPM(
            boolean usePrimary) throws IOException {
        String configName = null;
        if (logger.isDebugEnabled()) {
            logger.debug("createProdCPM starts.");
        }

        if (usePrimary) {
            // First try with primary pool.
            configName = getPrimaryProdCfg();
            // With no primary flagged, this returns null at once and never tries the fallback
            // configs.
            if (configName == null) {
                return null;
            }

            prodCPM = createCPMInstance(configName);
            if (prodCPM != null) {
                DatabaseCfg.setActiveProdCfg(configName);
                if (logger.isDebugEnabled()) {
                    logger.debug("createProdCPM"
                            + " - primary production pool created:"
                            + configName);
                }
                return prodCPM;
            }
        }

        // if none active at this stage, then try with another config
        // (production)
        Enumeration e = prodCfgInfo.elements();
        ConfigInfo ci = null;

        while (e.hasMoreElements()) {
            ci = (ConfigInfo) e.nextElement();
            // Skips configs marked active, so the active config is only retried in the last-chance
            // step below.
            if ((ci.isPrimary() && usePrimary) || (ci.isActive())) {
                continue;
            }
            configName = ci.getConfigName();
            if (logger.isDebugEnabled()) {
                logger.debug("createProdCPM: Trying with:" + configName);
            }
            prodCPM = createCPMInstance(configName);
            if (prodCPM != null) {
                DatabaseCfg.setActiveProdCfg(configName);
                if (logger.isDebugEnabled()) {
                    logger.debug("createProdCPM"
                            + " - active production pool created:" + configName);
                }
                // The first config that yields a valid manager wins. Enumeration order of a
                // Hashtable is not the order listed in the properties file.
                break;
            }
        }

        // A config already marked active is retried even if it failed just above.
        if (prodCPM == null) {
            // attempt with the active config in any case
            configName = DatabaseCfg.getActiveProdCfg();
            if (configName == null) {
                return null;
            }

            prodCPM = createCPMInstance(configName);
            if (prodCPM != null) {
                DatabaseCfg.setActiveProdCfg(configName);
                if (logger.isDebugEnabled()) {
                    logger.debug("createProdCPM"
                            + " - active production pool created:" + configName);
                }
            }

        }

        if (prodCPM == null) {
            logger.error("createProdCPM: "
                    + "Cannot create production CPM with properties:");
        }

        return prodCPM;
    }

    /**
     * resetProdDBConn
     * 
     * Release connections to the specified DB in the production pool and
     * re-create it.
     * 
     * @param dbNum
     *                the production DB number
     * @throws IOException
     */
    public static boolean resetProdDBConn(int dbNum) throws IOException {
        boolean status = false;
        boolean dbActive = false;
        String activeProdCfg = null;

        if (logger.isDebugEnabled()) {
            logger.debug("resetProdDBConn starts with dB:" + dbNum);
        }

        dbActive = isDBInProdList(dbNum);
        ConnectionPoolManager cpm = prodCPM;

        if (dbActive && (cpm != null)) {
            activeProdCfg = DatabaseCfg.getActiveProdCfg();

            StringBuffer buffer = new StringBuffer();
            buffer.append(DBProxyKeys.CONN_POOL_DIR);
            buffer.append("/");
            buffer.append(activeProdCfg);
            buffer.append(".properties");
            // Rebuilds the path the same way createCPMInstance does, so the reset uses the active
            // config's own properties file.
            status = cpm.resetDB(dbNum, buffer.toString());
            if (status == false) {
                return status;
            }

            return (cpm.isConnectionValid(dbNum));
        }

        return status;
    }

    /**
     * createCPMInstance
     * 
     * Called to create ConnectionPoolManager class.
     * 
     * @param cfgName
     *                configuration name
     * @return pool manager
     * @exception IOException
     *                if the getInstance throws an IOException
     */
    public static synchronized ConnectionPoolManager createCPMInstance(
            String cfgName) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("getCPMInstance starts.");
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(DBProxyKeys.CONN_POOL_DIR);
        buffer.append("/");
        buffer.append(cfgName);
        buffer.append(".properties");

        if (logger.isDebugEnabled()) {
            logger.debug("getCPMInstance: file:" + buffer.toString());
        }
        // Errors from building the manager are left to ConnectionPoolManager. A null result is
        // handled below.
        ConnectionPoolManager cpm = ConnectionPoolManager
                .getInstance(buffer.toString());

        // remove poolmgr if not successful
        if (cpm == null) {
            logger.error("getCPMInstance: " + "Cannot create CPM with properties:"
                    + buffer.toString());
            return null;
        }

        // Check if at least one pool and one connection allocated in pool
        if (!cpm.isConfigValid()) {
            logger.error("getCPMInstance: "
                    + "No Valid connection in newly created config:"
                    + buffer.toString());
            cpm.release();
            cpm = null;
        }

        // This is logged even when the config was just rejected and cpm is null.
        if (logger.isDebugEnabled()) {
            logger.debug("createCPMInstance: "
                    + "Creation successful for config:" + cfgName);
        }

        return cpm;
    }

    /**
     * This method gets an instance of ConnectionPoolManager based on the
     * properties object. <br>
     * The user calls this method to get an instance of ConnectionPoolManager,
     * and uses the ConnectionPoolManager instance to allocate or recycle
     * connections
     * 
     * @return pool manager
     * @exception IOException
     *                if the getInstance throws an IOException
     */
    public static synchronized ConnectionPoolManager getProdCPMInstance() throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("getProdCPMInstance starts.");
        }

        // Reuses the cached manager. Only the first creation goes through createProdCPM.
        if (prodCPM != null) {
            return prodCPM;
        }

        // create new instance
        prodCPM = DatabaseCfg.createProdCPM(true);
        return prodCPM;
    }

    /**
     * Release all the production connections and the corresponding pools. Call
     * the method, createProdCPM(), to create new connections and pools.
     * 
     * @throws IOException
     */
    public static boolean resetAllProdCfg() throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("resetAllProdCfg starts.");
        }

        if (prodCPM != null) {
            prodCPM.release();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("resetAllProdCfg - all resources released.");
        }

        // Use the recreation of connections to reset the database in
        // case it was reset.
        prodCPM = DatabaseCfg.createProdCPM(true);
        if (prodCPM == null) {
            logger.error("resetAllProdCfg - " +"Cannot create production pool manager.");
            return false;
        }

        return true;
    }

    /**
     * Loads the given properties into a Properties object.
     * 
     * @param filename
     *                the properties file to load
     * @return properties java Properties object
     * @exception IOException
     *                if the properties cannot be loaded
     */
    private static Properties loadProperties(String filename)
            throws IOException {
        String methodName = "loadProperties: ";
        if (logger.isDebugEnabled()) {
            logger.debug(methodName + "starts.");
        }
        File propFile = new File(filename);
        if (!propFile.exists()) {
            throw new FileNotFoundException(propFile.getAbsolutePath()
                    + " does not exist");
        } else if (propFile.isDirectory()) {
            throw new IOException("Error accessing properties file - "
                    + propFile.getAbsolutePath() + " is a directory");
        }

        InputStream stream = new FileInputStream(propFile);
        Properties props = new Properties();
        try {
            props.load(stream);
        } catch (IOException e) {
            logger.error("Unable to load the properties file. "
                    + "Make sure " + filename + " is in the CLASSPATH.");
            e.printStackTrace();
            throw e;
        } finally {
            // The stream is closed whether or not the load succeeds. A load error is logged and
            // rethrown.
            stream.close();
        }

        return props;
    }

    /**
     * Configure ConnectionPoolManger Instance
     * 
     * @param prop
     *                that has the pool configuration properties
     */
    private void configureMgr(Properties prop) {
        String methodName = "configureMgr: ";
        if (logger.isTraceEnabled()) {
            logger.trace(methodName + "starts.");
        }

        for (Iterator iterator = prop.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            if (logger.isDebugEnabled()) {
                logger.debug(methodName + "property name:" + key);
            }

            if (key.endsWith(".poolname")) {
                String poolType = key.substring(0, key.lastIndexOf("."));
                if (logger.isTraceEnabled()) {
                    logger.trace(methodName + "PoolType is:" + poolType);
                }

                String poolList = prop.getProperty(poolType + ".poolname");
                if (logger.isDebugEnabled()) {
                    logger.debug(methodName + "PoolList is:" + poolList);
                }

                // Names may be separated by commas, colons or whitespace. For example, "a, b:c"
                // gives configs a, b and c.
                StringTokenizer st = new StringTokenizer(poolList,
                        ",: \t\n\r\f");
                ConfigInfo ci = null;
                String config = null;

                while (st.hasMoreElements()) {
                    ci = null;
                    config = st.nextToken().trim();
                    if (logger.isDebugEnabled()) {
                        logger.debug(methodName + "config is:" + config);
                    }

                    ci = new ConfigInfo();
                    ci.setConfigName(config);
                    // A name repeated in the list replaces the earlier entry.
                    prodCfgInfo.put(config, ci);

                    if (logger.isDebugEnabled()) {
                        logger.debug(methodName + "Production config:" + config);
                    }
                }

                String temp = prop.getProperty(poolType + ".primary");
                String primary = temp;
                if (temp != null) {
                    primary = temp.trim();
                }

                temp = prop.getProperty(poolType + ".reset");
                String reset = temp;
                if (temp != null) {
                    reset = temp.trim();
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(methodName + "Primary:" + primary);
                    logger.debug(methodName + "Reset:" + reset);
                }
                ci = null;

                if (logger.isDebugEnabled()) {
                    logger.debug(methodName + "Setting production info:"
                            + primary + ":" + reset);
                }

                // The primary must be one of the names listed in .poolname, or no config is
                // flagged primary or active.
                ci = (primary != null) ? prodCfgInfo.get(primary) : null;

                // Set the reset value for all the configurations
                if (ci == null) {
                    logger.error(methodName
                            + "Error in config file - No primary db:"
                            + DBProxyKeys.DB_DEFAULT_PROPERTIES_FILE);
                } else {
                    ci.setPrimary(true);
                    ci.setActive(true);

                    // Applies this pool type's reset value to every config loaded so far,
                    // including those from other pool types.
                    Enumeration e = prodCfgInfo.elements();

                    while (e.hasMoreElements()) {
                        ci = (ConfigInfo) e.nextElement();
                        ci.setResetTime(reset);
                    }
                }

                // Get the database names for each configuration
                String dbList = prop.getProperty(poolType + ".db");

                if (logger.isDebugEnabled()) {
                    logger.debug(methodName + "Database list is:" + dbList);
                }

                if (dbList == null) {
                    logger.error(methodName
                            + "Error in config file - No database list:"
                            + DBProxyKeys.DB_DEFAULT_PROPERTIES_FILE);
                    continue;
                }
                st = new StringTokenizer(dbList, ",: \t\n\r\f");
                // Databases are numbered from 1 in list order. For example, "x,y" gives x=1 and
                // y=2. The numbering restarts for each pool type.
                int dbNum = 1;
                DBInfo di = null;
                while (st.hasMoreElements()) {
                    di = null;
                    temp = st.nextToken();
                    String dbName = temp;
                    if (temp != null) {
                        dbName = temp.trim();
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug(methodName + "Database is:" + dbName);
                    }

                    di = new DBInfo();
                    di.setDbName(dbName);
                    di.setDbNum(dbNum);
                    prodDBInfo.put(dbName, di);
                    if (logger.isDebugEnabled()) {
                        logger.debug(methodName + "Production database:"
                                + dbName);
                    }
                    dbNum++;
                }
            }
        }
        logger.info(methodName + "done");
    }

    /**
     * Return primary DB
     * 
     * @return primary
     */
    public static int getPrimaryProdDB() {
        DBInfo di = null;
        boolean primary = false;

        Enumeration e = prodDBInfo.elements();

        while (e.hasMoreElements()) {
            di = (DBInfo) e.nextElement();
            primary = di.isPrimary();
            if (primary) {
                return (di.getDbNum());
            }
        }
        return 0;
    }

    /**
     * Is DB active
     * 
     * @param int
     *                - dBNum
     * @return active
     */
    public static boolean isProdDBActive(int dBNum) {
        DBInfo di = null;
        boolean active = false;
        Enumeration e = prodDBInfo.elements();
        while (e.hasMoreElements()) {
            di = (DBInfo) e.nextElement();
            if (di.getDbNum() == dBNum) {
                active = di.isActive();
                return active;
            }
        }

        return false;
    }

    /**
     * Method to determine the primary configuration
     * 
     * @return primary cfg
     */
    static String getPrimaryProdCfg() {
        ConfigInfo ci = null;
        boolean primary = false;
        Enumeration e = prodCfgInfo.elements();

        while (e.hasMoreElements()) {
            ci = (ConfigInfo) e.nextElement();
            primary = ci.isPrimary();
            if (primary) {
                return (ci.getConfigName());
            }
        }
        return null;
    }

    /**
     * Method to determine the active configuration
     * 
     * @return active production configuration
     */
    public static String getActiveProdCfg() {
        ConfigInfo ci = null;
        boolean active = false;
        Enumeration e = prodCfgInfo.elements();

        while (e.hasMoreElements()) {
            ci = (ConfigInfo) e.nextElement();
            active = ci.isActive();
            if (active) {
                return (ci.getConfigName());
            }
        }
        return null;
    }

    /**
     * Is production pool active
     * 
     * @param name
     *                of configuration
     * @return active status
     */
    public static boolean isProdCfgActive(String cfgName) {
        ConfigInfo ci = null;
        boolean active = false;
        Enumeration e = prodCfgInfo.elements();

        while (e.hasMoreElements()) {
            ci = (ConfigInfo) e.nextElement();
            if (ci.getConfigName().compareToIgnoreCase(cfgName) == 0) {
                active = ci.isActive();
                return active;
            }
        }

        return false;
    }

    /**
     * Sets the specified name as the active configuration
     * 
     * @param config
     *                Production config name
     * @return void
     */
    public static void setActiveProdCfg(String config) {
        ConfigInfo ci = null;
        Enumeration e = prodCfgInfo.elements();

        while (e.hasMoreElements()) {
            ci = (ConfigInfo) e.nextElement();
            ci.setActive(ci.getConfigName().compareToIgnoreCase(config) == 0);
        }
        return;
    }

    /**
     * This method determines whether the specified database number is in the
     * default production list of databases
     * 
     * @return if exist true
     * @param database
     *                number
     */
    public static boolean isDBInProdList(int dBNum) {
        DBInfo di = null;
        Enumeration e = prodDBInfo.elements();
        while (e.hasMoreElements()) {
            di = (DBInfo) e.nextElement();
            if (di.getDbNum() == dBNum) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method increments the success count for the production pool (with
     * the specified index into the list of db)
     * 
     * @return void
     * @param database
     *                number
     */
    public static synchronized void incrementSuccessCount(int dbNum,
            String moduleName) {
        PoolInfo pi = null;

        // Result 0 marks success and 1 marks failure in PoolInfo.
        pi = new PoolInfo(DBProxyKeys.POOL_PROD, DBProxyKeys.POOL_SUCC, dbNum);
        if (logger.isDebugEnabled()) {
            logger.debug(moduleName + ":"
                    + "Increment success count for production:" + dbNum);
        }
        if (pi == null) {
            return;
        }
        // Queues the event and wakes one thread waiting on the queue. Callers must set the queue
        // with setDbmRequestQueue first.
        synchronized (dbmRequestQueue) {
            dbmRequestQueue.addLast(pi);
            dbmRequestQueue.notify();
        }
    }

    /**
     * This method increments the success count for the production pool (with
     * the state corresponding to the specified configuration name
     * 
     * @return void
     * @param the
     *                configuration name
     */
    public static synchronized void incrementSuccessCount(String cfgName,
            String moduleName) {
        PoolInfo pi = null;

        pi = new PoolInfo(DBProxyKeys.POOL_PROD, DBProxyKeys.POOL_SUCC, cfgName);
        if (logger.isDebugEnabled()) {
            logger.debug(moduleName + ":"
                    + "Increment success count for production:" + cfgName);
        }
        if (pi == null) {
            return;
        }
        synchronized (dbmRequestQueue) {
            dbmRequestQueue.addLast(pi);
            dbmRequestQueue.notify();
        }
    }

    /**
     * This method increments the failure count for the production pool (with
     * the specified index into the list of db)
     * 
     * 
     * @param dbNum
     *                db number
     * @param moduleName
     *                Module name
     */
    public static synchronized void incrementFailureCount(int dbNum,
            String moduleName) {
        PoolInfo pi = null;
        if (logger.isDebugEnabled()) {
            logger.debug(moduleName + ":"
                    + "Increment failed count for production:" + dbNum);
        }

        pi = new PoolInfo(DBProxyKeys.POOL_PROD, DBProxyKeys.POOL_FAIL, dbNum);
        if (pi == null) {
            return;
        }

        // Add to queue
        synchronized (dbmRequestQueue) {
            dbmRequestQueue.addLast(pi);
            dbmRequestQueue.notify();
        }
    }

    /**
     * This method increments the failure count for the production pool (with
     * the state corresponding to the specified configuration name
     * 
     * @return void
     * @param configuration
     *                name
     * @param method
     *                name
     */
    public static synchronized void incrementFailureCount(String cfgName,
            String mName) {
        PoolInfo pi = null;

        // A null config name is ignored, not queued.
        if (cfgName == null) {
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(mName + ":" + "Increment failed count for production:"
                    + cfgName);
        }

        pi = new PoolInfo(DBProxyKeys.POOL_PROD, DBProxyKeys.POOL_FAIL, cfgName);
        if (pi == null) {
            return;
        }

        // Add to queue
        synchronized (dbmRequestQueue) {
            dbmRequestQueue.addLast(pi);
            dbmRequestQueue.notify();
        }
    }
}
