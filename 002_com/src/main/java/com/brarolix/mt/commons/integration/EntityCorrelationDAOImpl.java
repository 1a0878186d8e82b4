/*
 * Reads and writes correlations between CED entities and Engrade entities by calling stored
 * procedures and functions through the DAOHelper call methods. Both lookups turn each Engrade ID
 * and sync time into an EngradeIntegration through processEngCorr, which yields null when no
 * correlation exists. The list of programs integrating with Engrade is cached in an
 * ExpiringObject, so repeated calls may return a cached map instead of querying again.
 */
package com.brarolix.mt.commons.integration;

import com.brarolix.mt.commons.dao.DAOHelper;
import com.brarolix.mt.commons.dao.GenericDAO;
import com.brarolix.mt.commons.dao.OutputParam;
import com.brarolix.mt.commons.db.OracleHelper;
import com.brarolix.mt.commons.util.ExpiringObject;
import com.brarolix.mt.commons.util.Trove4JCollections;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.LocalDateTime;
import org.springframework.jdbc.support.nativejdbc.NativeJdbcExtractor;
import org.springframework.util.Assert;

public class EntityCorrelationDAOImpl extends DAOHelper implements EntityCorrelationDAO {
	private final Log LOG = LogFactory.getLog(getClass());

	@Override
	protected String getDefaultPackage() {
		return "INTEGR_API";
	}
	
	/**
	 * Copies the JDBC template, native extractor and Oracle helper from an existing DAO, so this
	 * DAO uses the same database setup.
	 */
	public EntityCorrelationDAOImpl(GenericDAO dao) {
		setJdbcTemplate(dao.getJdbcTemplate());
		setNativeJdbcExtractor(dao.getNativeJdbcExtractor());
		setOracleHelper(dao.getOracleHelper());
	}
	
	/**
	 * Final because the constructor calls it, and a subclass override would run before the
	 * subclass is initialised.
	 */
	@Override
	public final void setOracleHelper(OracleHelper oh) {
		super.setOracleHelper(oh);
	}
	
	@Override
	public final void setNativeJdbcExtractor(NativeJdbcExtractor nje) {
		super.setNativeJdbcExtractor(nje);
	}
	
	/**
	 * A null Engrade ID means there is no correlation and gives null. A non-null ID with a null
	 * lastSync fails the Assert with IllegalArgumentException.
	 */
	private EngradeIntegration processEngCorr(EntityType entityType, long cedEntityId, String engEntityId, LocalDateTime lastSync) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(engEntityId != null ? (entityType + " entity with CED id = " + cedEntityId + " is correlated to Engrade with respective entity id = " + engEntityId + " as of " + lastSync) : (entityType + " entity with CED id = " + cedEntityId +  " is NOT correlated to Engrade yet"));
		}
		if (engEntityId != null) {
			Assert.notNull(lastSync, "expected non-null last sync date since the correlation exists");
		}
		return engEntityId == null ? null : new EngradeIntegration(entityType, cedEntityId, engEntityId, lastSync); 
	}
	
	@Override
	public EngradeIntegration getCorrelatedEngradeEntity(EntityType entityType, long cedEntityId) {
		Assert.notNull(entityType);
		// The result list holds the output values in the order the OutputParam markers are given:
		// index 0 is the Engrade ID and index 1 the sync time.
		final List<?> res = callProc("P_GET_ENGRADE_ENTITY_XREF", OutputParam.STRING, OutputParam.DATETIME, entityType, cedEntityId);
		return processEngCorr(entityType, cedEntityId, (String) res.get(0), (LocalDateTime) res.get(1));
	}

	@Override
	public TLongObjectMap<EngradeIntegration> getCorrelatedEngradeEntities(final EntityType entityType, final long... cedEntityIds) {
		Assert.notNull(entityType);
		// An empty ID array returns the shared empty map without calling the database.
		if (cedEntityIds.length == 0) {
			return Trove4JCollections.EMPTY_MAP;
		}
		TLongObjectMap<EngradeIntegration> map = callFunc(new CursorFuncValExtractor<TLongObjectMap<EngradeIntegration>>() {
			@Override
			protected TLongObjectMap<EngradeIntegration> extractFromResultSet(ResultSet rs) throws SQLException {
				// Capacity equals the number of requested IDs, with load factor 1. Rows with a
				// null Engrade ID are still stored with a null value, so the logged size also
				// counts uncorrelated IDs.
				TLongObjectMap<EngradeIntegration> map = new TLongObjectHashMap<EngradeIntegration>(cedEntityIds.length, 1f);
				while (rs.next()) {
					long cedEntityId = rs.getLong(1);
					// Column 1 is the CED ID, column 2 the Engrade ID and column 3 the last-sync
					// timestamp.
					map.put(cedEntityId, processEngCorr(entityType, cedEntityId, rs.getString(2), OracleHelper.toLocalDateTime(rs.getTimestamp(3))));
				}
				return map;
			}
		}, "F_GET_ENGRADE_ENTITIES_XREF", entityType, cedEntityIds);    	
		if (LOG.isDebugEnabled()) {
			LOG.debug(map.size() + " " + entityType + " entities out of " + cedEntityIds.length + " are correlated to engrade");
		}
		return map;
	}
	
	@Override
	public void insertUpdateEngradeCorrelation(EntityType entityType, long cedEntityId, String engEntityId) {
		Assert.notNull(entityType);
		Assert.notNull(engEntityId);
		callProc("P_INSUPD_ENGRADE_ENTITY_XREF", entityType, cedEntityId, engEntityId);
	}
	
	@Override
	public void insertUpdateEngradeCorrelations(EntityType entityType, TLongObjectMap<String> cedAndEngEntityIds) {
		Assert.notNull(entityType);
		// An empty map is rejected here rather than passed to the procedure.
		Assert.isTrue(cedAndEngEntityIds != null && !cedAndEngEntityIds.isEmpty());
		callProc("P_INSUPD_ENGRADE_ENTITIES_XREF", entityType, cedAndEngEntityIds);
	}
	
	/**
	 * create runs the query whenever the ExpiringObject builds a new value.
	 */
	private final ExpiringObject<Map<Long, Integer>> engIntegratePrograms = new ExpiringObject<Map<Long, Integer>>("engIntegratePrograms", 2L) {
		@Override
		protected Map<Long, Integer> create() {
			return callFunc(new MapFuncValExtractor<Long, Integer>() {
				@Override
				protected void processRow(ResultSet rs, Map<Long, Integer> map) throws SQLException {
					// Column 1 is the program code and column 2 the integrator ID. A repeated
					// program code overwrites the earlier row.
					map.put(rs.getLong(1), rs.getInt(2));
				}
			} , "F_GET_INTEGRATE_PROGRAMS");
		}
	};
	
	@Override
	public Map<Long, Integer> getProgramsIntegratingWithEngrade() {
		return engIntegratePrograms.get();
	}
	
	@Override
	public Integer getEngradeSubjectForClass(long classId) {
		Long l = callFunc(LONG_EVALUATOR, "F_GET_ENGRADE_SUBJECT", classId);
		// A null result means the class is not integrating. Otherwise the long is narrowed to int.
		return l == null ? null : l.intValue();
	}
}
