/*
 * Checks DBConnectionManager with an H2 data source bound in a mock JNDI context. It covers a
 * connection from create, closing an open, a closed and a null connection, and a JdbcTemplate for
 * the same name. It also checks the failures for a name that is not bound.
 */
package com.brarolix.mt.commons.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;

import javax.naming.NamingException;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/**
 * The data source comes from JNDI (SimpleNamingContextBuilder stands in for the container's).
 */
public class DBConnectionManagerTest {

    @Test
    public void connectionsAndTemplatesFromJndi() throws Exception {
        final JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL("jdbc:h2:mem:jndi;MODE=Oracle;DB_CLOSE_DELAY=-1");
        // left active: JNDI takes one builder per JVM, and other tests reuse it
        final SimpleNamingContextBuilder jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
        jndi.bind("java:comp/env/jdbc/mt", h2);
        try {
            final Connection c = DBConnectionManager.create("java:comp/env/jdbc/mt");
            // IF NOT EXISTS because the named in-memory database is kept alive by
            // DB_CLOSE_DELAY=-1 and may already hold the table.
            c.createStatement().execute("CREATE TABLE IF NOT EXISTS NOTE (TXT VARCHAR2(20))");
            c.createStatement().execute("INSERT INTO NOTE VALUES ('hello')");
            DBConnectionManager.close(c);
            assertTrue(c.isClosed());
            // Closing a second time, or closing null, must not throw.
            DBConnectionManager.close(c);
            DBConnectionManager.close(null);
            // The template reaches the same named database, so it reads the row written through
            // the first connection.
            assertEquals("hello", DBConnectionManager.getJdbcTemplate("java:comp/env/jdbc/mt")
                    .queryForObject("SELECT TXT FROM NOTE", String.class));
            try {
                // An unbound name comes back as the checked DBException with the NamingException
                // as cause.
                DBConnectionManager.create("java:comp/env/jdbc/none");
                fail();
            } catch (DBException e) {
                assertTrue(e.getCause() instanceof NamingException);
            }
            try {
                // getJdbcTemplate reports the same failure as a runtime exception.
                DBConnectionManager.getJdbcTemplate("java:comp/env/jdbc/none");
                fail();
            } catch (RuntimeException e) {
                assertTrue(e.getCause() instanceof NamingException);
            }
        } finally {
            jndi.clear();
        }
    }
}
