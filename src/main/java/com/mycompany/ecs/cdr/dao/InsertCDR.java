/*
 * Inserts one call detail record into a database through a stored procedure, trying each
 * connection of a list in turn, and writes the record to a file when no attempt succeeds. run
 * picks the new-generation call, with 34 inputs and an integer out parameter, when the platform is
 * "gvp"; any other platform takes the legacy call with 21 inputs. Each connection gets up to two
 * attempts: a success bumps a per-database success count and ends the loop, and a failure on one
 * of the first three connections bumps a named failure count. Both insert methods share the
 * statement field and close and clear it when they finish, and run closes every listed connection
 * at the end. main builds a sample record, converts it to its string form and back, and runs one
 * insert on a direct connection.
 */
package com.mycompany.ecs.cdr.dao;

import com.mycompany.ecs.cdr.CDR;
import com.mycompany.ecs.cdr.CDRConstants;
import com.mycompany.ecs.cdr.CDRUtils;
import com.mycompany.ecs.cdr.server.DBProxyKeys;
import com.mycompany.ecs.cdr.server.DatabaseCfg;
import com.mycompany.ecs.cdr.server.FileWriter;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import oracle.jdbc.driver.OracleDriver;

import org.apache.log4j.Logger;

/**
 * performs actual db insert and command line tests
 */
public class InsertCDR extends Thread {
	private static Logger logger = Logger.getLogger(InsertCDR.class);

    private CDR record = null;
    private ArrayList<Connection> conList = null;
    /**
     * Holds the statement of the insert in progress; each insert method assigns it, then closes
     * and nulls it in its finally block.
     */
    private CallableStatement statement = null;

    /**
     * Stores the record and connection list for run, which closes every connection in the list
     * once it is done.
     */
    public InsertCDR(CDR inRecord, ArrayList<Connection> inConList) {
        conList = inConList;
        record = inRecord;
        statement = null;
    }

    /**
     * Binds the record to the procedure named by CDRConstants.DB_CDR_SP_7, runs it under the
     * configured query timeout, and returns true only when out parameter 35 reads back as 0. Any
     * exception, including a failed prepare or bind, is logged with its stack and gives false, so
     * run can retry.
     */
    public boolean processNewGenRequest(CDR inRecord, Connection inConn) {
        boolean success = false;
        String txId = null;
        // The transaction id is read in its own try so a failure here only logs; the insert still
        // runs with txId null in later messages.
        try {
            txId = inRecord.getTransId();
            logger.info("transaction id: " + txId);
        } catch (Exception e) {
            logger.error("error getting transaction id: " + e.getMessage());
        }
        try {
        // Now, create the Oracle CallableStatement to call the stored procedure
            String platform = inRecord.getPlatform();

         	logger.trace("cdr for call on "+platform);
            statement = inConn.prepareCall(CDRConstants.DB_CDR_SP_7);
            logger.trace("call prepared for "+CDRConstants.DB_CDR_SP_7);
            // set parameters
            statement.setString(1, inRecord.getCallID());
            logger.trace("set call ID: "+inRecord.getCallID());
            statement.setString(2, inRecord.getTenant());
            logger.trace("set tenant: "+inRecord.getTenant());
            statement.setString(3, inRecord.getApplication());
            logger.trace("set application: "+inRecord.getApplication());
            statement.setString(4, inRecord.getAppserverIP());
            logger.trace("set appserver IP: "+inRecord.getAppserverIP());

            long time = inRecord.getStartTime();
            logger.trace("got start time, calculating offset");
            // The driver converts the timestamp using the calendar CDRUtils builds for that
            // instant instead of the JVM default zone; the end time below is bound the same way.
            statement.setTimestamp(5, new java.sql.Timestamp(time), CDRUtils.convertToTimeZoneCalendar(time));
            logger.trace("set start time");
          	// time is reused, now holding the total end time rather than the start time.
          	time = inRecord.getTotalEndTime();
            statement.setTimestamp(6, new java.sql.Timestamp(time), CDRUtils.convertToTimeZoneCalendar(time));
            logger.trace("set end time");
            statement.setLong(7, inRecord.getCLID());
            logger.trace("set clid: "+inRecord.getCLID());
            statement.setLong(8, inRecord.getDNIS());
 	        logger.trace("set dnis: "+inRecord.getDNIS());
	        statement.setString(9, inRecord.getTransferNumber());
	        logger.trace("set transferNum: "+inRecord.getTransferNumber());

            statement.setInt(10, inRecord.getTesting());
            statement.setInt(11, inRecord.getEngaged());
            statement.setInt(12, inRecord.getCompleted());
            statement.setInt(13, inRecord.getTransferred());
	    	logger.trace("set 4 dummy params");

            statement.setInt(14, inRecord.getTermCode());
            logger.trace("set termCode: "+inRecord.getTermCode());
            statement.setLong(15, inRecord.getCallLengthBeforeXfer());
            logger.trace("set callLenBeforeTx: "+inRecord.getCallLengthBeforeXfer());
            statement.setLong(16, inRecord.getTotalCallLength());
            logger.trace("set totalCallLen: "+inRecord.getTotalCallLength());

            statement.setString(17, inRecord.getFeatureField());
            logger.trace("set featureField: "+inRecord.getFeatureField());
            // trimAsdf shortens the value only when platform equals "vg" in any case; the trace
            // logs the value before trimming.
            statement.setString(18, trimAsdf(inRecord.getAsdf(), platform));
            logger.trace("set asdf: "+inRecord.getAsdf());
            // Params 0 to 3 keep at most the platform's limit of trailing characters, as worked in
            // trimParam.
            statement.setString(19, trimParam(inRecord.getParam0(), platform));
            logger.trace("set param0: "+inRecord.getParam0());
            statement.setString(20, trimParam(inRecord.getParam1(), platform));
            logger.trace("set param0: "+inRecord.getParam1());
            statement.setString(21, trimParam(inRecord.getParam2(), platform));
            logger.trace("set param0: "+inRecord.getParam2());
            statement.setString(22, trimParam(inRecord.getParam3(), platform));
            logger.trace("set param0: "+inRecord.getParam3());
            String callHistory = inRecord.getCallHistory();
            statement.setString(23, callHistory);
            logger.trace("set callHistory: "+callHistory);

            // Calculate the timezone offset
            String tzOffset = CDRUtils.calculateTimeZoneOffset();
            logger.trace("time zone offset: "+tzOffset);
            // The offset string comes from CDRUtils at insert time, not from the record's own
            // start or end time.
            statement.setString(24, tzOffset);

            // Concatenating with an empty string turns the service id into its decimal text, e.g.
            // 81516 becomes "81516".
            String serviceID = "" + inRecord.getServiceID();
            logger.trace("service id: "+serviceID);
            statement.setString(25, serviceID);
            statement.setInt(26, inRecord.getTrunkGroup());
            logger.trace("set trunk group: "+inRecord.getTrunkGroup());

            statement.setInt(27, inRecord.getComponent());
            statement.setInt(28, (inRecord.getPort()));

            statement.setString(29, trimParam(inRecord.getParam4(), platform));
            logger.trace("set param4: "+inRecord.getParam4());
            // param5 is bound as given, while params 4, 6, 7 and 8 pass through trimParam.
            statement.setString(30, inRecord.getParam5());
            logger.trace("set param5: "+inRecord.getParam5());
            statement.setString(31, trimParam(inRecord.getParam6(), platform));
            logger.trace("set param6: "+inRecord.getParam6());
            statement.setString(32, trimParam(inRecord.getParam7(), platform));
            logger.trace("set param7: "+inRecord.getParam7());
            statement.setString(33, trimParam(inRecord.getParam8(), platform));
            logger.trace("set param8: "+inRecord.getParam8());

            String langCode = inRecord.getLangCode();
            statement.setString(34, langCode);

            // set out parameter for the result
            statement.registerOutParameter(35, Types.INTEGER);
            // JDBC reads this timeout as seconds; a statement that runs past it throws and is
            // handled as a failure below.
            statement.setQueryTimeout(DBProxyKeys.CDR_DB_TIMEOUT);
            if (logger.isDebugEnabled())
                logger.debug(txId + ":inserting...");

            statement.execute();
            int result = statement.getInt(35);
            logger.info("result: "+result);
            // Only a result of 0 counts as success; any other code, e.g. 1, leaves success false.
            if (result == 0)
            {
                success = true;
            }
            logger.info(txId + ":insert completed: result: "+result+", outcome: "+success);
        } catch (Exception e) {
            logger.error(txId + ":Exception:" + e.getMessage());
            // Each stack frame is logged as its own error line.
            StackTraceElement[] stack = e.getStackTrace();
            if (stack != null) {
                for (int i = 0; i < stack.length; i++)
                    logger.error(stack[i]);
            }
        } finally {
            // Closing here releases the statement after success or failure; a close error is only
            // logged and does not change the returned outcome.
            try {
                if (statement != null) {
                    statement.close();
                    statement = null;
                }
            } catch (Exception e) {
                logger.error(txId + ":Cannot close statement for request:" + inRecord.toString());
            }
        }

        return success;
    }

    /**
     * Calls the procedure named by CDRConstants.DB_CDR_SP_LEGACY with 21 inputs and no out
     * parameter, and returns true once it has run. Timestamps use the JVM default zone, not the
     * calendar used on the new-generation path. Exceptions are logged, not propagated.
     */
    public boolean processLegacyRequest(CDR inRecord, Connection inConn) {
        boolean success = false;
        String txId = null;

        try {
            txId = inRecord.getTransId();
            logger.info("transaction id: " + txId);
        } catch (Exception e) {
            logger.error("error getting transaction id: " + e.getMessage());
        }


        try {
// Now, create the Oracle CallableStatement to call the stored procedure
            statement = inConn.prepareCall(CDRConstants.DB_CDR_SP_LEGACY);
            logger.trace("call prepared for "+CDRConstants.DB_CDR_SP_LEGACY);
            // set parameters
            statement.setLong(1, inRecord.getDNIS());
            // The gateway IP is bound only on this legacy path.
            statement.setString(2, inRecord.getGatewayIP());
            statement.setInt(3, inRecord.getComponent());
            statement.setInt(4, (inRecord.getPort()));
            statement.setTimestamp(5, new java.sql.Timestamp(inRecord.getStartTime()));
            statement.setTimestamp(6, new java.sql.Timestamp(inRecord.getTotalEndTime()));
            statement.setInt(7,inRecord.getTermCode());
            statement.setString(8, inRecord.getAppserverIP());
            statement.setLong(9, inRecord.getCLID());
            statement.setString(10, inRecord.getLangCode());
            // No string on this path is trimmed; asdf and every param are bound exactly as the
            // record holds them.
            statement.setString(11, inRecord.getAsdf());
            statement.setString(12, inRecord.getParam0());
            statement.setString(13, inRecord.getParam1());
            statement.setString(14, inRecord.getParam2());
            statement.setString(15, inRecord.getParam3());
            statement.setString(16, inRecord.getParam4());
            statement.setString(17, inRecord.getParam5());
            statement.setString(18, inRecord.getParam6());
            statement.setString(19, inRecord.getParam7());
            statement.setString(20, inRecord.getParam8());
            statement.setString(21, inRecord.getTransferNumber());

            statement.setQueryTimeout(DBProxyKeys.CDR_DB_TIMEOUT);
            if (logger.isDebugEnabled())
                logger.debug(txId + ":inserting...");

            statement.execute();
            // Success here means only that execute returned without an exception; no result code
            // is read.
            success = true;
            logger.info(txId + ":insert completed");
        }
        catch (Exception e) {
            logger.error(txId + ":Exception:" + e.getMessage());
            StackTraceElement[] stack = e.getStackTrace();
            if (stack != null) {
                for (int i = 0; i < stack.length; i++)
                    logger.error(stack[i]);
            }
        }
        finally {
            try {
                if (statement != null) {
                    statement.close();
                    statement = null;
                }
            }
            catch (Exception e) {
                logger.error(txId + ":Cannot close statement for request:" + inRecord.toString());
            }
        }

        return success;
    }

    /**
     * Tries each connection in list order until one insert succeeds, then writes the record to the
     * file if none did, and always closes every listed connection.
     */
    public void run() {

        // process the message

        FileWriter fWriter = FileWriter.getInstance();
        Connection connection = null;
        boolean res = false;
        // A null or empty list skips the database entirely and goes straight to the file branch at
        // the end.
        if ((conList != null) && (conList.size() > 0))
        {
        	int siz = 0;
 	        try
 	        {
 	        	siz = conList.size();
 	        	String txId = record.getTransId();
 	        	String platform = record.getPlatform();
 	        	if (logger.isDebugEnabled()) {
                    logger.debug("Processing request: " + txId);
                    logger.debug("found "+siz+" connections to try, looping");
                }
 		        for(int i = 0; i<siz; i++)
 		        {
 			        try
 			        {
                    	connection = conList.get(i);
                        logger.debug("got connection "+i);
 				        // Only an exact, case-sensitive "gvp" picks the new-generation call; null,
 				        // "GVP" or any other value takes the legacy call.
 				        if (platform != null && platform.compareTo("gvp") == 0)
 				        {
		    		        res = processNewGenRequest(record, connection);
					    }
					    else
					    {
 			    		    res = processLegacyRequest(record, connection);
					    }
	                    logger.debug("outcome: "+res);
					    // A failed attempt is retried once on the same connection before moving to
					    // the next one.
					    if (res == false)
					    {
           	    		    logger.trace("retrying one time...");
	       		            if (platform != null && platform.compareTo("gvp") == 0)
 	       		            {
             		                res = processNewGenRequest(record, connection);
	                        }
                     	    else
                     	    {
                                res = processLegacyRequest(record, connection);
                            }
                            logger.debug("outcome of second attempt: "+res);
          			    }
    			        if (res == true)
    			        {
	    		            // The success count is keyed by position from 1, so the first
	    		            // connection passes 1.
	    		            DatabaseCfg.incrementSuccessCount(i + 1, txId);
                            logger.trace("incremeted success count, breaking out of the loop");
    		                break;
                    	}
                        else
                        {
                        	// Failure counts use named keys for positions 0 to 2 only; a failure
                        	// on a fourth connection (i = 3) is counted nowhere.
                        	switch(i)
                        	{
                        	case 0: DatabaseCfg.incrementFailureCount(DBProxyKeys.DB_PRIMARY, txId);
                        	        break;
                        	case 1: DatabaseCfg.incrementFailureCount(DBProxyKeys.DB_SECONDARY, txId);
                    	            break;
                        	case 2: DatabaseCfg.incrementFailureCount(DBProxyKeys.DB_TERTIARY, txId);
                    	            break;
                        	default: break;
                    	    }
                        }
 	                    logger.trace("incremeted failure count");
	    		    }
			        catch(Exception e)
			        {
   	                    // An exception on one connection is logged and the loop moves on to the
   	                    // next connection.
   	                    logger.error("error trying connection "+i);
                    }
		        }

		        // Reaching here with res false means no attempt on any connection succeeded, so
		        // the record is kept in the file.
		        if (res == false)
		        {
	    	        logger.error("all attempts have failed. Writing to the file");
        	        fWriter.writeToFile( record );
  		        }

 	       }
 	       catch (Exception e) {
	        	// Any exception outside the per-connection try, such as from reading the
	        	// transaction id, also sends the record to the file; a failed write is only
	        	// logged.
	        	logger.error("An Exception has occurred:"+e.getMessage()+". Writing to the file");
        		try {
         		    fWriter.writeToFile( record );
                  } catch (Exception e2) {
                  	logger.error("error writing to file on exception: "+e2.getMessage());
                  }
        	} finally {
		        // Every connection is closed whether or not the insert succeeded, each in its own
		        // try so one failed close does not stop the rest.
		        for(int i = 0; i<siz; i++)
		        {
		        	try
		        	{
		        		Connection localCon = conList.get(i);
		        		localCon.close();
		        	}
		        	catch (Exception e)
		        	{
		        		logger.error("error closing connection "+i+": "+e.getMessage());
		        	}
		        }
		    }
		}
		else
		{
		    // With no connections, a file-write failure is logged and the record is not kept
		    // anywhere else.
		    try {
                logger.error("Connection list is empty, writing to file");
                fWriter.writeToFile( record );
            } catch (Exception e) {
               logger.error("Error writing to file");
            }
        }
    }

    /**
     * Keeps the last maxLen characters of param. The limit is MAX_PARAM_VG when platform is null
     * or exactly "vg", else MAX_PARAM_GVP. With a limit of 5, "abcdefgh" (length 8) gives
     * substring(3) = "defgh"; null returns null and a value within the limit is returned
     * unchanged.
     */
    private String trimParam(String param, String platform)
    {
        if (param == null) {
            return null;
        }

    	int len = param.length();
        int maxLen = CDRConstants.MAX_PARAM_GVP;
	    String newParam = null;
	    if (platform == null || platform.compareTo("vg") == 0) {
	        maxLen = CDRConstants.MAX_PARAM_VG;
    	}
        if (len <= maxLen) {
            return param;
        }
        try {
        	newParam = param.substring(len-maxLen);
        } catch (Exception e) {
        	logger.error("trimParam: error on param "+param+": "+e.getMessage());
        }
    	// If substring threw, newParam is still null, so null is returned.
    	return newParam;
    }

    /**
     * Keeps the last ASDF_LENGTH characters only when platform equals "vg" ignoring case; a null
     * or any other platform returns the value unchanged. With a length of 4, "Asdf12" gives
     * substring(2) = "df12".
     */
    private String trimAsdf(String param, String platform) {
        if (param == null) {
            return null;
        }

        String newParam = null;
        if (platform != null && platform.compareToIgnoreCase("vg") == 0) {
        	int len = param.length();
            if (len <= CDRConstants.ASDF_LENGTH) {
                return param;
            }
            try {
                newParam = param.substring(len-CDRConstants.ASDF_LENGTH);
            } catch (Exception e) {
                logger.error("trimAsdf: error on param "+param+": "+e.getMessage());
            }
        } else {
            return param;
        }
    	// On a substring exception this returns null.
    	return newParam;
    }

	/**
	 * Command-line test that builds a sample record and inserts it through one direct connection,
	 * logging whether the call succeeded.
	 */
	public static void main(String[] args) {
	    Connection cn = null;
	    CDR record = new CDR();
    	String url = null;
    	String dbuser = null;
    	String dbpasswd = null;
    	url= "jdbc:oracle:thin:@//10.67.41.228:1521/evsqa";
    	// The first argument, if given, is the JDBC url to use instead.
    	if (args.length > 0) {
    		url = args[0];
    	}
    	String platform = "gvp";
    	// platform is set just above, so the first branch is always taken and its user and
    	// password are used.
    	if (platform.compareTo("gvp") == 0) {
    		dbuser = "app_reporting";
    		dbpasswd = "<db-password>";
    	} else {
    		dbuser = "vg";
    		dbpasswd = "<db-password>";
    	}

    	long timeNow = System.currentTimeMillis();
    	// The ten-second pause makes timeAfter about 10000 ms later than timeNow; timeAfter is
    	// then used as both the call length before transfer and the end time before transfer.
    	try {Thread.sleep(10000);} catch(Exception e1) {}
    	long timeAfter = System.currentTimeMillis();
        String callHistory = "<cdr><node id=\"12345\"><input><value>2</value><mode>dtmf</mode></input></node></cdr>";

    	record.setApplication("tstest");
    	record.setAppserverIP("10.67.41.62");
    	record.setAsdf("Asdf");
    	record.setCallerID("0000000");
    	record.setCallHistory(callHistory);
    	record.setCallID("006F0115-10004442");
    	record.setCLID(5555550100L);
    	record.setCallLengthBeforeXfer(timeAfter);
    	record.setDNIS(8888888888L);
    	record.setEndTimeBeforeXfer(timeAfter);
    	record.setFeatureField("1111");
    	record.setLangCode("en");
    	record.setParam0("param0");
    	record.setParam1("param1");
    	record.setParam2("param2");
    	record.setParam3("param3");
    	record.setParam4("param4");
    	record.setParam5("param5");
    	record.setParam6("param6");
    	record.setParam7("param7");
    	record.setParam8("param8");
    	record.setPort(22);
    	record.setServiceID(123456L);
    	record.setStartTime(timeNow);
    	record.setTenant("TestTenant");
    	record.setTermCode(5);
    	record.setTotalCallLength(10000L);
    	record.setTransferNumber("5555550101");
    	record.setTrunkGroup(101);
    	record.setComponent(0);
    	record.setPlatform(platform);
    	record.setGatewayIP("192.168.000.183");

    	// The record is written to its string form and parsed back with CDRUtils.stringToCDR, and
    	// the insert uses the parsed copy.
    	String cdrstr = record.toString();

        logger.info("\n"+cdrstr);

        try {
        	// Registers the Oracle driver with DriverManager so the getConnection call below can
        	// open the JDBC url.
        	DriverManager.registerDriver(new OracleDriver());
        	CDR cdr = CDRUtils.stringToCDR(cdrstr);
        	// Call history, start and end times and service id are set again on the parsed copy
        	// before inserting.
        	cdr.setCallHistory(callHistory);
        	cdr.setStartTime(System.currentTimeMillis());
        	// The five-second pause makes the copy's end time about 5000 ms after its start time.
        	Thread.sleep(5000);
        	cdr.setTotalEndTime(System.currentTimeMillis());
        	cdr.setServiceID(81516);
    	    cn = DriverManager.getConnection(url, dbuser, dbpasswd);
    	    ArrayList<Connection> conList = new ArrayList<Connection>();
    	    // The empty list is only for the constructor; run is not called, so the insert goes
    	    // straight through cn.
    	    InsertCDR insert = new InsertCDR(cdr, conList);
        	boolean res = false;
	        if (platform != null && platform.compareTo("gvp") == 0) {
    		    res = insert.processNewGenRequest(cdr, cn);

		    } else {
    		    res = insert.processLegacyRequest(cdr, cn);
		    }
		    logger.info("Success: "+res);
        } catch(Exception e) {
        	// Errors go to standard output with their stack trace rather than to the logger.
        	System.out.println("Error: "+e.getMessage());
        	e.printStackTrace(System.out);
        }
    }
}
