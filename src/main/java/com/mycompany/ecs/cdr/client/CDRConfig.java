/*
 * Adds a mutable static prefix length of three to the inherited CDR constants.
 */
package com.mycompany.ecs.cdr.client;

import com.mycompany.ecs.cdr.CDRConstants;

public class CDRConfig extends CDRConstants {
	
	public static int prefix_length = 3;
}
