package com.brarolix.mt.commons.spring;

import com.brarolix.mt.commons.dao.UnexpectedDBError;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.NestedRuntimeException;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.TransactionException;

/**
 * Allows to "translate" Spring's DataAccessExceptions and TransactionExceptions into a custom runtime
 * exception of our own, {@link UnexpectedDBError}.</p>
 *
 * <em>Caution</em>: creating a RuntimeException subclass won't provide for the same attributes as a nicely typed
 * Spring exception (e.g. {@link org.springframework.dao.QueryTimeoutException}, which extends
 * {@link org.springframework.dao.DataAccessException}).
 */
public class SpringDaoExceptionTranslatorInterceptor implements MethodInterceptor {

    private final Log LOG = LogFactory.getLog(getClass());


    public Object invoke(MethodInvocation mi) throws Throwable {

        try {

            // Checked exceptions and non-Spring runtime exceptions pass straight through.
            return mi.proceed();
        }
        catch (NestedRuntimeException nre) {

            // Other Spring nested exceptions are rethrown unchanged; only data access and
            // transaction failures are translated.
            if ( !(nre instanceof DataAccessException) && !(nre instanceof TransactionException) ) {
                throw nre;
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuilder("Translating ").append(nre.getClass()).append(" into ").
                        append(UnexpectedDBError.class).toString());
            }

            // keeps the type name and message of the original exception, and its cause
            RuntimeException trEx = new UnexpectedDBError(nre.getClass().getSimpleName() + ": " +
                    nre.getMessage(), nre.getCause());

            // preserve stack trace
            trEx.setStackTrace(nre.getStackTrace());

            // The cause is the original's cause, not the original itself. The Spring exception
            // type therefore survives only as text in the message.
            throw trEx;
        }

    }
}
