/*
 * Starts one server through ServerConsole on the shipped settings, with two records already in its
 * backup data file, and checks that records of each platform become exactly one row in that
 * platform's table, whether sent by the client library or read back from the file.
 */
package com.mycompany.ecs.cdr.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mycompany.ecs.TestSupport;
import com.mycompany.ecs.cdr.CDR;
import com.mycompany.ecs.cdr.CDRUtils;
import com.mycompany.ecs.cdr.client.CDRClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server as ServerConsole starts it from the shipped settings, against the database that
 * .ci/run loads.
 */
public class ServerTest {

	private static final String COUNT_GVP = "select count(*) from app_cdr.call_detail where session_id = ?";
	/**
	 * vg rows are found by param0, which record sets to the call ID as well.
	 */
	private static final String COUNT_VG = "select count(*) from cdr.call_record where param0 = ?";
	/**
	 * A prefix unique to this run, so rows left by earlier runs in the same database are not
	 * counted.
	 */
	private static final String ID = "t" + System.nanoTime();
	private static File dbConfig;

	static CDR record(String platform, String id) {
		CDR cdr = new CDR();
		cdr.setPlatform(platform);
		cdr.setCallID(id);
		cdr.setParam0(id);
		cdr.setDNIS(8005550100L);
		// An end 60000 ms after the start, which the gvp test reads back as end_call_time minus
		// start_call_time.
		cdr.setTotalEndTime(cdr.getStartTime() + 60000);
		return cdr;
	}

	/** Settings from the shipped file, with the port and files of this test. */
	static File settings(File dir, int port) throws Exception {
		Properties p = TestSupport.load("config/cdrproxy.properties");
		p.setProperty("CDR_PORT", "" + port);
		p.setProperty("DB_DATA_FILE", new File(dir, "data").getAbsolutePath());
		p.setProperty("DB_DATA_FILE_TEMP", new File(dir, "data_temp").getAbsolutePath());
		p.setProperty("DB_CONFIG_FILE", TestSupport.dbConfig(dir, port).getAbsolutePath());
		p.setProperty("CDR_SLEEP", "600000");
		return TestSupport.store(p, new File(dir, "cdrproxy.properties"));
	}

	@BeforeClass
	public static void startServer() throws Exception {
		File dir = TestSupport.dir("server");
		int port = TestSupport.freePort();
		File file = settings(dir, port);
		dbConfig = new File(dir, "dbConfig.txt");
		// records backed up before the start, which CDRMgr sends again at its first pass
		try (PrintWriter out = new PrintWriter(new FileOutputStream(new File(dir, "data")))) {
			out.println(record("gvp", ID + "-gvp-file").toString());
			out.println(record("vg", ID + "-vg-file").toString());
		}
		new ServerConsole(0).init(file.getPath());	// relative to the working directory
	}

	private static boolean rows(String sql, String id, int n) throws Exception {
		// The count comes back as a string, so n is compared as text; await gives up after 20
		// seconds.
		return TestSupport.await(() -> ("" + n).equals(TestSupport.query(sql, id)));
	}

	@Test
	public void gvpCallEndBecomesOneRowThroughAppCdrMain() throws Exception {
		CDR cdr = record("gvp", ID + "-gvp");
		cdr.setFeatureField("1234");
		CDRUtils.onCallEnd(cdr, "TCP", dbConfig.getPath());
		assertTrue(rows(COUNT_GVP, ID + "-gvp", 1));
		assertEquals("1234", TestSupport.query("select feature from app_cdr.call_detail where session_id = ?", ID + "-gvp"));
		// The interval in seconds times 1000 can carry a fraction, as in 60000.000, which
		// replaceAll cuts from the first dot on.
		assertEquals("60000", TestSupport.query("select extract(epoch from end_call_time - start_call_time) * 1000 "
				+ "from app_cdr.call_detail where session_id = ?", ID + "-gvp").replaceAll("\\..*", ""));
	}

	@Test
	public void vgRecordBecomesOneRowThroughInsertCallRecord() throws Exception {
		CDRClient client = new CDRClient();
		client.setDBConfigFile(dbConfig.getPath());
		assertTrue(client.initialise());
		assertTrue(client.insertCDR(record("vg", ID + "-vg")));
		assertTrue(rows(COUNT_VG, ID + "-vg", 1));
		// After the row appears, a further 500 ms and a second count check that the record was not
		// inserted twice.
		Thread.sleep(500);
		assertEquals("1", TestSupport.query(COUNT_VG, ID + "-vg"));
	}

	@Test
	public void backedUpRecordsAreSentAgain() throws Exception {
		assertTrue(rows(COUNT_GVP, ID + "-gvp-file", 1));
		assertTrue(rows(COUNT_VG, ID + "-vg-file", 1));
	}
}
