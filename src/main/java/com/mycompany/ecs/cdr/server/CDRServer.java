package com.mycompany.ecs.cdr.server;

import com.mycompany.ecs.cdr.CDR;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Server that accepts CDR requests and hands each one
 * to a CDRRequestHandler thread.
 */ 
public class CDRServer extends Thread{
	
	private static Logger logger = Logger.getLogger(CDRServer.class);

	public int serverPort = DBProxyKeys.CDR_PORT;

    ServerSocket serverSocket; 

    LinkedList<CDR> cdrQueue = null;
    
    private int timeout = DBProxyKeys.DEFAULT_SERVER_SOCKET_TIMEOUT;
    private int backlog = DBProxyKeys.DEFAULT_BACKLOG;
    private volatile boolean readyToStop = false;
    private Thread connectionListener;
    
    
    /**
     * Listening starts inside the constructor. A port of 0 keeps DBProxyKeys.CDR_PORT.
     */
    public CDRServer(int newServerPort, LinkedList<CDR> newcdrQueue) throws Exception {
		
    	this.cdrQueue = newcdrQueue;
    	    	
    	if (newServerPort != 0) this.serverPort = newServerPort; 
    	    	
    	logger.trace("contructor: creating CDRServer instance on port "+this.serverPort);
    	listen();
    }
    
	/**
	 * Returns early while a listener thread exists and reuses an existing server socket. The
	 * accept timeout makes accept return periodically so readyToStop gets checked.
	 */
	public final void listen() throws IOException
    {
        if (isListening())
            return;
        
        if (serverSocket == null)
        	serverSocket = new ServerSocket(serverPort, backlog);
        
        serverSocket.setSoTimeout(timeout);
        
        readyToStop = false;
        // This object is used as a Runnable: the listener runs run() on a new thread, not through
        // this Thread's own start().
        connectionListener = new Thread(this);
        connectionListener.setName("CDRLstnr");
        connectionListener.start();
    }
	
    /**
     * Signals the connectionListener that it must stop.  The
     * connectionListener exits once the current accept call returns
     * or times out.
     */
    public final void stopListening()
    {
        // Volatile so the listener sees the flag; it stops within one accept timeout.
        readyToStop = true;
    }

    /**
     * Indicates whether the connectionListener is running or not.
     *
     * @return  <code>true</code> if the connectionListener is running,
     *          <code>false</code> otherwise.
     */
    public final boolean isListening()
    {
        return connectionListener != null;
    }

    public final synchronized void close() throws IOException
    {
        if (serverSocket == null)
            return;
        // The flag is set before the socket closes, so when the blocked accept fails the loop
        // breaks instead of using the nulled socket.
        stopListening();
        try{
            serverSocket.close();
        }finally{
            serverSocket = null;
            serverClosed();
        }
    }	
    
    
 // ==========================================================================
    // Events
    // ==========================================================================
    /**
     * Called after the server has been closed.
     */
    protected void serverClosed(){
    
    	logger.info("called server closed");
    }

    /**
     * Called before the server starts listening.
     */
    protected void serverStarted(){
    	
    	logger.info("called server started");
    }

    /**
     * Called after the server has stopped listening.
     */
    protected void serverStopped(){

    	logger.info("called server stopped");
    }

    /**
     * Called when an exception is thrown while the server is listening.
     */
    protected void listeningException(Throwable exception){
    	
    	logger.info("called listening exception");
    }    
    
    /* ***** Thread implementation ***** */

    /**
     * The main-loop run method of the connectionListener.
     */
    
    public void run()
    {
    	long lhb = ServerUtils.getLogHeartbeat();
    	
    	int id = 0;
    	logger.info("logging heartbeat once in "+ (lhb / 1000)+" seconds");
    	
    	Socket clientSocket;
    	serverStarted();
        
        try{
        
        	while (true){
        		if (readyToStop) break;
        		
        		try{
        			// Listen for client requests
        			clientSocket = serverSocket.accept();
        			
        			if (logger.isDebugEnabled()) logger.debug("new request received.");
        			
        			// When a request is received we don't 
        			// want to miss it so start a handler
        			// thread
        			synchronized (this){
        				// The handler constructor reads the client's stream header on this thread,
        				// so accept waits for it. Construction failures are IOExceptions, logged
        				// below, and listening continues. Holding this lock makes close() wait
        				// until the handler is created.
        				new CDRRequestHandler(clientSocket, cdrQueue).start();
        				if (logger.isDebugEnabled()) logger.debug("request handler thread started.");
        			}
        		}catch (InterruptedIOException e){
        			// The accept timeout expired; log a heartbeat
        			// once enough idle time has passed.
        			
        			id++;
        			// id counts consecutive timeouts, in milliseconds. With a 1000 ms timeout and
        			// a 60000 ms heartbeat, "alive" is logged every 60 idle timeouts.
        			if ((id*this.timeout) >= lhb){
        				logger.trace("alive");
        				id = 0;
        			}
        			
        		}catch (IOException e){
        			
        			logger.error("while listening: IOError: "+e.getMessage());
        		}
        	}
        	
        	serverStopped();
        	
        }catch (Exception e){
        	if (readyToStop == false){
        		logger.error("Listening exception: "+e.getMessage());
        		StackTraceElement trace[] = e.getStackTrace();
				if(trace != null){
					for(int i = 0; i < trace.length; i++){	
						logger.error(trace[i]);
					}
				}
        		this.listeningException(e);
        	}else{
        		serverStopped();
        	}
        }finally{
        	// Clearing the reference makes isListening false so listen() can start a new listener.
        	readyToStop = true;
        	connectionListener = null;
        }
    }
    
}
