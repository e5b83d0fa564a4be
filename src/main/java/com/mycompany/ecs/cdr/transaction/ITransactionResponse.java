package com.mycompany.ecs.cdr.transaction;

/**
 * Contract for a response made of a return code, an exception text and a return string, as in
 * CDRResponse.
 */
public interface ITransactionResponse {
	/**
	 * A helper method to get the return code. Eventually the return code can
	 * be used in testing for different class type return code.
	 *
	 * @return	return code of this error response.
	 */
        public int getReturnCode();

	/**
	 * A helper method to set the return code. Eventually the return code can
	 * be used in testing for different class type return code.
	 *
	 * @param rc code of the type of response code for this class type
	 */
        public void setReturnCode(int rc);

	/**
	 * A helper method to get the java exception 
	 *
	 * @return java exception - String type
	 */
        public String getException();

	/**
	 * A helper method to set the java exception string
	 *
	 * @param exception java exception of the type String
	 */
        public void setException(String exception);
	
	/**
	 * A helper method to set the class instance return string.
	 *
	 * @param resultString A return string to set.
	 */
        public void setReturnString(String resultString);

	/**
	 * A helper method to get the class return string.
	 *
	 * @return Return string
	 */
        public String getReturnString();
	
}
