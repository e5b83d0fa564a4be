/*
 * Sends a CDR to the first enabled database proxy in a config file and, if none replies, appends
 * it as a text line to a data file. initialise must run first. It reads the proxy list from a path
 * held in static TransactionKeys fields, and the two setters overwrite those fields for every
 * client in the process. insertCDR stamps the transaction id, then processCDR walks the proxies in
 * file order through sendCDRTodB, with writeToTextFile as the fallback. Failures are logged with
 * stack traces and returned as null or false instead of thrown.
 */
package com.mycompany.ecs.cdr.client;

import com.mycompany.ecs.cdr.CDR;
import com.mycompany.ecs.cdr.transaction.ITransactionResponse;
import com.mycompany.ecs.cdr.transaction.TransactionKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.Socket;

import org.apache.log4j.Logger;

public class CDRClient implements Serializable {
	
	private static final Logger logger = Logger.getLogger(CDRClient.class);
	private ProxyConfig proxyConf = null;
	/**
	 * Socket read timeout in milliseconds, applied by sendCDRTodB after connecting, so it bounds
	 * the wait for the reply object.
	 */
	private int timeout = 5000;
	
	
	
	/**
	 * Loads the proxy list from the current config path. On failure it returns false, but
	 * proxyConf still holds any lines parsed before the error.
	 */
	public boolean initialise()
	{
		String fc = "initialise: ";
			
		try
		{
			//check the config file to find out how many proxies we have and where they are
			proxyConf = new ProxyConfig(TransactionKeys.DB_CONFIG_FILE);
			proxyConf.readDBConfigFile();
			return true;
			
		}
		catch(Exception ex)
		{
			logger.error(fc + "error initializing: " + ex.getMessage());
			StackTraceElement[] ste = ex.getStackTrace();
			
			if(ste != null)
				for(int i = 0; i < ste.length; i++)
					logger.error(ste[i]);

			return false;
		}
	}
	
	/**
	 * Writes a static field, so the path changes for all clients; it must be called before
	 * initialise to take effect.
	 */
	public void setDBConfigFile(String dbConfig)
	{
		TransactionKeys.DB_CONFIG_FILE = dbConfig;
	}
	
	/**
	 * Also static; writeToTextFile reads it on each call, so the next fallback write uses the new
	 * path.
	 */
	public void setDBDataFile(String dbData)
	{
		TransactionKeys.DB_DATA_FILE = dbData;
	}
	
	/**
	 * Appends the CDR's toString as one line, creating the file if absent; any failure gives
	 * false.
	 */
	private boolean writeToTextFile(CDR cdr){
		FileOutputStream fos = null;
		PrintWriter pw = null;
		File f = null;
		boolean returnValue = true;
		try{
			 f = new File(TransactionKeys.DB_DATA_FILE);
			fos = new FileOutputStream(f, true);
			pw = new PrintWriter(fos);
			pw.println(cdr.toString());
			pw.flush();
			// PrintWriter hides IO errors, so checkError is the only way to see a failed write;
			// turning it into an IOException sends it to the error path.
			if(pw.checkError())
				throw new IOException("error writing to " + f);
			
			fos.close();
			pw.close();
			
		}catch(IOException ioex){
			logger.error("IOException writing to txt file:" + ioex.getMessage());
			StackTraceElement[] ste = ioex.getStackTrace();
			if(ste != null)
				for(int i = 0; i < ste.length; i++)
					logger.error(ste[i]);
			returnValue = false;
		}
		catch(Exception ex)
		{
			logger.error("Exception writing to txt file:" + ex.getMessage());
			StackTraceElement[] ste = ex.getStackTrace();
			if(ste != null)
				for(int i = 0; i < ste.length; i++)
					logger.error(ste[i]);
			returnValue = false;
		}
		finally
		{
			try 
			{
				if (fos != null)
					fos.close();
				if (pw != null)
					pw.close();
			}
			catch (IOException e) 
			{
				logger.error("Error closing streams: " + e.getMessage());
			}
		}

		return returnValue;
	}
	
	//client code that connects to the db server and sends it cdr object for processing
	private ITransactionResponse sendCDRTodB(String ip, int port, CDR cdr)
	{
		// Returns null when the socket cannot be opened after two tries or any step of the
		// exchange fails; processCDR reads null as a cue to try the next proxy.
		Socket socket = null;
		ObjectOutputStream oos = null;
		ObjectInputStream ois = null;
		ITransactionResponse transResp = null;
		
		final String fc = "sendCDRTodB: ";
		
		try
		{
			logger.trace(fc + "creating socket for ip " + ip + " on port " + port);
			socket = new Socket(ip, port);
			logger.trace(fc + "socket created");
		}
		catch(Exception ex)
		{
			logger.error(fc + "Ooops, error creating socket, retrying just in case...");
			try
			{
				socket = new Socket(ip, port);
				logger.trace(fc + "socket created");
			}
			catch(Exception ex2)
			{
				logger.error(fc + "Exception retrying creating socket :( , sorry, have to exit");
				return null;
			}
		}
		
		try
		{
			socket.setSoTimeout(timeout);
			logger.trace(fc + "timeout set to " + timeout);
			// The ObjectInputStream constructor blocks reading the server's stream header, under
			// the timeout just set.
			oos = new ObjectOutputStream(socket.getOutputStream());
			ois = new ObjectInputStream(socket.getInputStream());
			
			//writing CDR object
			logger.debug(fc + "writing cdr: " + cdr);
			oos.writeObject(cdr);
			oos.flush();
			
			logger.trace(fc + "done writing, checking reply..");
			// One CDR out, one reply in, then the socket closes; a read timeout or unknown class
			// leaves transResp null.
			transResp = (ITransactionResponse)ois.readObject();
			logger.trace(fc + "transResp: " + transResp);
				
		}
		catch(Exception ex)
		{
			logger.error(fc + ex.getMessage());
			StackTraceElement[] ste = ex.getStackTrace();
			
			if(ste != null)
				for(int i = 0; i < ste.length; i++)
					logger.error(ste[i]);
		}
		finally
		{
			try
			{
				if(oos != null)
				{
					oos.flush();
					oos.close();
				}
				
				if(ois != null)
				{
					ois.close();
				}
					
				if(socket != null)
				{
					socket.close();
				}
			}
			catch(Exception e)
			{
				logger.error(fc + e.getMessage());
				StackTraceElement[] ste = e.getStackTrace();
				
				if(ste != null)
					for(int i = 0; i < ste.length; i++)
						logger.error(ste[i]);
			}
		}
		
		return transResp;
	}
	
	/**
	 * Skips null entries and those whose enable value lacks the substring ON, so ON or ONLINE
	 * qualify. It stops at the first non-null reply. Example: entries OFF, ON(down), ON(up) give a
	 * skip, a null reply, then a break with the third reply.
	 */
	private ITransactionResponse processCDR(CDR cdr)
	{
		String fc = "processCDR: ";
		ProxyInfo info = null;
		ITransactionResponse transResp = null;
		
		if(proxyConf == null)
		{
			logger.error(fc + "proxyConf is null, returning null");
			return null;
		}
		
		int dbNum = proxyConf.getNumDB();
		logger.trace(fc + "dbNum: " + dbNum);
		//check to make sure that numDB is greater than 0
		if(dbNum <= 0)
		{
			logger.error(fc + "dbNum <= 0, returning null");
			return null;
		}
		else
		{
			//start looking for proc to be dispatched to 
			for(int i = 0; i < dbNum; ++i)
			{
				//process can dispatch to this app server if it is available
				info = proxyConf.getDBInfo(i);
				logger.trace(fc + "got proxyInfo[" + i + "]: " + info);
				//info can be null
				if((info != null) && (info.getEnable() != null) && (info.getEnable().indexOf("ON") >= 0))
				{
					logger.trace(fc + "sending..");
					//send the cdr object to dbserver over socket
					transResp = sendCDRTodB(info.getIp(), info.getCdrPort(), cdr);
					if(logger.isTraceEnabled())
					{
						logger.trace(fc + "resp: " + transResp);
					}
					
					if(transResp != null)
					{
						break;
					}
				}
				else if(info != null)
				{
					logger.trace(fc + "enable: " + info.getEnable());
				}
			}
		}
		
		return transResp;
	}
	
	//external method for dbHandler client. 
	public boolean insertCDR(CDR cdr)
	{
		String fc =  "insertCDR: ";
		ITransactionResponse response = null;
		
		logger.trace(fc + "received CDR: " + cdr);
		
		try
		{
			// The call id doubles as the transaction id; a failure here is only logged and the CDR
			// is still sent.
			cdr.setTransId(cdr.getCallID());
			logger.trace(fc + "transaction id set: " + cdr.getTransId());
		}
		catch(Exception ex)
		{
			logger.error(fc + "error resetting transaction id: " + ex.getMessage());
		}
		
		//send the record through first
		if((response = processCDR(cdr)) != null)
		{
			//a database accepted the record, simply return success
			return true;
		}
		
		//looks like we couldn't connect to a database. write to file
		//try to write to TXT file. If not, we cannot continue
		if(writeToTextFile(cdr))
		{
			// A write to the data file instead of a database still counts as success for the
			// caller.
			return true;
		}
		else
		{
			return false;
		}
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
