package com.brarolix.mt.rri;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 1) Resolves hosts in ProtocolSocketFactory
 * 2) Remembers IPs that failed to connect and skips them for a while
 * 3) Uses a preference for a "local" address or a random address - default is random
 */
public class RRSocketFactory implements ProtocolSocketFactory {

    private static final Log LOG = LogFactory.getLog(RRSocketFactory.class);

    // IPs that failed to connect, with the time of their last failure
    private final Map<InetAddress, Long> failedAddrs = new ConcurrentHashMap<InetAddress, Long>();

    private static final long DEFAULT_FAILED_TTL_MINUTES = 2;

    public static void register() {
        Protocol.registerProtocol("http", new Protocol("http", new RRSocketFactory(), 80));
    }

    private static final Set<InetAddress> LOCAL_ADDRS = new HashSet<InetAddress>();

    static {
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                Enumeration<InetAddress> addrs = ifaces.nextElement().getInetAddresses();
                while (addrs.hasMoreElements()) {
                    LOCAL_ADDRS.add(addrs.nextElement());
                }
            }
            LOG.debug("Local Address(es): " + LOCAL_ADDRS);
            if (LOCAL_ADDRS.isEmpty()) {
                throw new SocketException("No local addresses were found");
            }
        } catch (SocketException e) {
            LOG.warn("Failed to obtain local addresses, will use Random-Robin behavior", e);
        }
    }

    /**
     * When true, a target address of this machine is tried first; the default is to pick a target at random.
     */
    static boolean localTargetFirst = false;

    //How long a failed IP is skipped before it is tried again
    private long failedTTLMinutes = DEFAULT_FAILED_TTL_MINUTES;

    public RRSocketFactory() {
        try {
            //Cache DNS lookups for 600 seconds
            Security.setProperty("networkaddress.cache.ttl", "600");
        } catch (SecurityException e) {
            LOG.error("Failed to alter DNS caching; default is forever", e);
        }
    }

    public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException, UnknownHostException {
        return createSocket(host, port, clientHost, clientPort, 0);
    }

    private Socket createSocket(String host, int port, InetAddress clientHost, int clientPort, int connTimeout) throws IOException, UnknownHostException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Resolving host " + host);
        }
        //Load All Addresses
        InetAddress[] all = InetAddress.getAllByName(host);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Got " + all.length + " IP(s)");
        }

        //Indexes into the address array that were already tried
        final Set<Integer> usedIndexes = new HashSet<Integer>();
        Socket s = null;
        while (s == null && usedIndexes.size() < all.length) {
            final boolean localTargetPossible = port == 8080;
            final int ind = pickIndex(all, usedIndexes.isEmpty(), localTargetPossible);
            final InetAddress a = all[ind];
            Long failed = failedAddrs.get(a);
            if (failed != null) {
                //This IP has previously failed
                if (System.currentTimeMillis() - failed <= failedTTLMinutes * 60 * 1000) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("IP " + a.getHostAddress() + " has been in 'failed' status for less than " + failedTTLMinutes + " minutes, ignoring");
                    }
                    usedIndexes.add(ind);
                    continue;
                } else {
                    //The failure has expired, so give this IP another try
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("IP " + a.getHostAddress() + " has been in 'failed' status for more than " + failedTTLMinutes + " minutes, giving it another try");
                    }
                    try {
                        s = new SocketWithConnectTimeout(a, port, clientHost, clientPort, connTimeout);
                        //Now let's alert!
                        LOG.info("IP " + a.getHostAddress() + " has recovered");
                        //Mark as such!
                        failedAddrs.remove(a);
                        //s is set, so the loop ends
                        continue;
                    } catch (IOException e) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("IP " + a.getHostAddress() + " failed again");
                        }
                        recordFailure(a, usedIndexes, ind);
                        continue;
                    }
                }
            }

            //This IP has not previously failed, so try it now
            try {
                s = new SocketWithConnectTimeout(a, port, clientHost, clientPort, connTimeout);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Chose " + a.getHostAddress());
                }
                //If OK, then s is non-null and you'll exit the loop!
            } catch (IOException e) {
                LOG.error("IP " + a.getHostAddress() + " failed");
                recordFailure(a, usedIndexes, ind);
            }
        }

        if (s == null) {
            throw new SocketException("Failed to establish connection to any of the addresses " + host + " is mapped to: " + Arrays.asList(all));
        }
        return s;
    }

    public class SocketWithConnectTimeout extends Socket {

        private int connTimeout;

        public SocketWithConnectTimeout(InetAddress host, int port, InetAddress localHost, int localPort, int connTimeout) throws IOException {
            this.connTimeout = connTimeout;
            try {
                bind(new InetSocketAddress(localHost, localPort));
                connect(new InetSocketAddress(host, port));
            } catch (IOException e) {
                close();
                throw e;
            }
        }

        @Override
        public void connect(SocketAddress sa) throws IOException {
            super.connect(sa, connTimeout);
        }
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
        Socket s = createSocket(host, port, localAddress, localPort, params == null ? 0 : params.getConnectionTimeout());
        if (params == null) {
            return s;
        }
        s.setSoTimeout(params.getSoTimeout());
        s.setSoLinger(params.getLinger() > 0, params.getLinger());
        s.setTcpNoDelay(params.getTcpNoDelay());
        return s;
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return createSocket(host, port, null, 0);
    }

    private void recordFailure(InetAddress a, Set<Integer> usedIndexes, int ind) {
        failedAddrs.put(a, System.currentTimeMillis());
        usedIndexes.add(ind);
    }

    /**
     * Picks an index into the resolved addresses of a host, preferring a local address on the first try
     * when localTargetFirst is set, otherwise at random.
     * @param all        The available IP addresses to pick from
     * @param firstTry   True if this is the first choice, otherwise there have been failures
     * @param warnOnFail True to warn on failure to find a "local" target
     * @return The index of the address within the list
     */
    private int pickIndex(InetAddress[] all, boolean firstTry, boolean warnOnFail) {
        if (localTargetFirst && firstTry) {
            LOG.debug("Trying to use local target...");
            for (int i = 0; i < all.length; i++) {
                if (LOCAL_ADDRS.contains(all[i])) {
                    //Found a local one at this index
                    return i;
                }
            }
            final String message = "No local target is available!";
            if (warnOnFail) {
                LOG.warn(message);
            } else {
                LOG.debug(message);
            }
        }

        LOG.debug("Picking target at random...");
        return RandomUtils.nextInt(all.length);
    }
    
}
