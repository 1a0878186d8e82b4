package com.brarolix.mt.commons.dao;

/**
 * Any object which can be converted to value which can be passed as DB parameter can implement this interface.
 * This object may be passed directly to stored procedure/function.
 * Supports chained conversions e.g. A->B->C->..-> java platform -> JDBC
 */
public interface DBAware {

    /**
     * Converts this object to a value that can be passed as a DB parameter.
     *
     * @return value to pass to the database
     */
    Object toDB();

}
