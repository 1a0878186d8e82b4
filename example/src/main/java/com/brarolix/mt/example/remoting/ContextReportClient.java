/*
 * Starts a Spring context from contextReportClient.xml and fills the thread's InvocationContext
 * with a request id, user, client IP and action path. It copies that context into the MDC and
 * calls the remote service bean, printing the map the server returns. It then prints every MBean
 * named mgh.rri:name=RemoteProxy with all its attributes. The context is closed even if a step
 * fails.
 */
package com.brarolix.mt.example.remoting;

import com.brarolix.mt.commons.vo.InvocationContext;

import java.lang.management.ManagementFactory;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The remoting client: calls the example's ContextReportService through RRHttpInvokerProxyFactory with the
 * caller's context in the MDC, prints what the server saw, then the proxy's JMX attributes.
 * The base URL comes from -Drri.baseURL (default http://localhost:10001/app).
 */
public class ContextReportClient {

    public static void main(String[] args) throws Exception {
        // WARN keeps framework logging from burying the printed lines.
        Logger.getRootLogger().setLevel(Level.WARN);

        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("contextReportClient.xml");
        try {
            InvocationContext ic = InvocationContext.getLocalContext();
            ic.setRequestId("example-request-1");
            ic.setUserId(42L);
            ic.setClientIP("127.0.0.1");
            ic.setActionPath("/report/context");
            // The proxy takes the caller's context from the MDC (as RemotingTest shows), so this
            // call must come after the setters and before the remote call.
            ic.putInMDC();
            ContextReportService service = ctx.getBean("contextReportService", ContextReportService.class);
            System.out.println("Server saw: " + service.currentContext());

            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            // The trailing "*" matches each proxy whatever its application and service keys; the
            // null query adds no further filter.
            for (ObjectName name : server.queryNames(new ObjectName("mgh.rri:name=RemoteProxy,*"), null)) {
                System.out.println("JMX " + name);
                for (MBeanAttributeInfo attr : server.getMBeanInfo(name).getAttributes()) {
                    System.out.println("  " + attr.getName() + " = " + server.getAttribute(name, attr.getName()));
                }
            }
        } finally {
            ctx.close();
        }
    }

}
