package com.brarolix.mt.commons.dao;

import org.springframework.jdbc.support.nativejdbc.NativeJdbcExtractorAdapter;

/**
 * Used where no container-specific extractor applies: every JDBC object is returned as given.
 */
public class NoOpNativeJdbcExtractor extends NativeJdbcExtractorAdapter {
}
