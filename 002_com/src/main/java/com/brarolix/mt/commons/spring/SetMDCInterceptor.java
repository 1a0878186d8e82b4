package com.brarolix.mt.commons.spring;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.MDC;

/**
 * Generates an invocation ID when none has been set yet, and makes sure the value is set
 * into Log4J's MDC for the duration of the invocation.
 *
 * <em>NB</em>: While minimal, there is still extra natural overhead to this interceptor.
 */
public class SetMDCInterceptor implements MethodInterceptor {

    public static final String INV_ID = "INV_ID";

    public Object invoke(MethodInvocation inv) throws Throwable {

        boolean needsRemoval = false;

        try {

            // Only the outermost intercepted call sets the ID. Nested calls share it, and only the
            // call that set it removes it.
            if (MDC.get(INV_ID) == null) {
                // The invocation's hash code serves as the ID, and it need not be unique across
                // calls.
                MDC.put(INV_ID, String.valueOf(inv.hashCode()));
                needsRemoval = true;
            }

            return inv.proceed();
        }

        finally {

            // do clean up if need be
            if (needsRemoval) MDC.remove(INV_ID);
        }
    }


}
