/*
 * Checks that a CDR keeps its fields through its string form, Java serialization and the copy
 * constructor, and that init fills a record from the session properties of either platform.
 * fullRecord gives many fields distinct values, so a field read back into the wrong place changes
 * the compared string; the init tests check which platform each set of properties selects and what
 * is derived from them.
 */
package com.mycompany.ecs.cdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

import org.junit.Test;

public class CDRTest {

	/**
	 * Most values differ in form from their neighbours, and the flags and lengths use different
	 * numbers, so a value parsed into the wrong setter shows up.
	 */
	private static CDR fullRecord() {
		CDR cdr = new CDR();
		cdr.setTransId("tx-1");
		cdr.setCallID("call-1");
		cdr.setApplication("app");
		cdr.setAppserverIP("10.0.0.5");
		cdr.setStartTime(1000L);
		cdr.setTotalEndTime(5000L);
		cdr.setCLID(5145550123L);
		cdr.setDNIS(8005550100L);
		cdr.setTransferNumber("8005550199");
		cdr.setTesting(1);
		cdr.setEngaged(0);
		cdr.setCompleted(0);
		cdr.setTransferred(1);
		cdr.setTermCode(5);
		cdr.setCallLengthBeforeXfer(3000L);
		cdr.setTotalCallLength(4000L);
		cdr.setFeatureField("1234");
		cdr.setAsdf("a=1");
		cdr.setParam0("p0");
		cdr.setParam1("p1");
		cdr.setParam2("p2");
		cdr.setParam3("p3");
		cdr.setTenant("tenant");
		cdr.setTrunkGroup(7);
		cdr.setComponent(2);
		cdr.setPort(29);
		cdr.setParam4("p4");
		cdr.setParam5("p5");
		cdr.setParam6("p6");
		cdr.setParam7("p7");
		cdr.setParam8("p8");
		cdr.setLangCode("en");
		cdr.setCallHistory("@node~start#");
		cdr.setGatewayIP("10.0.0.7");
		cdr.setPlatform("gvp");
		return cdr;
	}

	/**
	 * Text after the first ^ of the record string; the read-back test compares only this part of
	 * the original and the parsed record.
	 */
	private static String afterPrefix(CDR cdr) {
		String s = cdr.toString();
		return s.substring(s.indexOf("^") + 1);
	}

	@Test
	public void toStringIsReadBackFieldForField() {
		CDR cdr = fullRecord();
		CDR back = CDRUtils.stringToCDR(cdr.toString());
		assertEquals(afterPrefix(cdr), afterPrefix(back));
		assertEquals("gvp", back.getPlatform());
		assertEquals("@node~start#", back.getCallHistory());
		assertEquals(4000L, back.getTotalCallLength());
	}

	@Test
	public void emptyLastBodyFieldsKeepTheTail() {
		CDR cdr = fullRecord();
		// Two empty fields side by side just before the gateway and platform; the assertions check
		// that the later fields still land in their own setters instead of being shifted or lost.
		cdr.setLangCode("");
		cdr.setCallHistory("");
		CDR back = CDRUtils.stringToCDR(cdr.toString());
		assertEquals("10.0.0.7", back.getGatewayIP());
		assertEquals("gvp", back.getPlatform());
	}

	@Test
	public void survivesSerializationWithItsTransactionId() throws Exception {
		CDR cdr = fullRecord();
		// One increment from the starting count of 0, so the copy read back must report 1; the id
		// and count are kept in the Serializable Transaction base class.
		cdr.incrementRequeuingAttempt();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(cdr);
		}
		CDR back = (CDR) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("tx-1", back.getTransId());
		assertEquals(1, back.getRequeuingNum());
		assertEquals(cdr.toString(), back.toString());
	}

	@Test
	public void copyKeepsFeatureAndCallTimes() throws Exception {
		CDR copy = new CDR(fullRecord());
		assertEquals("1234", copy.getFeatureField());
		assertEquals(5000L, copy.getTotalEndTime());
		assertEquals(3000L, copy.getCallLengthBeforeXfer());
		assertEquals(4000L, copy.getTotalCallLength());
	}

	@Test
	public void initReadsVGSessionProperties() throws Exception {
		// Properties of the vg kind: no local URI, the DNIS and ANI given directly, and a call
		// reference from which init derives the port.
		Properties props = new Properties();
		props.setProperty("session.telephone.dnis", "8005550100");
		props.setProperty("session.telephone.ani", "5145550123");
		props.setProperty("session.connection.callidref", "0102T05");
		CDR cdr = new CDR();
		cdr.init(props, "10.0.0.5", "10.0.0.7", 2, "app");
		assertEquals("vg", cdr.getPlatform());
		assertEquals(8005550100L, cdr.getDNIS());
		assertEquals(5145550123L, cdr.getCLID());
		// board 02 puts channel 5 on port 24 + 5
		assertEquals(29, cdr.getPort());
		assertEquals(2, cdr.getComponent());
		assertTrue(cdr.getCallID(), cdr.getCallID().startsWith("729"));
	}

	@Test
	public void initReadsGVPSessionProperties() throws Exception {
		Properties props = new Properties();
		// The dialed number followed by the two digits 03, which init splits into DNIS 8005550100
		// and component 3, overriding the 2 passed to init.
		props.setProperty("session.connection.local.uri", "sip:800555010003@127.0.0.1");
		props.setProperty("session.connection.remote.uri", "sip:5145550123@127.0.0.1");
		props.setProperty("session.connection.uuid", "uuid-1");
		CDR cdr = new CDR();
		cdr.init(props, "10.0.0.5", "10.0.0.7", 2, "app");
		assertEquals("gvp", cdr.getPlatform());
		assertEquals(8005550100L, cdr.getDNIS());
		assertEquals(3, cdr.getComponent());
		assertEquals(5145550123L, cdr.getCLID());
		assertEquals("uuid-1", cdr.getCallID());
		assertEquals("app", cdr.getApplication());
	}

	@Test
	public void initFailsWithoutDNIS() {
		try {
			// Empty properties give init no DNIS from either platform; fail throws an
			// AssertionError, which the catch of Exception does not take, so a normal return still
			// fails the test.
			new CDR().init(new Properties(), "10.0.0.5", "10.0.0.7", 2, "app");
			fail("init without a DNIS");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Could not get DNIS"));
		}
	}
}
