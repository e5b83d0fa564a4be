package com.mycompany.ecs.pool;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * ConnectionPoolManager keeps the JDBC connection pools of one configuration.
 * The properties file names each pool by pool name and database number:
 * <pre>
 * cdr.1.url=jdbc:postgresql://127.0.0.1:5432/cdr
 * cdr.1.user=app_reporting
 * cdr.1.password=
 * cdr.1.max=5</pre>
 * url is required; max, the most connections the pool opens, defaults to 10.
 * Each pool opens one connection when it is created. A connection handed out
 * goes back to its pool when it is closed.
 */
public class ConnectionPoolManager {

	private static Logger logger = Logger.getLogger(ConnectionPoolManager.class);

	/** Seconds a database has to answer Connection.isValid */
	private static final int VALID_TIMEOUT = 2;

	/** Pools keyed by "pool name.database number" */
	private Hashtable<String, Pool> pools = new Hashtable<String, Pool>();

	/**
	 * getInstance builds a new manager on every call, so callers do not share pools through this
	 * class.
	 */
	private ConnectionPoolManager() {
	}

	/**
	 * Creates a manager with the pools of the given properties file.
	 * @param propsFile	the properties file
	 * @return the manager, or null if the file cannot be read
	 */
	public static ConnectionPoolManager getInstance(String propsFile) {
		Properties props = loadProperties(propsFile);
		if (props == null) {
			return null;
		}
		ConnectionPoolManager cpm = new ConnectionPoolManager();
		// Zero selects every database. A pool whose first connection fails is still kept, which is
		// why isConfigValid checks allocations.
		cpm.createPools(props, 0);
		return cpm;
	}

	/**
	 * @return true if at least one pool has a connection allocated
	 */
	public boolean isConfigValid() {
		Iterator<Pool> it = pools.values().iterator();
		while (it.hasNext()) {
			if (it.next().getAllocated() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param dbNum	database number
	 * @return true if a pool of that database hands out a connection that answers
	 */
	public boolean isConnectionValid(int dbNum) {
		Iterator<Pool> it = pools.values().iterator();
		while (it.hasNext()) {
			Pool pool = it.next();
			if (pool.dbNum != dbNum) {
				continue;
			}
			Connection conn = null;
			try {
				// The wait is given in milliseconds and isValid in seconds: 2 becomes 2000 ms.
				conn = pool.getConnection(VALID_TIMEOUT * 1000);
				if (conn != null && conn.isValid(VALID_TIMEOUT)) {
					return true;
				}
			} catch (Exception e) {
				logger.error("isConnectionValid: db " + dbNum + ": " + e.getMessage());
			} finally {
				try {
					// Closing the proxy puts the connection back in its pool instead of closing
					// it.
					if (conn != null) conn.close();
				} catch (Exception e) {}
			}
		}
		return false;
	}

	/**
	 * Gets a connection of the named pool of a database, waiting at most timeout
	 * milliseconds for one to come back to the pool.
	 * @return the connection, or null if there is no such pool or none came back in time
	 * @throws SQLException if a new connection cannot be opened
	 */
	public Connection getConnection(String poolName, long timeout, int dbNum) throws SQLException {
		// The key is the pool name and the database number, e.g. "cdr.1".
		Pool pool = pools.get(poolName + "." + dbNum);
		if (pool == null) {
			logger.error("getConnection: no pool " + poolName + " for db " + dbNum);
			return null;
		}
		return pool.getConnection(timeout);
	}

	/**
	 * Closes the connections of a database and opens its pools again from the file.
	 * @return true if a connection to the database was opened
	 */
	public boolean resetDB(int dbNum, String propsFile) {
		Properties props = loadProperties(propsFile);
		if (props == null) {
			return false;
		}
		Iterator<Pool> it = pools.values().iterator();
		while (it.hasNext()) {
			Pool pool = it.next();
			if (pool.dbNum == dbNum) {
				// Idle connections close now; connections that are lent out close when they come
				// back.
				pool.release();
				it.remove();
			}
		}
		return createPools(props, dbNum);
	}

	/**
	 * Closes all the connections and drops the pools.
	 */
	public void release() {
		Iterator<Pool> it = pools.values().iterator();
		while (it.hasNext()) {
			it.next().release();
		}
		// Cleared only after release, so no pool is dropped while it still holds open connections.
		pools.clear();
	}

	/**
	 * Creates the pools of the properties, all of them or those of one database.
	 * @return true if a created pool has a connection allocated
	 */
	private boolean createPools(Properties props, int dbNum) {
		boolean opened = false;
		Iterator<Object> it = props.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			// Only the url key defines a pool; user, password and max are looked up by its name.
			if (!key.endsWith(".url")) {
				continue;
			}
			String name = key.substring(0, key.length() - ".url".length());
			// The suffix after the last dot is the database number: "cdr.1" gives 1. A non-numeric
			// suffix or max throws NumberFormatException.
			int num = Integer.parseInt(name.substring(name.lastIndexOf(".") + 1));
			if (dbNum != 0 && num != dbNum) {
				continue;
			}
			Pool pool = new Pool(num, props.getProperty(key).trim(), props.getProperty(name + ".user"),
					props.getProperty(name + ".password"),
					Integer.parseInt(props.getProperty(name + ".max", "10").trim()));
			try {
				// Opens one connection and parks it idle, so the database is tried at once and
				// allocated starts at 1.
				pool.release(pool.open());
				opened = true;
			} catch (SQLException e) {
				logger.error("createPools: cannot connect pool " + name + ": " + e.getMessage());
			}
			// Kept even when it could not connect; each getConnection tries to open a connection
			// again.
			pools.put(name, pool);
		}
		return opened;
	}

	private static Properties loadProperties(String propsFile) {
		InputStream in = null;
		try {
			in = new FileInputStream(propsFile);
			Properties props = new Properties();
			props.load(in);
			return props;
		} catch (Exception e) {
			logger.error("loadProperties: cannot read " + propsFile + ": " + e.getMessage());
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * The connections of one pool name and database.
	 */
	private static class Pool {
		private int dbNum;
		private String url;
		private Properties info = new Properties();
		private int max;
		/**
		 * Counts open connections, idle and lent alike; it never goes above max through
		 * getConnection.
		 */
		private int allocated = 0;
		private boolean released = false;
		private LinkedList<Connection> idle = new LinkedList<Connection>();

		Pool(int dbNum, String url, String user, String password, int max) {
			this.dbNum = dbNum;
			this.url = url;
			if (user != null) info.setProperty("user", user.trim());
			if (password != null) info.setProperty("password", password.trim());
			this.max = max;
		}

		synchronized int getAllocated() {
			return allocated;
		}

		synchronized Connection open() throws SQLException {
			Connection conn = DriverManager.getConnection(url, info);
			allocated++;
			return conn;
		}

		synchronized Connection getConnection(long timeout) throws SQLException {
			long end = System.currentTimeMillis() + timeout;
			try {
				// Waits only when nothing is idle and max connections are open. The loop re-checks
				// after every wake-up.
				while (idle.isEmpty() && allocated >= max && !released) {
					long wait = end - System.currentTimeMillis();
					if (wait <= 0) {
						return null;
					}
					wait(wait);
				}
			} catch (InterruptedException e) {
				// An interrupted wait returns null, the same as a timeout.
				return null;
			}
			if (released) {
				return null;
			}
			// allocated goes up inside open() only when the driver succeeds, so a failed open
			// leaves the count unchanged.
			final Connection conn = idle.isEmpty() ? open() : idle.removeFirst();
			return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
					new Class[] { Connection.class }, new InvocationHandler() {
				private boolean closed = false;

				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					if (method.getName().equals("close")) {
						if (!closed) {
							// A second close does nothing, so the connection is never queued
							// twice.
							closed = true;
							release(conn);
						}
						return null;
					}
					try {
						return method.invoke(conn, args);
					} catch (InvocationTargetException e) {
						// Unwrapped so that callers see the driver's SQLException itself.
						throw e.getTargetException();
					}
				}
			});
		}

		/**
		 * Takes a connection back, or closes it once the pool is released.
		 */
		synchronized void release(Connection conn) {
			// After release, returned connections are closed and uncounted instead of being
			// parked.
			if (released) {
				allocated--;
				try {
					conn.close();
				} catch (SQLException e) {}
			} else {
				idle.addLast(conn);
			}
			// Wakes the getConnection callers waiting for a free slot.
			notifyAll();
		}

		synchronized void release() {
			// Set first so that release(conn) closes the idle connections instead of re-queuing
			// them.
			released = true;
			while (!idle.isEmpty()) {
				release(idle.removeFirst());
			}
		}
	}
}
