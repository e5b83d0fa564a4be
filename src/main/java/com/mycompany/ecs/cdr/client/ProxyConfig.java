/*
 * Parses the proxy list file into ProxyInfo entries, one per line and in file order. Each line
 * holds comma-separated KEY%VALUE pairs, for example IP%host1,CDRPORT%9000,ENABLE%ON.
 * readDBConfigFile fills dbList and numDB, which the getters then expose by index.
 */
package com.mycompany.ecs.cdr.client;

import com.mycompany.ecs.cdr.transaction.TransactionException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ProxyConfig implements Serializable{
	
	private String fileName;
	private File cfgFile;
	private ArrayList<ProxyInfo> dbList;
	/**
	 * Count of entries added, equal to dbList's size.
	 */
	private int numDB;

	public ProxyConfig(String fileName)
	{
		this.fileName = fileName;
		this.numDB = 0;
		dbList = new ArrayList<ProxyInfo>();
	}
	
	public ProxyInfo getDBInfo(int index)
	{
		return dbList.get(index);
	}
	

	public int getNumDB()
	{
		return numDB;
	}

	/**
	 * A missing, unreadable or non-regular file, an unknown key or a read error each throw
	 * TransactionException. A pair without % or a non-numeric port throws unchecked instead.
	 * Entries read before a failure stay listed, and a second call appends the file again.
	 */
	public void readDBConfigFile() throws TransactionException 
	{
		FileReader fr = null;
		BufferedReader br = null;
		StringTokenizer st = null;
		StringTokenizer st2 = null;
		String line = null;
		String value = null;
		String key = null;
		boolean ioEx = false;
		ProxyInfo info = null;
		
		cfgFile = new File(this.fileName);
		
		if(!cfgFile.exists() || !cfgFile.canRead() || !cfgFile.isFile())
		{
			throw new TransactionException("Error opening in config file:"+this.fileName);
		}
		
		try {
			
			fr = new FileReader(cfgFile);
			br = new BufferedReader(fr);
			line = br.readLine();
			
			while(line != null) {
				
				// A blank line has no tokens but still adds a ProxyInfo with default fields.
				st =  new StringTokenizer( line , ",", false);
				info = new ProxyInfo();
				
				while(st.hasMoreTokens()) {
					
					st2 =  new StringTokenizer( st.nextToken(), "%", false);
					key = st2.nextToken();
					value = st2.nextToken();
					
					// Keys match by substring in this order and the first match wins, so a key
					// like APPSERVER_IP sets the ip.
					if(key.indexOf("IP") != -1) 
					{
						info.setIp(value);
					}
					else if(key.indexOf("APPSERVER") != -1)
					{
						info.setAppServer(value);
					}
					else if(key.indexOf("CDRPORT") != -1)
					{
						info.setCdrPort(Integer.parseInt(value));
					}
					else if(key.indexOf("REQPORT") != -1)
					{
						info.setReqPort(Integer.parseInt(value));
					}
					else if(key.indexOf("ENABLE") != -1)
					{
						info.setEnable(value);
					}
					else
					{
						throw new TransactionException("Format error in config file:"+this.fileName);
					}
	
				}
				
				this.dbList.add(info);
				this.numDB++;
				line = br.readLine();
			}
			
		}catch(IOException ioex) {
			ioEx = true;
		}finally {
			try {
				try {
					if(br != null) {	
						br.close();
						br = null;
					}
				}finally{
					st = null;
					st2 = null;
				}
			}catch(IOException ioex) {
			}
			if(ioEx) {
				throw new TransactionException("File error:"+this.fileName);
			}
			
		}
		
		
	}
	
	
	
}
