/*
 * Starts one DBMonitor over production pools built the way ServerConsole builds them, then drives
 * it with the success and failure counts DatabaseCfg queues. The pool file carries a PostgreSQL
 * application name, so rewriting the file and reading the name from a pooled connection tells
 * whether the pools were reopened. Also checks which database InsertCDR charges for each
 * connection and how many requests a daily reset makes.
 */
package com.mycompany.ecs.cdr.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.mycompany.ecs.TestSupport;
import com.mycompany.ecs.cdr.dao.InsertCDR;
import com.mycompany.ecs.pool.ConnectionPoolManager;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The counts that InsertCDR queues and the resets that DBMonitor makes of them, with the
 * production pools of DatabaseCfg as ServerConsole creates them, and the daily reset requests.
 */
public class DBMonitorTest {

	private static File poolFile;
	private static LinkedList<PoolInfo> queue = new LinkedList<PoolInfo>();

	@BeforeClass
	public static void startMonitor() throws Exception {
		File dir = TestSupport.dir("monitor");
		poolFile = new File(dir, "prod.properties");
		setApplicationName("before");
		DBProxyKeys.CONN_POOL_DIR = dir.getPath();
		DBProxyKeys.DB_DEFAULT_PROPERTIES_FILE = "config/db.properties";
		DBProxyKeys.DB_COUNT_MAX = 4;
		DatabaseCfg.getInstance();
		ConnectionPoolManager cpm = DatabaseCfg.createProdCPM(true);
		DatabaseCfg.setDbmRequestQueue(queue);
		new DBMonitor(queue, cpm).start();
	}

	/** The pool file gets an application name that tells which reading of it a connection has. */
	private static void setApplicationName(String name) throws Exception {
		Properties p = TestSupport.load("config/prod.properties");
		// ApplicationName is a URL parameter of the PostgreSQL driver, reported by show
		// application_name; a pool takes its URL from the file only when it is created or reset.
		p.setProperty("cdr.1.url", p.getProperty("cdr.1.url") + "?ApplicationName=" + name);
		TestSupport.store(p, poolFile);
	}

	private static String applicationName() throws Exception {
		// Pool cdr of database 1 is the key cdr.1; closing the returned proxy puts the connection
		// back in the pool, and try-with-resources skips a null one.
		try (Connection conn = DatabaseCfg.getProdCPMInstance().getConnection("cdr", 1000, 1)) {
			if (conn == null) {
				return null;	// between the pools of a reset
			}
			ResultSet rs = conn.createStatement().executeQuery("show application_name");
			rs.next();
			return rs.getString(1);
		}
	}

	private static void count(int failures, int successes) {
		for (int i = 0; i < failures; i++) DatabaseCfg.incrementFailureCount(1, "test");
		for (int i = 0; i < successes; i++) DatabaseCfg.incrementSuccessCount(1, "test");
	}

	@Test
	public void databaseIsResetWhenFailuresOutnumberSuccesses() throws Exception {
		DBMonitor.setConnectionState(DBMonitor.prodDBState1, true);
		String before = applicationName();
		setApplicationName("after");
		// Each batch is four counts, the DB_COUNT_MAX set above: two failures to two successes
		// leave the old pools in place, while three failures to one success must make the monitor
		// reopen them from the file, now naming after.
		count(2, 2);
		Thread.sleep(500);
		assertEquals(before, applicationName());
		count(3, 1);
		assertTrue(TestSupport.await(() -> "after".equals(applicationName())));
		assertTrue(TestSupport.await(() -> DBMonitor.isDbUp(1)));
	}

	@Test
	public void configIsResetWhenAllDatabasesAreDown() throws Exception {
		ConnectionPoolManager old = DatabaseCfg.getProdCPMInstance();
		DBMonitor.setConnectionState(DBMonitor.prodDBState1, false);
		// With database 1 marked down, a count queued for the active configuration is expected to
		// make the monitor replace the manager instance and bring database 1 up again.
		DatabaseCfg.incrementSuccessCount(DatabaseCfg.getActiveProdCfg(), "test");
		assertTrue(TestSupport.await(() -> DatabaseCfg.getProdCPMInstance() != old));
		assertNotSame(old, DatabaseCfg.getProdCPMInstance());
		assertTrue(TestSupport.await(() -> DBMonitor.isDbUp(1)));
	}

	@Test
	public void insertCountsEachConnectionAgainstItsOwnDatabase() throws Exception {
		LinkedList<PoolInfo> counts = new LinkedList<PoolInfo>();
		// A private queue that no monitor reads, so the counts InsertCDR queues stay to be
		// checked; the finally restores the shared queue for the other tests.
		DatabaseCfg.setDbmRequestQueue(counts);
		try {
			Connection closed = TestSupport.connect();
			closed.close();
			ArrayList<Connection> connections = new ArrayList<Connection>();
			connections.add(closed);
			connections.add(TestSupport.connect());
			// The connection at index 0, already closed, is expected as a failure (result 1)
			// against database 1, and the open one at index 1 as a success (result 0) against
			// database 2.
			new InsertCDR(ServerTest.record("gvp", "count" + System.nanoTime()), connections).run();
		} finally {
			DatabaseCfg.setDbmRequestQueue(queue);
		}
		assertEquals(2, counts.size());
		assertEquals(1, counts.get(0).getDbNum());
		assertEquals(1, counts.get(0).getResult());
		assertEquals(2, counts.get(1).getDbNum());
		assertEquals(0, counts.get(1).getResult());
	}

	@Test
	public void dailyResetIsRequestedOnceAnInterval() throws Exception {
		LinkedList<PoolInfo> requests = new LinkedList<PoolInfo>();
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		DBProxyKeys.DB_SLEEP_CONFIG_INTERVAL = 50;
		// Start and end hour are both the current hour and the last reset time is 0, so a reset is
		// due at once; about ten 50 ms checks fit in the 500 ms sleep, yet only one round of two
		// requests may appear.
		DBResetMgr mgr = new DBResetMgr(requests, hour, hour);
		mgr.setLastResetTime(0);
		mgr.start();
		Thread.sleep(500);
		synchronized (requests) {
			assertEquals(2, requests.size());	// one for the production pool, one for the test pool
		}
	}
}
