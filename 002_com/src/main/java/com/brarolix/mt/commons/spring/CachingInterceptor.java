/*
 * Returns a cached result for a repeated call with the same method, target and arguments;
 * otherwise it calls through and stores any non-null result. Caching parameters are read once per
 * method from the target class's Cacheable annotation and memoised in perMethodCachingInfo, where
 * JMX operations can list or replace them. Void methods, and calls whose InvocationContext
 * application the parameters reject, run uncached. Hit and miss counters feed JMX statistics.
 */
package com.brarolix.mt.commons.spring;

import com.brarolix.mt.commons.cache.Cache;
import com.brarolix.mt.commons.cache.Cacheable;
import com.brarolix.mt.commons.cache.CachingParams;
import com.brarolix.mt.commons.vo.InvocationContext;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

/**
 * Method interceptor that caches non-null results of method invocations, keyed by method, target and arguments.
 * Per-method caching parameters (timeout, application) are taken from the {@link Cacheable} annotation
 * of the target class's method and can be changed through JMX.
 */
@ManagedResource( objectName = "mgh.mt-common:name=CachingInterceptor" )
public class CachingInterceptor implements MethodInterceptor {

    private Log LOG = LogFactory.getLog( getClass() );

	/**
	 * The hash is computed once from the method and the arguments, while equals also compares the
	 * target with ObjectUtils.equals, so calls on different targets can share a hash but stay
	 * distinct keys.
	 */
	private static class Key {
		
        private final MethodInvocation inv;
        private final int hashCode;
        
        private Key(MethodInvocation inv) {
            this.inv = inv;
            // deepHashCode hashes nested arrays by content, so two calls passing equal int[]
            // arguments get the same hash, in line with deepEquals in equals.
            this.hashCode = inv.getMethod().hashCode() + Arrays.deepHashCode(inv.getArguments());
        }
        
        @Override
        public boolean equals(Object obj) {
        	if (!(obj instanceof Key)) {
        		return false;
        	}
            Key that = (Key)obj;
            return inv.getMethod().equals(that.inv.getMethod()) && 
                   ObjectUtils.equals(inv.getThis(), that.inv.getThis()) &&
            		Arrays.deepEquals(inv.getArguments(), that.inv.getArguments());
        }
        
        @Override
        public int hashCode() {
        	return hashCode;
        }
        
        @Override
        public String toString() {
        	return inv.toString();
        }
    }
	
	/**
	 * Keyed by the method resolved on the target object's class, not the invoked method, so
	 * annotations on that class's methods are found.
	 */
	private ConcurrentMap<Method, CachingParams> perMethodCachingInfo = new ConcurrentHashMap<Method, CachingParams>();

	private Cache<Key, Object> cache;

	@Required
	public void setCache( Cache<Key, Object> cache ) {
		this.cache = cache;
	   Assert.notNull(cache);
	}

	//---------------------------------------------------------------------------
	// Instrumentation
	//---------------------------------------------------------------------------

	@Override
	public Object invoke( MethodInvocation inv ) throws Throwable {

		//---------------------------------- VOIDs are not cached  ----------------------------------
		
		if ( inv.getMethod().getReturnType() == Void.TYPE ) { 
			if ( LOG.isDebugEnabled() )
				LOG.debug( "Not caching void method" );
			
			// Void methods pass straight through without touching the cache, the counters or the
			// cached flag.
			return inv.proceed();
		}

		//----------------------------------- Timeout/default application from annotation -----------------------------------

		CachingParams cachingParams = new CachingParams();
		try {
            // The method is looked up by name and parameter types on the class of the object
            // ProxyUtils.getTargetObject returns for inv.getThis().
            final Method m = ProxyUtils.getTargetObject( inv.getThis() ).getClass()
                                       .getMethod( inv.getMethod().getName(), inv.getMethod().getParameterTypes() );
            
			cachingParams = perMethodCachingInfo.get( m );
        	if ( cachingParams == null ) {
				final Cacheable c = m.getAnnotation( Cacheable.class );
				if ( c == null ) {
					if ( LOG.isDebugEnabled() )
						LOG.debug( "Odd... no Cacheable annotation for " + inv.getMethod() + "; assuming all the defaults" );
					cachingParams = new CachingParams();
				} else {
					cachingParams = new CachingParams( c.timeoutSecs(), c.application() );
				}
				// A missing annotation is memoised as defaults too, so its debug message is logged
				// once per method; concurrent first calls may each put, both built from the same
				// annotation.
				perMethodCachingInfo.put( m, cachingParams );
			}
		} catch ( Exception e ) {
			// If resolving the target method throws, the default CachingParams built before the
			// try are used and nothing is memoised.
			LOG.error( "Failed to get Cacheable annotation from " + inv, e );
		}

		if ( LOG.isDebugEnabled() )
			LOG.debug( "Caching params: " + cachingParams );
		
		//----------------------------------- Matching of effective application -----------------------------------
		
		final String effectiveApp = InvocationContext.getLocalContext().getApplicationName(); 
		if ( ! cachingParams.matches(effectiveApp) ) {
			if ( LOG.isDebugEnabled() )
				LOG.debug( "Not caching " + inv.getMethod() + " because effective application <" + effectiveApp + "> differs from preset application <" + cachingParams.getApplication() + ">");
			return inv.proceed();
		}    	

		//----------------------------------- Lookup  -----------------------------------
		
		final Key key = new Key(inv);
		Object result = null;
		try {			
			
			LOG.debug("Looking up result in cache");
			// A null from lookup is read as a miss, so a method returning null is never served
			// from the cache and always proceeds.
			result = cache.lookup( key );
		    
		} catch ( Exception e ) {
			LOG.error( "Failed to lookup object in cache for " + inv, e );
			// A failed lookup runs the method uncached, without counting a miss or setting the
			// cached flag.
			return inv.proceed();
         }
		//----------------------------------- Miss or hit -----------------------------------
		if ( result == null ) {
			misses.incrementAndGet();

            if ( LOG.isDebugEnabled() )
			    LOG.debug( "Cache miss for " + inv );

            // An exception from the target propagates with the miss already counted and nothing
            // stored or flagged.
            result = inv.proceed();

            // flag that the result is NOT cached
            InvocationContext.getLocalContext().setCachedFlag( Boolean.FALSE );

            // -------- Caching
			if ( result != null ) {
				try {
				    LOG.debug("Storing result in cache");
					// The cache's own timeout in seconds goes to cachingParams, which returns the
					// timeout passed to store; a store failure is only logged and the fresh result
					// is still returned.
					cache.store( key, result, cachingParams.getTimeoutMillis(cache.getTimeoutSeconds()) );
				} catch ( Exception e ) {
					LOG.error( "Failed to store object in cache for " + inv, e );
				}
			} else {
				if ( LOG.isDebugEnabled() )
					LOG.debug( "Not caching null result" );
			}
		} else {
			hits.incrementAndGet();

            if ( LOG.isDebugEnabled() )
			    LOG.debug( "Cache hit for " + inv );

            // flag that the result is cached
            InvocationContext.getLocalContext().setCachedFlag( Boolean.TRUE );
		}

		return result;
	}

	//---------------------------------------------------------------------------
	// Statistics
	//---------------------------------------------------------------------------
	
	private final AtomicLong hits = new AtomicLong();
	/**
	 * Hits plus misses count only calls whose cache lookup succeeded.
	 */
	private final AtomicLong misses = new AtomicLong();
	
	@ManagedAttribute
	public long getHits() {
		return hits.get();
	}
	
	@ManagedAttribute
	public long getMisses() {
		return misses.get();
	}
	
	@ManagedAttribute
	public String getHitMissRatio() {
		// With no misses it reports N/A when there were also no hits and Inf otherwise; else
		// hits/misses rounded up to three decimals, e.g. 5 hits and 2 misses give 2.500, and 1 hit
		// and 3 misses give 0.334.
		return misses.get() == 0 ? hits.get() == 0 ? "N/A" : "Inf" : (new BigDecimal(hits.get() / (double)misses.get())).setScale(3, RoundingMode.CEILING).toString();  
	}

	@ManagedAttribute
	public long getTotalCalls() {
		return hits.get() + misses.get();
	}
	
	/**
	 * Groups memoised params by the simple name of each method's declaring class, so same-named
	 * classes from different packages merge; inner keys look like find[java.lang.String, long],
	 * and TreeMaps keep both levels sorted.
	 */
	private Map<String, Map<String,CachingParams>> showCachingInfoInternal(String forClassName) {
		final Map<String, Map<String,CachingParams>> classMap = new TreeMap<String, Map<String,CachingParams>>();
		for ( Map.Entry<Method, CachingParams> entry : perMethodCachingInfo.entrySet() ) {
			final Method m = entry.getKey();
			
			final String className = m.getDeclaringClass().getSimpleName();
			if ( forClassName != null && ! forClassName.equals(className) )
				continue;
			
			Map<String, CachingParams> methodMap = classMap.get(className);
			if ( methodMap == null )
				classMap.put(className, methodMap = new TreeMap<String, CachingParams>());

			final List<String> args = new ArrayList<String>(m.getParameterTypes().length);
			for ( Class<?> cl : m.getParameterTypes() )
				args.add(cl.getCanonicalName());

			methodMap.put(m.getName() + args, entry.getValue());
		}
		return classMap;
	}
	
	@ManagedOperation
	public Map<String, Map<String,CachingParams>> showCachingInfo() {
		return showCachingInfoInternal(null);
	}
	
	@ManagedOperation
	public Map<String, CachingParams> showCachingInfoForClass(String forClassName) {
		// Returns null when no memoised method belongs to a class with that simple name.
		return showCachingInfoInternal(forClassName).get(forClassName);
	}

	@SuppressWarnings("unchecked")
	@ManagedOperation
	@ManagedOperationParameters( { 
	   @ManagedOperationParameter( name="className", description="" ),
	   @ManagedOperationParameter( name="methodName", description="" ),
	   @ManagedOperationParameter( name="argTypes", description="" ),
	   @ManagedOperationParameter( name="timeoutSecs", description="" ),
	   @ManagedOperationParameter( name="application", description="" ) } )
	public CachingParams setCachingInfoForClass( String className, String methodName, String argTypes, Long timeoutSecs, String application ) throws Exception {
		// argTypes lists fully qualified type names separated by spaces, commas or semicolons;
		// ClassUtils.forName also resolves primitive names such as long.
		final StringTokenizer st = new StringTokenizer(argTypes, " ,;");
		final Class<?>[] argClasses = new Class[st.countTokens()];
		for ( int i=0; i<argClasses.length; i++ )
			argClasses[i] = ClassUtils.forName(st.nextToken(), ClassUtils.getDefaultClassLoader());
		
		final Method m = ClassUtils.forName(className, ClassUtils.getDefaultClassLoader()).getMethod(methodName, argClasses);
		Assert.notNull( m.getAnnotation(Cacheable.class), m + " does not have @Cacheable");
		
		// invoke uses the new params only if this Method equals the one it resolves from the
		// target object's class, with the same declaring class, name and parameter types; returns
		// the params replaced, or null if none were memoised.
		return perMethodCachingInfo.put(m, new CachingParams(timeoutSecs,application));
	}
}
