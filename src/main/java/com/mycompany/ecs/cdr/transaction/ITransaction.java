package com.mycompany.ecs.cdr.transaction;

/**
 * Contract for a transaction carrying an id, a type, a user and a count of requeue attempts.
 */
public interface ITransaction
{
	/** Method to generate a transaction ID.
	*
	* @return A unique transaction ID
	*/
	public String createTransactionId();

	/** Returns the transaction type for this object.
	*
	* @return transaction type for this object.
	*/
	public int getTransactionType();

	/** Sets the type for this transaction object.
	*
	* @param type of this transaction object.
	*/
	public void setTransactionType(int type);

	/** Gets the requeing number for this transaction.
	*
	* @return requeing number for this transaction.
	*/
	public int getRequeuingNum();


	/** Sets the requeing number for this transaction.
	*
	* @param num number of requeue attempt for this transaction.
	*/
	public void setRequeuingNum(int num);

	/** increments the number by one.
	*	
	*/
	public void incrementRequeuingAttempt();
	
	/** Gets the user if any for this transaction.
	*
	* @return user id for this transaction.
	*/
	public String getUser();


	/** Sets the user id for this transaction.
	*
	* @param user is the user id for this transaction.
	*/
	public void setUser(String user);


	/** Returns a string representation of this object.
	*
	* @return a string representation of this object.
	*/
	public String toString();


	/**
	* Method to set the transaction ID into this transaction object.
	*/
	public void setTransId(String transId);

	/**
	* Method to get the transaction ID that's in this transaction object.
	* @return transId the transaction ID in this transaction object.	 
	*/
	public String getTransId();


}
