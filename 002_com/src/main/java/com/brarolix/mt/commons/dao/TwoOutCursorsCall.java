package com.brarolix.mt.commons.dao;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleTypes;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.Assert;

/**
 * A class which eases the process of calling a stored procedure with two refcursors as out parameters.
 * <ul>
 * 	<li>Register the parameters to be bound in {@link #setParameters(CallableStatement)} as usually</li>
 * 	<li>Process the result within {@link #processResultSet(ResultSet, ResultSet)}</li>
 * </ul>
 *
 * @param <T> The type the call returns
 */
public abstract class TwoOutCursorsCall<T> extends DAOHelper.CallableStatementCallbackBase<T> {
	
	/**
	 * The position of the first out parameter. Out parameters are expected at outPos and outPos+1
	 * and are registered automatically: you should not set the out params yourself.
	 */
	private int outPos;

	/**
	 * @param outPos The position of the first out parameter; the second one is at outPos+1. Must be positive.
	 */
	public TwoOutCursorsCall(final int outPos) {
		// JDBC parameter positions start at 1, so outPos must be at least 1. outPos+1 must also be
		// a real placeholder.
		Assert.isTrue(outPos>0);
		this.outPos = outPos;
	}

	/**
	 * this constructor makes the assumption that the out parameters are bound at positions 1 and 2
	 */
	public TwoOutCursorsCall() {
		this(1);
	}

	/**
	 * Set the IN parameters of the callable statement.
	 * Please be aware that the out parameters are registered for you.
	 * @param cs the callable statement
	 * @throws SQLException: Any SQLException that occurred.
	 */
	protected abstract void setParameters(CallableStatement cs) throws SQLException;

	/**
	 * Do whatever with the two result sets (TwoOutCursorsCall will make sure they're closed later on).
	 * @param rs1 the first cursor out parameter
	 * @param rs2 the second cursor out parameter
	 * @return the result of the call
	 * @throws SQLException: Any SQLException that occurred.
	 */
	protected abstract T processResultSet(ResultSet rs1, ResultSet rs2) throws SQLException;

	/**
	 * Optional operation that is called once the stored procedure has been executed.
	 * @param cs the callable statement
	 * @throws SQLException: Any SQLException that occurred.
	 */
	protected void afterExecute(CallableStatement cs) throws SQLException {
	}
	
	@Override
	public T doInCallableStatement(final CallableStatement cs) throws SQLException, DataAccessException {
		// Both out parameters are registered before setParameters and execute, so subclasses only
		// bind IN parameters.
		cs.registerOutParameter(outPos, OracleTypes.CURSOR);
		cs.registerOutParameter(outPos+1, OracleTypes.CURSOR);
		setParameters(cs);
		execute(cs);
		// Runs before the cursors are read, so subclasses can read other out parameters there.
		afterExecute(cs);
		// Declared outside the try so the finally block can close whichever cursors were obtained.
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		try {
			rs1 = (ResultSet)cs.getObject(outPos);
			rs2 = (ResultSet)cs.getObject(outPos+1);
			return processResultSet(rs1, rs2);
		} finally {
			// Runs even if processResultSet throws. Cursors that were never obtained are still
			// null here.
			JdbcUtils.closeResultSet(rs1);
			JdbcUtils.closeResultSet(rs2);
		}
	}
}
