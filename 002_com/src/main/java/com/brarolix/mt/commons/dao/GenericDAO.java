package com.brarolix.mt.commons.dao;

import com.brarolix.mt.commons.db.OracleHelper;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.nativejdbc.NativeJdbcExtractor;

/**
 * Provides DB access methods encapsulating the Spring's jdbcTemplate. Using this DAO makes the code cleaner and shorter compared to using
 * Spring's JdbcTemplate
 * directly. For an usage example, check out ContentPatientMappingDAOImpl .
 * 
 */
public interface GenericDAO {
	/**
	 * Calls a stored procedure. 
	 * 
	 * @param procName name of the stored procedure to call. Use Oracle package prefix if required.
	 * @param params parameters. In case you use cursors for Java->DB communication, use {@link InputParam#CURSOR}.
	 * @return List of objects or, if there is only one cursor, a list of one element.    
	 */
	List<?> callProc(String procName, Object... params);
	
	/**
	 * Calls a stored function.
	 * 
	 * @param extractor value extractor of the function result. If this stored function returns a value, use <b>ValueRowMapper</b>; for other 
	 * types of objects, you have to provide custom implementation of <b>RowMapper</b> (see MultiOrgProjectDAOImpl for an usage example).
	 * If this stored function call returns a cursor, use _top_ constructor of {@link DAOHelper.FuncValExtractor}; in this case the parameter type must be List
	 * and the return type - a List of the same size containing only one element.
	 * @param funcName name of the stored function to call
	 * @param params parameters
	 * @return the extracted function result
	 */
	<T> T callFunc(DAOHelper.FuncValExtractor<? extends T> extractor, String funcName, Object... params);

	<E extends ErrorCodeAwareException> List<?> callProcEx(Class<E> exClass, String procName, Object...params) throws E;

	<E extends ErrorCodeAwareException, T> T callFuncEx(Class<E> exClass, DAOHelper.FuncValExtractor<? extends T> extractor, String funcName, Object... params)
			throws E;
	
	/**
	 * The template that the call methods wrap, for statements they do not cover.
	 */
	JdbcTemplate getJdbcTemplate();
	
	/**
	 * Reaches vendor connection and statement objects beneath pool wrappers, which Oracle-specific
	 * types need.
	 */
	NativeJdbcExtractor getNativeJdbcExtractor();
	
	/**
	 * Oracle-specific binding helper behind this DAO.
	 */
	OracleHelper getOracleHelper();
}
