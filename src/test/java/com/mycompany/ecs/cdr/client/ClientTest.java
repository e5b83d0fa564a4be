/*
 * Runs the client library against a CDRServer in this JVM that adds each record it receives to a
 * shared list, and checks sending, the reading of the proxy config file, the old loader and the
 * fallback to a data file. Each test waits for its own unique call ID, so records of other tests
 * in the list do not matter.
 */
package com.mycompany.ecs.cdr.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mycompany.ecs.TestSupport;
import com.mycompany.ecs.cdr.CDR;
import com.mycompany.ecs.cdr.CDRUtils;
import com.mycompany.ecs.cdr.server.CDRServer;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client library against a CDRServer that queues what it receives.
 */
public class ClientTest {

	private static LinkedList<CDR> queue = new LinkedList<CDR>();
	private static File dbConfig;

	@BeforeClass
	public static void startServer() throws Exception {
		// freePort binds and closes the port, leaving it for the server, and the written config
		// names it as the only enabled proxy.
		int port = TestSupport.freePort();
		dbConfig = TestSupport.dbConfig(TestSupport.dir("client"), port);
		new CDRServer(port, queue);
	}

	private static CDR record(String id) {
		CDR cdr = new CDR();
		cdr.setPlatform("gvp");
		cdr.setCallID(id);
		cdr.setAppserverIP("10.0.0.5");
		cdr.setFeatureField("1234");
		return cdr;
	}

	private static CDR received(String id) throws Exception {
		// A one-element array because the lambda can only capture effectively final locals; it
		// stays null if the ID does not arrive within the 20 seconds of await.
		CDR[] found = new CDR[1];
		TestSupport.await(() -> {
			synchronized (queue) {
				for (CDR cdr : queue) {
					if (id.equals(cdr.getCallID())) {
						found[0] = cdr;
					}
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void onCallEndSendsTheRecordToTheServer() throws Exception {
		String id = "end" + System.nanoTime();
		CDRUtils.onCallEnd(record(id), "TCP", dbConfig.getPath());
		CDR cdr = received(id);
		assertEquals(id, cdr.getTransId());
		assertEquals("1234", cdr.getFeatureField());
		assertEquals("010.000.000.005", cdr.getAppserverIP());
	}

	@Test
	public void proxyLineWithoutEnableIsSkipped() throws Exception {
		File config = new File(TestSupport.dir("blank"), "dbConfig.txt");
		// The copied config gets a blank first line, which the client has to pass over to reach
		// the enabled proxy line.
		Files.write(config.toPath(), ("\n" + new String(Files.readAllBytes(dbConfig.toPath()))).getBytes());
		String id = "blank" + System.nanoTime();
		CDRClient client = new CDRClient();
		client.setDBConfigFile(config.getPath());
		assertTrue(client.initialise());
		assertTrue(client.insertCDR(record(id)));
		assertEquals(id, received(id).getCallID());
	}

	@Test
	public void oldLoaderSendsAGvpRecordToTheServer() throws Exception {
		String id = "old" + System.nanoTime();
		__CDRLoader_old loader = new __CDRLoader_old(record(id), dbConfig.getPath());
		// start and join run the loader thread to its end before the list is polled.
		loader.start();
		loader.join();
		assertEquals("gvp", received(id).getPlatform());
	}

	@Test
	public void loaderAppendsToItsDataFileWhenNoProxyAnswers() throws Exception {
		File dir = TestSupport.dir("noproxy");
		File data = new File(dir, "data");
		String id = "file" + System.nanoTime();
		// A port from freePort that nothing listens on, so no proxy answers; run is called on this
		// thread, so the data file is complete when it returns.
		CDRLoader loader = new CDRLoader(record(id), TestSupport.dbConfig(dir, TestSupport.freePort()).getPath());
		loader.setDbData(data.getPath());
		loader.run();
		List<String> lines = Files.readAllLines(data.toPath());
		assertEquals(1, lines.size());
		assertEquals(id, CDRUtils.stringToCDR(lines.get(0)).getCallID());
		assertEquals("gvp", CDRUtils.stringToCDR(lines.get(0)).getPlatform());

		// a data file that takes no more bytes
		CDRClient client = new CDRClient();
		client.setDBConfigFile(loader.getDbConfig());
		client.setDBDataFile("/dev/full");
		assertTrue(client.initialise());
		// With the proxy unreachable and the data file rejecting writes, insertCDR reports false.
		assertFalse(client.insertCDR(record(id)));
	}
}
