package com.brarolix.mt.commons.dao;

import com.brarolix.mt.commons.vo.Namespace;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.enums.ValuedEnum;
import org.joda.time.LocalDate;

/**
 * <p/>
 * Used to help passing nulls to stored procedures and functions: they must be typed, otherwise Oracle
 * doesn't know which procedure to call.
 * <p/>
 * Each enumeration member corresponds to the specified JDBC data type, so that after you pass it to Oracle and
 * it converts it to a value of that JDBC type that can be matched to an appropriate procedure.
 *
 * @see {@link DAOHelper#prepareParams(Object[])}, {@link OracleHelper#setParameters(CallableStatement, Object[])}
 * 
 */
public enum Null {
	/**
	 * Each constant carries the JDBC type Oracle binds the null as; list constants also carry the
	 * Oracle collection type name that ARRAY binding requires.
	 */
	NUMBER(java.sql.Types.NUMERIC),
	STRING(java.sql.Types.VARCHAR),
	DATE(java.sql.Types.DATE),
	TIMESTAMP(java.sql.Types.TIMESTAMP),
	INT_LIST(java.sql.Types.ARRAY, "INT_LIST"),
	STRING_LIST(java.sql.Types.ARRAY, "STRING_LIST"),
	DATE_LIST(java.sql.Types.ARRAY, "DATE_LIST"),
	NAME_VALUE_LIST(java.sql.Types.ARRAY, "NAME_VALUE_LIST"),
	INT_STRING_LIST(java.sql.Types.ARRAY, "INT_STRING_LIST"),
	DATE_VALUE_LIST(java.sql.Types.ARRAY, "DATE_VALUE_LIST"),
	;

	public final int type;
	public final String oracleTypeName;

	private Null(int type) {
		this(type, null);
	}

	private Null(int type, String oracleTypeName) {
		this.type = type;
		this.oracleTypeName = oracleTypeName;
	}

	/**
	 * Returns the object if it's not null, otherwise a type instance of the same JDBC type so that
	 * the DB engine can properly figure out what procedure to call.
	 *
	 * @param n
	 * @see #NUMBER
	 */
	public static Object NVL(Number n) { return n == null ? NUMBER : n; }

	/**
	 * @param b
	 * @return
	 * @see #stringNVL(Boolean)
	 */
	public static Object NVL(Boolean b) { return b == null ? NUMBER : b ; }

	/**
	 * Passes a Boolean as "Y"/"N", or a typed string null.
	 * @param b
	 * @return
	 * @see #NVL(Boolean)
	 */
	public static Object stringNVL(Boolean b) { return b == null ? STRING : (b ? "Y" : "N"); }
	/**
	 * Every NVL returns the value or a typed Null constant, never a bare null.
	 */
	public static Object NVL(String s) { return s == null ? STRING : s; }
	public static Object NVL(LocalDate date) { return date == null ? DATE : date; }
	/**
	 * asLocalDate drops the time of day; otherwise a Timestamp keeps milliseconds.
	 */
	public static Object NVL(Date date, boolean asLocalDate) {
		return date == null ? DATE : (asLocalDate ? LocalDate.fromDateFields(date) : new Timestamp(date.getTime()));
	}
	/**
	 * Empty arrays are sent as typed nulls, same as null arrays.
	 */
	public static Object NVL(long[] arr) { return ArrayUtils.isEmpty(arr) ? INT_LIST : arr; }
	public static Object NVL(String[] arr) { return ArrayUtils.isEmpty(arr) ? STRING_LIST : arr; }
	/**
	 * Empty or null collections return nul for any type; otherwise only STRING_LIST and INT_LIST
	 * convert, INT_LIST needs Long elements, and a null element makes toPrimitive throw.
	 */
	public static Object NVL(Collection coll, Null nul) {
		if (CollectionUtils.isEmpty(coll))
			return nul;

		switch (nul) {
			case STRING_LIST:
				return coll.toArray(new String[coll.size()]);

			case INT_LIST:
				return ArrayUtils.toPrimitive((Long[]) coll.toArray(new Long[coll.size()]));
		}

		throw new IllegalArgumentException("Don't know how to handle collections of type " + nul);
	}
	/**
	 * e.g. [3L, 7L] becomes long[]{3, 7}.
	 */
	public static Object NVL(Collection<Long> coll) {
		return CollectionUtils.isEmpty(coll) ? INT_LIST :
				ArrayUtils.toPrimitive(coll.toArray(new Long[coll.size()]));
	}
	public static Object NVL(Namespace ns) {
		// Only course-ID namespaces pass a value; any other namespace is a typed numeric null.
		return ns == null || ns.getType() != Namespace.NamespaceTypeEnum.COURSE_ID ? NUMBER : ns.getCourseId();
	}
	/**
	 * The constant name is passed, not toString().
	 */
	public static Object NVL(Enum enu) {
		return enu == null ? STRING : enu.name();
	}
	public static Object NVL(org.apache.commons.lang.enums.Enum enu) {
		return enu == null ? STRING : enu.getName();
	}
	public static Object NVL(ValuedEnum enu) {
		return enu == null ? NUMBER : enu.getValue();
	}
}
