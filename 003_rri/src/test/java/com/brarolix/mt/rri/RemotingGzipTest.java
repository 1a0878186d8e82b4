/*
 * Sets httpInvoker.use_gzip in a static initializer, so the property is in place before the test
 * first reads CustomHttpInvokerServiceExporter.USE_GZIP, and then checks that flag. It next runs
 * the shared proxy round trip from RemotingTest. Finally it posts a gzipped serialized invocation
 * by hand to a fresh server and checks that the reply starts with gzip's header bytes.
 */
package com.brarolix.mt.rri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import org.eclipse.jetty.server.Server;
import org.junit.Test;
import org.springframework.remoting.support.RemoteInvocation;

/**
 * Remoting over loopback with -DhttpInvoker.use_gzip=true on both sides (this class runs in a JVM of its own, see the pom).
 */
public class RemotingGzipTest {

    static {
        // Runs once when the class initializes, before any test method touches the exporter.
        System.setProperty("httpInvoker.use_gzip", "true");
    }

    @Test
    public void gzipOnBothSides() throws Exception {
        // Confirms that the exporter's flag took up the property.
        assertTrue(CustomHttpInvokerServiceExporter.USE_GZIP);
        RemotingTest.assertRoundTrip();

        // on the wire: the server takes a gzipped invocation and answers gzipped
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        try {
            // startServer returns a base ending in "/app/", so "ctx" is the exported service's
            // path, the same URL RemotingTest expects as the proxy's ServiceUrl.
            HttpURLConnection con = (HttpURLConnection) new URL(RemotingTest.startServer(server) + "ctx").openConnection();
            con.setDoOutput(true);
            // The content type of a serialized Java object body.
            con.setRequestProperty("Content-Type", "application/x-java-serialized-object");
            ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(con.getOutputStream()));
            out.writeObject(new RemoteInvocation("call", new Class[0], new Object[0]));
            // Closing writes the gzip trailer; without it the server would read a truncated
            // stream.
            out.close();
            byte[] magic = new byte[2];
            InputStream in = con.getInputStream();
            // Only the first two bytes are read: every gzip stream begins with 0x1f 0x8b, so
            // matching them shows a gzipped answer without decoding it.
            new DataInputStream(in).readFully(magic);
            in.close();
            assertArrayEquals(new byte[] { (byte) 0x1f, (byte) 0x8b }, magic);
        } finally {
            server.stop();
        }
    }

}
