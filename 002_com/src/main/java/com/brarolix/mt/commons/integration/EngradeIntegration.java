/*
 * Holds one correlation between a CED entity of a given EntityType, identified by a Long, and its
 * Engrade counterpart, identified by a String, with the time the two were last synced.
 */
package com.brarolix.mt.commons.integration;

import org.joda.time.LocalDateTime;

public class EngradeIntegration {
	private EntityType entityType;
	private Long cedEntityId;
	private String engEntityId;
	private LocalDateTime lastSync;

	public EngradeIntegration() {
	}

	/**
	 * EntityCorrelationDAOImpl creates instances only through this constructor, and only when an
	 * Engrade ID exists and lastSync is non-null.
	 */
	public EngradeIntegration(EntityType entityType, Long cedEntityId, String engEntityId, LocalDateTime lastSync) {
		this.entityType = entityType;
		this.cedEntityId = cedEntityId;
		this.engEntityId = engEntityId;
		this.lastSync = lastSync;
	}

	public EntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	public Long getCedEntityId() {
		return cedEntityId;
	}

	public void setCedEntityId(Long cedEntityId) {
		this.cedEntityId = cedEntityId;
	}

	public String getEngEntityId() {
		return engEntityId;
	}

	public void setEngEntityId(String engEntityId) {
		this.engEntityId = engEntityId;
	}

	public LocalDateTime getLastSync() {
		return lastSync;
	}

	public void setLastSync(LocalDateTime lastSync) {
		this.lastSync = lastSync;
	}
}
