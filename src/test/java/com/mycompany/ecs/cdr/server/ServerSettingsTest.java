/*
 * Checks that settings without DB_CONFIG_FILE let init return with no server listening on the
 * configured port.
 */
package com.mycompany.ecs.cdr.server;

import static org.junit.Assert.fail;

import com.mycompany.ecs.TestSupport;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Properties;

import org.junit.Test;

public class ServerSettingsTest {

	@Test
	public void settingsWithoutAKeyStartNoServer() throws Exception {
		File dir = TestSupport.dir("settings");
		int port = TestSupport.freePort();
		File file = ServerTest.settings(dir, port);
		Properties p = TestSupport.load(file.getPath());
		p.remove("DB_CONFIG_FILE");
		TestSupport.store(p, file);
		new ServerConsole(0).init(file.getAbsolutePath());
		// The port came from freePort, so a refused connection shows nothing started on it; fail
		// throws an AssertionError, which the catch does not take.
		try (Socket s = new Socket("127.0.0.1", port)) {
			fail("a server listens on " + port);
		} catch (ConnectException e) {
			// nothing started
		}
	}
}
