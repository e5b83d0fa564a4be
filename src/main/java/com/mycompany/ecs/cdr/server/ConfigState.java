/*
 * Mutable record of one named configuration: its total, success and failure counts, a
 * connection-up flag, the last reset time in milliseconds and a reset-in-progress flag. Every
 * field is read and written through plain getters and setters, with no locking or validation.
 */
package com.mycompany.ecs.cdr.server;

/**
 * Class that holds information for each configuration.
 */
public class ConfigState {

     private int count = 0;
     private int failCount = 0;
     private int succCount = 0;
     private boolean connectionUp = false;  // assume connection is down.
     private long lastResetTime =  0;
     private boolean resetInProgress = false;
     private String name = null;

     /**
      * Starts a fresh window with all counters at zero and no reset running. The reset clock is
      * set to now, so an elapsed-time check against lastResetTime measures from construction.
      */
     public ConfigState(String nName, boolean conn) {
		count = 0;
		succCount = 0;
		failCount = 0;
    	connectionUp = conn;
		name = nName;
		resetInProgress = false;
		lastResetTime = System.currentTimeMillis();
     }

     /**
      * Sets only the three counters. The name stays null, connectionUp stays false and
      * lastResetTime stays 0 from the field initializers.
      */
     public ConfigState(int i, int succ, int f) {
		count = i;
		succCount = succ;
		failCount = f;
     }

     public int getCount() { return count; }
     public void setCount(int i) {count = i; }
     public int getFailCount() { return failCount; }
     public void setFailCount(int i) {failCount = i; }
     public int getSuccCount() {  return succCount; }
     public void setSuccCount(int i) { succCount = i; }
     public String getName() { return name; }
     public void setName(String nn) { name = nn;}
     public boolean isConnectionUp() { return connectionUp; }
     public void setConnectionUp(boolean b) { connectionUp = b; }
     public long getLastResetTime() { return lastResetTime; }
     public void setLastResetTime(long t) { lastResetTime = t; }
     public boolean isResetInProgress() { return resetInProgress; }
     public void setResetInProgress(boolean b) { resetInProgress = b; }

}
