package com.brarolix.mt.commons.dao;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.springframework.dao.DataAccessException;

/**
 * The default index 1 matches the "? = " placeholder that createCallString puts first for
 * functions.
 */
public abstract class StringReturningFunctionCall extends DAOHelper.CallableStatementCallbackBase<String> {
	
	private final int index;
	
	public StringReturningFunctionCall() {
		this(1);
	}
	
	public StringReturningFunctionCall(final int index) {
		this.index = index;
	}
	
	/**
	 * Bind the IN parameters. The VARCHAR out parameter at the configured index is registered
	 * and read back automatically: there's no need to register it or retrieve its value.
	 * @param cs The CallableStatement to which parameters can be set up
	 * @throws SQLException
	 */	
	protected abstract void setParameters(CallableStatement cs) throws SQLException;

	@Override
	public String doInCallableStatement(final CallableStatement cs) throws SQLException, DataAccessException {
		// Registered before setParameters and execute, so subclasses only bind IN parameters.
		cs.registerOutParameter(index, Types.VARCHAR);
		setParameters(cs);	
		execute(cs);
		return cs.getString(index);
	}
	
}
