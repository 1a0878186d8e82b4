/*
 * Wraps a request action in JAMon timing. When trace logging on the jamon logger is enabled,
 * doFilterInternal calls beforeAction, then performAction, then afterAction in a finally block;
 * otherwise it only runs performAction. beforeAction starts an aggregate monitor for the context
 * and a monitor for the request name, with the invocation context as details, and hands both to
 * afterAction through a BeforeAfterDataHolder. afterAction appends the recorded service call
 * durations, stops both monitors and logs the statistics. initFilter must run first, because it
 * assigns the logger and the aggregate monitor name.
 */
package com.brarolix.mt.commons.webapp.filter;

import com.jamonapi.JAMonListener;
import com.jamonapi.JAMonListenerFactory;
import com.jamonapi.MonKeyImp;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;
import com.jamonapi.proxy.EnhJamonPerformanceMonitorInterceptor.ListenerTypes;
import com.jamonapi.proxy.EnhJamonPerformanceMonitorInterceptor.Listeners;
import com.brarolix.mt.commons.service.ServiceDuration;
import com.brarolix.mt.commons.service.ServiceDuration.Record;
import com.brarolix.mt.commons.spring.TraceSupport;
import com.brarolix.mt.commons.vo.InvocationContext;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map.Entry;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adds JAMon performance monitoring to filter chain.
 * 
 * When monitoring is active, this filter measures an __ALL__ aggregate per
 * context and a monitor per request type, and writes the statistics of each
 * request to the trace log.
 */
public class JamonFilterBase {

    private static final String DEFAULT_LOGGER = "jamon";

    private Log logger;
    private final Log selfLog = LogFactory.getLog(getClass());

    private String monitorNameForAllCalls;
    /**
     * Single listener instances shared by every request monitor, one for the largest values and
     * one for the most recent values.
     */
    private JAMonListener sharedMax = JAMonListenerFactory.get(Listeners.SharedNLargestValueBuffer.name());
    private JAMonListener sharedValue = JAMonListenerFactory.get(Listeners.SharedFIFOBuffer.name());

    /**
     * Listener types from which each new request monitor gets its own listeners, in addition to
     * the shared ones.
     */
    private Listeners[] maxListeners = new Listeners[] { Listeners.NLargestValueBuffer,
            Listeners.NLargestValueBuffer24Hrs };
    private Listeners[] valueListeners = new Listeners[] { Listeners.FIFOBuffer };

    private TraceSupport traceSupport = new TraceSupport();

    public JamonFilterBase() {
        // Configures the TraceSupport that afterAction uses to write each service invocation into
        // the details, with an array limit of 10.
        traceSupport.setArrayLimit(10);
    }

    /**
     * Sets up the {@link #DEFAULT_LOGGER} logger and the name of the monitor
     * aggregating all calls.
     */
    protected void initFilter() {
        logger = LogFactory.getLog(DEFAULT_LOGGER);
        monitorNameForAllCalls = "__ALL__";
    }

    /**
     * Gets servlet context path name cleaned up.
     */
    protected String getContext(ServletRequest req) {
        // Casts to HttpServletRequest, so only HTTP requests are accepted. A context path of
        // "/shop" gives "SHOP", and the root context, whose path is empty, gives an empty string.
        String ctx = ((HttpServletRequest) req).getContextPath();
        if (ctx.startsWith("/"))
            ctx = ctx.substring(1);
        return ctx.toUpperCase();
    }

    /**
     * Creates name for monitor, defaults to '[context-path] servlet-path'.
     */
    protected String createName(ServletRequest req) {
        // For context path "/shop" and servlet path "/orders" this gives "[SHOP] /orders", the
        // label of the request monitor.
        return '[' + getContext(req) + "] " + ((HttpServletRequest) req).getServletPath();
    }

    /**
     * @return true when trace logging is enabled for the jamon logger.
     */
    protected boolean isMonitoringOn() {
        // Decides whether doFilterInternal measures at all; logger stays null until initFilter has
        // run.
        return logger.isTraceEnabled();
    }

    /**
     * By default, it just does not perform any action.
     * 
     * @return null by default.
     * @throws ServletException
     * @throws IOException
     */
    protected Object performAction(ServletRequest req, ServletResponse res, Object extraArgs) throws IOException,
            ServletException {
        // No action by default
        return null;
    }

    /**
     * Carries the state of one request from beforeAction to afterAction; details is the same
     * builder that beforeAction filled, so afterAction keeps appending to it.
     */
    public static final class BeforeAfterDataHolder {
        public final String name;
        public final Monitor all;
        public final Monitor monitor;
        public final StringBuilder details;

        BeforeAfterDataHolder(final String name, final Monitor all, final Monitor monitor,
                final StringBuilder details) {
            this.name = name;
            this.all = all;
            this.monitor = monitor;
            this.details = details;
        }
    }

    public BeforeAfterDataHolder beforeAction(ServletRequest req) {
        // Clears the recorded service durations first, so the records that afterAction reads start
        // from an empty list for this request.
        ServiceDuration.clearServiceDura();
        // Aggregate monitor named by the prefix plus the context, e.g. "__ALL__SHOP".
        Monitor all = MonitorFactory.start(monitorNameForAllCalls + getContext(req));
        String name = createName(req);
        StringBuilder details = new StringBuilder(200);
        // Each invocation context entry becomes its own line, with the key padded to 12
        // characters, then ':' and the value.
        for (Entry<String, Serializable> entry : InvocationContext.getLocalContext().entrySet()) {
            details.append('\n').append(StringUtils.rightPad(entry.getKey(), 12)).append(':').append(entry.getValue());
        }
        
        Monitor monitor = MonitorFactory.start(new MonKeyImp(name, details, "ms."));

        // Listeners are attached only while the monitor has none, so a monitor returned again for
        // a later request does not get them a second time.
        if (!monitor.hasListeners()) {
            monitor.getListenerType(ListenerTypes.max.name()).addListener(sharedMax);
            for (Listeners l : maxListeners) {
                monitor.getListenerType(ListenerTypes.max.name()).addListener(JAMonListenerFactory.get(l.name()));
            }
            monitor.getListenerType(ListenerTypes.value.name()).addListener(sharedValue);
            for (Listeners l : valueListeners) {
                monitor.getListenerType(ListenerTypes.value.name()).addListener(JAMonListenerFactory.get(l.name()));
            }
        }

        return new BeforeAfterDataHolder(name, all, monitor, details);
    }

    public void afterAction(BeforeAfterDataHolder data) {
        List<Record> serviceCalls = ServiceDuration.getServiceDura();
        long total = 0;
        StringBuilder details = data.details;
        Monitor monitor = data.monitor;

        // "Service Calls" is already longer than 12 characters, so the padding adds nothing to
        // this label.
        details.append('\n').append(StringUtils.rightPad("Service Calls", 12)).append(':').append(serviceCalls.size());
        for (Record r : serviceCalls) {
            details.append('\n');
            traceSupport.appendInvocationDetails(details, r.getServiceInvocation(), true);
            details.append(" : ").append(r.getDuration());
            // Sums the record durations; records of 12 and 30 give "Total : 42".
            total += r.getDuration();
        }

        details.append("\nTotal : ").append(total);
        // The completed text is stored on the monitor key before either monitor is stopped, and
        // the request monitor stops before the aggregate one.
        monitor.getMonKey().setDetails(details);
        monitor.stop();
        data.all.stop();

        if (logger.isTraceEnabled()) {
            logger.trace("JAMon performance statistics for request [" + data.name + "]:\n" + monitor);
        }
    }

    protected Object doFilterInternal(ServletRequest req, ServletResponse res, Object extraArgs) throws IOException,
            ServletException {
        if (!isMonitoringOn()) {
            return performAction(req, res, extraArgs);
        }
        BeforeAfterDataHolder data = beforeAction(req);
        try {
            // Runs inside try so that afterAction stops both monitors even when the action throws.
            return performAction(req, res, extraArgs);
        } finally {
            afterAction(data);

        }
    }
}
