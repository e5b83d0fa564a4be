/*
 * Serves one client connection per instance: the constructor wraps the socket in object streams,
 * and run reads a single CDR, appends it to the shared queue that another thread waits on, and
 * writes back a CDRResponse whose return code says whether queueing succeeded. The input stream
 * resolves only classes passed by isAcceptedClass, so any other class in the request fails the
 * read. Every exit from run, and a failing constructor, closes both streams and the socket, so
 * each instance handles one request.
 */
package com.mycompany.ecs.cdr.server;

import com.mycompany.ecs.cdr.CDR;
import com.mycompany.ecs.cdr.transaction.CDRResponse;
import com.mycompany.ecs.cdr.transaction.ITransactionResponse;
import com.mycompany.ecs.cdr.transaction.TransactionKeys;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Thread class which manages CDR requests.
 */
public class CDRRequestHandler extends Thread {
	private static Logger logger = Logger.getLogger(CDRRequestHandler.class); 
	
	Socket clientSocket = null;

	ObjectInputStream ois = null;
	
	ObjectOutputStream oos = null;

	/**
	 * Shared with the thread that consumes CDRs; additions here are made while holding its
	 * monitor, which also carries the wait/notify handoff.
	 */
	LinkedList<CDR> cdrQueue = null;

	/**
	 * Constructor
	 * @param newClientSocket
	 * @param reqQueue
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public CDRRequestHandler(Socket newClientSocket, LinkedList<CDR> reqQueue)
			throws UnknownHostException, IOException {
		
		// Constructing an ObjectInputStream reads the stream header from the socket, so this
		// constructor blocks until the client has sent it, and an IOException there lands in the
		// catch below.
		try {
			// Passed in socket and request Queue
			this.clientSocket = newClientSocket;
			logger.trace("clientSocket received: " + this.clientSocket);

			// Create input and output streams to socket
			this.ois = new ObjectInputStream(this.clientSocket
					.getInputStream()) {
				// resolveClass is called for each class descriptor in the incoming stream before
				// that class is loaded, so a rejected name stops the read with
				// InvalidClassException instead of loading it.
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					if (!isAcceptedClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"Unexpected class in CDR request");
					}
					return super.resolveClass(desc);
				}
			};
			logger.trace("got object input stream from socket: " + this.ois);

			this.oos = new ObjectOutputStream(this.clientSocket
					.getOutputStream());
			logger.trace("got object output stream from socket: " + this.oos);

			this.cdrQueue = reqQueue;
			logger.trace("cdrQueue: " + this.cdrQueue);
		} catch (Exception e) {
			// On any failure the partly opened streams and the socket are closed before the
			// exception is rethrown, so the caller never gets a half-built handler holding the
			// socket open.
			logger.error("Exception when creating HandleRequest object:" + e.getMessage());
			StackTraceElement trace[] = e.getStackTrace();

			if (trace != null) {
				for (int i = 0; i < trace.length; i++) {
					logger.error(trace[i]);
				}
			}
			
			try {
				if (this.ois != null)
					this.ois.close();
				if (this.oos != null)
					this.oos.close();
				if (!this.clientSocket.isClosed())
					this.clientSocket.close();
			} catch (Exception e_1) {
			}
			throw e;
		}
	}

	/**
	 * Limits the classes read from a CDR request to the application's own
	 * classes and the basic java.lang, java.util, java.math and java.sql types.
	 */
	private static boolean isAcceptedClass(String name) {
		String n = name;
		boolean array = false;
		// Strips every array dimension first: "[[I" becomes "I", a one-letter primitive code that
		// is accepted outright, while "[Ljava.lang.String;" becomes "java.lang.String" and is then
		// judged by its package.
		while (n.startsWith("[")) {
			n = n.substring(1);
			array = true;
		}
		if (array) {
			if (n.length() == 1) return true;
			if (n.startsWith("L") && n.endsWith(";")) n = n.substring(1, n.length() - 1);
		}
		// The package is everything before the last dot, so "java.util.ArrayList" gives
		// "java.util"; the java packages must match exactly, so java.util.concurrent is rejected,
		// any subpackage of com.mycompany.ecs is accepted, and a name with no dot gets an empty
		// package and is rejected.
		int dot = n.lastIndexOf('.');
		String pkg = dot < 0 ? "" : n.substring(0, dot);
		return pkg.equals("com.mycompany.ecs") || pkg.startsWith("com.mycompany.ecs.")
				|| pkg.equals("java.lang") || pkg.equals("java.util")
				|| pkg.equals("java.math") || pkg.equals("java.sql");
	}

	// Thread explicit run method
	public void run() {

		ITransactionResponse trans = null;
		CDR transObject = null;
		String transId = null;

		try {

			try {
				if (logger.isDebugEnabled()) logger.debug("Before reading message.");
				// A null object makes getTransId throw and a non-CDR object fails the cast; both
				// go to the outer catch, so no response is written and the client only sees the
				// socket close.
				transObject = (CDR) ois.readObject();
				logger.debug("read transaction object: " + transObject);
				transId = transObject.getTransId();

				if (logger.isDebugEnabled())  logger.debug("Received transaction " + transId);

				// Place request in queue
				try {

					if (logger.isDebugEnabled()) logger.debug("Putting request " + transId
							+ " in CDR queue");

					// notify wakes one thread waiting on the queue monitor; adding and notifying
					// under the same lock keeps a waiting consumer from missing the new record.
					synchronized (cdrQueue) {
						logger.debug("adding current transaction to que");
						cdrQueue.addLast(transObject);
						cdrQueue.notify();
						logger.debug("notification sent");
					}

					// Create new reponse where we just 
					// send back 0 status, no workload 
					// information.
					trans = new CDRResponse();
					logger.debug("new CDRResponse object created");
					trans.setReturnCode(TransactionKeys.CDR_RESPONSE_OK);

				} catch (Exception e) {
					
					if (logger.isDebugEnabled())
						logger.debug("Exception with transaction " + transObject);

					// Create right response object
					trans = new CDRResponse();

					// Set return error code
					trans.setReturnCode(TransactionKeys.CDR_RESPONSE_FAIL);

					// Set exception string
					trans.setReturnString(e.getMessage());

					// Set exception
					trans.setException(e.getMessage());
				}

				// Send response
				if (logger.isDebugEnabled())
					logger.debug("Sending CDR response for transaction "
							+ transId);

				oos.writeObject(trans);

				// Flush output stream to make sure that 
				// it has been dispatched
				oos.flush();
			} catch (Exception e) {

				// Read, decode and send failures are only logged here; the finally block still
				// closes the streams and socket.
				logger.error(":Exception with transaction " + transObject);

				StackTraceElement trace[] = e.getStackTrace();
				if (trace != null) {
					for (int i = 0; i < trace.length; i++) {
						logger.error(trace[i]);
					}
				}
			}
		}

		finally {

			// Finally we should close all the
			// streams and the client socket.
			try {
				if (logger.isDebugEnabled())
					logger.debug("Closing input stream for CDR: " + transId);
				if (ois != null)
					ois.close();
			} catch (Exception e) {
				logger.error("Error Closing input stream: " + e.getMessage());
			}

			try {
				if (logger.isDebugEnabled())
					logger.debug("Closing output stream for CDR: " + transId);
				if (oos != null)
					oos.close();
			} catch (Exception e) {
				logger.error("Error Closing input stream: " + e.getMessage());
			}

			try {
				if (logger.isDebugEnabled())
					logger.debug("Closing socket for CDR: " + transId);
				if (!clientSocket.isClosed())
					clientSocket.close();
			} catch (Exception e) {
				logger.error("Error Closing socket: " + e.getMessage());
			}
		}
	}
}
