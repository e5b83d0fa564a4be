/*
 * Builds a db.properties listing two pool files, a primary named down and a second named up, and
 * checks that resetAllProdCfg, run before any pool exists, ends with up as the only active
 * configuration.
 */
package com.mycompany.ecs.cdr.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mycompany.ecs.TestSupport;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

/**
 * DatabaseCfg with two pool configurations: a primary whose database does not answer and one that
 * works.
 */
public class DatabaseCfgTest {

	@Test
	public void resetBeforeAnyPoolMakesTheWorkingConfigTheOnlyActiveOne() throws Exception {
		File dir = TestSupport.dir("configs");
		Properties cfg = new Properties();
		cfg.setProperty("prod.poolname", "down,up");
		cfg.setProperty("prod.primary", "down");
		cfg.setProperty("prod.reset", "3");
		cfg.setProperty("prod.db", "cdr");
		// DatabaseCfg reads its settings from this file and the pool files named in it from the
		// same folder.
		DBProxyKeys.DB_DEFAULT_PROPERTIES_FILE = TestSupport.store(cfg, new File(dir, "db.properties")).getPath();
		DBProxyKeys.CONN_POOL_DIR = dir.getPath();
		Properties pool = TestSupport.load("config/prod.properties");
		TestSupport.store(pool, new File(dir, "up.properties"));
		// The same settings as up.properties but with a port from freePort on which nothing
		// listens, so the primary cannot connect.
		pool.setProperty("cdr.1.url", "jdbc:postgresql://127.0.0.1:" + TestSupport.freePort() + "/cdr");
		TestSupport.store(pool, new File(dir, "down.properties"));
		DatabaseCfg.getInstance();
		assertTrue(DatabaseCfg.resetAllProdCfg());
		assertEquals("up", DatabaseCfg.getActiveProdCfg());
		assertFalse(DatabaseCfg.isProdCfgActive("down"));
	}
}
