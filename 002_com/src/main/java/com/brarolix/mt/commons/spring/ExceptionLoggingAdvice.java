package com.brarolix.mt.commons.spring;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.ThrowsAdvice;
import org.springframework.util.Assert;

/**
 * Logs every <code>Throwable</code> thrown by an advised method, unless it is excluded by type or message.
 * 
 * <p>
 * Exceptions are logged at error level, other throwables at fatal.
 */
public class ExceptionLoggingAdvice implements ThrowsAdvice {

	private TraceSupport traceSupport = new TraceSupport();
	private Class<Throwable>[] excludeTypes;
	private String[] excludeMessages;
	
	public void setTraceSupport( TraceSupport traceSupport ) {
		this.traceSupport = traceSupport;
		Assert.notNull(traceSupport);
	}

	public void setExcludeTypes( Class<Throwable>[] arr ) {
		excludeTypes = arr;
	}
	
	/**
	 * Exclude any Throwable whose message contains any of the messages in the arr from the advice. 
	 */
	public void setExcludeMessages( String[] arr ) {
		excludeMessages = arr;
	}
	
	public void afterThrowing( Method m, Object[] args, Object target, Throwable e ) {
		
		if ( excludeTypes != null )
    		for ( Class<Throwable> cl : excludeTypes )
        		if ( cl.isAssignableFrom(e.getClass()))
    		        return;

		final String msg = e.getMessage();
		if ( excludeMessages != null && ! StringUtils.isEmpty(msg) )
			for ( String aMsg : excludeMessages )
				if ( msg.indexOf(aMsg) > -1 )
					return;
		
		final StringBuilder logText = traceSupport.appendInvocationDetails( 
		 	new StringBuilder(200).append(e instanceof Exception ? "Exception intercepted in " : "** Serious error intercepted ** in "), 
		 	m.getDeclaringClass().getName(), m.getName(), args, 
		 	true );
		
		if ( e instanceof Exception ) {
			LogFactory.getLog(target.getClass()).error( logText, e );
		} else {
			LogFactory.getLog(target.getClass()).fatal( logText, e );
		}
	}
}
