package com.brarolix.mt.rri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brarolix.mt.commons.vo.InvocationContext;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.management.ObjectName;

import org.apache.log4j.MDC;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Over loopback: a proxy from RRHttpInvokerProxyFactory calls a service exported by CustomHttpInvokerServiceExporter
 * in a DispatcherServlet (in-process Jetty), and the service sees the caller's context.
 */
public class RemotingTest {

    /** The exported service: reports the InvocationContext it runs in. */
    public static class ContextReporter implements Callable<Object> {
        public Object call() {
            return new HashMap<String, Serializable>(InvocationContext.getLocalContext());
        }
    }

    /** Starts the server on a free loopback port and returns its base URL (with a trailing slash). */
    static String startServer(Server server) throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder dispatcher = context.addServlet(DispatcherServlet.class, "/app/*");
        dispatcher.setInitParameter("contextConfigLocation", "classpath:rri-server.xml");
        server.setHandler(context);
        server.start();
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/app/";
    }

    /** Calls the service twice, with the caller's context in the MDC and then without, and checks what it saw. */
    static void assertRoundTrip() throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        System.setProperty("rri.baseURL", startServer(server));
        ClassPathXmlApplicationContext client = new ClassPathXmlApplicationContext("rri-client.xml");
        try {
            @SuppressWarnings("unchecked")
            Callable<Object> remote = client.getBean("remote", Callable.class);
            MDC.put("APPLICATION", "caller-app");
            MDC.put("REQUEST_ID", "req-7");
            MDC.put("CLIENT_IP", "127.0.0.9");
            MDC.put("USER_ID", "42");
            MDC.put("ACTION_PATH", "/orders/list");
            Map<String, Serializable> expected = new HashMap<String, Serializable>();
            expected.put("APPLICATION", "caller-app");
            expected.put("REQUEST_ID", "req-7");
            expected.put("CLIENT_IP", "127.0.0.9");
            expected.put("USER_ID", 42L);
            expected.put("ACTION_PATH", "/orders/list");
            expected.put("REQUEST_IP", "127.0.0.1");
            assertEquals(expected, remote.call());

            // nothing in the MDC: the configured application only, and nothing left over from the previous call
            MDC.getContext().clear();
            expected.clear();
            expected.put("APPLICATION", "test-client");
            expected.put("REQUEST_IP", "127.0.0.1");
            assertEquals(expected, remote.call());

            // the proxy's attributes, exported by "jmxExporterAuto" under the proxy's own name
            ObjectName name = new ObjectName("mgh.rri:name=RemoteProxy,application=test-client,service=Callable");
            assertEquals(System.getProperty("rri.baseURL") + "ctx", ManagementFactory.getPlatformMBeanServer().getAttribute(name, "ServiceUrl"));
        } finally {
            MDC.getContext().clear();
            client.close();
            server.stop();
        }
    }

    @Test
    public void callerContextReachesTheService() throws Exception {
        assertRoundTrip();
    }

    @Test
    public void proxyWithoutApplicationIsNamedByItsService() throws Exception {
        RRHttpInvokerProxyFactory factory = new RRHttpInvokerProxyFactory();
        factory.setServiceInterface(Callable.class);
        assertEquals(new ObjectName("mgh.rri:name=RemoteProxy,service=Callable"), factory.getObjectName());
    }

    @Test
    public void blankOrUnresolvedBaseUrlIsRefused() {
        RRHttpInvokerProxyFactory factory = new RRHttpInvokerProxyFactory();
        for (String url : new String[] { " ", "${rri.baseURL}/app" }) {
            try {
                factory.setBaseURL(url);
                fail("accepted " + url);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

}
