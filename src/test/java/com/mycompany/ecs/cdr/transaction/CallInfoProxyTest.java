/*
 * Checks that a CallInfoProxy built over a HashMap for the Map interface passes put, get and size
 * through to it.
 */
package com.mycompany.ecs.cdr.transaction;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CallInfoProxyTest {

	@Test
	@SuppressWarnings("unchecked")
	public void proxyOverAMapAnswersMapCalls() {
		Map<Object, Object> target = new HashMap<Object, Object>();
		Map<Object, Object> map = (Map<Object, Object>) CallInfoProxy.newInstance(target,
				(Class<Object>[]) new Class[] { Map.class });
		map.put("dnis", "8005550100");
		assertEquals("8005550100", map.get("dnis"));
		// Reading the target directly shows the put reached it, not a copy.
		assertEquals("8005550100", target.get("dnis"));
		assertEquals(1, map.size());
	}
}
