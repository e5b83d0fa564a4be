/*
 * Exercises the server's backup data file: lines FileWriter cannot write stay buffered, and a
 * record CDRMgr reads from the file returns to it when the client cannot start. Both tests point
 * the static DBProxyKeys paths at files of their own first.
 */
package com.mycompany.ecs.cdr.server;

import static org.junit.Assert.assertEquals;

import com.mycompany.ecs.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The backup data file: the lines FileWriter holds and the pass CDRMgr makes over the file.
 */
public class BackupFileTest {

	@Test
	public void linesThatCannotBeWrittenStayForTheNextDump() throws Exception {
		File data = new File(TestSupport.dir("buffer"), "data");
		FileWriter writer = FileWriter.getInstance();
		// /dev/full rejects writes for lack of space, so this dump fails and line-1 must still be
		// held for the dump to the real file.
		DBProxyKeys.DB_DATA_FILE = "/dev/full";
		writer.writeToFile("line-1");
		writer.dumpAllDataToFile();
		DBProxyKeys.DB_DATA_FILE = data.getPath();
		writer.dumpAllDataToFile();
		assertEquals(Arrays.asList("line-1"), Files.readAllLines(data.toPath()));
	}

	@Test
	public void linesGoBackWhenTheClientCannotStart() throws Exception {
		File dir = TestSupport.dir("resend");
		File data = new File(dir, "data");
		String line = ServerTest.record("gvp", "resend" + System.nanoTime()).toString();
		Files.write(data.toPath(), (line + "\n").getBytes());
		DBProxyKeys.DB_DATA_FILE = data.getPath();
		DBProxyKeys.DB_DATA_FILE_TEMP = new File(dir, "data_temp").getPath();
		// A config file that does not exist, so the client cannot start and the line must come
		// back through FileWriter, whose dump restores the file to that single line.
		DBProxyKeys.DB_CONFIG_FILE = new File(dir, "missing.txt").getPath();
		new CDRMgr().processFile();
		FileWriter.getInstance().dumpAllDataToFile();
		assertEquals(Arrays.asList(line), Files.readAllLines(data.toPath()));
	}
}
