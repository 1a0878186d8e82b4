/*
 * Backs EntityCorrelationDAOImpl with H2 aliases for the INTEGR_API functions and procedure, each
 * mapped to a static method of this class over a named in-memory database. The DAO is built on an
 * anonymous DAOHelper whose data source, extractor and OracleHelper it shares. The single test
 * checks three things: the program map is read from the database once and then served from cache,
 * a subject exists only for class 5, and only a CLASS_V2 entity with id 5 has a correlated entity
 * while TASK has none.
 */
package com.brarolix.mt.commons.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brarolix.mt.commons.dao.DAOHelper;
import com.brarolix.mt.commons.dao.OracleStandIn;
import com.brarolix.mt.commons.db.OracleHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.h2.tools.SimpleResultSet;
import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The correlation DAO over the OracleConnection stand-in (H2); INTEGR_API is the test's Java aliases.
 */
public class EntityCorrelationDAOImplTest {
    /**
     * Counts real reads, as opposed to H2's column-list probes, so the test can prove the second
     * lookup used the cache.
     */
    static int programReads;

    /** INTEGR_API.F_GET_INTEGRATE_PROGRAMS: a cursor of (program code, integrator id). */
    public static ResultSet programs(Connection c) throws SQLException {
        final SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("PROGRAM", Types.BIGINT, 19, 0);
        rs.addColumn("INTEGRATOR", Types.INTEGER, 10, 0);
        // H2 probes a result-set function on a jdbc:columnlist connection to learn its columns;
        // skipping rows and the count there keeps the probe from looking like a read.
        if (!c.getMetaData().getURL().startsWith("jdbc:columnlist")) {
            programReads++;
            rs.addRow(100L, 1);
            rs.addRow(200L, 2);
        }
        return rs;
    }

    /** INTEGR_API.F_GET_ENGRADE_SUBJECT(class id). */
    public static Long subject(Long classId) {
        // Class 5 gets 77; any other class gets null, which the DAO passes on as no subject.
        return classId == 5 ? Long.valueOf(77) : null;
    }

    /** INTEGR_API.P_GET_ENGRADE_ENTITY_XREF(engrade id OUT, last sync OUT, type, id): only class 5 is correlated. */
    public static ResultSet xref(Connection c, String engId, Timestamp sync, String type, Long id) throws SQLException {
        final SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("ENG_ID", Types.VARCHAR, 20, 0);
        rs.addColumn("SYNC", Types.TIMESTAMP, 0, 0);
        rs.addColumn("TYPE", Types.VARCHAR, 5, 0);
        rs.addColumn("ID", Types.BIGINT, 19, 0);
        // Only type code CL with id 5 is known; otherwise both OUT columns are null, which the DAO
        // turns into a null result.
        final boolean known = "CL".equals(type) && Long.valueOf(5).equals(id);
        rs.addRow(known ? "eng-5" : null, known ? Timestamp.valueOf("2024-02-29 13:45:06") : null, null, null);
        return rs;
    }

    @Test
    public void programsAreReadOnceThenServedFromTheCache() throws Exception {
        final DriverManagerDataSource ds = new DriverManagerDataSource(OracleStandIn.url("correlation"));
        final JdbcTemplate jt = new JdbcTemplate(ds);
        jt.execute("CREATE SCHEMA IF NOT EXISTS INTEGR_API");
        final String cls = getClass().getName();
        jt.execute("CREATE ALIAS IF NOT EXISTS INTEGR_API.F_GET_INTEGRATE_PROGRAMS FOR \"" + cls + ".programs\"");
        jt.execute("CREATE ALIAS IF NOT EXISTS INTEGR_API.F_GET_ENGRADE_SUBJECT FOR \"" + cls + ".subject\"");
        jt.execute("CREATE ALIAS IF NOT EXISTS INTEGR_API.P_GET_ENGRADE_ENTITY_XREF FOR \"" + cls + ".xref\"");
        // the application's own DAO, whose template and helpers the correlation DAO shares
        final DAOHelper appDao = new DAOHelper() {
        };
        appDao.setDataSource(ds);
        appDao.setNativeJdbcExtractor(OracleStandIn.EXTRACTOR);
        appDao.setOracleHelper(new OracleHelper());
        appDao.afterPropertiesSet();
        // The correlation DAO takes the configured appDao and is initialised only after it.
        final EntityCorrelationDAOImpl dao = new EntityCorrelationDAOImpl(appDao);
        dao.afterPropertiesSet();

        // Reset after setup so only the DAO's own reads are counted.
        programReads = 0;
        final Map<Long, Integer> expected = new HashMap<Long, Integer>();
        expected.put(100L, 1);
        expected.put(200L, 2);
        assertEquals(expected, dao.getProgramsIntegratingWithEngrade());
        // Equal maps from both calls with a single read show the second call came from the cache.
        assertEquals(expected, dao.getProgramsIntegratingWithEngrade());
        assertEquals(1, programReads);

        // The function's Long 77 comes back as an Integer.
        assertEquals(Integer.valueOf(77), dao.getEngradeSubjectForClass(5));
        assertNull(dao.getEngradeSubjectForClass(6));
        final EngradeIntegration correlated = dao.getCorrelatedEngradeEntity(EntityType.CLASS_V2, 5);
        assertEquals("eng-5", correlated.getEngEntityId());
        // The OUT Timestamp 2024-02-29 13:45:06 becomes the equal LocalDateTime.
        assertEquals(new LocalDateTime(2024, 2, 29, 13, 45, 6), correlated.getLastSync());
        assertNull(dao.getCorrelatedEngradeEntity(EntityType.TASK, 5));
        // An uncorrelated type yields an empty list rather than null.
        assertEquals(0, dao.getCorrelatedEngradeEntities(EntityType.TASK).size());
    }
}
