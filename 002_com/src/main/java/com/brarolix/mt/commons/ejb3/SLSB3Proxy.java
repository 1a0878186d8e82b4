package com.brarolix.mt.commons.ejb3;

import com.brarolix.mt.commons.vo.InvocationContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.EJBException;
import javax.naming.NamingException;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.jndi.JndiObjectFactoryBean;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

/**
 * Spring bean factory for creating JDK dynamic proxies of SLSBs.
 * The created proxy object takes care of elements of SLSB invocation
 * that are common to all invocations. For example, when an app
 * invokes a method on the SLSB, and this proxy class is used
 * for proxying the SLSB, the invocation is first tagged with caller's
 * context prior to it being passed to the target SLSB.
 */
public class SLSB3Proxy extends JndiObjectFactoryBean {

	private final Log LOG = LogFactory.getLog(getClass());
    /**
     * The only interface the proxy implements. The proxyInterface setters are disabled, so this is
     * the sole way to choose it.
     */
    private Class businessInterface;
	
	private String applicationName;

    /**
     * @param businessInterface the interface implemented by the created proxy
     */
    public void setBusinessInterface(Class businessInterface) {
        this.businessInterface = businessInterface;
        Assert.notNull(businessInterface);
    }
    
	/**
	 * @param applicationName mandatory if the proxy is to be called from outside of
	 * the app server.  By default, WebLogic sets this to the INFA name if the caller
	 * is another EJB or null if the caller si say a servlet or JSP or a batch listener
	 */
	@Required
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
		Assert.hasText(applicationName);
	}

	
	/**
	 * Rejected because the proxy's interface comes only from businessInterface. Its methods lack
	 * the leading InvocationContext parameter that the target's methods take.
	 */
	public void setProxyInterface(Class proxyInterface) {
	    throw new IllegalArgumentException("Setting proxyInterface is not allowed");
	}
    
	
	public void setProxyInterfaces(Class[] proxyInterfaces) {
        throw new IllegalArgumentException("Setting proxyInterfaces is not allowed");
    }	
	
	
	/* (non-Javadoc)
	 * @see org.springframework.jndi.JndiObjectFactoryBean#lookup()
	 */
	@Override
	protected Object lookup() throws NamingException {
		// Callers see businessInterface, while each call reaches the looked-up target with an
		// extra context argument in front.
		Object target = super.lookup();
		LOG.debug("Creating JDK Dynamic Proxy for remote stub: " + target);
        return Proxy.newProxyInstance(ClassUtils.getDefaultClassLoader(), 
                                      new Class[] {businessInterface}, 
                                      new CallerContextAwareInvocationHandler(target));
	}
	
	
	private class CallerContextAwareInvocationHandler implements InvocationHandler {
	    
	    private final Object target;
	    private Map<Method, Method> sourceToTarget = new ConcurrentHashMap<Method, Method>();
	    
        private CallerContextAwareInvocationHandler(Object target) {
            this.target = target;
        }

        /**
         * Determines the method to be invoked on the target.
         */
        private Method getTargetMethod(Method sourceMethod) throws InvocationTargetException {
            // Target methods are resolved once per interface method and then cached. For example,
            // foo(String, int) is looked up on the target as foo(InvocationContext, String, int).
            Method targetMethod = sourceToTarget.get(sourceMethod);
            if (targetMethod == null) {
                Class[] sourceParams = sourceMethod.getParameterTypes();
                Class[] targetParams = new Class[sourceParams.length + 1];
                targetParams[0] = InvocationContext.class;
                System.arraycopy(sourceParams, 0, targetParams, 1, sourceParams.length);
                try {
                    sourceToTarget.put(sourceMethod,
                                       targetMethod = target.getClass().getMethod(sourceMethod.getName(), targetParams));
                } catch (NoSuchMethodException e) {
                    // invoke() rethrows the cause of this exception, so the caller receives the
                    // NoSuchMethodException itself.
                    throw new InvocationTargetException(e, "Failed to the matching method in non-CallerContext-aware class");
                }
            }

            return targetMethod;
        }

        /**
         * The main logic of the invocation handler. It takes a method to execute on a target
         * SLSB and calls the SLSB after adding caller context information to the method's
         * arguments.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Invoking " + method + " on " + proxy);
            }
            // equals, hashCode and toString go to this factory bean, not to the remote target, so
            // toString shows the JNDI name.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(SLSB3Proxy.this, args);
            }

            // Reflection passes null for no-arg methods; a zero-length array lets the copy below
            // work unchanged.
            if (args == null) {
                args = new Object[0];
            }
            
            Object[] newArgs = new Object[args.length + 1];
            InvocationContext ctx = InvocationContext.getLocalContext();
            // The local context is stamped with the configured application name before every call.
            ctx.setApplicationName(applicationName);
            newArgs[0] = ctx;
            System.arraycopy(args, 0, newArgs, 1, args.length);
            
            try {
                return getTargetMethod(method).invoke(target, newArgs);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Invocation failed", cause);
                }
                // An EJBException is unwrapped only when its cause is a RuntimeException or an
                // Error. Checked causes keep the EJBException as it is.
                if (cause instanceof EJBException) {
                    Throwable ejbCause = cause.getCause();
                    if (ejbCause instanceof RuntimeException || ejbCause instanceof Error)
                        cause = ejbCause;
                }

                // Throws the target's own exception rather than the reflection wrapper, so
                // declared checked exceptions reach the caller unchanged.
                throw cause;
            }
        }
	}

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("jndi-name", getJndiName()).toString();
    }
	
}
