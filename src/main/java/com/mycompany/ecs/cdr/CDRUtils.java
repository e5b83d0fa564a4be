/*
 * Provides static helpers for call detail records: building a call ID from a CDR's gateway IP,
 * port and current UTC time, turning times into calendars and text, padding and unpadding dotted
 * IP addresses, and rebuilding a CDR from its serialized text. stringToCDR is the largest path. It
 * cuts a record at '^' marks, splits the middle part on the backtick RECORD_DELIMITER and fills
 * CDR setters by position, logging and skipping fields that fail. onCallEnd hands a finished
 * record to a new CDRLoader. The class keeps no state beyond its logger and format patterns, and
 * generateCallID is its only synchronized method.
 */
package com.mycompany.ecs.cdr;

import com.mycompany.ecs.cdr.client.CDRLoader;
import com.mycompany.ecs.cdr.transaction.IRecord;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * <p>ECS CDR utility/helper methods</p>
 */
public class CDRUtils {
	private static final Logger logger = Logger.getLogger(CDRUtils.class);
 
	/**
	 * This is the same pattern as CDRConstants.CALL_ID_DATE_FORMAT, but generateCallID reads this
	 * copy, so changing only the other has no effect on call IDs.
	 */
	public static final String DATE_FORMAT_CALL_ID = "yyMMddHHmmss";

	/**
	 * Used by displayTimestamp; HH gives a 24-hour clock.
	 */
	public static final String DATE_FORMAT_HR = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * Empty entry point.
	 * @param args param list
	 */
	public static void main( String[] args )
	{	
		
	}
	

	/**
	 * Creates a UTC Calendar set to the given point in time.
	 * @param ts time in milliseconds since the epoch
	 * @return UTC Calendar object representing the given time
	 */
	public static Calendar convertToTimeZoneCalendar(long ts)
			throws Exception {
		// This trace block only logs the input as seen in the JVM default zone; it has no effect
		// on the returned calendar.
		if (logger.isTraceEnabled()) {
			logger.trace("convertToTimeZoneCalendar: received millis: " + ts);
			Timestamp _ts = new Timestamp(ts);
			DateFormat _df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
			logger.trace("convertToTimeZoneCalendar: default local timestamp: " + _df.format(_ts));
		}
		// The instant is unchanged; only the fields read through get() follow UTC. For example,
		// millis 3600000 reads back as HOUR_OF_DAY 1 on any host.
		Calendar gc = new GregorianCalendar(TimeZone.getTimeZone(CDRConstants.TZ_UTC));
		gc.setTimeInMillis(ts);
		if (logger.isTraceEnabled()) {
			logger.trace("UTC calendar time: " + gc.get(Calendar.HOUR_OF_DAY) + ":" 
					+ gc.get(Calendar.MINUTE) + ":" + gc.get(Calendar.SECOND));
			logger.trace("UTC offsets: tz: " + (gc.get(Calendar.ZONE_OFFSET)/(60*60*1000))
					+ " hr, DST: " + (gc.get(Calendar.DST_OFFSET)/(60*60*1000)) + " hr");
		}
		return gc;
	}
	
	
	
	/**
	 * Calculates the current time zone offset of the system clock.
	 * @return the offset in "+hh:mm" format
	 */
	public static String calculateTimeZoneOffset()
			throws Exception {
		String retval = null;
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Pattern Z gives the default zone's offset at this instant as a sign plus four digits,
		// such as "-0500". Because it uses the current time, the result changes when daylight
		// saving starts or ends.
		DateFormat df = new SimpleDateFormat("Z");
		String ts = df.format(now);
		// Splits after the sign and hours: "-0500" becomes "-05" + ":" + "00" = "-05:00", and
		// "+0530" becomes "+05:30".
		retval = ts.substring(0, 3) + ":" + ts.substring(3);
		if (logger.isTraceEnabled()) {
			logger.trace("ts: " + ts + ", result: " + retval);
		}
		return retval;
	}
	
	

	/**
	 * <p>Create a call ID</p>
	 * <p>Given a CDR, create a call ID:</p>
	 * <pre>
	 * {last octet of the gateway IP, "000" if unknown}
	 * {port, zero-padded to at least 2 digits}
	 * {current time with the zone offset removed, as "yyMMddHHmmss"}</pre>
	 * @param cdr CDR record 
	 * @return the derived callID 
	 */
	public static synchronized String generateCallID(
	    CDR cdr)
			throws Exception {
		// The method is static synchronized, so concurrent callers run one at a time on the
		// CDRUtils class lock.
		String methName = "generateCallID: ";
		StringBuffer sb = new StringBuffer();
		String vgip = cdr.getGatewayIP();
		// This fallback prefix stays when the gateway IP is null or has no dot.
		String systemid = "000";
		if (logger.isTraceEnabled()) {
			logger.trace(methName + "vgip: " + vgip);
		}
		// The value -99 marks a null IP. Like lastIndexOf's -1 for an IP with no dot, it fails the
		// pos > -1 test, so the "000" prefix is kept.
		int pos = -99;
		if (vgip != null) {
			pos = vgip.lastIndexOf(".");
		}
		if (pos > -1) {
			systemid = vgip.substring(pos + 1);
		}
		if (logger.isTraceEnabled()) {
			logger.trace(methName + "systemid: " + systemid);
		}
		sb.append(systemid);
		int port = cdr.getPort();
		// Pads single-digit ports: port 7 appends "07", while port 12 appends "12". Ports of 100
		// or more add three or more digits, so the call ID has no fixed length.
		if (port < 10) {
			sb.append("0");
		}
		if (logger.isTraceEnabled()) {
			logger.trace(methName + "appending port: " + port);
		}
		sb.append(port);
		
		// Calendar.getInstance uses the JVM default zone, so the offsets read below belong to that
		// zone at this moment.
		Calendar cal = Calendar.getInstance();
		long startMillis = System.currentTimeMillis();
	    // The standard zone offset plus the daylight saving offset, so the result is UTC all year.
	    int startZoneOffsetMillis = cal.get( Calendar.ZONE_OFFSET ) + cal.get( Calendar.DST_OFFSET );
	    long localTimeMillis;
	    // Both branches compute startMillis minus the offset. For Eastern standard time the offset
	    // is -18000000, so the else branch adds 18000000 ms, which is 5 hours.
	    if (startZoneOffsetMillis > 0) {
	    	localTimeMillis = startMillis - startZoneOffsetMillis;
	    } else {
	    	localTimeMillis = startMillis + Math.abs(startZoneOffsetMillis); 
	    }
		Date date = new java.util.Date(localTimeMillis);
		DateFormat df  = new SimpleDateFormat(CDRUtils.DATE_FORMAT_CALL_ID);
		String dt = df.format(date);
		if (logger.isTraceEnabled()) {
			logger.trace(methName + "date: " + dt);
		}
		sb.append(dt);
	
		if (logger.isTraceEnabled()) {
			logger.trace(methName + "returning callID: " + sb.toString());
		}
		return new String(sb);
	}
	
	
	
	/**
	 * Return formatted time in HR format
	 * @param mSec long int time in ms
	 * @return formatted date/time in HR format
	 */
	public static String displayTimestamp(long mSec) {
		Date date = null;
		date = new Date(mSec);
		// Formats in the JVM default zone, so the same mSec prints differently on hosts in
		// different zones. A new SimpleDateFormat per call means no formatter is shared between
		// threads.
		SimpleDateFormat df = new SimpleDateFormat(CDRUtils.DATE_FORMAT_HR);
		return df.format(date);
	}
		
	

	/**
	 * Pads each octet of an IP address on the left with zeros to three digits
	 * @param input IP address
	 * @return padded IP
	 */
	public static String padIP(String input) {
		String retval = null;
		StringBuffer sb = new StringBuffer();
		String[] arr = null;
		int i = 0;
		// StringTokenizer skips consecutive delimiters, so "1..2" yields two octets, not three; a
		// null input throws NullPointerException here.
		StringTokenizer st = new StringTokenizer(input, ".", false);
		arr = new String[st.countTokens()];
		i = 0;
		while (st.hasMoreTokens()) {
			arr[i] = (String)st.nextElement();
			i++;
		}
		for (int j = 0; j < arr.length; j++)
		{
			if (j > 0) {
				sb.append(".");
			}
			String part = arr[j];
			int len = part.length();
			if (len == 1) {
				part = "00" + part;
			} else if (len == 2) {
				part = "0" + part;
			}
			sb.append(part);
		}
		retval = new String(sb);
		return retval;
	}
	
	

	/**
	 * Removes up to two leading zeros from each octet of an IP address
	 * @param input padded IP address
	 * @return unpadded IP address
	 */
	public static String unpadIP(String input) {
		String retval = null;
		StringBuffer sb = new StringBuffer();
		String[] arr = null;
		int i = 0;
		StringTokenizer st = new StringTokenizer(input, ".", false);
		arr = new String[st.countTokens()];
		i = 0;
		while (st.hasMoreTokens()) {
			arr[i] = (String)st.nextElement();
			i++;
		}
		for (int j = 0; j < arr.length; j++)
		{
			if (j > 0) {
				sb.append(".");
			}
			String part = arr[j];
			if (part.equalsIgnoreCase("000")) {
				sb.append("0");	// a three-zero octet becomes a single zero
			} else if (part.startsWith("00")) {
				sb.append(part.substring(2));
			} else if (part.startsWith("0")) {
				sb.append(part.substring(1));
			} else {
				sb.append(part);
			}
		}
		retval = new String(sb);
		return retval;
	}
	
	
	
	/**
	 * Starts a new CDRLoader with the record and method name, then logs that it started. Any
	 * exception while creating or starting the loader is logged and not rethrown, so the caller's
	 * call-end flow goes on.
	 */
	public static final void onCallEnd(IRecord cdr, String transportType, String sCurMethod) {
		try {
			new CDRLoader(cdr, sCurMethod).start();
			logger.info("CDRLoader thread started");
		} catch (Exception t) {
			logger.error("Error starting CDRLoader thread: " + t.getMessage());
		}
	}
	
	
	
	/**
	 * Return the difference between start time and stop time in milliseconds
	 * @param start start time in ms from start epoch
	 * @param stop end time in ms from start epoch
	 * @return duration in ms as long int
	 */
	public static final long calculateDuration(
			long start, long stop) {
		String methName = "calculateDuration: ";
		long dur = 0;
		if (logger.isTraceEnabled()) {
			logger.trace(methName + "received start, ms from local epoch: " + start);
			logger.trace(methName + "received stop,  ms from local epoch: " + stop);
		}
		try {
			// This is plain long subtraction: start 1000 and stop 4500 give 3500. A stop earlier
			// than start gives a negative result, not an error.
			dur = stop - start;
			if (logger.isTraceEnabled()) {
				logger.trace(methName + "received result of stop-start: " + dur);
			}
		} catch (Exception e) {
			logger.error(methName + "error calculating duration: " + e.getMessage());
		}
		return dur;
	}
	
	
	
	/**
	 * Converts a record string to a CDR object.
	 * @param input the record string
	 * @return corresponding CDR object, possibly partly filled if parsing failed
	 * part way; null if the input is null or unusable
	 */
	public static final CDR stringToCDR(String input) {
		CDR retval = null;
		if (input != null) {
			String methName = "stringToCDR: ";
			CDR cdr = null;
			if (logger.isTraceEnabled()) {
				logger.trace(methName + "processing string: " + input);
			}
			String[] arr = null;
			try {			
				int startIdx = (input.indexOf("^") + 1);
				if (logger.isTraceEnabled()) {
					logger.trace(methName + "body startIdx: " + startIdx);
				}
				String sbody = input.substring(startIdx);
				if (logger.isTraceEnabled()) {
					logger.trace(methName + "body: " + sbody);
				}
				startIdx = (sbody.indexOf("^") + 1);
				String tail = sbody.substring(startIdx);
				// If no second '^' follows, indexOf returns -1 and substring throws before any CDR
				// exists, so the outer catch returns null. Both "abc" and "x^abc" give null.
				String body = sbody.substring(0, sbody.indexOf("^"));
				if (logger.isTraceEnabled()) {
					logger.trace(methName + "body: " + body);
					logger.trace(methName + "tail: " + tail);
				}
				// The limit -1 keeps trailing empty fields. A record with fewer fields throws
				// ArrayIndexOutOfBounds at the first missing index. The outer catch then returns
				// the partly filled cdr.
				arr = body.split(CDRConstants.RECORD_DELIMITER, -1);
				// From here, body fields 0 to 31 map to fixed setters by position; a change to the
				// serialized field order needs matching changes to these indexes.
				cdr = new CDR();
				// String fields are skipped when their text is "null" in any letter case, so the
				// CDR keeps its default there. An empty field is still set as an empty string.
				if ((arr[0] != null) && (!arr[0].equalsIgnoreCase("null"))) {
					cdr.setCallID(arr[0]);
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[0] - callID: " + arr[0]);
					}
				}
				if ((arr[1] != null) && (!arr[1].equalsIgnoreCase("null"))) {
					cdr.setApplication(arr[1]);
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[1] - application: " + arr[1]);
					}
				}
				if ((arr[2] != null) && (!arr[2].equalsIgnoreCase("null"))) {
					cdr.setAppserverIP(arr[2]);
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[2] - appserver: " + arr[2]);
					}
				}
				try {
					// Each numeric field has its own try block. One unparsable value, such as an
					// empty string, is logged and left at the CDR default while later fields still
					// load.
					cdr.setStartTime(Long.parseLong(arr[3]));
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[3] - start time: " + arr[3]);
					}
				} catch (Exception exs) {
					logger.error(methName + "error parsing arr[3] - start time: " + exs.getMessage());
				}
				try {
					cdr.setTotalEndTime(Long.parseLong(arr[4]));
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[4] - end time: " + arr[4]);
					}
				} catch (Exception exe) {
					logger.error(methName + "error parsing arr[4] - end time: " + exe.getMessage());
				}
				try {
					cdr.setCLID(Long.parseLong(arr[5]));
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[5] - CLID: " + arr[5]);
					}
				} catch (Exception excl) {
					logger.error(methName + "error parsing arr[5] - CLID: " + excl.getMessage());
				}
				try {
					cdr.setDNIS(Long.parseLong(arr[6]));
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[6] - DNIS: " + arr[6]);
					}
				} catch (Exception exdn) {
					logger.error(methName + "error parsing arr[6] - DNIS: " + exdn.getMessage());
				}
				if ((arr[7] != null) && (!arr[7].equalsIgnoreCase("null"))) {
					cdr.setTransferNumber(arr[7]);
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[7] - transfer number: " + arr[7]);
					}
				}
				try {
					cdr.setTesting(Integer.parseInt(arr[8]));
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[8] - testing: " + arr[8]);
					}
				} catch (Exception excl) {
					logger.error(methName + "error parsing arr[8] - testing: " + excl.getMessage());
				}
				try {
					cdr.setEngaged(Integer.parseInt(arr[9]));
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[9] - engaged: " + arr[9]);
					}
				} catch (Exception excl) {
					logger.error(methName + "error parsing arr[9] - engaged: " + excl.getMessage());
				}
				try {
					cdr.setCompleted(Integer.parseInt(arr[10]));
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[10] - completed: " + arr[10]);
					}
				} catch (Exception excl) {
					logger.error(methName + "error parsing arr[10] - completed: " + excl.getMessage());
				}
				try {
					cdr.setTransferred(Integer.parseInt(arr[11]));
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[11] - transferred: " + arr[11]);
					}
				} catch (Exception excl) {
					logger.error(methName + "error parsing arr[11] - transferred: " + excl.getMessage());
				}
				try {
					cdr.setTermCode(Integer.parseInt(arr[12]));
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[12] - term code: " + arr[12]);
					}
				} catch (Exception excl) {
					logger.error(methName + "error parsing arr[12] - term code: " + excl.getMessage());
				}
				try {
					cdr.setCallLengthBeforeXfer(Long.parseLong(arr[13]));
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[13] - call length before transfer: " + arr[13]);
					}
				} catch (Exception excl) {
					logger.error(methName + "error parsing arr[13] - call length before transfer: " + excl.getMessage());
				}
				try {
					cdr.setTotalCallLength(Long.parseLong(arr[14]));
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[14] - total call length: " + arr[14]);
					}
				} catch (Exception excl) {
					logger.error(methName + "error parsing arr[14] - total call length: " + excl.getMessage());
				}
				if ((arr[15] != null) && (!arr[15].equalsIgnoreCase("null"))) {
					cdr.setFeatureField(arr[15]);
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[15] - feature field: " + arr[15]);
					}
				}
				if ((arr[16] != null) && (!arr[16].equalsIgnoreCase("null"))) {
					cdr.setAsdf(arr[16]);
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[16] - asdf: " + arr[16]);
					}
				}
				if ((arr[17] != null) && (!arr[17].equalsIgnoreCase("null"))) {
					cdr.setParam0(arr[17]);
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[17] - param0: " + arr[17]);
					}
				}
				if ((arr[18] != null) && (!arr[18].equalsIgnoreCase("null"))) {
					cdr.setParam1(arr[18]);
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[18] - param1: " + arr[18]);
					}
				}
				if ((arr[19] != null) && (!arr[19].equalsIgnoreCase("null"))) {
					cdr.setParam2(arr[19]);
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[19] - param2: " + arr[19]);
					}
				}
				if ((arr[20] != null) && (!arr[20].equalsIgnoreCase("null"))) {
					cdr.setParam3(arr[20]);
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[20] - param3: " + arr[20]);
					}
				}
				if ((arr[21] != null) && (!arr[21].equalsIgnoreCase("null"))) {
					cdr.setTenant(arr[21]);
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[21] - tenant: " + arr[21]);
					}
				}
				try {
					cdr.setTrunkGroup(Integer.parseInt(arr[22]));
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[22] - trunk group: " + arr[22]);
					}
				} catch (Exception excl) {
					logger.error(methName + "error parsing arr[22] - trunk group: " + excl.getMessage());
				}
				try {
					cdr.setComponent(Integer.parseInt(arr[23]));
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[23] - component(trunk sequence): " + arr[23]);
					}
				} catch (Exception excl) {
					logger.error(methName + "error parsing arr[23] - component (trunk sequence): " + excl.getMessage());
				}
				try {
					cdr.setPort(Integer.parseInt(arr[24]));
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[24] - port: " + arr[24]);
					}
				} catch (Exception exp) {
					logger.error(methName + "error parsing arr[24] - port: " + exp.getMessage());
				}
				if ((arr[25] != null) && (!arr[25].equalsIgnoreCase("null"))) {
					cdr.setParam4(arr[25]);
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[25] - param4: " + arr[25]);
					}
				}
				if ((arr[26] != null) && (!arr[26].equalsIgnoreCase("null"))) {
					cdr.setParam5(arr[26]);
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[26] - param5: " + arr[26]);
					}
				}
				if ((arr[27] != null) && (!arr[27].equalsIgnoreCase("null"))) {
					cdr.setParam6(arr[27]);
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[27] - param6: " + arr[27]);
					}
				}
				if ((arr[28] != null) && (!arr[28].equalsIgnoreCase("null"))) {
					cdr.setParam7(arr[28]);
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[28] - param7: " + arr[28]);
					}
				}
				if ((arr[29] != null) && (!arr[29].equalsIgnoreCase("null"))) {
					cdr.setParam8(arr[29]);
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[29] - param8: " + arr[29]);
					}
				}
				if ((arr[30] != null) && (!arr[30].equalsIgnoreCase("null"))) {
					cdr.setLangCode(arr[30]);
					if (logger.isTraceEnabled()) {
						logger.trace(methName + "set arr[30] - lang code: " + arr[30]);
					}
				}
				// Unlike the other string fields, setCallHistory has its own try block, so an
				// exception from that setter is logged and parsing goes on to the tail.
				try {
					if ((arr[31] != null) && (!arr[31].equalsIgnoreCase("null"))) {
						cdr.setCallHistory(arr[31]);
						if (logger.isTraceEnabled()) {
							logger.trace(methName + "set arr[31] - call history: " + arr[31]);
						}
					}
				} catch (Exception excl) {
					logger.error("Error parsing call history: " + excl.getMessage());
				}
				try {
					String[] arrtail = tail.split(CDRConstants.RECORD_DELIMITER);
					try {
						cdr.setGatewayIP(arrtail[0]);
						if (logger.isTraceEnabled()) {
							logger.trace(methName + "set arrtail[0] - gateway IP: " + arrtail[0]);
						}
					} catch (Exception e) {
						logger.error(methName + "Error parsing arrtail[0] - gateway IP: " + e.getMessage());
					}
					try {
						cdr.setPlatform(arrtail[1]);
						if (logger.isTraceEnabled()) {
							logger.trace(methName + "set arrtail[1] - platform: " + arrtail[1]);
						}	
					} catch (Exception e) {
						logger.error(methName + "Error parsing arrtail[1] - platform: " + e.getMessage());
					}
				} catch (Exception eatl) {
					logger.error(methName + "Error parsing tail: " + eatl.getMessage());
				}
				if (logger.isTraceEnabled()) {
					logger.trace(methName + "done deserializing: object: " + cdr.toFullString());	
				}
				retval = cdr;
			} catch (Exception e) {
				logger.error(methName + "error desserializing CDR object: " + e.getMessage());
				// Returning cdr rather than null keeps the fields set before the failure. cdr is
				// still null when the failure came before the CDR was created.
				retval = cdr;
			}
		}
		return retval;
	}

}
