package com.mycompany.ecs.cdr.server;

/**
 * PoolInfo Class
 * This class is used to track the number of success and failed accesses
 */
public class PoolInfo {
	// type of the pool
	// result - success or failure
	String type = null;
	/**
	 * 0 means success and 1 means failure, as queued by DatabaseCfg.
	 */
	int result;
	int dbNum = 0;
	String cfgName = null;
	boolean resetCfgRequest = false;
	
    /**
     * Constructor
     * 
     * @param type
     * 			pool type
     * @param result
     * 			success or failure
     * @param dbNum
     * 			dB Num
     */
	public PoolInfo( String type, int result, int dbNum)
	{
		this.type = type;
		this.result = result;
		this.dbNum = dbNum;
		cfgName = null;
		resetCfgRequest = false;
	}

	public PoolInfo( String type, int result, String cfgName)
	{
		this.type = type;
		this.result = result;
		this.dbNum=0;
		this.cfgName = cfgName;
		resetCfgRequest = false;
	}

	/**
	 * Used for a reset request. result and dbNum stay 0, so a success event and a reset request
	 * differ only in resetCfgRequest.
	 */
	public PoolInfo( String type, boolean request)
	{
		this.type = type;
		this.resetCfgRequest = request;
	}

	public int getResult()
	{
		return this.result;
	}
	public void setResult( int result)
	{
		this.result = result;
	}
	public String getType()
	{
		return this.type;
	}
	public void setType( String type)
	{
		this.type=type;
	}
	
	public String toString()
	{
		return (type + ":" + "Status:" + result);
	}
	
	public int getDbNum() {
		return dbNum;
	}
	
	public void setDbNum(int dbNum) {
		this.dbNum = dbNum;
	}
	
	public String getCfgName() {
		return cfgName;
	}
	
	public void setCfgName(String cfgName) {
		this.cfgName = cfgName;
	}

	public boolean isResetCfgRequest() {
		return resetCfgRequest;
	}

	public void setResetCfgRequest(boolean resetCfgRequest) {
		this.resetCfgRequest = resetCfgRequest;
	}
}
