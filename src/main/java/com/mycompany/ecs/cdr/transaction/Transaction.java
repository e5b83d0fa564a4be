package com.mycompany.ecs.cdr.transaction;

import java.io.Serializable;
import java.util.UUID;

/**
 * Transaction class is the base of the objects sent to the db proxy server. It holds the
 * transaction id, type, user and the number of requeue attempts.
 * <p>
 * <p>
 */
public class Transaction implements ITransaction, Serializable {

	/**
	 * Kept fixed so that records serialized by one build read back in another with the same
	 * fields.
	 */
	private static final long serialVersionUID = 2861427903713470315L;

	private String transId = null;

	private int transactionType = TransactionKeys.TRNS_TYPE_NULL;

	private String user = null;

	private int requeuingNum = 0;

	/**
	 * Returns a new random ID on each call and leaves transId unchanged.
	 */
	public String createTransactionId() {
		return UUID.randomUUID().toString();
	}

	public int getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(int type) {
		transactionType = type;
	}

	public int getRequeuingNum() {
		return requeuingNum;
	}

	public void setRequeuingNum(int num) {
		requeuingNum = num;
	}

	public void incrementRequeuingAttempt() {
		requeuingNum++;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public String getTransId() {
		return transId;
	}

	/**
	 * The fields are split by backquotes. The text is the part of a serialized record before
	 * its first TransactionKeys.SERIALIZATION_DELIMITER.
	 *
	 * @return	a string representation for this object.
	 */
	public String toString() {
		// A null ID or user is written as "null". Readers of the record depend on this field
		// order, so changing it changes the format.
		StringBuffer buffer = new StringBuffer();
		buffer.append(getTransactionType());
		buffer.append("`");
		buffer.append(getTransId());
		buffer.append("`");
		buffer.append(getUser());
		buffer.append("`");
		buffer.append(getRequeuingNum());
		return buffer.toString();
	}
}
