package com.brarolix.mt.commons.dao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;

/**
 * Test stand-in for the Oracle JDBC driver (no Oracle Database can be had here): a driver for
 * "jdbc:standin:" URLs that opens the H2 database named by the rest of the URL (Oracle mode) and hands
 * back an oracle.jdbc.OracleConnection whose java.sql calls go to H2. Two things Oracle's driver does
 * and H2 does not are done here: a call with no argument list ("{call PKG.NAME}") gets "()", and a
 * CURSOR out-parameter is read as the rows the H2 call returned. Oracle-only methods throw.
 */
public final class OracleStandIn implements Driver {

    /** One extractor for every DAO of the tests: OracleHelper keeps the first one it is given. */
    public static final NoOpNativeJdbcExtractor EXTRACTOR = new NoOpNativeJdbcExtractor();

    private static final String PREFIX = "jdbc:standin:";
    private static final Pattern NO_ARGS = Pattern.compile("(?i)^(\\{\\s*(?:\\?\\s*=\\s*)?call\\s+[\\w.$]+)\\s*\\}$");

    static {
        try {
            DriverManager.registerDriver(new OracleStandIn());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The URL of the named in-memory database, as the stand-in serves it. */
    public static String url(String db) {
        return PREFIX + "mem:" + db + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
    }

    public static OracleConnection wrap(final Connection h2) {
        return (OracleConnection) Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(),
                new Class<?>[] {OracleConnection.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getDeclaringClass() == Object.class)
                            return m.getName().equals("equals") ? proxy == args[0]
                                    : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : "stand-in over " + h2;
                        final Method target;
                        try {
                            target = Connection.class.getMethod(m.getName(), m.getParameterTypes());
                        } catch (NoSuchMethodException e) {
                            throw new UnsupportedOperationException("Oracle-only: " + m);
                        }
                        if (!m.getName().equals("prepareCall"))
                            return call(target, h2, args);
                        args[0] = NO_ARGS.matcher((String) args[0]).replaceFirst("$1()}");
                        return cursors((CallableStatement) call(target, h2, args));
                    }
                });
    }

    private static CallableStatement cursors(final CallableStatement cs) {
        final Set<Object> cursors = new HashSet<Object>();
        return (CallableStatement) Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(),
                new Class<?>[] {CallableStatement.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        final boolean oneArg = args != null && args.length == 1;
                        if (m.getName().equals("registerOutParameter") && args.length == 2
                                && args[1].equals(OracleTypes.CURSOR))
                            cursors.add(args[0]);
                        else if (m.getName().equals("getObject") && oneArg && cursors.contains(args[0]))
                            return cs.getResultSet();
                        return call(m, cs, args);
                    }
                });
    }

    private static Object call(Method m, Object target, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        return acceptsURL(url) ? wrap(new org.h2.Driver().connect("jdbc:h2:" + url.substring(PREFIX.length()), info)) : null;
    }

    public boolean acceptsURL(String url) {
        return url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() {
        return Logger.getGlobal();
    }
}
