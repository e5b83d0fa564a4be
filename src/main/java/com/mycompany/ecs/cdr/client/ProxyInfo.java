/*
 * Holds one proxy's address, ports, enable flag and app server name, as read from the config file.
 */
package com.mycompany.ecs.cdr.client;

import java.io.Serializable;

public class ProxyInfo implements Serializable {
	
	private String ip;
	private int cdrPort;
	private int reqPort;
	private String enable;
	private String appServer;
	
	/**
	 * Ports start at zero and strings at null until the parser sets them.
	 */
	public ProxyInfo()
	{
		ip = null;
		cdrPort = 0;
		reqPort = 0;
		enable = null;
		appServer = null;
	}
	
	public String getEnable() {
		return enable;
	}
	public void setEnable(String enable) {
		this.enable = enable;
	}
	public String getIp() 
	{
		return ip;
	}
	
	public void setIp(String ip) {
		this.ip = ip;
	}
	
	public int getCdrPort() {
		return cdrPort;
	}
	
	public void setCdrPort(int cdrPort) {
		this.cdrPort = cdrPort;
	}
	public int getReqPort() {
		return reqPort;
	}
	public void setReqPort(int reqPort) {
		this.reqPort = reqPort;
	}
	public String getAppServer() {
		return appServer;
	}
	public void setAppServer(String appServer) {
		this.appServer = appServer;
	}
	
	/**
	 * Renders appServer::ip::cdrPort::enable; reqPort is left out and unset strings print as null.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(appServer).append("::").append(ip).append("::").append(cdrPort).append("::").append(enable);
		
		return sb.toString();
		
	}
}
