package com.brarolix.mt.commons.dao;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Use this class to call stored functions that return a cursor -- ? = fname(...).
 * Subclass and implement {@link #setParameters(CallableStatement)} for the IN parameters (from
 * index 2) and {@link #processResultSet(ResultSet)} for the rows; the cursor is registered, read
 * and closed for you.
 *
 * @param <T> The type the call returns
 */
public abstract class CursorReturningFunctionCall<T> extends DAOHelper.CallableStatementCallbackBase<T> {

	protected abstract void setParameters(CallableStatement cs) throws SQLException;

	/**
	 * Do whatever with the returned cursor (it is closed afterwards).
	 */
	protected abstract T processResultSet(ResultSet rs) throws SQLException;

	@Override
	public T doInCallableStatement(final CallableStatement cs) throws SQLException, DataAccessException {
		cs.registerOutParameter(1, OracleTypes.CURSOR);
		setParameters(cs);
		execute(cs);
		ResultSet rs = null;
		try {
			rs = (ResultSet) cs.getObject(1);
			return processResultSet(rs);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
	}
}
