package com.jamonapi.proxy;

import com.jamonapi.JAMonListener;
import com.jamonapi.JAMonListenerFactory;
import com.jamonapi.MonKeyImp;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;
import com.brarolix.mt.commons.spring.TraceSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.MDC;
import org.springframework.aop.interceptor.JamonPerformanceMonitorInterceptor;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.util.Assert;

/**
 * This implementation extends original JAMon interceptor, providing following features:
 * <ul>
 * <li>supporting of shared buffers between all beans</li>
 * <li>support ignoring of certain prefix in logging name</li>
 * <li>support tracking of exceptions</li>
 * </ul>
 */
@ManagedResource(objectName = "mgh.mt-common:name=EnhJamonPerformanceMonitorInterceptor")
public class EnhJamonPerformanceMonitorInterceptor extends JamonPerformanceMonitorInterceptor {

	private static final long serialVersionUID = 1L;

	/**
	 * Leading package prefix stripped from monitor names by default; see
	 * createInvocationTraceName.
	 */
	public static final String IGNORE_PREFIX = "com.brarolix.";

	// default name of the monitor collecting all calls
	public static final String ALL = "__ALL__";

	private final Log selfLog = LogFactory.getLog(getClass());

	/**
	 * Null disables prefix stripping.
	 */
	private String ignorePrefix = IGNORE_PREFIX;

	@ManagedAttribute
	public String getIgnorePrefix() {
		return ignorePrefix;
	}

	@ManagedAttribute
	public void setIgnorePrefix(String ignorePrefix) {
		this.ignorePrefix = ignorePrefix;
	}

	private final AtomicInteger exceptionId = new AtomicInteger();

	private boolean trackExceptionsSummary = true;

	@ManagedAttribute
	public boolean isTrackExceptionsSummary() {
		return trackExceptionsSummary;
	}

	@ManagedAttribute
	public void setTrackExceptionsSummary(boolean trackExceptionsSummary) {
		this.trackExceptionsSummary = trackExceptionsSummary;
	}

	private boolean trackExceptionsDetails = true;

	@ManagedAttribute
	public boolean isTrackExceptionsDetails() {
		return trackExceptionsDetails;
	}

	@ManagedAttribute
	public void setTrackExceptionsDetails(boolean trackExceptionsDetails) {
		this.trackExceptionsDetails = trackExceptionsDetails;
	}

	private TraceSupport traceSupport = new TraceSupport();

	public void setTraceSupport(TraceSupport traceSupport) {
		this.traceSupport = traceSupport;
	}

	private String monitorNameForAllCalls = ALL;

	/**
	 * Setting of non-null string will collect monitor with specified name for
	 * all calls.
	 */
	@ManagedAttribute
	public void setMonitorNameForAllCalls(String monitorNameForAllCalls) {
		this.monitorNameForAllCalls = monitorNameForAllCalls;
	}

	@ManagedAttribute
	public String getMonitorNameForAllCalls() {
		return monitorNameForAllCalls;
	}

	/**
	 * Type of JAMonListener. Mirror for JAMonListenerTypes
	 * 
	 * @see Monitor#getListenerType(String)
	 */
	public enum ListenerTypes {
		value, max, min, maxactive
	}

	/**
	 * Type of supported JAMon listeners. Mirror for JAMonListener implementing
	 * classes.
	 * 
	 * @see com.jamonapi.utils.FIFOBuffer
	 * @see com.jamonapi.utils.NLargestValueBuffer
	 */
	public enum Listeners {
		FIFOBuffer, NLargestValueBuffer, NLargestValueBuffer7Days, NLargestValueBuffer24Hrs, SharedFIFOBuffer, SharedNLargestValueBuffer, SharedNLargestValueBuffer7Days, SharedNLargestValueBuffer24Hrs
	}

	/**
	 * Stays empty until setDefaultListeners is called, so monitors get no listeners by default.
	 */
	private Map<ListenerTypes, List<Listeners>> defaultListeners = Collections.emptyMap();

	/**
	 * Allow to set default listeners which will be added to each monitor
	 * instance. The set of default listeners can be configured using following
	 * beans definition:
	 * 
	 * <pre>
	 * {@code
	 * <bean id="jamonInterceptor" class="com.jamonapi.proxy.EnhJamonPerformanceMonitorInterceptor">
	 * 	<property name="defaultListeners">
	 * 		<map>
	 * 			<entry key="value">
	 * 				<list>
	 * 					<value>NLargestValueBuffer7Days</value>
	 * 					<value>SharedNLargestValueBuffer7Days</value>
	 * 				</list>
	 * 			</entry>
	 * 			<entry key="maxactive">
	 * 				<list>
	 * 					<value>NLargestValueBuffer</value>
	 * 					<value>SharedNLargestValueBuffer</value>
	 * 				</list>
	 * 			</entry>
	 * 			<entry key="min">
	 * 				<list>
	 * 					<value>NLargestValueBuffer</value>
	 *					<value>SharedNLargestValueBuffer</value>
	 * 				</list>
	 * 			</entry>
	 * 			<entry key="max">
	 * 				<list>
	 * 					<value>FIFOBuffer</value>
	 * 					<value>SharedFIFOBuffer</value>
	 * 				</list>
	 * 			</entry>
	 * 		</map>
	 * 	</property>
	 * </bean>
	 * }
	 * </pre>
	 * 
	 * @param defaultListeners
	 *            a map with listener types (i.e. {@link ListenerTypes}
	 *            enumerration as a key and list of {@link Listeners} enumeration
	 *            as value)
	 */
	public void setDefaultListeners(Map<String, List<String>> defaultListeners) {
		Assert.notNull(defaultListeners);
		// LinkedHashMap keeps the configured order, so listeners are attached in that order; load
		// factor 1 sizes it for all entries with no rehash.
		this.defaultListeners = new LinkedHashMap<ListenerTypes, List<Listeners>>(defaultListeners.size(), 1);
		for (Map.Entry<String, List<String>> entry : defaultListeners.entrySet()) {
			// Keys must be exact ListenerTypes names; valueOf throws IllegalArgumentException
			// otherwise, failing the setter at configuration time.
			ListenerTypes type = ListenerTypes.valueOf(entry.getKey());
			Assert.notNull(type, "listener type is invalid");

			List<Listeners> list = new ArrayList<EnhJamonPerformanceMonitorInterceptor.Listeners>(entry.getValue()
					.size());
			for (String val : entry.getValue()) {
				Listeners l = Listeners.valueOf(val);
				Assert.notNull(l, "one of listeners is invalid");
				list.add(l);
			}
			this.defaultListeners.put(type, list);
		}
	}

	/**
	 * One listener per Shared* name, reused by every monitor this interceptor sets up; guarded by
	 * rwl.
	 */
	private Map<Listeners, JAMonListener> shared = new HashMap<Listeners, JAMonListener>();

	private ReadWriteLock rwl = new ReentrantReadWriteLock();

	@Override
	protected String createInvocationTraceName(MethodInvocation invocation) {
		String name = super.createInvocationTraceName(invocation);
		// With prefix "com.brarolix." a name "com.brarolix.a.B.m" becomes "a.B.m"; names without the prefix
		// are kept whole.
		return ignorePrefix != null && name.startsWith(ignorePrefix) ? name.substring(ignorePrefix.length()) : name;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * In addition to performance data, following actions performed:
	 * <ul>
	 * <li>collect perf. info in common {@link #monitorNameForAllCalls}</li>
	 * <li>track each bean performance and add predefined listeners</li>
	 * <li>track exceptions and create details for failed calls</li>
	 * </ul>
	 * 
	 * @see #defaultListeners
	 */
	@Override
	protected Object invokeUnderTrace(MethodInvocation invocation, Log logger) throws Throwable {
		// The all-calls monitor is started first and stopped last, so its time encloses the
		// per-method monitor and the listener setup.
		Monitor all = null;
		if (monitorNameForAllCalls != null) {
			// NOTE: start monitor for all calls before local monitor
			all = MonitorFactory.start(monitorNameForAllCalls);
		}
		String name = createInvocationTraceName(invocation);
		// Details are built before the call so they can be attached to an exception row even if
		// the call fails.
		StringBuilder details = traceSupport.appendInvocationDetails(new StringBuilder(200), invocation, true);
		if (MDC.getContext() != null) {
			for (Object element : MDC.getContext().entrySet()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> entry = (Map.Entry<String, String>) element;
				// Each MDC entry goes on its own line with the key padded to 12 characters, e.g.
				// "user        :value".
				details.append('\n').append(StringUtils.rightPad(entry.getKey(), 12)).append(':')
						.append(entry.getValue());
			}
		}
		Monitor monitor = MonitorFactory.start(new MonKeyImp(name, details, "ms."));
		// handler for default listeners
		if (!monitor.hasListeners()) {
			for (Map.Entry<ListenerTypes, List<Listeners>> entry : defaultListeners.entrySet()) {
				for (Listeners listener : entry.getValue()) {
					JAMonListener l = null;
					if (listener.name().startsWith("Shared")) {
						// shared buffers
						rwl.readLock().lock();
						l = shared.get(listener);
						rwl.readLock().unlock();
						if (l == null) {
							rwl.writeLock().lock();
							// check again
							l = shared.get(listener);
							if (l == null) {
								shared.put(listener, l = JAMonListenerFactory.get(listener.name()));
							}
							rwl.writeLock().unlock();
						}
					} else {
						// separate buffers
						l = JAMonListenerFactory.get(listener.name());
					}
					// ListenerTypes names mirror JAMon listener type names, so name() is passed
					// through unchanged.
					monitor.getListenerType(entry.getKey().name()).addListener(l);
				}
			}
		}
		try {
			return invocation.proceed();
		} catch (Throwable e) {
			if (trackExceptionsSummary) {
				// One counter per exception class, keyed "!! " plus the class name; each failure
				// adds 1.
				MonitorFactory.add(new MonKeyImp("!! " + e.getClass().getName(), e.toString(), "Exception"), 1);
			}
			if (trackExceptionsDetails) {
				// Row layout: running id, time, exception trace, invocation details.
				MonProxyFactory.getParams().exceptionBuffer.addRow(new Object[] { exceptionId.incrementAndGet(), new Date(),
						traceSupport.getExceptionTrace(e, true), details });
			}
			// The original throwable is rethrown so callers see the failure unchanged.
			throw e;
		}
		finally {
			// Runs on both success and failure, so failed calls are timed too.
			monitor.stop();

			if (selfLog.isTraceEnabled()) {
				selfLog.trace("JAMon performance statistics for method [" + name + "]:\n" + monitor);
			}
			if (all != null) {
				all.stop();
			}
		}
	}

}
