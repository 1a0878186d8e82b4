package com.brarolix.mt.commons.integration;

import com.brarolix.mt.commons.dao.GenericDAO;

import gnu.trove.map.TLongObjectMap;

import java.util.Map;

public interface EntityCorrelationDAO extends GenericDAO {

	/**
	 * Retrieves the correlated Engrade entity ID for the given CED entity of the
	 * specified type.
	 * 
	 * @param entityType
	 * @param cedEntityId
	 * @return last synced entity or null if an Engrade entry hasn't been created
	 */
	EngradeIntegration getCorrelatedEngradeEntity(EntityType entityType, long cedEntityId);

	/**
	 * Gets all Engrade entity correlations matching the passed CED IDs
	 * 
	 * @param entityType
	 * @param cedEntityIds
	 * @return correlations
	 */
	TLongObjectMap<EngradeIntegration> getCorrelatedEngradeEntities(EntityType entityType, long... cedEntityIds);

	/**
	 * Inserts an entry representing sync between the respective CED and Engrade entity,
	 * marked with the current date-time as the last synchronization date
	 * 
	 * @param entityType the entity type for which to insert/update the Engrade XREF
	 * @param cedEntityId the entity whose xref is to be inserted/updated. This is the CED ID
	 * @param engEntityId the Engrade id of the sync'ed entity
	 */
	void insertUpdateEngradeCorrelation(EntityType entityType, long cedEntityId, String engEntityId);

	/**
	 * Inserts/updates an entries each of which represents sync between the respective CED and Engrade entity,
	 * marked with the current date-time as the last synchronization date
	 * 
	 * @param entityType the entity type for which to insert/update the Engrade XREF
	 * @param cedAndEngEntityIds map from CED entity ID to Engrade entity ID; cedAndEngEntityIds.size() > 0
	 */
	void insertUpdateEngradeCorrelations(EntityType entityType, TLongObjectMap<String> cedAndEngEntityIds);

	/**
	 * @return a map of (programCode, integrator id) pairs
	 */
	Map<Long, Integer> getProgramsIntegratingWithEngrade();
	
	/**
	 * Gets the class' integration. 
	 * @param classId
	 * @return Integrator ID or null if not integrating
	 */
	Integer getEngradeSubjectForClass(long classId);
	
}
