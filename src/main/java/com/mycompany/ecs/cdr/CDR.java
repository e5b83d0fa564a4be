/*
 * Holds one call detail record: identifiers, timing, numbers, status flags, free-form parameters
 * and two growable text buffers. init fills the record from a properties map of session values,
 * first trying a DNIS on the telephone key ("vg") and otherwise parsing DNIS and board from the
 * SIP local URI ("gvp"), then running the matching platform-specific initializer. Setters and
 * getters reach the same fields that the string builders read, and a few setters quietly ignore
 * non-positive or null input. toString and toCDRString emit a caret- and backtick-delimited line,
 * while toStringShort and toFullString produce labelled multi-line dumps for logging.
 */
package com.mycompany.ecs.cdr;

import com.mycompany.ecs.cdr.transaction.IRecord;
import com.mycompany.ecs.cdr.transaction.Transaction;

import java.util.Properties;

import org.apache.log4j.Logger;

public class CDR extends Transaction implements IRecord {
    /**
     * Shared by all instances; most detail goes to trace level, and every trace call except the
     * ones in initVGCDR is guarded by isTraceEnabled so the message strings are only built when
     * needed.
     */
    private static final Logger log =  Logger.getLogger(CDR.class);

    /** ID for streamability */
    private static final long serialVersionUID = -4343052974117407942L;

    /** Unique session id */
    private String  callID   = null;

    /** Service ID */
    private long  serviceID = 0;

    /** Tenant */
    private String tenant = null;
    /** Application name */
    private String application = null;
    /** the vxml process that handled the call */
    private String appserverIP = null;

    /** start time (long milliseconds of call init) */
    private long startTime   = 0;
    /** total end time including transfers */
    private long totalEndTime  = 0;
    /** the end time for the vxml before transfer */
    private long endTimeBeforeXfer  = 0;

    /** CLID */
    private long  CLID  = 0;

    /** DNIS */
    private long  DNIS  = 0;

    /** number the call was transferred to */
    private String   transferNumber = null;

    /** active testing */
    private int    testing = 0;

    /** options engaged */
    private int    engaged = 1;

    /** call ended by service or caller */
    private int    completed = 1;

    /** transferred out to another number */
    private int    transferred = 0;

    /** status code returned by the vxml app for a call */
    private int    termCode = 1;

    /** length of time for the vxml portion of the call */
    private long   callLengthBeforeXfer = -1;

    /** length of time for the total call, including transfer */
    private long   totalCallLength = -1;

    /** identifies the customer feature for the call */
    private String   featureField = null;

    /** misc value, may be built up by appending */
    private StringBuffer asdf   = null;

    /** useful for any additional information */
    private String param0   = null;

    /** useful for any additional information */
    private String param1   = null;

    /** useful for any additional information */
    private String param2   = null;

    /** useful for any additional information */
    private String param3   = null;

    /**
     * Lazily created buffer of concatenated history text; it stays null until setCallHistory is
     * given a non-null value or appendCallHistory is first called.
     */
    private StringBuffer  callHistory= null;

    /**
     * Set directly by init from its gatewayIP argument, and printed as the first field after the
     * second caret in toString.
     */
    private String  gatewayIP =  null;

    /**
     * Starts as the empty string and never appears in any string output or in the copy
     * constructor.
     */
    private String  displayCallerID = "";
    /**
     * Plain value with no range checks; 0 means it was never set.
     */
    private int	    trunkGroup = 0;

    /** useful for any additional information */
    private String param4   = null;
    /** useful for any additional information */
    private String param5   = null;
    /** useful for any additional information */
    private String param6   = null;
    /** useful for any additional information */
    private String param7   = null;
    /** useful for any additional information */
    private String param8   = null;

    /** language */
    private String langCode = null;

    /** component **/
    private int  component = -1;

    /** port **/
    private int  port = -1;

    /** platform **/
    private String platform = null;

    @Override
    public final void setFeatureField(String featureField){
        this.featureField = featureField;
    }
    @Override
    public final String getFeatureField(){
        return this.featureField;
    }

    /**
     * Replaces rather than extends any existing history: a non-null value starts a fresh buffer
     * holding a copy of the text, and null clears it so getCallHistory returns null again.
     */
    @Override
    public final void setCallHistory(String callHistory){
        if(callHistory == null) {
            this.callHistory = null;
        }
        else {
            this.callHistory = new StringBuffer();
            this.callHistory.append(callHistory);
        }
    }
    /**
     * Creates the buffer on first use and then concatenates with no separator, so appending "A"
     * then "B" yields "AB"; callers must add their own delimiters.
     */
    @Override
    public final void appendCallHistory(String callHistory){
        if(this.callHistory == null) {
            this.callHistory = new StringBuffer();
        }
        this.callHistory.append(callHistory);
    }
    /**
     * Returns a new String snapshot of the buffer, so later appends do not change strings already
     * handed out.
     */
    @Override
    public final String getCallHistory(){
        if(callHistory == null)
            return null;
        else
            return callHistory.toString();
    }

    @Override
    public final void setPlatform(String platform){
        this.platform = platform;
    }
    @Override
    public final String getPlatform(){
        return this.platform;
    }

    @Override
    public final void setApplication(String application){
        this.application = application;
    }
    @Override
    public final String getApplication(){
        return this.application;
    }
    @Override
    public final void setCallID(String callID){
        this.callID = callID;
    }
    @Override
    public final String getCallID(){
        return this.callID;
    }
    @Override
    public final String getLangCode() {
        return this.langCode;
    }
    @Override
    public final void setLangCode(String langCode) {
        this.langCode = langCode;
    }

    @Override
    public final void setTransferNumber(String transferNumber){
        this.transferNumber = transferNumber;
    }

    @Override
    public final String getTransferNumber(){
        return this.transferNumber;
    }

    @Override
    public final void setTenant(String tenant){
        this.tenant = tenant;
    }

    @Override
    public final String getTenant(){
        return this.tenant;
    }

    @Override
    public final void setStartTime(long startTime){
        this.startTime = startTime;
    }
    @Override
    public final long getStartTime(){
        return this.startTime;
    }

    @Override
    public final void setTotalEndTime(long totalEndTime){
        this.totalEndTime = totalEndTime;
    }
    @Override
    public final long getTotalEndTime(){
        return this.totalEndTime;
    }


    /**
     * Only positive lengths are stored, so 0 or a negative value leaves the previous value, which
     * starts at -1; the copy constructor relies on this, so a source record reporting -1 or 0
     * leaves this record at -1.
     */
    @Override
    public final void setCallLengthBeforeXfer(long callLengthBeforeXfer){
        if(callLengthBeforeXfer > 0)
            this.callLengthBeforeXfer = callLengthBeforeXfer;
    }
    @Override
    public final long getCallLengthBeforeXfer(){
        return this.callLengthBeforeXfer;
    }

    /**
     * Same positive-only rule as the length setter: passing 0 keeps the current end time, which
     * starts at 0.
     */
    @Override
    public final void setEndTimeBeforeXfer(long endTimeBeforeXfer){
        if(endTimeBeforeXfer > 0)
            this.endTimeBeforeXfer = endTimeBeforeXfer;
    }
    @Override
    public final long getEndTimeBeforeXfer(){
        return this.endTimeBeforeXfer;
    }

    @Override
    public final void setTotalCallLength(long totalCallLength){
        this.totalCallLength = totalCallLength;
    }
    @Override
    public final long getTotalCallLength(){
        return this.totalCallLength;
    }

    @Override
    public final void setTermCode(int termCode){
        this.termCode = termCode;
    }
    @Override
    public final int getTermCode(){
        return this.termCode;
    }

    /**
     * A null argument is ignored rather than clearing the value, so once set, this field can only
     * be replaced or extended.
     */
    @Override
    public final void setAsdf(String asdf){
        if(asdf == null)
            return;
        this.asdf = new StringBuffer(asdf);
    }
    /**
     * The delimiter goes only between items: on an empty record appendAsdf("a", ",") gives "a",
     * and a following appendAsdf("b", ",") gives "a,b".
     */
    @Override
    public final void appendAsdf(String asdf, String delim){
        if(this.asdf == null) {
            this.asdf  = new StringBuffer();
        } else {
            this.asdf.append(delim);
        }
        this.asdf.append(asdf);
    }
    /**
     * Returns a fresh String copy of the buffer, or null if nothing was ever set or appended.
     */
    @Override
    public final String getAsdf(){
        if(asdf == null)
            return null;
        else
            return this.asdf.toString();
    }

    /**
     * Null is ignored, so the last non-null value, or the initial empty string, is kept.
     */
    @Override
    public final void setCallerID(String aDisplayCallerID){
        if(aDisplayCallerID != null)
            this.displayCallerID = aDisplayCallerID;
    }
    @Override
    public final String getCallerID(){
        if(displayCallerID == null)
            displayCallerID = "1111111111";
        return this.displayCallerID;
    }

    @Override
    public final void setParam0(String param0) {
        this.param0 = param0;
    }
    @Override
    public final String getParam0(){
        return this.param0;
    }

    @Override
    public final void setParam1(String param1) {
        this.param1 = param1;
    }
    @Override
    public final String getParam1(){
        return this.param1;
    }

    @Override
    public final void setParam2(String param2) {
        this.param2 = param2;
    }
    @Override
    public final String getParam2(){
        return this.param2;
    }

    @Override
    public final void setParam3(String param3) {
        this.param3 = param3;
    }
    @Override
    public final String getParam3(){
        return this.param3;
    }

    public final void setParam4(String param4) {
        this.param4 = param4;
    }
    @Override
    public final String getParam4(){
        return this.param4;
    }

    public final void setParam5(String param5) {
        this.param5 = param5;
    }
    @Override
    public final String getParam5(){
        return this.param5;
    }

    public final void setParam6(String param6) {
        this.param6 = param6;
    }
    @Override
    public final String getParam6(){
        return this.param6;
    }

    public final void setParam7(String param7) {
        this.param7 = param7;
    }
    @Override
    public final String getParam7(){
        return this.param7;
    }

    public final void setParam8(String param8) {
        this.param8 = param8;
    }
    @Override
    public final String getParam8(){
        return this.param8;
    }

    @Override
    public final void setComponent(int inValue) {
        this.component = inValue;
    }
    @Override
    public final int getComponent(){
        return this.component;
    }

    @Override
    public final void setPort(int inValue) {
        this.port = inValue;
    }
    @Override
    public final int getPort(){
        return this.port;
    }

    @Override
    public final void setDNIS(long dnis){
        this.DNIS = dnis;
    }
    @Override
    public final long getDNIS(){
        return this.DNIS;
    }

    @Override
    public final void setCLID(long clid){
        this.CLID = clid;
    }
    @Override
    public final long getCLID(){
        return this.CLID;
    }

    @Override
    public final void setServiceID(long sid) {
        this.serviceID = sid;
    }
    @Override
    public final long getServiceID(){
        return this.serviceID;
    }

    /**
     * Unlike the other accessors this setter is not final, so a subclass can override it,
     * including the call made from the copy constructor.
     */
    @Override
    public void   setGatewayIP(String s){
        this.gatewayIP =  s;
    }
    @Override
    public final String getGatewayIP(){
        return this.gatewayIP ;
    }

    /**
     * The stored value is whatever CDRUtils.padIP returns for the name; if that call throws, the
     * error is only logged and the previous appserverIP remains, so callers get no exception. init
     * assigns this field directly and so skips the padding.
     */
    @Override
    public final void setAppserverIP(String serverName) {
        String lp = "setAppIP: ";
        try {
			this.appserverIP = CDRUtils.padIP(serverName);
            if (log.isTraceEnabled()){
                log.trace(lp + "appserver from server name: " + serverName);
                log.trace(lp + "this.appserverIP: " + this.appserverIP);
            }
        }
        catch(Exception ex) {
            log.error(lp + "Error setting appserver ip: " + ex.getMessage());
        }
    }
    @Override
    public final String getAppserverIP(){
        return this.appserverIP;
    }

    @Override
    public final void setTesting(int testing){
        this.testing = testing;
    }
    @Override
    public final int getTesting(){
        return this.testing;
    }

    @Override
    public final void setEngaged(int engaged){
        this.engaged = engaged;
    }
    @Override
    public final int getEngaged(){
        return this.engaged;
    }

    @Override
    public final void setCompleted(int completed){
        this.completed = completed;
    }
    @Override
    public final int getCompleted(){
        return this.completed;
    }

    @Override
    public final void setTransferred(int transferred){
        this.transferred = transferred;
    }
    @Override
    public final int getTransferred(){
        return this.transferred;
    }

    @Override
    public int getTrunkGroup() {
        return this.trunkGroup;
    }

    @Override
    public void setTrunkGroup(int tg) {
        this.trunkGroup = tg;
    }

    /**
        Initialize the CDR, parsing out the information we need
    */
    @Override
    public final void init(Properties props, String vxmlName, String gatewayIP, int boardDigits, String appName) throws Exception {

        // lp is a log prefix that lets the messages from each method be told apart.
        String lp = "init: ";
        long  dnis;
        this.appserverIP = vxmlName;
        this.gatewayIP = gatewayIP;

        // Long.parseLong throws NumberFormatException when the property is absent (null) or not
        // numeric, and that is what routes control into the SIP URI fallback below.
        try{
            // This will fail if we're not on a VG
            String stDnis = props.getProperty("session.telephone.dnis");
            if (log.isTraceEnabled()) log.trace(lp + "stDnis: " + stDnis );
            dnis = Long.parseLong(stDnis);
            setDNIS(dnis);
            // The platform is set to "vg" only once DNIS has parsed. The GVP fallback sets "gvp"
            // once it has parsed DNIS and board from the local URI.
            setPlatform("vg");
        }
        catch(Exception ex) {
            log.error("Error getting dnis from VG parameter: " + ex.getMessage() + ", trying GVP");

            // if we are GVP, then we need to get dnis from local URI of SIP INVITE
            try {
                String prefix = null;

                // A missing local URI gives null, and calling trim on it throws
                // NullPointerException, which the inner catch turns into the "Could not get DNIS"
                // exception.
                String localUri = props.getProperty("session.connection.local.uri").trim();
                if(log.isTraceEnabled()) log.trace(lp + "localUri: " + localUri);
                // first part of the local URI is "sip:" followed by the dnis and the board digits
                String[] tmp = localUri.split("@");
                if(log.isTraceEnabled()) log.trace(lp + "tmp[0]: " + tmp[0]);
                // the last boardDigits characters hold the board number
                int prefixIndex = tmp[0].length() - boardDigits;
                if(log.isTraceEnabled()) log.trace(lp + "prefixIndex: " + prefixIndex);

                prefix = tmp[0].substring(prefixIndex);
                if(log.isTraceEnabled()) log.trace(lp + "prefix: " + prefix);

                // Assumes tmp[0] starts with a four-character scheme; if boardDigits is so large
                // that prefixIndex falls below 4 or below zero, substring throws and the fallback
                // fails.
                String stDnis = tmp[0].substring("sip:".length(), prefixIndex);
                if(log.isTraceEnabled()) log.trace(lp + "stDnis: " + stDnis);
                dnis = Long.parseLong(stDnis);
                if(log.isTraceEnabled()) log.trace(lp + "dnis: " + dnis);
                this.setDNIS(dnis);

                // Leading zeros are accepted, so "01" becomes component 1; platform is set last so
                // it is only "gvp" when both DNIS and board parsed.
                int iBoard = Integer.parseInt(prefix);
                if(log.isTraceEnabled()) log.trace(lp + "iBoard: " + iBoard);
                this.setComponent(iBoard);
                setPlatform("gvp");
            } catch(Exception e2) {
                // Only the message of the parse error is logged; the exception thrown to the
                // caller is new and does not carry the original as its cause.
                log.error(lp + "Error parsing GVP localURI: " + e2.getMessage() + ", throwing exception");
                throw(new Exception(lp + "Could not get DNIS from any platform!"));
            }
        }

        // Both branches above set platform or throw, so this null check only guards the dispatch.
        if(platform == null){
            throw(new Exception(lp + "Could not determine platform!"));
        } 
        else if(platform.equalsIgnoreCase("gvp")){
            // The comparison ignores case, and any other non-null platform value goes to the VG
            // initializer.
            initGVPCDR(props, appName);
        } else {
            initVGCDR(props);
        }

        // Runs after either initializer, so the term code ends up as 1 whatever value was set
        // before init.
        setTermCode(1);        

    }

    /**
     * Fills GVP-specific values: call ID from the session UUID, CLID from the SIP remote URI,
     * application from appName, and the four status flags reset to their defaults. Each lookup has
     * its own try block, so a failed CLID parse does not stop the flags from being reset.
     */
    private final void initGVPCDR(Properties props, String appName) throws Exception {
        String lp           = "initGVPCDR:";
        String stClid       = null;
        String uuid         = null;
        long   clid         = 0;

        // get callID
        try {
            // Properties.getProperty returns null rather than throwing for a missing key, so a
            // missing UUID stores a null call ID instead of reaching the catch.
            uuid = props.getProperty("session.connection.uuid");
            log.info("uuid: " + uuid);
            setCallID(uuid);
        }
        catch(Exception ie2) {
            log.error(lp + "Error generating unique call ID: " + ie2.getMessage());
        }

        // get caller id from remote URI, e.g. sip:<clid>@<host>
        try {
            String remoteUri = props.getProperty("session.connection.remote.uri");
            log.info(lp + "remoteUri: " + remoteUri);
            // For "sip:5551230000@gw" this takes characters from index 4 up to the '@', giving
            // "5551230000"; with no '@' indexOf returns -1 and substring throws, and a null URI
            // throws NullPointerException, both leaving CLID unchanged (0 by default).
            stClid = remoteUri.substring("sip:".length(), remoteUri.indexOf("@"));
            if(log.isTraceEnabled()) log.trace(lp + "stClid: " + stClid);
            clid = Long.parseLong(stClid);
            if(log.isTraceEnabled()) log.trace(lp + "clid: " + clid);
            setCLID(clid);
        } catch(Exception ex) {
            log.error("Error parsing CLID: " + ex.getMessage());
        }

        // set application name
        this.application    = appName;

        // These assignments bypass the setters and restore the same defaults the fields are
        // declared with, overwriting anything set before init.
        this.testing        = 0;
        this.engaged        = 1;
        this.completed      = 1;
        this.transferred    = 0;
    }

    /**
     * Fills VG-specific values from the session properties: CLID from ANI, then port and component
     * parsed from the session reference, and finally a call ID generated from this partly filled
     * record.
     */
    private final void initVGCDR(Properties props) throws Exception {
        String lp = "initVGCDR:";
        String sessionId = props.getProperty("session.connection.callidref");

        // The connection key wins when both are present; if both are missing sessionId stays null
        // and the substring below throws, so port and component keep -1 and no call ID is
        // generated.
        if (sessionId == null) {
            sessionId = props.getProperty("session.telephone.callidref");
        }

        log.trace(lp + "sessionID: " + sessionId);
        String sessionANI = props.getProperty("session.telephone.ani");
        log.trace(lp + "sessionANI: " + sessionANI);
        try {
            // A missing or non-numeric ANI only logs an error and leaves CLID at its previous
            // value.
            setCLID(Long.parseLong(sessionANI));
        }
        catch (Exception aIE) {
            log.error(lp + "Error parsing ANI: " + sessionANI);
        }

        int iChan = -1;
        int iBoard= -1;
        // channel follows the last 'T' of the session id, board is characters 2-3
        try {
            // If the reference holds no 'T', lastIndexOf returns -1 and the whole string is parsed
            // as the channel.
            String chanString = sessionId.substring(sessionId.lastIndexOf("T")+1);
            // Requires at least four characters; board "02" with channel "05" gives port 29 (24 +
            // 5), while board "01" with channel "05" gives port 5.
            String boardString = sessionId.substring(2,4);
            iChan = Integer.parseInt(chanString);
            iBoard = Integer.parseInt(boardString);
            // if board is 2, then add 24
            if (iBoard == 2) {
                iChan = 24 + iChan;
            }
            // Port and component are stored before generateCallID runs, so that call receives this
            // record with both already filled in.
            setPort(iChan);
            setComponent(iBoard);

            if (log.isTraceEnabled()) {
              log.trace(lp + "chan=" + chanString);
              log.trace(lp + "board=" + boardString);
            }
            try {
                // Overwrites any call ID set before init; if generation throws, the earlier value
                // is kept and only an error is logged.
                callID = CDRUtils.generateCallID(this);
            } catch(Exception ie2) {
                 log.error(lp+ "Error generating unique call ID: " + ie2.getMessage());
            }

            log.trace(lp + "callID==" + callID);
        }
        catch (Exception aIE) {
            log.error(lp + "ERROR initializing CDR info: " + aIE.getMessage());
        }
    }

    /**
     *  Represent CDR as a CDR formatted string
     */
    public String toCDRString() throws Exception{
            // Builds three caret-separated sections: the superclass string, then 32
            // backtick-separated record fields ending with the call history (no trailing
            // backtick), then gateway IP and platform. Fields are positional, so inserting or
            // reordering one changes the meaning of every later slot.
            StringBuffer tmpSb = new StringBuffer();
            tmpSb.append(super.toString());
            tmpSb.append("^");
            // Null values are appended as the text "null", so an unset call ID shows as "null`"
            // here.
            tmpSb.append(this.getCallID()).append("`");
            tmpSb.append(this.getApplication()).append("`");
            tmpSb.append(this.getAppserverIP()).append("`");
            tmpSb.append(this.getStartTime()).append("`");
            tmpSb.append(this.getTotalEndTime()).append("`");
            // CLID and DNIS appear as plain decimal longs, so leading zeros in the original
            // numbers are not kept.
            tmpSb.append(this.getCLID()).append("`");
            tmpSb.append(this.getDNIS()).append("`");
            tmpSb.append(this.getTransferNumber()).append("`");
            tmpSb.append(this.getTesting()).append("`");
            tmpSb.append(this.getEngaged()).append("`");
            tmpSb.append(this.getCompleted()).append("`");
            tmpSb.append(this.getTransferred()).append("`");
            tmpSb.append(this.getTermCode()).append("`");
            tmpSb.append(this.getCallLengthBeforeXfer()).append("`");
            tmpSb.append(this.getTotalCallLength()).append("`");
            tmpSb.append(this.getFeatureField()).append("`");
            tmpSb.append(this.getAsdf()).append("`");
            tmpSb.append(this.getParam0()).append("`");
            tmpSb.append(this.getParam1()).append("`");
            tmpSb.append(this.getParam2()).append("`");
            tmpSb.append(this.getParam3()).append("`");
            // Tenant follows param3 rather than sitting with the identifiers; serviceID,
            // endTimeBeforeXfer and the display caller ID are not part of this line.
            tmpSb.append(this.getTenant()).append("`");
            tmpSb.append(this.getTrunkGroup()).append("`");
            tmpSb.append(this.getComponent()).append("`");
            tmpSb.append(this.getPort()).append("`");
            tmpSb.append(this.getParam4()).append("`");
            tmpSb.append(this.getParam5()).append("`");
            tmpSb.append(this.getParam6()).append("`");
            tmpSb.append(this.getParam7()).append("`");
            tmpSb.append(this.getParam8()).append("`");
            tmpSb.append(this.getLangCode()).append("`");
            // The history goes last in the middle section with no delimiter after it, so a
            // backtick inside the history text would be indistinguishable from a field separator
            // to a reader splitting on backticks.
            tmpSb.append(this.getCallHistory());
            tmpSb.append("^");
            tmpSb.append(this.getGatewayIP()).append("`");
            tmpSb.append(this.getPlatform());
            return tmpSb.toString();
    }

    /**
     * String representing CDR
     */
    @Override
    public String toString(){
        // Produces the same layout and field order as toCDRString, so a change to one of the two
        // should be mirrored in the other to keep both outputs identical.
        StringBuffer tmpSb = new StringBuffer();
        tmpSb.append(super.toString());
        tmpSb.append("^");
        tmpSb.append(this.getCallID()).append("`");
        tmpSb.append(this.getApplication()).append("`");
        tmpSb.append(this.getAppserverIP()).append("`");
        tmpSb.append(this.getStartTime()).append("`");
        tmpSb.append(this.getTotalEndTime()).append("`");
        tmpSb.append(this.getCLID()).append("`");
        tmpSb.append(this.getDNIS()).append("`");
        tmpSb.append(this.getTransferNumber()).append("`");
        tmpSb.append(this.getTesting()).append("`");
        tmpSb.append(this.getEngaged()).append("`");
        tmpSb.append(this.getCompleted()).append("`");
        tmpSb.append(this.getTransferred()).append("`");
        tmpSb.append(this.getTermCode()).append("`");
        tmpSb.append(this.getCallLengthBeforeXfer()).append("`");
        tmpSb.append(this.getTotalCallLength()).append("`");
        tmpSb.append(this.getFeatureField()).append("`");
        tmpSb.append(this.getAsdf()).append("`");
        tmpSb.append(this.getParam0()).append("`");
        tmpSb.append(this.getParam1()).append("`");
        tmpSb.append(this.getParam2()).append("`");
        tmpSb.append(this.getParam3()).append("`");
        tmpSb.append(this.getTenant()).append("`");
        tmpSb.append(this.getTrunkGroup()).append("`");
        tmpSb.append(this.getComponent()).append("`");
        tmpSb.append(this.getPort()).append("`");
        tmpSb.append(this.getParam4()).append("`");
        tmpSb.append(this.getParam5()).append("`");
        tmpSb.append(this.getParam6()).append("`");
        tmpSb.append(this.getParam7()).append("`");
        tmpSb.append(this.getParam8()).append("`");
        tmpSb.append(this.getLangCode()).append("`");
        tmpSb.append(this.getCallHistory());
        tmpSb.append("^");
        tmpSb.append(this.getGatewayIP()).append("`");
        tmpSb.append(this.getPlatform());
        return tmpSb.toString();
    }


    /**
     * String representing CDR
     */
    @Override
    public String toStringShort() {
        // Short labelled summary of seven fields, one per line with a leading newline; the start
        // time is rendered through CDRUtils.displayTimestamp instead of as raw milliseconds.
        StringBuffer buf = new StringBuffer();
        buf.append('\n');
        buf.append(" CDRInfo : ");
        buf.append('\n');
        buf.append(" ============================= ");
        buf.append('\n');
        buf.append(" DNIS       ::" + this.getDNIS());
        buf.append('\n');
        buf.append(" CLID       ::" + this.getCLID());
        buf.append('\n');
        buf.append(" COMPONENT  ::" + this.getComponent());
        buf.append('\n');
        buf.append(" START TIME ::" + CDRUtils.displayTimestamp(this.getStartTime()));
        buf.append('\n');
        buf.append(" APP SERVER ::" + this.getAppserverIP());
        buf.append('\n');
        buf.append(" LANGUAGE   ::" + this.getLangCode());
        buf.append('\n');
        buf.append(" TERM CODE  ::" + this.getTermCode());
        buf.append('\n');

        // new String(buf) copies the buffer contents, which gives the same text as buf.toString().
        return new String(buf);
    }

    /**
     * String representing CDR full cdr string
     */
    public String toFullString() {
        // Labelled multi-line dump that reads the fields directly rather than through the getters,
        // so it also shows serviceID, which the delimited line omits.
        StringBuffer buf = new StringBuffer();
        buf.append('\n');
        buf.append(" CDR : ");
        buf.append('\n');
        buf.append(" ============================= ");
        buf.append('\n');
        buf.append("SESSION_ID         :: " +  this.callID);
        buf.append('\n');
        buf.append("SERVICE_ID         :: " +  this.serviceID);
        buf.append('\n');
        // Concatenating null always prints the literal "null" for LOCATION, since no field backs
        // it.
        buf.append("LOCATION           :: " +  null);
        buf.append('\n');
        buf.append("TENANT             :: " +  this.tenant);
        buf.append('\n');
        buf.append("APP                :: " +  this.application);
        buf.append('\n');
        buf.append("SYSTEM_IP          :: " +  this.appserverIP);
        buf.append('\n');
        // Both start and end times are formatted by CDRUtils.displayTimestamp, so an unset end
        // time of 0 is formatted rather than left blank.
        buf.append("START_CALL_TIME    :: " +  CDRUtils.displayTimestamp( this.startTime));
        buf.append('\n');
        buf.append("END_CALL_TIME      :: " +  CDRUtils.displayTimestamp( this.totalEndTime));
        buf.append('\n');
        buf.append("CLID               :: " +  this.CLID);
        buf.append('\n');
        buf.append("DNIS               :: " +  this.DNIS);
        buf.append('\n');
        buf.append("TRANSFER_NB        :: " +  this.transferNumber);
        buf.append('\n');
        buf.append("TESTING            :: " +  this.testing);
        buf.append('\n');
        buf.append("ENGAGED            :: " +  this.engaged);
        buf.append('\n');
        buf.append("COMPLETED          :: " +  this.completed);
        buf.append('\n');
        buf.append("TRANSFERRED        :: " +  this.transferred);
        buf.append('\n');
        buf.append("TERM_CODE          :: " +  this.termCode);
        buf.append('\n');
        buf.append("VXML_CALL_LENGTH   :: " +  this.callLengthBeforeXfer);
        buf.append('\n');
        buf.append("SESSION_CALL_LENGTH:: " +  this.totalCallLength);
        buf.append('\n');
        buf.append("FEATURE            :: " +  this.featureField);
        buf.append('\n');
        // String concatenation calls toString on the buffer, and an unset value prints as "null".
        buf.append("ASDF               :: " +  this.asdf);
        buf.append('\n');
        buf.append("PARAM0             :: " +  this.param0);
        buf.append('\n');
        buf.append("PARAM1             :: " +  this.param1);
        buf.append('\n');
        buf.append("PARAM2             :: " +  this.param2);
        buf.append('\n');
        buf.append("PARAM3             :: " +  this.param3);
        buf.append('\n');
        buf.append("PARAM4             :: " +  this.param4);
        buf.append('\n');
        buf.append("PARAM5             :: " +  this.param5);
        buf.append('\n');
        buf.append("PARAM6             :: " +  this.param6);
        buf.append('\n');
        buf.append("PARAM7             :: " +  this.param7);
        buf.append('\n');
        buf.append("PARAM8             :: " +  this.param8);
        buf.append('\n');
        buf.append("LANGUAGE           :: " +  this.langCode);
        buf.append('\n');
        buf.append("TRUNK_GROUP        :: " +  this.trunkGroup);
        buf.append('\n');
        buf.append("COMPONENT          :: " +  this.component);
        buf.append('\n');
        buf.append("PORT               :: " +  this.port);
        buf.append('\n');
        buf.append("GATEWAY IP         :: " +  this.gatewayIP);
        buf.append('\n');
        buf.append("PLATFORM           :: " +  this.platform);
        buf.append('\n');
        // Unlike the other entries, an unset history prints nothing after the label instead of
        // "null".
        buf.append("CALL_HISTORY     :: ");
        if (callHistory != null){
            buf.append(callHistory.toString());
        }
        buf.append('\n');

        return new String(buf);
    }


    /**
     * Unparamed constructor for clients to use
     */
    public CDR() {
        // The start time is taken when the object is created, not when init runs, and featureField
        // gets a non-null default so the delimited output never shows "null" for it on a fresh
        // record.
        this.setStartTime(System.currentTimeMillis());
        this.featureField = "0000";
    }

    /**
     * Constructor from a IRecord object
     */
    public CDR(IRecord rec) throws Exception {
        // Copies every field exposed by IRecord through this class's setters, so their rules
        // apply: non-positive lengths and end times are dropped, a null asdf is ignored, the app
        // server name goes through padIP, and the history is copied into a new buffer.
        if (log.isTraceEnabled()) log.trace("constructor: creating from: " + rec );
        // The start time comes from the source record instead of the current clock, and
        // featureField gets no "0000" default here, so a null feature in the source stays null.
        this.setStartTime(rec.getStartTime());
        this.setTotalEndTime(rec.getTotalEndTime());
        this.setEndTimeBeforeXfer(rec.getEndTimeBeforeXfer());
        this.setCallLengthBeforeXfer(rec.getCallLengthBeforeXfer());
        this.setTotalCallLength(rec.getTotalCallLength());
        this.setTermCode(rec.getTermCode());
        this.setCLID(rec.getCLID());
        this.setDNIS(rec.getDNIS());
        this.setCallID(rec.getCallID());
        this.setServiceID(rec.getServiceID());
        this.setTenant(rec.getTenant());
        this.setApplication(rec.getApplication());
        // Routed through setAppserverIP, so the value is passed through padIP again and a failure
        // there is only logged, leaving appserverIP null.
        this.setAppserverIP(rec.getAppserverIP());
        this.setGatewayIP(rec.getGatewayIP());
        this.setTrunkGroup(rec.getTrunkGroup());
        this.setTransferNumber(rec.getTransferNumber());
        this.setTesting(rec.getTesting());
        this.setEngaged(rec.getEngaged());
        this.setCompleted(rec.getCompleted());
        this.setTransferred(rec.getTransferred());
        this.setFeatureField(rec.getFeatureField());
        this.setAsdf(rec.getAsdf());
        this.setCallHistory(rec.getCallHistory());
        this.setParam0(rec.getParam0());
        this.setParam1(rec.getParam1());
        this.setParam2(rec.getParam2());
        this.setParam3(rec.getParam3());
        this.setParam4(rec.getParam4());
        this.setParam5(rec.getParam5());
        this.setParam6(rec.getParam6());
        this.setParam7(rec.getParam7());
        this.setParam8(rec.getParam8());
        this.setLangCode(rec.getLangCode());
        this.setComponent(rec.getComponent());
        this.setPort(rec.getPort());
        // Platform is copied last, and the display caller ID is not copied at all, so it keeps its
        // empty-string default.
        this.setPlatform(rec.getPlatform());

        if (log.isTraceEnabled()) log.trace("created new CDR" );
    }
}
