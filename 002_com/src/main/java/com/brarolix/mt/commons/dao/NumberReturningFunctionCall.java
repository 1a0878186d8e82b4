package com.brarolix.mt.commons.dao;

import java.sql.CallableStatement;
import java.sql.SQLException;

import org.springframework.dao.DataAccessException;

/**
 * Use this class to call stored functions that return a long.
 * Subclass and implement {@link #setParameters(java.sql.CallableStatement)}
 * <p/>
 * Please use {@link DAOHelper} methods instead as they are preferred. However,
 * you may be able to use this class when you need to do more sophisticated handling
 * of inputs compared to what generic methods of {@link DAOHelper} provide.
 *
 * @see DAOHelper
 * @see DAOHelper.FuncValExtractor
 */
public abstract class NumberReturningFunctionCall extends DAOHelper.CallableStatementCallbackBase<Long> {
	private final int index;

	/**
	 * Constructs with index 1
	 */
	public NumberReturningFunctionCall() {
		this(1);//assumes that function is called using the normal way -- ? = fname(...)
	}

	/**
	 * @param index usually 1 if the function is called using the normal way -- ? = fname(...); more if more parameters provided.
	 */
	public NumberReturningFunctionCall(int index) {this.index = index;}

	protected abstract void setParameters(CallableStatement cs) throws SQLException ;

	@Override public Long doInCallableStatement(CallableStatement cs) throws SQLException, DataAccessException {
		// The result slot is registered before the subclass binds inputs, which start after index,
		// e.g. at 2 for "? = fname(?)".
		cs.registerOutParameter(index, java.sql.Types.NUMERIC);
		setParameters(cs);
		execute(cs);
		// getLong returns 0 for SQL NULL, so a null result reads as 0.
		return cs.getLong(index);
	}

}
