package com.brarolix.mt.commons.dao;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.jdbc.core.CallableStatementCreator;
import org.springframework.jdbc.core.SqlProvider;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.Assert;

/**
 * Abstract class which implements to provide SQL through an explicitly defined String
 *
 */
public abstract class SimpleCallableStatementCreator implements CallableStatementCreator, SqlProvider {
	
	private String call;

	/**
	 * Generates a call string of the form {[? = ]call name[(?,...)]}
	 * @param calleeName The name of the procedure or function to call. Must have text.
	 * @param isFunc Whether the callee is a function, i.e. whether a return value placeholder is prepended.
	 * @param paramCnt The number of parameters
	 * @return The corresponding call String.
	 */
	public static String createCallString(String calleeName, boolean isFunc, int paramCnt) {
		// For example, ("pkg.f", true, 2) gives "{? = call pkg.f(?,?)}". With paramCnt 0 there are
		// no parentheses at all: ("p", false, 0) gives "{call p}".
		Assert.hasText(calleeName);
		Assert.isTrue(paramCnt >= 0);
		final StringBuilder sb = new StringBuilder(50);
		sb.append('{');
		if (isFunc) {
			sb.append("? = ");
		}
		sb.append("call ").append(calleeName);
		if (paramCnt>0) {
			sb.append('(');
			for (int i=0; i<paramCnt; i++) {
				sb.append("?,");
			}
			// Reached only when paramCnt > 0, so the last character is always the trailing comma,
			// and it becomes the closing parenthesis.
			sb.setCharAt(sb.length()-1, ')');
		}
		return sb.append('}').toString();
	}

	/**
	 * @param callSql The SQL to return. Must have text.
	 */
	public SimpleCallableStatementCreator(final String callSql) {
		call = callSql;
		Assert.hasText(callSql, "callSql must have some text");
	}
	
	/**
	 * Convenience constructor which calls 'createCallString' to determine the SQL call String to use.
	 * @param isFunc Whether the callee is a function, i.e. whether a return value placeholder is prepended.
	 * @param paramCnt The number of parameters
	 */
	public SimpleCallableStatementCreator(final String calleeName, final boolean isFunc, final int paramCnt) {
		// Validation of calleeName and paramCnt happens inside createCallString.
		this.call = SimpleCallableStatementCreator.createCallString(calleeName, isFunc, paramCnt);
	}

	public CallableStatement createCallableStatement(final Connection con) throws SQLException {
		// The statement is bound but not executed. setParameters sees it straight after
		// prepareCall.
		final CallableStatement cs = con.prepareCall(call);
		try {
			setParameters(cs);
		} catch (SQLException | RuntimeException e) {
			// the caller never gets the statement, so it is closed here
			JdbcUtils.closeStatement(cs);
			throw e;
		}
		return cs;
	}
	
	/**
	 * Bind the call's IN parameters.
	 * @param cs The CallableStatement to finish binding.
	 * @throws SQLException Any SQLException that occurred.
	 */
	protected abstract void setParameters(CallableStatement cs) throws SQLException;

	/**
	 * Returns the exact call string prepared, so Spring can quote it in logs and translated
	 * exceptions.
	 */
	public String getSql() {
		return call;
	}

}
