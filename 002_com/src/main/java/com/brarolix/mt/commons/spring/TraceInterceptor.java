package com.brarolix.mt.commons.spring;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.springframework.aop.interceptor.AbstractTraceInterceptor;
import org.springframework.core.Ordered;
import org.springframework.util.Assert;

/**
 * Convenient interceptor to put early in a Spring interceptor chain for a quick view of
 * incoming parameters, time spent and exceptions thrown.
 *
 * Messages are only built when trace logging is enabled - at higher log levels,
 * the invocation simply proceeds without constructing useless objects.
 *
 * This interceptor will simply get added as any other of its kind in a spring context...
 * <pre>
 *   &lt;aop:config proxy-target-class="true"&gt;
 *     &lt;aop:advisor order="1" pointcut="execution(* com.brarolix.mt.&lowast;.&lowast;Ops(..))" advice-ref="traceInterceptor"/&gt;
 *   &lt;/aop:config&gt;
 *
 *   &lt;bean id="traceInterceptor" class="com.brarolix.mt.commons.spring.TraceInterceptor"&gt;
 *     &lt;property name="order" value="1"/&gt;
 *     &lt;property name="useDynamicLogger" value="true"/&gt;
 *   &lt;/bean&gt;
 *
 * </pre>
 */
public class TraceInterceptor extends AbstractTraceInterceptor implements Ordered {

    private static final long serialVersionUID = 1L;


    /**
     * Default 1 puts it early in the chain; lower values run earlier.
     */
    private int order = 1;


    /**
     * @return the order value
     */
    public int getOrder() {
        return this.order;
    }

    /**
     * Set the order value for this class.
     */
    public void setOrder(int order) {
        this.order = order;
    }



    private TraceSupport traceSupport = new TraceSupport();

    public void setTraceSupport(TraceSupport traceSupport) {
        this.traceSupport = traceSupport;
        Assert.notNull(traceSupport);
    }


    @Override
    protected Object invokeUnderTrace(MethodInvocation inv, Log logger) throws Throwable {

        // With trace off, the only cost is this level check; no strings are built.
        if (!logger.isTraceEnabled()) {
            return inv.proceed();
        }

        logger.trace( traceSupport.appendInvocationDetails(
                new StringBuilder(200).append("Entering "), inv, true) );

        // The clock starts after the entry message is built, so argument formatting isn't counted
        // in the time.
        long start = System.currentTimeMillis();

        try {
            Object rval = inv.proceed();
            long time = System.currentTimeMillis()-start;

            // Elapsed milliseconds are split into whole seconds and the remainder: 1234 ms prints
            // "1.234 sec.", 45 ms "0.045 sec.".
            logger.trace( traceSupport.appendInvocationDetails(new StringBuilder(100).
                    append("Exiting "), inv, false) .
                    append(" ; spent ").append(time/1000L).append('.').append(String.format("%03d", time%1000L)).append(" sec."));

            return rval;
        }
        catch (Throwable ex) {
            // Logs the call without arguments or the exception itself, then rethrows the original
            // unchanged.
            logger.trace( traceSupport.appendInvocationDetails(new StringBuilder("Exception thrown in "), inv, false));
            throw ex;
        }
    }

}
