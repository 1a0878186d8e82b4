package com.brarolix.mt.commons.db;

import com.brarolix.mt.commons.dao.DAOHelper;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Provides static utility methods useful for PL/SQL debugging
 *
 */
public class PLSQLDebug
{
	private static final Log LOG=LogFactory.getLog(PLSQLDebug.class);

	/**
	 * See {@link TRACE#enable};
	 * iff {@link TRACE#write} calls follow, the trace will be displayed.
     *
	 * @param jdbcTemplate
	 */
	public static void traceEnable(JdbcOperations jdbcTemplate)
	{
		LOG.debug("Enabling PL/SQL output");
		jdbcTemplate.execute("{call TRACE.ENABLE}", DAOHelper.VOID_CALLABLE_STATEMENT_CALLBACK);
	}

	/**
	 * See {@link TRACE#disable}
	 * @param jdbcTemplate
	 */
	public static void traceDisable(JdbcOperations jdbcTemplate)
	{
		LOG.debug("Disabling PL/SQL output");
		jdbcTemplate.execute("{call TRACE.DISABLE}", DAOHelper.VOID_CALLABLE_STATEMENT_CALLBACK);
	}

	/**
	 * See {@link DBMS_OUTPUT#enable}
	 * @param jdbcTemplate
	 */
	public static void serverOutputEnable(JdbcOperations jdbcTemplate)
	{
		LOG.debug("Enabling PL/SQL output");
		// The argument is the session's output buffer limit in bytes.
		jdbcTemplate.execute("{call DBMS_OUTPUT.ENABLE(1000000)}", DAOHelper.VOID_CALLABLE_STATEMENT_CALLBACK);
	}

	/**
	 * See {@link DBMS_OUTPUT#disable}
	 * @param jdbcTemplate
	 */
	public static void serverOutputDisable(JdbcOperations jdbcTemplate)
	{
		LOG.debug("Disabling PL/SQL output");
		jdbcTemplate.execute("{call DBMS_OUTPUT.DISABLE}", DAOHelper.VOID_CALLABLE_STATEMENT_CALLBACK);		
	}

	/**
	 * Captures PL/SQL output available as a result of
	 * calling {@link DBMS_OUTPUT#PUT}, 
	 * {@link DBMS_OUTPUT#PUT_LINE} or {@link TRACE#write} 
	 * prior to this call; 
	 * essentionally, it performs {@link DBMS_OUTPUT#GET_LINE}
	 * repeatedly until a non-zero status is returned.
	 * If output was not enabled using {@link DBMS_OUTPUT#ENABLE}
	 * or {@link TRACE#ENABLE}, the call yieds no output.
	 * @return possibly empty PL/SQL output
	 * @throws SQLException
	 */
	public static List<String> capturePLSQLOutput(Connection conn) throws SQLException
	{
		LOG.debug("Capturing PL/SQL output");
		// DBMS_OUTPUT buffers per session, so conn must be the session that produced the output.
		CallableStatement getLine=conn.prepareCall("{call DBMS_OUTPUT.GET_LINE(?,?)}");
		try
		{
			getLine.registerOutParameter(1, Types.VARCHAR); // line
			getLine.registerOutParameter(2, Types.NUMERIC); // status
			List<String> lines=new ArrayList<String>();
			// Status 0 means a line was returned; any other status ends the loop. Lines read here are
			// consumed, so a later call returns only newer output.
			for(int status=0;;)
			{
				getLine.execute();
				status=getLine.getInt(2);
				if(status!=0) break; // no more lines
				lines.add(getLine.getString(1));
			}

			return lines;
		}
		finally
		{
			JdbcUtils.closeStatement(getLine);
		}
	}

	private PLSQLDebug()
	{
	}

}
