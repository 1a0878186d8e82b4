package com.brarolix.mt.commons.dao;

import java.sql.SQLException;

/**
 * A user-defined PL/SQL error (raise_application_error, codes of 20000 and above). The SQLException
 * is kept as the cause, so its error code can be mapped to an {@link ErrorCodeAwareException}.
 */
public class CustomDBError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CustomDBError(final SQLException cause) {
		super(cause.getMessage(), cause);
	}

	public int getErrorCode() {
		return ((SQLException) getCause()).getErrorCode();
	}
}
