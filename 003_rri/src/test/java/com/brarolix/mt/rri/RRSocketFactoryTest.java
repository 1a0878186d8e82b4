package com.brarolix.mt.rri;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * rr.test is 127.0.0.1 and 127.0.0.2 (src/test/resources/hosts, read through -Djdk.net.hosts.file, see the pom).
 * A server on 127.0.0.1 answers with the address it was reached on.
 */
public class RRSocketFactoryTest {

    /**
     * Started anew for each test in setUp and stopped in tearDown.
     */
    private Server live;
    /**
     * Chosen by the OS, because setUp binds port 0; the second server and the stuck listener reuse
     * it so that rr.test:port leads to both addresses.
     */
    private int port;
    /**
     * Shared by all calls of a test; the timeout test sets its connection timeout.
     */
    private final HttpClient client = new HttpClient();

    /**
     * Binds to the given host and port (0 picks any free port) and starts the server before
     * returning it.
     */
    private static Server serve(String host, int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(host);
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(new AbstractHandler() {
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
                // The local address tells which of the two loopback addresses the client connected
                // to.
                response.getWriter().print(request.getLocalAddr());
                // Without this Jetty treats the request as unhandled.
                base.setHandled(true);
            }
        });
        server.start();
        return server;
    }

    @Before
    public void setUp() throws Exception {
        // Registered before the first request, since every get() opens its connection through the
        // factory.
        RRSocketFactory.register();
        live = serve("127.0.0.1", 0);
        // Read after start: port 0 was requested, so only the connector knows the real one.
        port = ((ServerConnector) live.getConnectors()[0]).getLocalPort();
    }

    @After
    public void tearDown() throws Exception {
        live.stop();
    }

    /** Each call on a new connection, so each one goes through the socket factory. */
    private String get() throws IOException {
        GetMethod get = new GetMethod("http://rr.test:" + port + "/");
        get.setRequestHeader("Connection", "close");
        try {
            // A failing status throws here; the finally block still releases the connection.
            assertEquals(200, client.executeMethod(get));
            return get.getResponseBodyAsString();
        } finally {
            get.releaseConnection();
        }
    }

    @Test
    public void spreadsOverAllAddressesAndSkipsADeadOne() throws Exception {
        Server second = serve("127.0.0.2", port);
        Set<String> seen = new HashSet<String>();
        // Twenty calls give each address many chances to appear, so the set fills even if the
        // spread is uneven.
        for (int i = 0; i < 20; i++) {
            seen.add(get());
        }
        // Set equality demands exactly these two addresses and nothing else.
        assertEquals(new HashSet<String>(Arrays.asList("127.0.0.1", "127.0.0.2")), seen);

        second.stop();
        for (int i = 0; i < 10; i++) {
            assertEquals("127.0.0.1", get());
        }
    }

    /**
     * The test fails if a call hangs on the silent address instead of giving up on it.
     */
    @Test(timeout = 10000)
    public void connectTimeoutAppliesToAnAddressThatDoesNotAnswer() throws Exception {
        // 127.0.0.2 listens but never accepts: once its backlog is full, a connect to it gets no answer
        ServerSocket stuck = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.2"));
        // Each socket is added before it connects, so the one that timed out is also closed in the
        // finally block.
        List<Socket> backlog = new ArrayList<Socket>();
        try {
            while (true) {
                Socket s = new Socket();
                backlog.add(s);
                try {
                    // Each connect that succeeds fills a backlog slot; the first one left
                    // unanswered for 200 ms ends the loop, however large the OS made the backlog.
                    s.connect(stuck.getLocalSocketAddress(), 200);
                } catch (SocketTimeoutException full) {
                    break;
                }
            }
            client.getHttpConnectionManager().getParams().setConnectionTimeout(500);
            for (int i = 0; i < 10; i++) {
                assertEquals("127.0.0.1", get());
            }
        } finally {
            // The client sockets are closed before the listener.
            for (Socket s : backlog) {
                s.close();
            }
            stuck.close();
        }
    }

}
