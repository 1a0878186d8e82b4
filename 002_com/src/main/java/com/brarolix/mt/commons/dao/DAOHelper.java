/*
 * Base class for Spring JDBC DAOs that call Oracle stored procedures and functions by name with a
 * variable list of Java arguments. callProc and callFunc build a
 * VArgSimpleCallableStatementCreator, which resolves the name through checkPLSQLName and binds
 * each argument with setArg; a CallableStatementCallbackBase then executes the call and sends any
 * SQLException through handleOracleError, which turns user-defined error codes into CustomDBError.
 * callProc collects OUT values into a list, while callFunc registers placeholder 1 with a
 * FuncValExtractor's SQL type and lets that extractor read the result. callProcEx and callFuncEx
 * translate CustomDBError into a caller-chosen exception type. Both @Required helpers must be set
 * before initDao runs, because initDao hands the extractor to OracleHelper.
 */
package com.brarolix.mt.commons.dao;

import com.brarolix.mt.commons.db.OracleHelper;
import com.brarolix.mt.commons.util.Pair;
import com.brarolix.mt.commons.vo.DateStringPair;
import com.brarolix.mt.commons.vo.Namespace;

import gnu.trove.TLongCollection;
import gnu.trove.iterator.TLongObjectIterator;
import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.TLongObjectMap;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.OracleTypes;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.CallableStatementCallback;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcDaoSupport;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.nativejdbc.NativeJdbcExtractor;
import org.springframework.util.Assert;

/**
 * Base class for DAOs. Among other things, helps to call Oracle procedures.
 */
public abstract class DAOHelper extends SimpleJdbcDaoSupport implements GenericDAO {
    /**
     * Rows fetched per round trip; initDao copies it onto the JdbcTemplate.
     */
    public static final int DEFAULT_FETCH_SIZE = 250;
    /**
     * setFetchSize only has an effect if it is called before initDao, since the value is read only
     * there.
     */
    private int fetchSize = DEFAULT_FETCH_SIZE;

    protected NativeJdbcExtractor nativeExtr;
    protected OracleHelper oracleHelper;

    @Required
    public void setNativeJdbcExtractor(NativeJdbcExtractor nativeExtr) {
        this.nativeExtr = nativeExtr;
    }

    public NativeJdbcExtractor getNativeJdbcExtractor() {
        return nativeExtr;
    }

    public OracleHelper getOracleHelper() {
        return oracleHelper;
    }

    @Required
    public void setOracleHelper(OracleHelper oracleHelper) {
        this.oracleHelper = oracleHelper;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    /**
     * Spring's DaoSupport calls this once the properties are set. The native extractor goes to
     * OracleHelper through a class-level setter rather than to this instance.
     */
    protected void initDao() throws SQLException {
        Log log = LogFactory.getLog(this.getClass());
        if (log.isInfoEnabled())
            log.info("Setting fetchSize to " + fetchSize);
        getJdbcTemplate().setFetchSize(fetchSize);

        OracleHelper.setNativeExtr(nativeExtr);
    }


    /**
     * Builds JDBC escape syntax, e.g. package "ORDERS" and constant "MAX_QTY" give "{? = call
     * ORDERS.MAX_QTY}". The result is unboxed with longValue(), so the function must not return
     * NULL.
     */
    public long retrieveConstant(String packageName, String constName) {
        return getJdbcTemplate().execute("{? = call " + packageName + '.' + constName + '}',
                LONG_CALLABLE_STATEMENT_CALLBACK).longValue();
    }

    public String retrieveStringConstant(String packageName, String constName) {
        return getJdbcTemplate().execute("{? = call " + packageName + '.' + constName + '}',
                STRING_CALLABLE_STATEMENT_CALLBACK);
    }

    public static final CallableStatementCallback<Object> VOID_CALLABLE_STATEMENT_CALLBACK = new CallableStatementCallback<Object>() {
        public Object doInCallableStatement(CallableStatement cs)
                throws SQLException {
            cs.execute();
            return null;
        }
    };

    /**
     * getLong yields 0 for SQL NULL, so wasNull is checked to return null instead of a false 0.
     */
    public static final CallableStatementCallback<Long> LONG_CALLABLE_STATEMENT_CALLBACK = new CallableStatementCallback<Long>() {
        public Long doInCallableStatement(CallableStatement cs) throws SQLException {
            cs.registerOutParameter(1, Types.NUMERIC);
            cs.execute();
            long res = cs.getLong(1);
            return cs.wasNull() ? null : res;
        }
    };

    public static final CallableStatementCallback<String> STRING_CALLABLE_STATEMENT_CALLBACK = new CallableStatementCallback<String>() {
        public String doInCallableStatement(CallableStatement cs) throws SQLException {
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.execute();
            return cs.getString(1);
        }
    };

    /**
     * Only the number 1 maps to true, so 2 or -1 read as false; BOOLEAN_EVALUATOR instead treats
     * any non-zero value as true.
     */
    public static final CallableStatementCallback<Boolean> BOOLEAN_CALLABLE_STATEMENT_CALLBACK = new CallableStatementCallback<Boolean>() {
        public Boolean doInCallableStatement(CallableStatement cs) throws SQLException {
            cs.registerOutParameter(1, Types.NUMERIC);
            cs.execute();
            int i = cs.getInt(1);
            return cs.wasNull() ? null : i == 1;
        }
    };

    /**
     * The OUT value is registered as the Oracle collection type INT_LIST. Each element is
     * converted through Number.longValue, and a NULL collection gives null rather than an empty
     * array.
     */
    public static final CallableStatementCallback<long[]> LONGARRAY_CALLABLE_STATEMENT_CALLBACK = new CallableStatementCallback<long[]>() {
        public long[] doInCallableStatement(CallableStatement cs) throws SQLException {
            cs.registerOutParameter(1, Types.ARRAY, "INT_LIST");
            cs.execute();
            Array array = cs.getArray(1);
            if (array == null)
                return null;
            Object objArr[] = (Object[]) array.getArray();
            long[] ids = new long[objArr.length];
            for (int i = 0; i < objArr.length; i++)
                ids[i] = ((Number) objArr[i]).longValue();
            return ids;
        }
    };


    /**
     * Base for callbacks that want a hook on Oracle errors. Subclasses call execute instead of
     * cs.execute so that the hook runs first.
     */
    public abstract static class CallableStatementCallbackBase<T> implements CallableStatementCallback<T> {
        /**
         * Default does nothing. An override may throw its own exception; if it returns normally,
         * execute rethrows the original SQLException.
         */
        protected void handleOracleError(int errorCode, SQLException ex) {}

        protected void execute(CallableStatement cs) throws SQLException {
            try {
                cs.execute();
            } catch (SQLException e) {
                handleOracleError(e.getErrorCode(), e);
                throw e;
            }
        }
    }

    public static final Object[] EMPTY_ARR = new Object[0];

    /**
     * Binds one argument by runtime type, and the order of the checks matters. Boolean becomes 1
     * or 0, and DBAware, InOutParam, enum arrays and TLongCollection recurse into this method
     * after converting. A Java null is rejected with IllegalArgumentException, so SQL NULL has to
     * be passed as a Null instance that carries its type.
     */
    public static void setArg(OracleHelper oracleHelper, CallableStatement cs, int index, Object arg) throws SQLException {
        if (arg instanceof Long)
            cs.setLong(index, (Long) arg);
        else if (arg instanceof Integer)
            cs.setInt(index, (Integer) arg);
        else if (arg instanceof Boolean)
            cs.setInt(index, ((Boolean) arg) ? 1 : 0);
        else if (arg instanceof String || arg instanceof Character)
            cs.setString(index, arg.toString());
        else if (arg instanceof java.sql.Date)
            cs.setDate(index, (java.sql.Date) arg);
        else if (arg instanceof Timestamp)
            cs.setTimestamp(index, (Timestamp) arg);
        else if (arg instanceof Clob)
            cs.setClob(index, (Clob) arg);
        else if (arg instanceof LocalDate)
            OracleHelper.setLocalDate(cs, index, (LocalDate) arg);
        else if (arg instanceof Namespace)
            OracleHelper.setNamespace(cs, index, (Namespace) arg, false);
        else if (arg instanceof DBAware)
            setArg(oracleHelper, cs, index, ((DBAware) arg).toDB());
        else if (arg instanceof Null) {
            // Null carries the JDBC type and Oracle type name that setNull needs, which matters
            // for typed collections.
            Null nl = (Null) arg;
            cs.setNull(index, nl.type, nl.oracleTypeName);
        } else if (arg instanceof OutputParam) {
            // An OutputParam only registers the placeholder for output and binds no input value.
            OutputParam op = (OutputParam) arg;
            if (op.additionalInfo != null)
                cs.registerOutParameter(index, op.sqlType, op.additionalInfo);
            else
                cs.registerOutParameter(index, op.sqlType);
        } else if (arg instanceof InOutParam) {
            // The output registration must come first; a non-null value is then bound at the same
            // index, making the placeholder IN OUT.
            InOutParam iop = (InOutParam) arg;
            setArg(oracleHelper, cs, index, iop.outParam);
            if (iop.value != null)
                setArg(oracleHelper, cs, index, iop.value);
        }
        else if (arg instanceof java.lang.Enum)
            cs.setString(index, ((java.lang.Enum) arg).name());
        else if (arg instanceof java.lang.Enum[]) {
            // Converted to a String[] of constant names, with null entries kept as null, then
            // bound through the String[] branch.
            java.lang.Enum[] enArr = (java.lang.Enum[]) arg;
            String [] strVals = new String[enArr.length];
            for (int i = 0; i < enArr.length; i++)
                strVals[i] = enArr[i] == null ? null : enArr[i].name();
            setArg(oracleHelper, cs, index, strVals);
        }

        else if (arg instanceof org.apache.commons.lang.enums.Enum[] && !(arg instanceof org.apache.commons.lang.enums.ValuedEnum[])) {
            // ValuedEnum is a subclass of commons-lang Enum, and array types are covariant, so
            // ValuedEnum[] is excluded here to reach the numeric branch below.
            org.apache.commons.lang.enums.Enum[] enArr = (org.apache.commons.lang.enums.Enum[]) arg;
            String[] strVals = new String[enArr.length];
            for (int i = 0; i < enArr.length; i++)
                strVals[i] = enArr[i] == null ? null : enArr[i].getName();
            setArg(oracleHelper, cs, index, strVals);
        } else if (arg instanceof org.apache.commons.lang.enums.ValuedEnum[]) {
            // Values go to a long[] and null entries become -1, e.g. {A(3), null} binds as {3,
            // -1}.
            org.apache.commons.lang.enums.ValuedEnum[] enArr = (org.apache.commons.lang.enums.ValuedEnum[]) arg;
            long[] longVals = new long[enArr.length];
            for (int i = 0; i < enArr.length; i++)
                longVals[i] = enArr[i] == null ? -1 : enArr[i].getValue();
            setArg(oracleHelper, cs, index, longVals);
        } else if (arg instanceof org.apache.commons.lang.enums.ValuedEnum)
            cs.setInt(index, ((org.apache.commons.lang.enums.ValuedEnum) arg).getValue());
        else if (arg instanceof org.apache.commons.lang.enums.Enum)
            cs.setString(index, ((org.apache.commons.lang.enums.Enum) arg).getName());

        else if (arg instanceof String[])
            oracleHelper.setArray(cs, index, (String[]) arg);
        else if (arg instanceof long[])
            oracleHelper.setArray(cs, index, (long[]) arg);
        else if (arg instanceof TLongCollection) // Included TLongSet too
            setArg(oracleHelper, cs, index, ((TLongCollection) arg).toArray() );
        else if (arg instanceof LocalDate[]) {
            LocalDate[] localDates = (LocalDate[]) arg;
            java.sql.Date[] dates = new java.sql.Date[localDates.length];
            for (int i = 0; i < localDates.length; i++)
                dates[i] = OracleHelper.toSQLDate(localDates[i]);
            oracleHelper.setArray(cs, index, dates);
        } else if (arg instanceof Long[][])
            cs.setArray(index, oracleHelper.createStructArray(cs.getConnection(), "INT_INT_LIST", "INT_INT_PAIR", (Long[][]) arg));
        else if (arg instanceof String[][])
            cs.setArray(index, oracleHelper.createStructArray(cs.getConnection(), "NAME_VALUE_LIST", "NAME_VALUE_PAIR", (String[][]) arg));
        else if (arg instanceof TLongObjectMap) {

            // Each entry becomes a {key, value-as-string} row of INT_STRING_PAIR;
            // ObjectUtils.toString turns a null value into an empty string. Row order follows the
            // map's iteration order.
            @SuppressWarnings("unchecked")
            TLongObjectMap<Object> map = (TLongObjectMap<Object>) arg;
            Object[][] objs = new Object[map.size()][];
            int i = 0;
            TLongObjectIterator<Object> iter = map.iterator();
            while (iter.hasNext()) {
                iter.advance();
                objs[i++] = new Object [] { iter.key(), ObjectUtils.toString(iter.value()) };
            }
            cs.setArray(index, oracleHelper.createStructArray(cs.getConnection(), "INT_STRING_LIST", "INT_STRING_PAIR", objs));
        } else if (arg instanceof StructArrayProxy)
            ((StructArrayProxy) arg).setArg(cs, index, oracleHelper);
        else if (arg instanceof DateStringPair[]) {
            // Each pair becomes a {SQL date, name} row of DATE_VALUE_PAIR inside a DATE_VALUE_LIST
            // collection.
            DateStringPair[] pairs = (DateStringPair[]) arg;
            Object[][] objs = new Object[pairs.length][];
            for (int i = 0; i < pairs.length; i++)
                objs[i] = new Object[] { OracleHelper.toSQLDate(pairs[i].getDate()), pairs[i].getName() };
            cs.setArray(index, oracleHelper.createStructArray(cs.getConnection(), "DATE_VALUE_LIST", "DATE_VALUE_PAIR", objs));
        } else
            throw new IllegalArgumentException("additional parameter must be one of recognized types, but it is " +
                    (arg == null? "null" : arg.getClass().getName()));
    }

    /**
     * Inner rather than static because it uses the enclosing DAO's checkPLSQLName and
     * oracleHelper. A null args array gives zero parameter placeholders.
     */
    public class VArgSimpleCallableStatementCreator extends SimpleCallableStatementCreator {
        private final boolean isFunc;
        private final Object [] args;
        public VArgSimpleCallableStatementCreator(String calleeName, boolean isFunc, Object [] args) {
            super(checkPLSQLName(calleeName), isFunc, args == null ? 0 : args.length);
            this.args = args;
            this.isFunc = isFunc;
        }

        protected void setParameters(CallableStatement cs) throws SQLException {
            if (args != null) {
                // a function's return value occupies the first placeholder
                int n = isFunc ? 2 : 1;
                for (Object arg : args)
                setArg(oracleHelper, cs, n++, arg);
            }
        }
    }

    /**
     * A name without a dot, or one starting with a dot, gets the default package prefixed when one
     * is set: with default "RATES", "get_rate" becomes "RATES.get_rate" and "OTHER.get_rate" stays
     * as it is. A null or blank name fails the assertion with IllegalArgumentException.
     */
    public String checkPLSQLName(String plsql) {
        Assert.hasText(plsql, "empty plsqlName!");
        int pos = plsql.indexOf('.');
        return (pos <= 0 && getDefaultPackage() != null ? getDefaultPackage() + '.' : "") + plsql;
    }

    /**
     * Subclasses override this to qualify bare names; null leaves names unchanged.
     */
    protected String getDefaultPackage() {
        return null;
    }

    /**
     * Runs a procedure and returns the OUT values in argument order, or null (not an empty list)
     * when no argument is an OutputParam or InOutParam. For args ("X", OutputParam.LONG, 5,
     * OutputParam.STRING) the result holds the Long read from placeholder 2 and the String from
     * placeholder 4.
     */
    public List<?> callProc(final String procName, final Object... args) {
        return getJdbcTemplate().execute(new VArgSimpleCallableStatementCreator(procName, false, args),
                new CallableStatementCallbackBase<List>() {
                    public List doInCallableStatement(CallableStatement cs)
                            throws SQLException {
                        execute(cs);
                        List list = null;
                        if (args != null && args.length > 0)
                            for (int i = 0; i < args.length; i++) {
                                Object arg = args[i];
                                // An InOutParam is read back like the OutputParam it wraps.
                                if (arg instanceof InOutParam)
                                    arg = ((InOutParam) arg).outParam;

                                if (arg instanceof OutputParam) {
                                    if (list == null)
                                        list = new ArrayList<Object>();

                                    // Procedures have no return slot, so argument i sits at
                                    // placeholder i + 1.
                                    switch ((OutputParam) arg) {
                                        case INTEGER:
                                            // wasNull distinguishes SQL NULL from a real 0 for
                                            // both INTEGER and LONG.
                                            int ival = cs.getInt(i + 1);
                                            list.add(cs.wasNull() ? null : ival);
                                            break;

                                        case LONG:
                                            long lval = cs.getLong(i + 1);
                                            list.add(cs.wasNull() ? null : lval);
                                            break;

                                        case STRING:
                                            list.add(cs.getString(i + 1));
                                            break;

                                        case DATE:
                                            list.add(OracleHelper.toLocalDate(cs.getDate(i + 1)));
                                            break;

                                        case DATETIME:
                                            list.add(OracleHelper.toLocalDateTime(cs.getTimestamp(i + 1)));
                                            break;

                                        case CURSOR:
                                            // The cursor is returned unread and is not closed
                                            // here, so the caller must close it.
                                            list.add(cs.getObject(i + 1));
                                            break;

                                        default:
                                            throw new IllegalStateException("Don't know how to extract " + args[i]);
                                    }
                                }
                            }

                        return list;
                    }

                    // Delegating to the DAO-level method lets subclass overrides of
                    // handleOracleError apply to every call.
                    protected void handleOracleError(int errorCode, SQLException ex) {
                        DAOHelper.this.handleOracleError(errorCode, ex);
                    }
                });
    }

    /**
     * Only CustomDBError, meaning an error code of at least 20000, is translated into
     * exceptionClass; other failures propagate unchanged.
     */
    public <E extends ErrorCodeAwareException> List<?> callProcEx(Class<E> exceptionClass, String procName, Object... args) throws E {
        try {
            return callProc(procName, args);
        } catch (CustomDBError ex) {
            handlePLSQLError(exceptionClass, ex);
            // Never reached, because handlePLSQLError always throws; the return statement is there
            // only so the method compiles.
            return null;
        }

    }

    /**
     * Pairs the SQL type used to register the function's return placeholder 1 with the code that
     * reads it back after execution.
     */
    public interface FuncValExtractor<T> {
        int getSQLType();
        T extract(CallableStatement cs) throws SQLException;
    }

    public static final FuncValExtractor<Long> LONG_EVALUATOR = new FuncValExtractor<Long>() {
        public int getSQLType() {
            return Types.NUMERIC;
        }
        public Long extract(CallableStatement cs) throws SQLException {
            // getLong gives 0 for NULL, so wasNull decides whether to return null.
            long res = cs.getLong(1);
            return cs.wasNull() ? null : res;
        }
    };

    public static final FuncValExtractor<String> STRING_EVALUATOR = new FuncValExtractor<String>() {
        public int getSQLType() {
            return Types.VARCHAR;
        }

        public String extract(CallableStatement cs) throws SQLException {
            return cs.getString(1);
        }
    };

    public static final FuncValExtractor<String> CLOB_EVALUATOR = new FuncValExtractor<String>() {
        public int getSQLType() {
            return Types.CLOB;
        }

        public String extract(CallableStatement cs) throws SQLException {
            // Reads the CLOB return value as a String through OracleHelper.
            return OracleHelper.getClob(cs, 1);
        }
    };

    public static final FuncValExtractor<LocalDate> LOCALDATE_EVALUATOR = new FuncValExtractor<LocalDate>() {
        public int getSQLType() {
            return Types.DATE;
        }

        public LocalDate extract(CallableStatement cs) throws SQLException {
            java.sql.Date date = cs.getDate(1);
            // Joda's LocalDate(long) interprets the milliseconds in the default time zone.
            return date == null ? null : new LocalDate(date.getTime());
        }
    };

    public static final FuncValExtractor<Boolean> BOOLEAN_EVALUATOR = new FuncValExtractor<Boolean>() {
        public int getSQLType() {
            return Types.NUMERIC;
        }

        public Boolean extract(CallableStatement cs) throws SQLException {
            int res = cs.getInt(1);
            // A NULL result fails the assertion, and any non-zero number reads as TRUE, e.g. 2 or
            // -1.
            Assert.isTrue(!cs.wasNull(), "'Boolean' function returned null value");
            return res == 0 ? Boolean.FALSE : Boolean.TRUE;
        }
    };

    /**
     * Reads a REF CURSOR and hands it to extractFromResultSet. Position 1 is the function's return
     * slot; a higher position reads a cursor from an output placeholder registered through the
     * arguments.
     */
    public static abstract class CursorFuncValExtractor<T> implements FuncValExtractor<T> {
        private final int pos;

        public CursorFuncValExtractor() {
            this(1);
        }

        public CursorFuncValExtractor(int pos) {
            // Positions start at 1 in JDBC, so zero or a negative position is rejected here.
            Assert.isTrue(pos > 0);
            this.pos = pos;
        }

        public int getSQLType() {
            return OracleTypes.CURSOR;
        }

        /**
         * The result set is closed in finally even when extraction throws, so implementations must
         * consume all rows they need and must not keep the ResultSet.
         */
        public T extract(CallableStatement cs) throws SQLException {
            ResultSet rs = null;
            try {
                rs = (ResultSet) cs.getObject(pos);
                return extractFromResultSet(rs);
            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        }

        protected abstract T extractFromResultSet(ResultSet rs) throws SQLException;
    }

    /**
     * Reuses the row logic of LIST_OF_LONG_EVALUATOR, which is looked up only when this runs, so
     * declaring it later is harmless. Null elements become -1 in the array.
     */
    public static CursorFuncValExtractor<long[]> LONG_ARRAY_EVALUATOR = new CursorFuncValExtractor<long[]>() {
        protected long[] extractFromResultSet(ResultSet rs) throws SQLException {
            List<Long> list = LIST_OF_LONG_EVALUATOR.extractFromResultSet(rs);
            return ArrayUtils.toPrimitive(list.toArray( new Long [list.size()] ), -1 );
        }
    };

    /**
     * Raw-typed extractor for side effects only: each row goes to processRow and the result is
     * always null.
     */
    public static abstract class DummyListFuncValExtractor extends CursorFuncValExtractor {
        protected Object extractFromResultSet(ResultSet rs) throws SQLException {
            while (rs.next())
                processRow(rs);
            return null;
        }

        protected abstract void processRow(ResultSet rs) throws SQLException;
    }

    public static abstract class ListFuncValExtractor<E> extends CursorFuncValExtractor<List<E>> {
        public ListFuncValExtractor() { }

        public ListFuncValExtractor(int pos) {
            super(pos);
        }

        /**
         * Keeps cursor order; an empty cursor gives an empty list, not null.
         */
        protected List<E> extractFromResultSet(ResultSet rs) throws SQLException {
            List<E> list = new ArrayList<E>();
            while (rs.next())
                list.add(extractRow(rs));
            return list;
        }

        protected abstract E extractRow(ResultSet rs) throws SQLException;
    }

    public static ListFuncValExtractor<Long> LIST_OF_LONG_EVALUATOR = new ListFuncValExtractor<Long>() {
        protected Long extractRow(ResultSet rs) throws SQLException {
            return OracleHelper.getLong(rs, 1);
        }
    };

    /**
     * Uses a primitive list, so rs.getLong stores 0 for a NULL value.
     */
    public static CursorFuncValExtractor<TLongList> TROVE4J_LIST_OF_LONG_EVALUATOR = new CursorFuncValExtractor<TLongList>() {
        protected TLongList extractFromResultSet(ResultSet rs) throws SQLException {
            TLongList list = new TLongArrayList();
            while (rs.next())
                list.add(rs.getLong(1));
            return list;
        }
    };

    public static ListFuncValExtractor<String> LIST_OF_STRING_EVALUATOR = new ListFuncValExtractor<String>() {
        protected String extractRow(ResultSet rs) throws SQLException {
            return rs.getString(1);
        }
    };

    public static class ListFuncValExtractorViaRowMapper<E> extends ListFuncValExtractor<E> {
        private final RowMapper<E> rowMapper;
        public ListFuncValExtractorViaRowMapper(RowMapper<E> rowMapper) {
            Assert.notNull(rowMapper);
            this.rowMapper = rowMapper;
        }

        protected E extractRow(ResultSet rs) throws SQLException {
            // Every row is passed row number 0, so mappers that rely on the row index get the same
            // index for all rows.
            return rowMapper.mapRow(rs, 0);

        }
    }

    public static abstract class MapFuncValExtractor<K, V> extends CursorFuncValExtractor<Map<K, V>> {
        public MapFuncValExtractor() { }

        public MapFuncValExtractor(int pos) {
            super(pos);
        }

        protected Map<K, V> extractFromResultSet(ResultSet rs) throws SQLException {
            // LinkedHashMap keeps cursor order for iteration. processRow decides keys, so two rows
            // with the same key leave only the later value if it uses put.
            Map<K, V> map = new LinkedHashMap<K, V>();
            while (rs.next())
                processRow(rs, map);
            return map;
        }

        protected abstract void processRow(ResultSet rs, Map<K, V> map) throws SQLException;
    }

    public static abstract class PairFuncValExtractor<A, B> extends CursorFuncValExtractor<Pair<A, B>> {
        /**
         * Zero rows give null; exactly one row gives its pair; a second row throws
         * IncorrectResultSizeDataAccessException with an expected size of 1.
         */
        protected Pair<A, B> extractFromResultSet(ResultSet rs) throws SQLException {
            Pair<A, B> pair = null;
            if (rs.next()) {
                pair = extractRow(rs);
                if (rs.next())
                    throw new IncorrectResultSizeDataAccessException(1);
            }
            return pair;
        }

        protected abstract Pair<A, B> extractRow(ResultSet rs) throws SQLException;
    }

    public static abstract class SetFuncValExtractor<E> extends CursorFuncValExtractor<Set<E>> {
        protected Set<E> extractFromResultSet(ResultSet rs) throws SQLException {
            // HashSet drops duplicate rows and does not keep cursor order.
            Set<E> set = new HashSet<E>();
            while (rs.next())
                set.add(extractRow(rs));
            return set;
        }

        protected abstract E extractRow(ResultSet rs) throws SQLException;
    }

    public static SetFuncValExtractor<Long> SET_OF_LONG_EVALUATOR = new SetFuncValExtractor<Long>() {
        protected Long extractRow(ResultSet rs) throws SQLException {
            return OracleHelper.getLong(rs, 1);
        }
    };


    /**
     * Placeholder 1 must be registered with the extractor's type before execute, and arguments
     * start at placeholder 2. The extractor reads the value while the statement is still open
     * inside the callback.
     */
    public <T> T callFunc(final FuncValExtractor<? extends T> extractor, String funcName, final Object... args) {
        Assert.notNull(extractor);

        return getJdbcTemplate().execute(new VArgSimpleCallableStatementCreator(funcName, true, args),
                new CallableStatementCallbackBase<T>() {
                    public T doInCallableStatement(CallableStatement cs) throws SQLException {
                        cs.registerOutParameter(1, extractor.getSQLType());
                        execute(cs);
                        return extractor.extract(cs);
                    }
                    protected void handleOracleError(int errorCode, SQLException ex) {
                        DAOHelper.this.handleOracleError(errorCode, ex);
                    } } );
    }

    /**
     * Same translation as callProcEx: only CustomDBError is converted into exceptionClass, and the
     * final return is never reached.
     */
    public <E extends ErrorCodeAwareException, T> T callFuncEx(Class<E> exceptionClass, FuncValExtractor<? extends T> functionEvaluator, String funcName, Object... args) throws E {
        try {
            return callFunc(functionEvaluator, funcName, args);
        } catch (CustomDBError ex) {
            handlePLSQLError(exceptionClass, ex);
            return null;
        }
    }

    /**
     * Oracle reports raise_application_error codes -20000 to -20999 as ORA-20xxx, and getErrorCode
     * returns them as positive numbers, e.g. 20001. Such codes become CustomDBError; lower codes
     * such as 1 return normally, so execute rethrows the SQLException for JdbcTemplate to
     * translate.
     */
    protected void handleOracleError(int errorCode, SQLException ex) {
        // user-defined PL/SQL errors (raise_application_error)
        if (errorCode >= 20000) {
            throw new CustomDBError(ex);
        }
    }

    /**
     * Always throws. A null class, or a class that cannot be built, results in the original
     * CustomDBError being thrown.
     */
    protected <E extends ErrorCodeAwareException> void handlePLSQLError(Class<E> exceptionClass, CustomDBError plsqlException) throws E {
        if (exceptionClass != null) {
            E e = null;
            try {
                // exceptionClass needs a public (String, Throwable) constructor. Message, cause,
                // stack trace and error code are copied over, so the new exception looks as if it
                // came from the database call.
                e = exceptionClass.getConstructor(String.class, Throwable.class).newInstance(plsqlException.getMessage(), plsqlException.getCause());
                e.setStackTrace(plsqlException.getStackTrace());
                e.setErrorCode(plsqlException.getErrorCode());
            } catch (Exception ex) { // IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
                // A reflection failure is logged and the original database error is kept rather
                // than hidden.
                LogFactory.getLog(this.getClass()).error("Failed to instantiate custom exception " + exceptionClass.getName(), ex);
                throw plsqlException;
            }
            throw e;
        } else
            throw plsqlException;
    }
}
