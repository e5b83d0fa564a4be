package com.mycompany.ecs.cdr.transaction;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * CallInfoProxy proxies for the CallInfo classes in the common jar.  The CallInfo 
 * classes - CAT and IGD - have different constructors and property initializers  
 * which are determined by app type and purpose (ie. call went to IVR vs. agent).
 */

public class CallInfoProxy implements InvocationHandler
{

    /**
     * newInstance method creates a new proxy instance for the given interfaces and returns it.  
     * 
     * @param target - map the proxy's calls are invoked on; its class loader defines the proxy. 
     * @param callInfoInterfaces - interfaces the proxy implements.
     * @return Object - the proxy instance.
     */
	public static Object newInstance(Map<Object, Object> target, Class<Object>[] callInfoInterfaces) {
        
        // The proxy uses the class loader of the map's class. The handler keeps the map.
        return Proxy.newProxyInstance(
            target.getClass().getClassLoader(),
            callInfoInterfaces, new CallInfoProxy(target));
    }

    private Map<Object, Object> target;

    public CallInfoProxy(Map<Object, Object> target) {
        this.target = target;
    }

    /**
	 * 
	 * The proxy's invoke method; invokes the called method on the target and
	 * rethrows the cause of an invocation failure.
	 * 
	 */	
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        
    	Object result = null;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // The reflection wrapper is removed, so callers see the exception the target threw.
            throw e.getTargetException();
        } catch (Exception e) {
            throw e;
        }
        
        return result;
    }    
}
