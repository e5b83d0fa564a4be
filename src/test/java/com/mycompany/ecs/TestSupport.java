package com.mycompany.ecs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Helpers of the tests: the database that .ci/run loads, files under target/ and waiting.
 */
public class TestSupport {

	public static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/cdr";

	public static Connection connect() throws Exception {
		return DriverManager.getConnection(DB_URL, "postgres", "");
	}

	/** The first column of the first row of a query with one string parameter, or null. */
	public static String query(String sql, String param) throws Exception {
		try (Connection conn = connect(); PreparedStatement st = conn.prepareStatement(sql)) {
			st.setString(1, param);
			ResultSet rs = st.executeQuery();
			// Returns null when the query gives no row.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** A free port above 32767, beyond the range of a short. */
	public static int freePort() throws Exception {
		// floorMod keeps the start between 40000 and 49999 even for a negative nanoTime. The
		// socket closes before returning, so the port is only likely to be free.
		for (int port = 40000 + Math.floorMod(System.nanoTime(), 10000); ; port++) {
			try (ServerSocket s = new ServerSocket(port)) {
				return port;
			} catch (java.io.IOException e) {
				// taken
			}
		}
	}

	/** A new empty folder under target/. */
	public static File dir(String name) {
		// The nanoTime suffix keeps runs and tests from sharing files.
		File dir = new File("target/test-run/" + name + "-" + System.nanoTime());
		dir.mkdirs();
		return dir;
	}

	public static Properties load(String file) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		return p;
	}

	public static File store(Properties p, File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			p.store(out, null);
		}
		return file;
	}

	/** A dbConfig.txt listing one enabled proxy on this machine. */
	public static File dbConfig(File dir, int port) throws Exception {
		File f = new File(dir, "dbConfig.txt");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Comma-separated key%value fields, one proxy per line.
			out.write(("IP%127.0.0.1,APPSERVER%localhost,CDRPORT%" + port + ",REQPORT%0,ENABLE%ON\n").getBytes());
		}
		return f;
	}

	/** Waits up to 20 seconds for the condition. */
	public static boolean await(Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms and returns false on timeout. An exception from the condition
		// propagates.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
