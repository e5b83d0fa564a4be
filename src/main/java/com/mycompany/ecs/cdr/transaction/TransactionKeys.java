/*
 * Constants shared by the DBProxy classes: transaction type codes and delimiters, statement kind
 * selectors, database user names, configuration tokens, file locations and the codes returned to
 * CDR clients. CDRResponse begins with CDR_RESPONSE_FAIL until its return code is set.
 */
package com.mycompany.ecs.cdr.transaction;

/**
TransactionKeys class contains collection of constants to be used by other
classes in DBProxy.
*/

public class TransactionKeys
{
    public final static int     TRNS_TYPE_NULL      = 0;
    public final static int     TRNS_TYPE_CDR       = 100;
    public final static int		TRNS_TYPE_QUERY     = 200;
    /**
     * Both delimiters are the same caret, so splitting on either yields the same fields.
     */
    public final static String TRNS_TYPE_DELIMITER = "^";
        
    public final static String SERIALIZATION_DELIMITER = "^";    

    /** 
    The callable statement type constants to be used for 
    select/insert/update operations.
    */  
    public final static int CALLABLE_STATEMENT_TYPE_QUERY          =  1;
    /**
     * The four values are distinct, so one int picks both the operation and whether a callable
     * statement is used.
     */
    public final static int STATEMENT_TYPE_QUERY          =  2;    
    public final static int CALLABLE_STATEMENT_TYPE_UPDATE         =  3;
    public final static int STATEMENT_TYPE_UPDATE         =  4;    
        
    public final static int BUFFER_SIZE = 2000;
    

    public static final String DB_USER_DEFAULT          = "default";
    public static final String DB_USER_CDR              = "cdr";
    
    public static final String APPSERVER_TOKEN          = "APPSERVER";	    
    public static final String DB_IP_TOKEN              = "IP";
    public static final String DB_CDR_PORT_TOKEN        = "CDRPORT";
    public static final String DB_REQ_PORT_TOKEN        = "REQPORT";
    public static final String DB_ENABLE_TOKEN          = "ENABLE";
         
    public static final String DB_ON_TOKEN              = "ON";
    /**
     * These two paths are not final, so they can be reassigned at run time, unlike the other
     * constants.
     */
    public static String DB_CONFIG_FILE  = "/usr/local/tomcat/webapps/ROOT/dbConfig.txt";
    public static String DB_DATA_FILE  = "/home/appuser/dbBackUpData";
    public static final short MAX_DB                    = 10;
	public static final String DB_PORT_TOKEN            = "PORT";	           
	public static final String DB_TNSNAME_TOKEN         = "TNSNAME";
	public static final String DB_USERID_TOKEN          = "USERID";
	public static final String DB_PASSWORD_TOKEN        = "PASSWORD";
    /**
     * Transfer return code from the db proxy server to the client
     */
     
    public final static short CDR_RESPONSE_OK         = 0;
    /**
     * Declared short but widened to int when stored as a CDRResponse return code.
     */
    public final static short CDR_RESPONSE_FAIL    = 1; 
}
