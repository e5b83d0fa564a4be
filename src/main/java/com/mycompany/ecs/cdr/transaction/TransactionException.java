package com.mycompany.ecs.cdr.transaction;

/**
 * TransactionException class holds the transaction error message
 * and the original exception that caused it.
 * <p>
 * <p>
 */


public class TransactionException extends Exception
{
    
 
    /**
     * The underlying cause, kept in this field instead of in Throwable's cause, so getCause does
     * not return it.
     */
    private Exception _orgException;

    /**
     *  Constructs a TransactionException.
     */
    public TransactionException()
    {
    }


    /**
     *  Constructs a TransactionException.
     */
    public TransactionException(String s)
    {
        super(s);
    }

    /**
     *  Constructs a TransactionException.
     */
    public TransactionException (String s, Exception orgException)
    {
        super(s);
		_orgException = orgException;
	}

    /**
     *  Gets the original exception.
     */
    public Exception getOriginalException ()
    {
        return _orgException;
	}

    /**
     *  Returns a short description of the this excpetion type.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        String s = getClass().getName();
        String message = getMessage();

        // Without a message, only the class name is written.
        sb.append( (message != null) ? (s + ": " + message) : s );


		// The original exception is added on its own line only when one was given.
		if (_orgException != null) {
            sb.append ("\n<<< Original Exception [");
			sb.append (_orgException.toString());
			sb.append ("]\n");
		}
        return sb.toString();
    }
    
}
