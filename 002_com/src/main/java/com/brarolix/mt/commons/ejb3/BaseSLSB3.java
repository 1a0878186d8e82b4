package com.brarolix.mt.commons.ejb3;

import com.brarolix.mt.commons.vo.InvocationContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for Stateless Session Beans (SLSB)
 */
public abstract class BaseSLSB3 {

    private final Log LOG = LogFactory.getLog(getClass());
    
    /**
     * Sets the context for this bean during the execution of the
     * current method
     * 
     * @param ctx the invocation context passed from the client
     */
    protected void setInvocationContext(InvocationContext ctx) {
        if (LOG.isTraceEnabled()) {
            LOG.debug("Setting inovcation context: " + ctx);
        }
        // Must be paired with unsetInvocationContext, typically in a finally block, so a later
        // invocation does not see this context or its MDC entries.
        InvocationContext.setLocalContext(ctx);
        ctx.putInMDC();
    }
    
    
    /**
     * Unsets the context for this bean.
     */
    protected void unsetInvocationContext() {
        // Clears both the local context and the MDC values that setInvocationContext put in.
        LOG.trace("Unsetting invocation context");
        InvocationContext.clearLocalContext();
        InvocationContext.clearMDC();        
    }
    
    
}
