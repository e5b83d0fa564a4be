package com.mycompany.ecs.cdr.transaction;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * CDRResponse class is to set the CDR response return code, return string
 * and exception text message.
 * <p>
 * <p>
 */
public class CDRResponse implements Serializable, ITransactionResponse {

	// return code of the response.
	private int returnCode;
	
	// return string message from server to the client in case of error.
	private String returnString;
	
	// this string contains more details on the exception (if that's the case).
	private String exception = null;   
        
    //	----------------------------------------------------------------------

	/**
	 * Constructor for a new CDRResponse. The return code defaults to failure.
	 */			
	public CDRResponse() {
		// Failure is the default, so a response whose code is never set reads as failed.
		this.returnCode = TransactionKeys.CDR_RESPONSE_FAIL;
		this.returnString = null;
		this.exception = null;
	}
	
	/**
	 * A helper method to get the return code.
	 *
	 * @return	return code of this response.
	 */
	public int getReturnCode() {
		return returnCode;
	}

	/**
	 * A helper method to set the return code.
	 *
	 * @param	errorCode	error code to set.
	 */
	public void setReturnCode(int errorCode) {
		returnCode = errorCode;
	}

	/**
	 * A helper method to get the java exception message.
	 *
	 * @return	java exception message.
	 */
	public String getException() {
		return exception;
	}

	/**
	 * A helper method to set the java exception message.
	 *
	 * @param	error	java error to set.
	 */
	public void setException(String error) {
		exception = error;
	}
	
	/**
	 * A helper method to set the class instance return string.
	 *
	 * @param	resultString	A return string to set.
	 */
	public void setReturnString(String resultString){
		returnString = resultString;	
	}
	
	/**
	 * A helper method to get the class return string.
	 *
	 * @return	Return string
	 */
	public String getReturnString(){
		return returnString;	
	}
	
	/**
	 * Overrides Object.toString() method, returns a string representation
	 * for this object.
	 *
	 * @return	a string representation for this object.
	 */
	public String toString() {
		// The output is three fields split by backquotes, the form format parses back; a null
		// field is written as "null".
		StringBuffer buffer = new StringBuffer();
		buffer.append(getReturnCode());
		buffer.append("`");
		buffer.append(getException());
		buffer.append("`");
		buffer.append(getReturnString());
		return buffer.toString();
	}

	/**
	 * Parses a string into arguments.
	 *
	 * @param	argString	Arguments in string format.
	 */
	public void format(String argString) {
		// The delimiters are returned as tokens so an empty field, which shows up as two
		// backquotes side by side, can be told apart from a present one.
		StringTokenizer argTokens = new StringTokenizer(argString, "`", true);
		String token = null;
				
		try {		
			
				// return code
			token = argTokens.nextToken();
			// If the first token is already a backquote, the return code field is empty and the
			// default is kept.
			if (token.compareToIgnoreCase("`") != 0) {
				setReturnCode(Integer.parseInt(token));
				// This consumes the backquote that follows a present field, so the next nextToken
				// reads the following field.
				token = argTokens.nextToken();	// skip "`"
			}

				// java exception message
			token = argTokens.nextToken();
			if (token.compareToIgnoreCase("`") != 0) {
				// The text "null", in any case, becomes null, reversing what toString writes for a
				// null field.
				if (token.compareToIgnoreCase("null") == 0) {
					token = null;
				}
				setException(token);
				token = argTokens.nextToken();	// skip "`"
			}
			
				// return string
			token = argTokens.nextToken();
			// The last field has no closing backquote, so nothing is skipped after it.
			if (token.compareToIgnoreCase("`") != 0) {
				if (token.compareToIgnoreCase("null") == 0) {
					token = null;
				}				
				setReturnString(token);
			}			
		}
		catch (Exception exc) {
			// parsing stops at the first missing or malformed field
		}
	}				
	
}
