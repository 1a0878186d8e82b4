package com.brarolix.mt.commons.dao;

import com.brarolix.mt.commons.db.OracleHelper;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.Assert;

/**
 * A custom adapter to insert lists (arrays) of structures of custom types. There are three steps to support that feature :
 * <ol>
 * 	<li>create an {@link Null} instance with the corresponding _LIST type and pass it to the constructor.</li>
 * 	<li>implement {@link #convert(Object, Object[])} to populate the <i>struct</i> array with the attributes of the _PAIR type in the same order.</li>
 * 	<li>Call {@link #setArg(PreparedStatement, int, OracleHelper)} to bind the values at the desired parameter position.</li>
 * </ol>
 * @param <T>: the type the array is specialised for.
 * 
 */
public abstract class StructArrayProxy<T> {

	public final Null nul;
	public final String structType;
	
	private final Collection<T> list;

	/**
	 * Convert an array element to its Oracle struct equivalent. This method is called by {@link #setArg(PreparedStatement, int, OracleHelper)}
	 * in order to complete the users input. Notice that it is called once per element in the list on each call to setArg.
	 * @param e: The element in the user array. You can assume that e is never null.
	 * @param struct: the newly allocated array which wraps the structure to set up. The structure type is <b>not</b> set explicitly:
	 * you can just focus on setting the value of the fields of the struct.
	 */
	protected abstract void convert(T e, Object[] struct);
	
	/**
	 * @param nul The {@link Null} instance whose type code should be ARRAY and whose type name should end with _LIST. Must not be null.
	 * @param list The list to be part of the call.
	 */
	public StructArrayProxy(final Null nul, final Collection<T> list) {
		Assert.notNull(nul);
		Assert.isTrue(nul.type == Types.ARRAY && nul.oracleTypeName.endsWith("_LIST"), "Invalid Null instance");
		this.nul = nul;
		// For example, "ADDR_LIST" gives "ADDR_PAIR". indexOf uses the first "_LIST", so
		// "A_LIST_LIST" gives "A_PAIR".
		this.structType = nul.oracleTypeName.substring(0, nul.oracleTypeName.indexOf("_LIST")) + "_PAIR";
		// The collection is kept as given. It is read on every setArg call, not at construction.
		this.list = list;
	}

	/**
	 * @param nul The {@link Null} instance whose type code should be ARRAY and whose type name should end with _LIST. Must not be null.
	 * @param array The array to be part of the call.
	 */
	public StructArrayProxy(final Null nul, final T[] array) {
		// A null array stays null, and setArg binds it as a typed SQL NULL.
		this(nul, array==null ? null : Arrays.asList(array));
	}
	
	public void setArg(final PreparedStatement cs, final int pos, final OracleHelper oracleHelper) throws SQLException {
		// Both null and empty lists are bound as a typed NULL of the _LIST type, never as an empty
		// array.
		if (list!=null && !list.isEmpty()) {
			final Object[][] arr = new Object[list.size()][];
			int i=0;
			for (T element : list) {
				// A single null element fails the whole call before anything is bound.
				Assert.notNull(element, "Cannot convert null to a struct");
				// Each struct has exactly two slots, so convert must fill indices 0 and 1 in the
				// _PAIR attribute order.
				Object[] struct = new Object[2];
				convert(element, struct);
				arr[i++] = struct;
			}
			cs.setArray(pos, oracleHelper.createStructArray(cs.getConnection(),nul.oracleTypeName, structType, arr));			
		} else {
			cs.setNull(pos, Types.ARRAY, nul.oracleTypeName);
		}
	}

}
