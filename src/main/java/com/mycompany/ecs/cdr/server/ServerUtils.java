package com.mycompany.ecs.cdr.server;

/**
 * ServerUtils class provides public constants used by the CDR Server
 */
public class ServerUtils {

	/**
	 * Gets the heartbeat time when the server should write log alive records.
	 * Heartbeat means the time in milli-seconds that will pass between each
	 * log record to let admins know the thread/process is alive.
	 * @return a long value represents the number of milliseconds
	 */
	public static final long getLogHeartbeat() {
		// 1000 ms * 60 * 10 = 600000 ms, which is ten minutes.
		return 1000*60 * 10;
	}
}
