package com.brarolix.mt.commons.db;

import com.brarolix.mt.commons.dao.ConnectionInfo;
import com.brarolix.mt.commons.dao.EnumHelper;
import com.brarolix.mt.commons.dao.SimpleCallableStatementCreator;
import com.brarolix.mt.commons.vo.EnumWithDesc;
import com.brarolix.mt.commons.vo.Namespace;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.nativejdbc.NativeJdbcExtractor;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;

/**
 * Utility methods for peforming Oracle-specific DB operations.
 * <p>
 * The following properties are designed to be set at initialization time only
 * (usually from Spring bean property files), so there is little need to make it thread-safe
 * <ul>
 * <li> nativeExtr - set only once through {@link #setNativeExtr}.
 * <li> cacheDescriptors - set by calling {@link #setCacheDescriptors}
 * </ul>
 *
 */
public class OracleHelper
{
	private static Log LOG=LogFactory.getLog(OracleHelper.class);
	public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Sets the native extractor
	 */
	public synchronized static void setNativeExtr(NativeJdbcExtractor ne)
	{
		// Passing the same extractor again is allowed; only a different instance after the first
		// set throws. The method is synchronized on the class, so two first-time calls cannot both
		// succeed.
		if(nativeExtr!=null && nativeExtr!=ne) throw new IllegalStateException("nativeExtr already set to " + nativeExtr + " ; attempt to reset it to " + ne);
		nativeExtr=ne;
	}

	/**
	 * Gets the native connection from a wrapper if the connection is not
	 * already native.
	 * @param conn an oracle connection or a connection wrapper
	 * @return a native oracle connection
	 */
	private static Connection nativeConn(Connection conn) throws SQLException
	{
		// Already-native connections skip the extractor, so it only has to be set when pooled or
		// proxied connections are passed in.
		if(conn instanceof OracleConnection) return conn;

		if(nativeExtr==null)
			throw new IllegalStateException("Have non-native connection " + conn + " but nativeExtr is null");
		return nativeExtr.getNativeConnection(conn);
	}

	private static NativeJdbcExtractor nativeExtr;

	// by default, statement descriptors are cached.
	private boolean cacheDescriptors=true;

	/**
	 * Sets the property that controls whether the array
	 * and structure descriptors shall be cached.
	 * <p>
	 * This property should be set at initialization time
	 * and never changed.
	 */
	public void setCacheDescriptors(boolean cd)
	{
		cacheDescriptors=cd;
	}

	/**
	 * Returns the property that controls whether the array
	 * and structure descriptors shall be cached.
	 */
	public boolean isCacheDescriptors()
	{
		return cacheDescriptors;
	}

	/* Maps to store the array and structure descriptors. */
	@SuppressWarnings("unchecked")
	private Map arrayDescCache=new HashMap();
	@SuppressWarnings("unchecked")
	private Map structDescCache=new HashMap();

	/**
	 * The cache is keyed by type name alone, so a descriptor built on one connection is returned
	 * for every later connection. Lookup always consults the map, so entries stored while caching
	 * was on are still returned after it is switched off.
	 */
	public ArrayDescriptor getArrayDesc(Connection conn, String type) throws SQLException
	{

		ArrayDescriptor desc=(ArrayDescriptor) arrayDescCache.get(type);
		if(desc==null)
		{
			desc=ArrayDescriptor.createDescriptor(type, conn);
			if(cacheDescriptors)
				arrayDescCache.put(type, desc);
		}

		return desc;
	}

	public StructDescriptor getStructDesc(Connection conn, String type) throws SQLException
	{
		StructDescriptor desc=(StructDescriptor) structDescCache.get(type);
		if(desc==null)
		{
			desc=StructDescriptor.createDescriptor(type, conn);
			if(cacheDescriptors)
				structDescCache.put(type, desc);
		}

		return desc;
	}

	/**
	 * Creates an array for the given data.
	 * Note that the conn must be a native connection.
	 * @param conn a native connection
	 * @param type SQL type of the array
	 * @param arr data
	 */
	public Array createArray(Connection conn, String type, Object[] arr) throws SQLException
	{
		// The connection is unwrapped before the descriptor lookup because both the descriptor and
		// ARRAY are built on the Oracle connection.
		conn=nativeConn(conn);
		return new ARRAY(
			getArrayDesc(conn, type),
			conn,
			arr);
	}

    /**
     * Creates a STRUCT.
     * Note that the conn must be a native connection.
     * @param conn a native connection
     * @param type SQL type of the struct
     * @param data object data to be converted to SQL source.
     * @return a STRUCT
     */
	public Struct createStruct(Connection conn, String type, Object[] data) throws SQLException
	{
		conn=nativeConn(conn);
		return new STRUCT(
			getStructDesc(conn, type), 
			conn, 
			data);
	}

	/**
     * Creates an array based on the struct type consisting of the given data.
     * Note that the conn must be a native connection.
     * @param conn a native connection
	 * @param arrType array type
	 * @param structType struct type
     * @param arr 2-D object array
	 */
	public Array createStructArray(Connection conn, String arrType, String structType, Object[][] arr)
		throws SQLException
	{
		// One struct is built per row, and each row must match the struct's attributes. An empty
		// outer array yields an empty collection, not SQL NULL.
		Struct[] elems=new Struct[arr.length];
		for(int i=0; i<elems.length;i++)
			elems[i]=createStruct(conn, structType, arr[i]);
		return createArray(conn, arrType, elems);
	}

	/**
	 * Map transformer
	 */
	public static class MapTransformer<K, V>
	{
		public Object transformKey(K key) { return key; }
		public Object transformValue(V val) { return val; }
	}

	// default transformer that does no transformation
	private final MapTransformer defTrans=new MapTransformer();

	/**
	 * Convenience method that creates a struct array from a map of objects.
	 */
	public Array createStructArray(Connection conn, String arrType, String structType, Map map, MapTransformer trans)
		throws SQLException
	{
		// Each entry becomes a two-attribute row (key, value), so structType must take exactly two
		// attributes in that order. Row order follows the map's iteration order, for example
		// {7="a", 9="b"} gives [[7,"a"],[9,"b"]].
		Object[][] arr=new Object[map.size()][2];
		int i=0;
		// A null transformer means keys and values are passed through unchanged.
		if(trans==null) trans=defTrans;
		for(Iterator it=map.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry=(Map.Entry) it.next();
			arr[i][0]=trans.transformKey(entry.getKey());
			arr[i][1]=trans.transformValue(entry.getValue());
			i++;
		}
		return createStructArray(conn, arrType, structType, arr);
	}


	/**
	 * Joins two object arrays into one String array.
	 * @param arr1 first array
	 * @param arr2 second array
	 * @param delim delimiter (can be null)
	 */
	public String[] join(Object[] arr1, Object[] arr2, String delim)
	{
		Assert.notNull(arr1);
		Assert.notNull(arr2);

		Assert.isTrue(arr1.length==arr2.length, "Arrays being joined must have the same length");
		String[] arr=new String[arr1.length];
		for(int i=0; i<arr.length; i++)
		{
			// With arr1 {1}, arr2 {"x"} and delim "-" the element is "1-x". A null delimiter is
			// concatenated as the text "null", giving "1nullx".
			arr[i]=arr1[i] + delim + arr2[i];
		}
		
		return arr;
	}

	/**
	 * Retrieves the CLOB datum in the column named by <i>col</i>.
	 */
	public static String getClob(ResultSet rs, String col) throws SQLException
	{
        // The column name must be non-null and contain a non-whitespace character.
        Assert.hasText(col);
		return getClob(rs.getClob(col));
	}

	/**
	 * retrieves the CLOB datum in the column at the position <i>pos</i>.
	 */  
	public static String getClob(CallableStatement cs, int pos) throws SQLException
	{
        // JDBC parameter positions are 1-based.
        Assert.isTrue(pos>0);
		return getClob(cs.getClob(pos));
	}

	/**
	 * retrieves the CLOB datum at the first position.
	 */
	public static String getClob(CallableStatement cs) throws SQLException
	{
		return getClob(cs, 1);
	}

	public static String getClob(Clob clob) throws SQLException
	{
		// A SQL NULL column gives null, not an empty string.
		if(clob==null) return null;

		Reader r=clob.getCharacterStream();
        if(r==null)
        {
            LOG.warn("Odd... CLOB is not null but the stream is!");
            return null;
        }

		// 8000 is only the initial capacity. Longer CLOB values grow the builder.
		StringBuilder sb=new StringBuilder(8000);
		try
		{
			int ch;
			while((ch=r.read()) !=-1) sb.append((char)ch);
		}
		catch(IOException e)
		{
			throw new RuntimeException("Failed to read CLOB chars due to: " + e.toString());
		}
		finally
		{
			try
			{
				r.close();
			}
			catch(IOException e)
			{
				// ignored: the characters have been read or the read failure is thrown
			}
		}

		return sb.toString();
	}

	/**
	 * frees temp clob without throwing exception.
	 * @param clob
	 */
	public static void freeTemporary(CLOB clob)
	{
		// Null is accepted so cleanup code can call this unconditionally. Free failures are logged
		// and never thrown.
		if(clob==null) return;
		try
		{
			clob.freeTemporary();
		}
		catch (SQLException e)
		{
			LOG.error("Failed to free temp CLOB", e);
		}
	}

	/**
	 * Sets CLOB value. It is callers responsibility to free the clob.
	 * @param stmt
	 * @param pos
	 * @param s charater data value
	 * @return the temporary CLOB
	 * @throws SQLException
	 */
	public static CLOB setClob(PreparedStatement stmt, int pos, String s)
		throws SQLException
	{
    		Assert.notNull(stmt);
    		// Empty or blank strings are rejected, so a NULL value has to be bound by the caller
    		// some other way.
    		Assert.hasText(s);
		// cached temporary CLOB with session duration
		CLOB clob=
			CLOB.createTemporary(nativeConn(stmt.getConnection()), true, CLOB.DURATION_SESSION);
		// The locator is bound first and its content written afterwards. Writing must finish
		// before the statement executes.
		stmt.setClob(pos, clob);
		BufferedWriter w=new BufferedWriter(clob.setCharacterStream(1L));
		try
		{
			w.write(s);
			// close() flushes the BufferedWriter into the CLOB. Without it, buffered characters
			// would never reach the LOB. On success the caller owns the returned CLOB and must
			// free it.
			w.close();
			return clob;
		}
		catch(IOException e)
		{
			// On a write failure the CLOB is freed here, because the caller never receives it.
			freeTemporary(clob);
			throw new SQLException("Failed to write into CLOB", e);
		}
	}

	/**
	 * Sets an array value.
	 * @param stmt
	 * @param pos
	 * @param arr values
	 * @param type type of the values
	 * @throws SQLException
	 */
	public void setArray(PreparedStatement stmt, int pos, Object[] arr, String type)
		throws SQLException
	{
		// A null or empty array binds a typed SQL NULL, not an empty collection.
		if(arr!=null && arr.length>0)
			stmt.setArray(pos, createArray(stmt.getConnection(), type, arr));
		else
			stmt.setNull(pos, Types.ARRAY, type);
	}

    /**
     * Sets an array based on the numeric list type.
     * @param stmt
     * @param pos
     * @param arr the long values
     * @throws SQLException
     */
	public void setArray(PreparedStatement stmt, int pos, long[] arr)
		throws SQLException
	{
		// The longs are boxed before binding. An empty array binds NULL like any other.
		setArray(stmt, pos, ObjectUtils.toObjectArray(arr), "INT_LIST");
	}

    /**
     * Sets an array based on the string list type.
     * @param stmt
     * @param pos
     * @param arr the string values
     * @throws SQLException
     */
	public void setArray(PreparedStatement stmt, int pos, String[] arr)
		throws SQLException
	{
		setArray(stmt, pos, arr, "STRING_LIST");
	}

    /**
     * Sets an array value based on the date list type.
     * @param stmt the prepared statement
     * @param pos the parameter position
     * @param arr the array of java sql dates
     * @throws SQLException
     */
	public void setArray(PreparedStatement stmt, int pos, Date[] arr)
		throws SQLException
	{
		setArray(stmt, pos, arr, "DATE_LIST");
	}

	/**
	 * Gets an array of (number, string) structs and
	 * converts it to a map of long and string.
	 */
	@SuppressWarnings("unchecked")
	public Map<Long, String> getIntStringList(CallableStatement cs, int pos) throws SQLException
	{
		// A NULL collection gives null, not an empty map.
		Array arr=cs.getArray(pos);
		if(arr==null) return null;

		// getArray() returns an array of STRUCTs, which is converted to a map here
		Object[] structs=((Object[]) arr.getArray());
		if(structs==null) return null;

		// A LinkedHashMap keeps the database order. A repeated ID keeps its first position but
		// takes the later text, for example (1,"a"),(2,"b"),(1,"c") gives {1="c", 2="b"}.
		Map<Long, String> map=new LinkedHashMap<Long, String>(structs.length);

		for(int i=0; i<structs.length; i++)
		{
			Object[] attrs=((Struct) structs[i]).getAttributes();
			Number n=(Number) attrs[0]; // first is ID
			// longValue() drops any fraction, so 3.7 becomes 3. A NULL ID becomes a null key.
			Long l=(n!=null)?new Long(n.longValue()):null;
			map.put(l, (String) attrs[1]);
		}

		return map;
	}

	/**
	 * Returns a Long given a ResultSet and the column name.
	 * Returns null if the column is null.
	 */
	public static Long getLong(ResultSet rs, String col) throws SQLException
	{
		// getLong returns 0 for SQL NULL, so wasNull() is what tells NULL from a stored 0.
		long l=rs.getLong(col);
		return rs.wasNull()? null: l;
	}

	/**
	 * Returns a Long given a ResultSet and the col parameter Index
	 * Returns null if the column is null.
	 */
	public static Long getLong(ResultSet rs, int col) throws SQLException
	{
		long l=rs.getLong(col);
		return rs.wasNull()? null: l;
	}

	/**
	 * Returns TRUE for "Y", FALSE for any other value and null if the column is null.
	 */
	public static Boolean getBoolean(ResultSet rs, String col) throws SQLException
	{
		String s = rs.getString(col);
		// The match is exact and case-sensitive: "y" or "Y " give FALSE.
		return s==null? null : ("Y".equals(s)? Boolean.TRUE: Boolean.FALSE);
	}

	/**
	 * Sets boolean as "Y"/"N"
	 */
	public static void setBooleanAsYN(PreparedStatement stmt, int i, Boolean b) throws SQLException
	{
		if(b==null) stmt.setNull(i, Types.CHAR);
		else stmt.setString(i, b?"Y":"N");
	}

	/**
	 * Sets boolean as number (1 or 0)
	 * @param stmt
	 * @param i the parameter index
	 * @param b the boolean value
	 * @throws java.sql.SQLException
	 */
	public static void setBooleanAsNumber(PreparedStatement stmt, int i, Boolean b) throws SQLException
	{
		if(b==null) stmt.setNull(i, Types.NUMERIC);
		else stmt.setInt(i, b?1:0);
	}

	/**
	 * Sets number
	 * @param stmt
	 * @param i
	 * @param num
	 * @throws SQLException
	 */
	public static void setNumericValue(PreparedStatement stmt, int i, Number num) throws SQLException
	{
		if(num==null) stmt.setNull(i, Types.NUMERIC);
		else stmt.setLong(i, num.longValue());
	}

    /**
     * Sets the SQL date.
     * @param stmt the statement
     * @param i the position index
     * @param date the value
     * @throws SQLException on failure
     */
	public static void setDate(PreparedStatement stmt, int i, Date date) throws SQLException
	{
		if(date==null) stmt.setNull(i, Types.DATE);
		else stmt.setDate(i, date);
	}

    /**
     * Set date from util datetime.
     * @param stmt the prepared statement
     * @param i the position
     * @param date a {@link java.util.Date} instance
     * @throws SQLException on failure
     */
	public static void setDate(PreparedStatement stmt, int i, java.util.Date date) throws SQLException
	{
		if(date==null) stmt.setNull(i, Types.DATE);
		else stmt.setDate(i, new Date(date.getTime()));
	}
		
	/**
	 * Sets java {@link Enum} value
	 * @param stmt
	 * @param i
	 * @param en
	 * @throws SQLException
	 */
	public static void setEnum(PreparedStatement stmt, int i, Enum en) throws SQLException
	{
		if(en==null) stmt.setNull(i, Types.VARCHAR);
		else stmt.setString(i, en.name());
	}	

	/**
	 * Sets jakarta {@link org.apache.commons.lang.enums.Enum} value.
	 * @param stmt
	 * @param i
	 * @param en
	 * @throws SQLException
	 */
	public static void setEnum(PreparedStatement stmt, int i, org.apache.commons.lang.enums.Enum en) throws SQLException
	{
		if(en==null) stmt.setNull(i, Types.VARCHAR);
		else stmt.setString(i, en.getName());
	}	

	/**
	 * See {@link #setEnum(java.sql.PreparedStatement, int, com.brarolix.mt.commons.vo.EnumWithDesc, boolean) }
	 */
	public static void setEnum(PreparedStatement stmt, int i, EnumWithDesc en) throws SQLException
	{
		setEnum(stmt, i, en, true);
	}	

	/**
	 * Sets {@link EnumWithDesc} instance by name or description
	 * @param stmt
	 * @param i
	 * @param en
	 * @param name whether to set by name or description
	 * @throws SQLException
	 */
	public static void setEnum(PreparedStatement stmt, int i, EnumWithDesc en, boolean name) throws SQLException
	{
		if(en==null) stmt.setNull(i, Types.VARCHAR);
		else stmt.setString(i, name?en.getName():en.getDesc());
	}	

	/**
	 * gets java {@link Enum} value from {@link java.sql.ResultSet}. Returns <b><i>null</i></b> if name is null.
	 * @param rs ResultSet
	 * @param colName column name
	 * @param enumType enum class
	 * @return Enum instance, or <b><i>null</i></b>
	 * @throws SQLException
	 */
	public static <T extends Enum<T>> T getEnum(ResultSet rs, String colName, Class<T> enumType) throws SQLException
	{
		return EnumHelper.getEnum(rs.getString(colName), enumType);
	}



	/**
	 * converts {@link Namespace} to a long
	 * @param namespace could be <b><i>null</i></b>
	 * @param forRetrieval whether the operation is a retrieval operation or not
	 * @return the namespace in long form
	 */
	public static Long toLong(Namespace namespace, boolean forRetrieval)
	{
		// A null namespace is handled as NONE. ALL maps to -1 and is only allowed for retrieval;
		// otherwise Assert throws IllegalArgumentException. NONE maps to null, which
		// setNumericValue binds as SQL NULL. Every other type uses the course id.
		Namespace.NamespaceTypeEnum type=(namespace==null)? Namespace.NamespaceTypeEnum.NONE: namespace.getType();
		Long value;
		switch(type)
		{
			case ALL: // NA for insert/update
				Assert.isTrue(forRetrieval, "NamespaceTypeEnum.ALL is not a valid namespace in insert/update operation");
				value=-1L;
				break;
			case NONE:
				value=null;
				break;
			default:
				value=namespace.getCourseId();
		}

		return value;

	}	

	/**
	 * Sets {@link Namespace} to a long value. See {@link #toLong}
	 * @param stmt
	 * @param i
	 * @param namespace
	 * @param retrieve whether the operation is a retrieval operation or not
	 * @throws SQLException
	 */
	public static void setNamespace(PreparedStatement stmt, int i, Namespace namespace, boolean retrieve) throws SQLException
	{
		setNumericValue(stmt, i, toLong(namespace, retrieve));
	}	

	/**
	 * retrieve {@link Namespace} from a long
	 * @param rs ResultSet
	 * @param colName column name
	 * @return map to {@link Namespace}
	 * @throws SQLException
	 */
	public static Namespace getNamespace(ResultSet rs, String colName) throws SQLException
	{
		Long ns=rs.getLong(colName);
		// wasNull() is checked because a NULL column reads as 0 from getLong.
		return rs.wasNull()? Namespace.NONE: new Namespace(ns);
	}	

	public static Date toSQLDate(LocalDate localDate)
	{
		// Midnight is taken in the JVM default time zone, so the stored instant depends on that
		// zone.
		return (localDate==null)
			? null
			: new Date(localDate.toDateTimeAtStartOfDay().getMillis());
	}

	public static LocalDate toLocalDate(Date date)
	{
		// The millis are interpreted in the JVM default time zone, mirroring toSQLDate.
		return (date==null)
			? null
			: new LocalDate(date.getTime());
	}

	/*
	 * the following are here for non-nullable columns
	 */

	public static LocalDateTime toLocalDateTime(long millis)
	{
		// This variant reads the millis as UTC, unlike the Timestamp variant, which uses the
		// default zone. The same instant can therefore give different fields.
		return new LocalDateTime(millis, DateTimeZone.UTC);	
	}
	

	/**
	 * converts {@link java.sql.Timestamp} to a {@link LocalDateTime}.
	 * @param ts Timestamp
	 * @return LocalDateTime or null if the timestamp is null
	 */
	public static LocalDateTime toLocalDateTime(Timestamp ts)
	{
		return (ts==null)? null: new LocalDateTime(ts.getTime());	
	}

	/**
	 * converts <i>millis</i> from epoch-start to a LocalDateTime in UTC.
	 * @param millis epoch-start millis
	 * @return LocalDateTime or <code>null</code> of the millis is null
	 */
	public static LocalDateTime toLocalDateTime(Long millis)
	{
		return (millis==null)? null: new LocalDateTime(millis, DateTimeZone.UTC);
	}

	public static String toString(LocalDateTime dateTime)
	{
		return (dateTime==null)
			? null
			: DATE_TIME_FORMATTER.print(dateTime);
	}

	/**
	 * parses a string in the {@link #DATE_TIME_FORMATTER} format
	 * @param s the string; null or empty yields null
	 */
	public static LocalDateTime toLocalDateTime(String s)
	{
		// Null or empty gives null. Any other text must match the full pattern with milliseconds,
		// or Joda throws IllegalArgumentException.
		return (StringUtils.isEmpty(s))
			? null
			: DATE_TIME_FORMATTER.parseLocalDateTime(s);
	}

	public static void setLocalDate(PreparedStatement stmt, int i, LocalDate localDate) throws SQLException
	{
		if(localDate!=null)
			stmt.setDate(i, toSQLDate(localDate));
		else
			stmt.setNull(i, Types.DATE);			
	}

	/**
	 * retieve mapped {@link org.joda.time.LocalDate} instance
	 * @param rs ResultSet
	 * @param colName column name
	 * @return a {@link LocalDate} computed using the database date
	 * @throws SQLException
	 */
	public static LocalDate getLocalDate(ResultSet rs, String colName) throws SQLException
	{
		return toLocalDate(rs.getDate(colName));
	}	

	public static LocalDateTime getLocalDateTimeFromLong(ResultSet rs, String colName) throws SQLException
	{
		long millis=rs.getLong(colName);
		// wasNull() separates SQL NULL from an epoch value of 0.
		return rs.wasNull()? null : toLocalDateTime(millis);
	}

	public static LocalDateTime getLocalDateTimeFromLong(ResultSet rs, int colPos) throws SQLException
	{
		long millis=rs.getLong(colPos);
		return rs.wasNull()? null : toLocalDateTime(millis);
	}

	/**
	 * Gets the DB host using Oracle-specific SQL.
	 */
	public static String getDBHost(Connection conn) throws SQLException
	{
		LOG.debug("Getting DB Host...");
		CallableStatement cs=null;
		try
		{
			// Position 1 is the function's return value; positions 2 and 3 are its arguments.
			cs=conn.prepareCall("{? = call SYS_CONTEXT(?,?)}");
			cs.registerOutParameter(1, Types.VARCHAR);
			cs.setString(2, "USERENV");
			cs.setString(3, "SERVER_HOST");
			cs.execute();
			return cs.getString(1);
		}
		finally
		{
			// closeStatement accepts null, which covers the case where prepareCall itself threw.
			JdbcUtils.closeStatement(cs);
		}
	}

	public static String getDBHostHandleEx(Connection conn)
	{
		try
		{
			// Failures are logged and turned into a null return, so callers must handle null.
			return getDBHost(conn);
		}
		catch(SQLException e)
		{
			LOG.error("Failed to retrieve DB host", e);
		}

		return null;
	}

	/**
	 * Obtains connection info from the database.
	 */
	public static ConnectionInfo getConnectionInfo(Connection conn) throws SQLException
	{
		LOG.debug("Obtaining connection info...");
		final int argsCnt=3;
		CallableStatement cs=conn.prepareCall(
			SimpleCallableStatementCreator.createCallString(
                "TRACE.GET_CONNECTION_INFO", 
				false, 
                argsCnt));

		try
		{
			// All three outputs are read as strings and passed to ConnectionInfo in positions 1 to 3.
			for(int i=1; i<=argsCnt; i++) cs.registerOutParameter(i, Types.VARCHAR);
			cs.execute();
			return new ConnectionInfo(cs.getString(1), cs.getString(2), cs.getString(3));
		}
		finally
		{
			JdbcUtils.closeStatement(cs);
		}
	}

	public static ConnectionInfo getConnectionInfoHandleEx(Connection conn)
	{
		try
		{
			return getConnectionInfo(conn);
		}
		catch(SQLException e)
		{
			LOG.error("Failed to retrieve connection info", e);

		}

		return null;
	}

	public static void refreshOracleSession(Connection conn, String appServerId) throws SQLException
	{
		LOG.debug("Refreshing oracle session...");
		CallableStatement cs=null;
		try
		{
			cs=conn.prepareCall("{call TRACE.CLEAR_SESSION_INFO(?)}");
			cs.setString(1, appServerId);
			cs.execute();
		}
		finally
		{
			JdbcUtils.closeStatement(cs);
		}
	}

	public static void resetClientIdentifier(Connection conn) throws SQLException
	{
		LOG.debug("Resetting V$SESSION.CLIENT_IDENTIFIER");
		CallableStatement cs=null;
		try
		{
			// This clears the identifier of the database session behind conn only.
			cs=conn.prepareCall("{call DBMS_SESSION.CLEAR_IDENTIFIER}");
			cs.execute();
		}
		finally
		{
			JdbcUtils.closeStatement(cs);
		}
	}

}
