package com.mycompany.ecs.cdr.transaction;

import java.util.Properties;

/**
 * Contract for a CDR record. Time values are milliseconds, and -1 marks a before-transfer value
 * that does not apply.
 */
public interface IRecord 
{
	/**
	 * a method to set the feature's field.
	 *
	 * @param feat - Attached to invoked feature, will appear in Feature field of generated CDR record 
	 */	
	public void setFeatureField(String feat);
	
    /**
     * a method to get the feature's field.
     *
     * @return String feature
     */  
    public String getFeatureField();
    
	/**
	 * a method to set the platform.
	 *
	 * @param plat - Platform of call, will appear in Platform field of generated CDR record 
	 */	
	public void setPlatform(String plat);
	
    /**
     * a method to get the platform.
     *
     * @return String platform
     */  
    public String getPlatform();
    
	/**
	 * a method to set the application.
	 *
	 * @param app - Name of application, will appear in Container field of generated CDR record
	 */	
	public void setApplication(String app);
	
    /**
     * a method to get the application.
     *
     * @return String application
     */  
    public String getApplication();
    
	/**
	 * a method to set the CallID, which will appear in generated CDR record.  
	 * Callid of null represents invalid callid, server sets to: NONE.
	 *
	 * @param id - a unique call identifier 
	 */	
	public void setCallID(String id);
	
    /**
     * a method to get the Call ID
     *
     * @return String callid
     */  
    public String getCallID();
    
	/**
	 * a method to get the language code.
	 *
	 * @return langCode - Not used yet.     
	 */	
	public String getLangCode();

	/**
	 * a method to set the language code.
	 *
	 * @param lang - Not used yet.  
	 */	
	public void setLangCode(String lang);
	
	/**
	 * a method to set the Transfer Number.
	 * 
	 * @param tn - number to which call is transffered
	 */
	public void setTransferNumber(String tn);
	
    /**
     * a method to get the number to which call is transferred.
     *
     * @return String tn (transfer number)
     */  
    public String getTransferNumber();

	/**
	 * a method to set the start time (in absoute value in milliseconds since epoch).  
	 *
	 * @param start - Representing the start time (in absoute value in milliseconds since epoch, System.currentTimeMillis())
	 */	
	public void setStartTime(long start);
	
    /**
     * a method to get the start time.
     *
     * @return long startTime
     */  
    public long getStartTime();
    
	/**
	 * a method to set the total end duration of the call (in absoute value in milliseconds since epoch)
	 *
	 * @param end - Representing the end time (in absoute value in milliseconds since epoch, System.currentTimeMillis())
	 */	
	public void setTotalEndTime(long end);
	
    /**
     * a method to get the total end time of the call.
     *
     * @return long total end time
     */  
    public long getTotalEndTime();

	/**
	 * a method to set the length of the call; can be less than difference between end and start time if the call was 
	 * put on keep or transferred and this member variable less than end time minus end time before xfer.  Number is in
	 * milliseconds. 
	 *
	 * @param len - Representing total call length, length of call in milliseconds
	 */	
	public void setTotalCallLength(long len);
	
    /**
     * a method to get the length of the call.
     *
     * @return long call length
     */  
    public long getTotalCallLength();
    
	/**
	 * a method to set the length of the call before the call is transferred or put on keep, or invalid value (-1) if 
	 * not applicable.  Number is in milliseconds. 
	 *
	 * @param len - length of call before xfer or keep in milliseconds.
	 */	
	public void setCallLengthBeforeXfer(long len);
	
	/**
	 * a method to get the length of the call before it is transferred or put on keep, or invalid value (-1) if 
	 * not applicable.  Number is in milliseconds. 
	 *
	 * @return long length of the call before xfer or keep in milliseconds.
	 */	
    public long getCallLengthBeforeXfer();

	/**
	 * a method to set the end time before xfer. Similar as call length before transfer 
	 * but refers to absolute value rather than duration (in milliseconds)
	 *
	 * @param end - end time before xfer given as milliseconds since epoch.  -1 if not applicable.
	 */	
	public void setEndTimeBeforeXfer(long end);
	
	/**
	 * a method to get the end time before xfer.  Similar as call length before transfer 
	 * but refers to absolute value rather than duration (in milliseconds)
	 * 
	 * @return long - the end time before xfer given as milliseconds since epoch.  -1 if not applicable.
	 */	
    public long getEndTimeBeforeXfer();

	/**
      * a unified methods to set the termination code; raw integer values ultimately come from Hangup, ExceptionHangup,
      * CallHangup, or Transferred events of IBase or TBase object.  
      *
      * @param code - termination code of integer type
      */	
	public void setTermCode(int code);
	
	/**
	 * a method to get the termination code; raw integer values ultimately come from Hangup, ExceptionHangup,
     * CallHangup, or Transferred events of IBase or TBase object.  
     *
	 * @return int termination code
	 */	
    public int getTermCode();
    
	/**
	 * a method to set the ASDF string; 
	 *
	 * @param str - ASDF string of key-value pairs 
	 */	
	public void setAsdf(String str);
	
	/**
	 * a method to append a value to ASDF, with the delimiter between it and any earlier value
	 *
	 * @param asdf - value to append
	 * @param delim - delimiter between values
	 */	
	public void appendAsdf(String asdf, String delim);   
	
	/**
	 * a method to get ASDF object 
	 *
	 * @return String asdf
	 */	
    public String getAsdf();
    
	/**
	 * a method to set the caller ID number 
	 *
	 * @param id - (caller ID number)
	 */	
	public void setCallerID(String id);
	
	/**
	 * a method to get the caller ID number
	 *
	 * @return String id - (caller ID number)
	 */	
    public String getCallerID();
    

   /**
     * a method to set the first application specific parameter.     
     *
     * @param phrase - for DS14 integration - Distributors Profile Phrase Number
     */ 
    public void setParam0(String phrase);
    
    /**
     * a method to get the first application specific parameter.  
     *
     * @return String param0
     */  
    public String getParam0();  
    
    /**
     * These take further application-specific parameters, like param0.
     */
    public void setParam1(String tracker);
    public String getParam1();

    public void setParam2(String asdf);
    public String getParam2();
    
    public void setParam3(String edit);
    public String getParam3();

    /**
     * a method to set the componenet.  
     *
     * @param val - the component to set (from TResourceFactory class)
     */  
    public void setComponent(int val);
    
    /**
     * a method to get the component.  
     *
     * @return int component
     */  
    public int getComponent();
    
    /**
     * a method to set the port.  
     *
     * @param val - the port to set
     */  
    public void setPort(int val);
    
    /**
     * a method to get the Port.  
     *
     * @return int the port
     */  
    public int getPort();
    
    /**
     * a method to set the Dialed Number (DNIS).  
     *
     * @param dnis - dialed number
     */  
    public void setDNIS(long dnis);
    
    /**
     * a method to get the Dialed Number (DNIS).  
     *
     * @return long dnis number
     */  
    public long getDNIS();
    
    /**
     * a method to set the CLID long value.  
     *
     * @param clid - the long clid value. 
     */  
    public void setCLID(long clid);
    
    /**
     * a method to get the CLID long value.
     *
     * @return long clid
     */      
    public long getCLID();
    
    /**
     * a method to set the ServiceID.
     *
     * @param id - service id to set
     */      
    public void setServiceID(long id);
    
    /**
     * a method to get the ServiceID .
     *
     * @return long serviceID
     */      
    public long getServiceID();
    
    /**
     * a method to set the Gateway IP .
     *
     * @param ip - IP to set
     */      
    public void setGatewayIP(String ip); 
    
    /**
     * a method to get the Gateway IP .
     *
     * @return String gatewayIP
     */      
    public String getGatewayIP();
    
    /**
     * a method to set the Appserver IP .
     *
     * @param ip - IP to set
     */      
    public void setAppserverIP(String ip); 
    
    /**
     * a method to get the Appserver IP 
     *
     * @return String appServerIP
     */      
    public String getAppserverIP();
    
    /**
     * a method to set the CallHistory string object.
     *
     * @param hist - call history string object or null if none (not used)
     */  
    public void setCallHistory(String hist);
    
    /**
     * a method to append to the CallHistory string object in the form of keyword, event and absolute time.
     *
     * @param event - event to append
     */  
    public void appendCallHistory(String event);

    /**
     * a method to get the CallHistory string object.
     *
     * @return String callHistory or null if not applicable 
     */  
    public String getCallHistory();
    
    /**
     * a method to set the tenant (Distributor/Provider, etc)
     *
     * @param tnt - Provider or Distributor name  
     */  
    public void setTenant(String tnt);
    
    /**
     * a method to get the tenant
     *
     * @return String - e.g. Provider or Distributor Name.  
     */  
    public String getTenant();  
    
    /**
     * a method to get the trunk group ID.
     *
     * @return int tgrpId
     */ 
    public int getTrunkGroup();
    
    /**
     * a method to set the trunk group ID 
     *
     * @param tid - trunk group id
     */  
    public void setTrunkGroup(int tid);
    
    /**
     * a method to initialize all class members - 
     * - see IRecord class for description 
     * - only one method is avaiable at a time...IGD and CAT call 
     * - different size method
     */
    public void init(Properties props, String vxmlName, String gatewayIP, 
            int boardDigits, String appName) throws Exception;

   /** Abstract method to create a string representation of this object
	 *
	 * @return a string representation of this object.
	 */
	public String toString();
	
    /**
     * A shorter string form of the record.
     */
    public String toStringShort();

    public String getParam4();
    public String getParam5();
    public String getParam6();
    public String getParam7();
    public String getParam8();
    
    /**
     * Per-call counters whose meaning is given by the implementing class.
     */
    public void setTesting(int t);
    public void setEngaged(int t);
    public void setCompleted(int t);
    public void setTransferred(int t);
    
    public int getTesting();
    public int getEngaged();
    public int getCompleted();
    public int getTransferred();
	
}
