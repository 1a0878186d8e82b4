package com.brarolix.mt.commons.spring;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.framework.Advised;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

/**
 * Simple utility useful for investigating beans and proxies thereof
 */
public class ProxyUtils {

    private static final Log LOG = LogFactory.getLog(ProxyUtils.class);


    /**
     * Returns the target behind an {@link Advised} proxy, or the given object itself if it isn't
     * a proxy or its target can't be obtained.
     */
    public static Object getTargetObject(Object possiblyProxy) {

        Object target = possiblyProxy;

        if (possiblyProxy instanceof Advised) {

            // A failure is logged, not thrown, and target then still holds the proxy.
            try {
                target = ((Advised) possiblyProxy).getTargetSource().getTarget();
            } catch (Exception e) {
                LOG.error("Failed to get target object from proxy " + possiblyProxy, e);
            }

            // A null target falls back to the proxy itself, so the result is null only when the
            // input was.
            if (target == null) {
                target = possiblyProxy;
            } else if (LOG.isDebugEnabled()) {
                LOG.debug("Unproxied " + possiblyProxy + " into " + target);
            }
        }

        return target;
    }


    /**
     * Idea is that the proxy on top of a "real" service bean needs to
     * be found inside context when the service itself needs to invoke operations through it,
     * i.e. for code that is managed by a proxy.
     *
     * @param ctx an application context to scan
     * @param serviceInterface the interface of which the realService is an instance
     * @param realService an instance of serviceInterface whose proxy we'd like to find
     */
    public static <T> T getSelfProxy(ApplicationContext ctx, Class<T> serviceInterface, T realService) {

        Assert.notNull(ctx);
        Assert.notNull(serviceInterface);
        // Also rejects a null realService.
        Assert.isInstanceOf(serviceInterface, realService);

        Map<String, T> beans = ctx.getBeansOfType(serviceInterface);

        for (Map.Entry<String, T> e : beans.entrySet()) {
            // Compared by identity, because the proxy is a different object that wraps this same
            // instance.
            if ( e.getValue() == realService) {
                LOG.debug("Bean with name "+ e.getKey()+" is the concrete service instance, ignored");
            } else {
                // found proxy except if bean def was incorrect
                LOG.info("Assuming bean named "+e.getKey()+" is the proxy on top of "+
                        serviceInterface.getSimpleName() + " instance");
                // Returns the first non-identical bean. With several other implementations, which
                // one is returned depends on map iteration order.
                return e.getValue();
            }
        }

        // Reached when the only bean of this type is realService itself, or when none exist.
        throw new IllegalStateException("Failed to find a proxy instance of "+serviceInterface.getName());

    }


    // prevent instantiation
    private ProxyUtils() { }
}
