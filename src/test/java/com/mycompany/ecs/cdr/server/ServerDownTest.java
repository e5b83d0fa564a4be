/*
 * Starts a server whose pool connections carry their own application name, has PostgreSQL end
 * those connections, then sends a record and checks that it lands in the server's data file, with
 * no row in the database and nothing in the client's fallback file.
 */
package com.mycompany.ecs.cdr.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mycompany.ecs.TestSupport;
import com.mycompany.ecs.cdr.client.CDRClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class ServerDownTest {

	@Test
	public void recordEndsInDataFileWhenTheDatabaseIsGone() throws Exception {
		File dir = TestSupport.dir("down");
		int port = TestSupport.freePort();
		File pools = new File(dir, "pools");
		pools.mkdirs();
		Properties pool = TestSupport.load("config/prod.properties");
		// The name lets the query below pick out only this server's connections in
		// pg_stat_activity.
		pool.setProperty("cdr.1.url", pool.getProperty("cdr.1.url") + "?ApplicationName=cdr-down-test");
		TestSupport.store(pool, new File(pools, "prod.properties"));
		File file = ServerTest.settings(dir, port);
		Properties p = TestSupport.load(file.getPath());
		p.setProperty("CONN_POOL_DIR", pools.getAbsolutePath());
		p.setProperty("FILE_MAXBUFFER", "1");
		TestSupport.store(p, file);
		new ServerConsole(0).init(file.getAbsolutePath());

		// the database drops the server's connections
		TestSupport.query("select count(pg_terminate_backend(pid)) from pg_stat_activity where application_name = ?",
				"cdr-down-test");

		String id = "down" + System.nanoTime();
		CDRClient client = new CDRClient();
		client.setDBConfigFile(new File(dir, "dbConfig.txt").getPath());
		// where the client itself would write the record if the server did not answer
		client.setDBDataFile(new File(dir, "client-data").getPath());
		assertTrue(client.initialise());
		// True here means the server accepted the record; where it went after that is checked
		// through the files and the table below.
		assertTrue(client.insertCDR(ServerTest.record("gvp", id)));
		File data = new File(dir, "data");
		// The server's DB_DATA_FILE, which settings sets to data in the test folder.
		assertTrue(TestSupport.await(() -> data.exists() && new String(Files.readAllBytes(data.toPath())).contains(id)));
		assertFalse(new File(dir, "client-data").exists());
		assertEquals("0", TestSupport.query("select count(*) from app_cdr.call_detail where session_id = ?", id));
	}
}
