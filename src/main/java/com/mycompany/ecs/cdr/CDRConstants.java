/*
 * Holds the shared constants for call detail records: stored-procedure call strings, session and
 * config keys, call-history tokens, the record delimiter, and termination and transfer result
 * codes. It also holds time zone IDs. Nothing here runs. CDRUtils reads RECORD_DELIMITER to split
 * serialized records and TZ_UTC to build calendars. A few fields are public static but not final,
 * so any code can reassign them at runtime, and every later reader then sees the new value.
 */
package com.mycompany.ecs.cdr;

public class CDRConstants {
	/**
	 * ASDF_LENGTH and CALL_HISTORY_LENGTH are not final, so any class can reassign these limits at
	 * runtime and every later reader sees the change.
	 */
	public static int ASDF_LENGTH = 255;
	
	public static int CALL_HISTORY_LENGTH = 4000;
	
	public static final String CALL_ID_KEY = "callID";
	/**
	 * CDRUtils.generateCallID formats with CDRUtils.DATE_FORMAT_CALL_ID, which holds the same
	 * pattern, not with this field; keep the two equal if either changes.
	 */
	public static final String CALL_ID_DATE_FORMAT = "yyMMddHHmmss";
	/**
	 * Uses JDBC callable-statement escape syntax; the number of ? placeholders must match the
	 * parameters the caller binds. This field is not final, so it can be replaced at runtime.
	 */
	public static String DB_CDR_SP_LEGACY = "{call cdr.insert_call_record(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}";
	/**
	 * A second stored-procedure call with more placeholders than the legacy one; the same binding
	 * rule applies.
	 */
	public static final String DB_CDR_SP_7 = "{call app_cdr.main(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}"; 
	
	public static final String FEATURE_DBDIP = "dbdip";
	public static final String FEATURE_MENU = "menu";
	public static final String FEATURE_SIMPLEMESSAGE = "simplemessage";
	public static final String FEATURE_TRANSFER = "transfer";
	
	/**
	 * Each call-history token is a single character; "[" and "]" are regular-expression
	 * metacharacters, so they must be quoted if passed to String.split.
	 */
	public static final String HISTORY_TOKEN_EVENT_END = "#";
	public static final String HISTORY_TOKEN_NODE_BODY_START = "_";
	public static final String HISTORY_TOKEN_KEYVALUE_DELIM = "=";
	public static final String HISTORY_TOKEN_UNIT_DELIM = ";";
	public static final String HISTORY_TOKEN_NODE_START = "@";
	public static final String HISTORY_TOKEN_EVENT_BODY_START = "~";
	public static final String HISTORY_TOKEN_VALUELIST_OPEN = "[";
	public static final String HISTORY_TOKEN_VALUELIST_CLOSE = "]";
	
		public static final String KEY_CALL_FEATURES = "call_features";
	public static final String KEY_CDR_CONFIG = "cdr_config";
	public static final String KEY_PLATFORM = "platform";
	public static final String KEY_PREFIX_LENGTH = "prefix_length";
	public static final String KEY_SESSION_TELEPHONE_CALLIDREF = "session.telephone.callidref";
	
	public static final String KEY_SESSION_CONNECTION_CALLIDREF = "session.connection.callidref";
	public static final String KEY_SESSION_CONNECTION_UUID = "session.connection.uuid";
	public static final String KEY_SESSION_COM_GENESYSLAB_SESSIONID = "session.com.genesyslab.sessionid";
	public static final String KEY_SESSION_COM_GENESYSLAB_USERDATA = "session.com.genesyslab.userdata";
	public static final String KEY_SESSION_CONNECTION_LOCAL_URI = "session.connection.local.uri";
	public static final String KEY_SESSION_CONNECTION_REMOTE_URI = "session.connection.remote.uri";

	public static final String KEY_TERM = "term";
	public static final String KEY_SESSION_TELEPHONE_ANI = "session.telephone.ani";
	public static final String KEY_SESSION_TELEPHONE_DNIS = "session.telephone.dnis";
public final static String KEY_VG_INSTANCE_ID = "instanceID";
	public final static String KEY_VG_INSTANCE = "session.com.voicegenie.instance.myself";
	public final static String KEY_VG_SYSTEM_ID = "voicegenie.system.identifier";
	
	public static final short MAX_PARAM_GVP = 50;
	public static final short MAX_PARAM_VG = 30;
	
	public static final String PLATFORM_GVP = "gvp";
	public static final String PLATFORM_VG = "vg";
	
	/**
	 * CDRUtils.stringToCDR splits record bodies and tails on this backtick. It is not a regex
	 * metacharacter, so split treats it literally. A field value that contains a backtick would
	 * shift every later field by one position.
	 */
	public static final String RECORD_DELIMITER = "`";
	
	public static final String SESSION_CHANNEL = "channel";
	
	public static final String SESSION_CHANNEL_TOKEN = "T";
	
	public static final String TOKEN_AT = "@";
	public static final String TOKEN_SIP = "sip:";
	
	/**
	 * Termination codes are stored as integers, so their values must not be renumbered.
	 */
	public static final int TERM_CALLER_HANGUP = 1;
	/**
	 * The termination codes are not contiguous: 4 and 6 are not assigned here.
	 */
	public static final int TERM_ERROR = 9;
	public static final int TERM_MAXOUT = 3;
	public static final int TERM_MAXNOINPUT = 8;
	public static final int TERM_MAXNOMATCH = 7;
	public static final int TERM_SYSTEM_HANGUP_NORMAL = 0;
	public static final int TERM_TRANSFER_SUCCESS = 5;
	public static final int TERM_UNKNOWN = 2;
	
	/**
	 * Transfer outcome codes run from 500 to 530 without gaps, in a range apart from the
	 * termination codes above.
	 */
	public static final int TRANSFER_ERROR = 500;
	public static final int TRANSFER_BUSY = 501;
	public static final int TRANSFER_NO_ROUTE = 502;
	public static final int TRANSFER_NETWORK_BUSY = 503;
	public static final int TRANSFER_NO_RESOURCE = 504;
	public static final int TRANSFER_INVALID_PHONE = 505;
	public static final int TRANSFER_BAD_DESTINATION = 506;
	public static final int TRANSFER_NOANSWER = 507;
	public static final int TRANSFER_REJECTED = 508;
	public static final int TRANSFER_FAX = 509;
	public static final int TRANSFER_VOICEMAIL = 510;
	public static final int TRANSFER_RESTRICTED_PHONE = 511;
	public static final int TRANSFER_NO_AUTHORIZATION = 512;
	public static final int TRANSFER_NEAR_END_DISCONNECT = 513;
	public static final int TRANSFER_FAR_END_DISCONNECT = 514;
	public static final int TRANSFER_NETWORK_DISCONNECT = 515;
	public static final int TRANSFER_MAXTIME_DISCONNECT = 516;
	public static final int TRANSFER_NOT_ALLOWED = 517;
	public static final int TRANSFER_FAR_END_MODEM = 518;
	public static final int TRANSFER_NODIALTONE = 519;
	public static final int TRANSFER_NORINGBACK = 520;
	public static final int TRANSFER_SIT_REORDER = 521;
	public static final int TRANSFER_SIT_VACANT_CIRCUIT = 522;
	public static final int TRANSFER_SIT_NO_CIRCUIT = 523;
	public static final int TRANSFER_SIT_INEFFECTIVE_OTHER = 524;
	public static final int TRANSFER_SIT_OPERATOR_INTERCEPT = 525;
	public static final int TRANSFER_NOLICENSE = 526;
	public static final int TRANSFER_UNSUPPORTED_TRANSFER_BLIND = 527;
	public static final int TRANSFER_UNSUPPORTED_TRANSFER_BRIDGE = 528;
	public static final int TRANSFER_UNSUPPORTED_TRANSFER_CONSULTATION = 529;
	public static final int TRANSFER_UNSUPPORTED_URI = 530;
	
	/**
	 * This is an IANA zone ID, so TimeZone lookups apply that zone's daylight saving rules. TZ_UTC
	 * is the one convertToTimeZoneCalendar uses.
	 */
	public static final String TZ_EST_DST = "America/Montreal";
	public static final String TZ_UTC = "UTC";
}
