/*
 * Runs ConnectionPoolManager against pool files that each define a single pool, numbered 1 under
 * the cdr prefix. The tests cover a reachable database, a one-connection pool that makes callers
 * wait, and an unreachable address that stays invalid until the file is rewritten and resetDB
 * reloads it. Each test ends with release.
 */
package com.mycompany.ecs.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mycompany.ecs.TestSupport;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Test;

public class ConnectionPoolManagerTest {

	/**
	 * Writes to a fixed path, so each call overwrites the file the previous test left; max caps
	 * how many connections the pool hands out.
	 */
	private static File poolFile(String url, int max) throws Exception {
		Properties p = new Properties();
		p.setProperty("cdr.1.url", url);
		p.setProperty("cdr.1.user", "app_reporting");
		p.setProperty("cdr.1.password", "");
		p.setProperty("cdr.1.max", "" + max);
		return TestSupport.store(p, new File(TestSupport.dir("pool"), "prod.properties"));
	}

	@Test
	public void validFileGivesConnectionsThatRunQueries() throws Exception {
		ConnectionPoolManager cpm = ConnectionPoolManager.getInstance(poolFile(TestSupport.DB_URL, 2).getPath());
		assertTrue(cpm.isConfigValid());
		assertTrue(cpm.isConnectionValid(1));
		assertFalse(cpm.isConnectionValid(2));
		// Pool 2 is not in the file, so the request gives null; the second argument is the wait in
		// milliseconds and the third is the pool number.
		assertNull(cpm.getConnection("cdr", 100, 2));
		try (Connection conn = cpm.getConnection("cdr", 1000, 1)) {
			ResultSet rs = conn.createStatement().executeQuery("select current_user");
			rs.next();
			assertEquals("app_reporting", rs.getString(1));
		}
		cpm.release();
	}

	@Test
	public void waitsForAConnectionToComeBack() throws Exception {
		ConnectionPoolManager cpm = ConnectionPoolManager.getInstance(poolFile(TestSupport.DB_URL, 1).getPath());
		Connection first = cpm.getConnection("cdr", 1000, 1);
		long start = System.currentTimeMillis();
		// With max 1 and the only connection still out, the call waits the full 300 ms before
		// returning null.
		assertNull(cpm.getConnection("cdr", 300, 1));
		assertTrue(System.currentTimeMillis() - start >= 300);
		// Closing the connection hands it back to the pool, so the next request succeeds.
		first.close();
		Connection again = cpm.getConnection("cdr", 1000, 1);
		assertNotNull(again);
		assertTrue(again.isValid(2));
		cpm.release();
	}

	@Test
	public void unreachableDatabaseIsInvalidUntilResetBringsItBack() throws Exception {
		// A free local port gives an address where no database listens, so the pool cannot open
		// connections.
		File file = poolFile("jdbc:postgresql://127.0.0.1:" + TestSupport.freePort() + "/cdr", 2);
		ConnectionPoolManager cpm = ConnectionPoolManager.getInstance(file.getPath());
		assertFalse(cpm.isConfigValid());
		assertFalse(cpm.isConnectionValid(1));
		Properties p = TestSupport.load(file.getPath());
		p.setProperty("cdr.1.url", TestSupport.DB_URL);
		TestSupport.store(p, file);
		// resetDB rereads the file for pool 1 on the same instance, after which both validity
		// checks turn true.
		assertTrue(cpm.resetDB(1, file.getPath()));
		assertTrue(cpm.isConnectionValid(1));
		assertTrue(cpm.isConfigValid());
		cpm.release();
	}
}
