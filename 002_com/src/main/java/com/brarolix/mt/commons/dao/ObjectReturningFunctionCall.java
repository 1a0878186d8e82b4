/*
 * Maps the single row of a cursor returned by a stored function, using the given RowMapper.
 */
package com.brarolix.mt.commons.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.Assert;

/**
 * Maps at most one row of the returned cursor; more than one row is an error.
 * 
 * 
 */
public abstract class ObjectReturningFunctionCall<T> extends CursorReturningFunctionCall<T> {
	private final RowMapper<T> rowMapper;

	public ObjectReturningFunctionCall(RowMapper<T> rowMapper) {
		Assert.notNull(rowMapper, "RowMapper cannot be null.");
		this.rowMapper = rowMapper;
	}

	@Override
	protected final T processResultSet(ResultSet rs) throws SQLException {
		T object = null;
		// No row yields null. A second row throws IncorrectResultSizeDataAccessException with
		// expected size 1, after the first row has already been mapped.
		if (rs.next()) {
			object = rowMapper.mapRow(rs, 0);
			if (rs.next())
				throw new IncorrectResultSizeDataAccessException(1);
		}
		return object;
	}
}
