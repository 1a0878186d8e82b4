/*
 * Exercises DAOHelper against an in-memory H2 database where static methods of this class,
 * registered as aliases, act as the stored code. storedCode runs once before all tests and creates
 * the aliases. It then wires the shared ItemDAO with the data source, the JDBC extractor and an
 * OracleHelper, and initializes it. The tests check argument binding and OUT values, mapping of
 * user-defined errors, enum lookup from database values, and array binding of valued enums.
 */
package com.brarolix.mt.commons.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brarolix.mt.commons.db.OracleHelper;
import com.brarolix.mt.commons.integration.EntityType;
import com.brarolix.mt.commons.vo.CountryEnum;
import com.brarolix.mt.commons.vo.Namespace;
import com.brarolix.mt.commons.vo.ValuedEnumWithDesc;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.h2.tools.SimpleResultSet;
import org.joda.time.LocalDate;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * A DAO built on DAOHelper calls stored code on H2 (Oracle mode); the stored code is the Java
 * aliases below, in schema APP. An OUT value comes back as the call's row: column i holds parameter i.
 */
public class DAOHelperTest {

    /** What a user writes: the base class with its default package. */
    public static class ItemDAO extends DAOHelper {
        /**
         * Unqualified names such as PRICE are looked up in APP; the tests also pass a qualified
         * name in lower case, app.price.
         */
        @Override
        protected String getDefaultPackage() {
            return "APP";
        }
    }

    public static class ItemException extends ErrorCodeAwareException {
        private static final long serialVersionUID = 1L;

        public ItemException(String message, Throwable cause) {
            super(message, cause);
        }

        @Override
        protected String mapSQLErrorCode(int errorCode) {
            // Only 20001 has a translation; any other code maps to null.
            return errorCode == 20001 ? "NO_SUCH_ITEM" : null;
        }
    }

    private static ItemDAO dao;

    /** APP.DESCRIBE: shows how each argument was bound. */
    public static String describe(Long id, Integer flag, String name, Date day, Long ns, String type, String country, String kind, Long none) {
        // Rendering the list shows each bound value, null for a NULL argument, as one comparable
        // string.
        return Arrays.asList(id, flag, name, day, ns, type, country, kind, none).toString();
    }

    /** APP.ITEM_INFO(id IN, name OUT, qty IN OUT, made OUT); id 404 is unknown, a negative id raises 20001, 0 raises 1400. */
    public static ResultSet itemInfo(Connection c, Long id, String name, Long qty, Date made) throws SQLException {
        final SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("ID", Types.BIGINT, 19, 0);
        rs.addColumn("NAME", Types.VARCHAR, 40, 0);
        rs.addColumn("QTY", Types.BIGINT, 19, 0);
        rs.addColumn("MADE", Types.DATE, 0, 0);
        // When H2 only asks for the result columns, it passes a connection whose URL starts with
        // jdbc:columnlist, so the empty four-column set is returned.
        if (c.getMetaData().getURL().startsWith("jdbc:columnlist"))
            return rs;
        // A negative id fails with 20001, a user-defined code, and 0 fails with 1400, below 20000,
        // so the tests can check both sides of that boundary.
        if (id < 1)
            throw new SQLException("ORA-" + (id < 0 ? 20001 : 1400) + ": item " + id, "72000", id < 0 ? 20001 : 1400);
        // ID stays null because parameter 1 is IN only; qty is an IN OUT value returned plus one,
        // so 41 comes back as 42.
        rs.addRow(null, id == 404 ? null : "bolt #" + id, qty == null ? null : qty + 1,
                id == 404 ? null : Date.valueOf("2024-02-29"));
        return rs;
    }

    /** APP.PRICE(id): a negative id raises 20001. */
    public static Long price(Long id) throws SQLException {
        if (id < 0)
            throw new SQLException("ORA-20001: no item " + id, "72000", 20001);
        // 404 gives null; any other non-negative id gives id times 100, so 7 gives 700.
        return id == 404 ? null : id * 100;
    }

    @BeforeClass
    public static void storedCode() throws Exception {
        final DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:h2:mem:daohelper;MODE=Oracle;DB_CLOSE_DELAY=-1");
        final JdbcTemplate jt = new JdbcTemplate(ds);
        jt.execute("CREATE SCHEMA IF NOT EXISTS APP");
        // An underscore goes before each capital and the name is upper-cased, so itemInfo becomes
        // ITEM_INFO.
        for (String f : new String[] {"describe", "itemInfo", "price"})
            jt.execute("CREATE ALIAS IF NOT EXISTS APP." + f.replaceAll("([A-Z])", "_$1").toUpperCase() + " FOR \""
                    + DAOHelperTest.class.getName() + "." + f + "\"");
        dao = new ItemDAO();
        dao.setDataSource(ds);
        dao.setNativeJdbcExtractor(OracleStandIn.EXTRACTOR);
        dao.setOracleHelper(new OracleHelper());
        // Called by hand, after all setters, as no Spring container is present.
        dao.afterPropertiesSet();
    }

    @Test
    public void functionsAndProceduresWithScalarArguments() {
        assertEquals(Long.valueOf(700), dao.callFunc(DAOHelper.LONG_EVALUATOR, "PRICE", 7L));
        assertNull(dao.callFunc(DAOHelper.LONG_EVALUATOR, "app.price", 404L));
        // The same 700 read through BOOLEAN_EVALUATOR gives TRUE; here the argument is an int, not
        // a long.
        assertEquals(Boolean.TRUE, dao.callFunc(DAOHelper.BOOLEAN_EVALUATOR, "PRICE", 7));
        // Expected bindings: true as 1, the LocalDate as a date, Namespace as 12, CLASS_V2 as CL,
        // US as us, ALL as ALL, Null.NUMBER as null.
        assertEquals("[7, 1, bolt, 2024-02-29, 12, CL, us, ALL, null]", dao.callFunc(DAOHelper.STRING_EVALUATOR, "DESCRIBE",
                7L, true, "bolt", new LocalDate(2024, 2, 29), new Namespace(12), EntityType.CLASS_V2, CountryEnum.US,
                Namespace.NamespaceTypeEnum.ALL, Null.NUMBER));

        // Only OUT values come back, in parameter order: the name, the IN OUT qty 41 + 1, and the
        // date as a LocalDate.
        assertEquals(Arrays.asList("bolt #7", 42L, new LocalDate(2024, 2, 29)),
                dao.callProc("ITEM_INFO", 7L, OutputParam.STRING, new InOutParam(41L, OutputParam.LONG), OutputParam.DATE));
        // An InOutParam with only a type sends a null IN value; id 404 gives null for all three
        // OUT values.
        assertEquals(Arrays.asList(null, null, null),
                dao.callProc("ITEM_INFO", 404L, OutputParam.STRING, new InOutParam(OutputParam.INTEGER), OutputParam.DATETIME));
        // With no OutputParam the call returns null, not an empty list.
        assertNull(dao.callProc("ITEM_INFO", 7L, "n", Null.NUMBER, Null.DATE));
    }

    @Test
    public void userErrorsBecomeTheMappedException() {
        try {
            // -1 raises 20001, which callProcEx turns into ItemException carrying the code, its
            // translation and the SQLException as cause.
            dao.callProcEx(ItemException.class, "ITEM_INFO", -1L, OutputParam.STRING, Null.NUMBER, OutputParam.DATE);
            fail();
        } catch (ItemException e) {
            assertEquals(20001, e.getOraErrorCode());
            assertEquals("NO_SUCH_ITEM", e.getTranslatedErrorCode());
            assertTrue(e.getCause() instanceof SQLException);
        }
        try {
            dao.callFuncEx(ItemException.class, DAOHelper.LONG_EVALUATOR, "PRICE", -5L);
            fail();
        } catch (ItemException e) {
            assertEquals(20001, e.getOraErrorCode());
        }
        try {
            // Without an exception class the same user error surfaces as CustomDBError.
            dao.callProc("ITEM_INFO", -1L, OutputParam.STRING, Null.NUMBER, OutputParam.DATE);
            fail();
        } catch (CustomDBError e) {
            assertEquals(20001, e.getErrorCode());
        }
        // below 20000 the error stays a database error
        try {
            // 0 raises 1400, which must stay a DataAccessException; the ItemException catch makes
            // a wrong mapping fail.
            dao.callProcEx(ItemException.class, "ITEM_INFO", 0L, OutputParam.STRING, Null.NUMBER, OutputParam.DATE);
            fail();
        } catch (ItemException e) {
            fail(e.toString());
        } catch (DataAccessException e) {
            assertEquals(1400, ((SQLException) e.getCause()).getErrorCode());
        }
    }

    @Test
    public void enumsFromDatabaseValues() {
        // fromDBBasedOnToDB matches what toDB gives (CL for CLASS_V2), fromDBUpperCase upper-cases
        // first, fromDBAsIs gives null for a blank value, and an unknown value throws
        // IllegalArgumentException.
        assertSame(EntityType.CLASS_V2, EnumHelper.fromDBBasedOnToDB(EntityType.class, "CL"));
        assertSame(CountryEnum.US, EnumHelper.getEnum("us", CountryEnum.class));
        assertSame(EntityType.TASK, EnumHelper.getEnum("TASK", EntityType.class));
        assertSame(EntityType.TASK, EnumHelper.fromDBUpperCase(EntityType.class, "task"));
        assertNull(EnumHelper.fromDBAsIs(EntityType.class, " "));
        try {
            EnumHelper.fromDBBasedOnToDB(EntityType.class, "XX");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /** A valued enum as users declare them. */
    public static final class Priority extends ValuedEnumWithDesc {
        private static final long serialVersionUID = 1L;
        public static final Priority LOW = new Priority("LOW", 1, "low");
        public static final Priority HIGH = new Priority("HIGH", 5, "high");

        private Priority(String name, int value, String desc) {
            super(name, value, desc);
        }
    }

    @Test
    public void valuedEnumArraysBindTheirValues() throws SQLException {
        // the array is handed to OracleHelper, whose ARRAY types are Oracle-only: the test keeps what it is given
        final List<Object> handed = new ArrayList<Object>();
        // The overrides record each array instead of binding it, so no statement is needed.
        final OracleHelper oracleHelper = new OracleHelper() {
            @Override
            public void setArray(PreparedStatement stmt, int pos, long[] arr) {
                handed.add(arr);
            }

            @Override
            public void setArray(PreparedStatement stmt, int pos, String[] arr) {
                handed.add(arr);
            }
        };
        // Position 2 with no statement: the recording overrides never use it.
        DAOHelper.setArg(oracleHelper, null, 2, new Priority[] {Priority.HIGH, null, Priority.LOW});
        // HIGH and LOW bind their values 5 and 1, and the null element binds -1.
        assertArrayEquals(new long[] {5, -1, 1}, (long[]) handed.get(0));
    }
}
