/*
 * Lists the kinds of entity that can be correlated; toDB maps each kind to its short code string.
 */
package com.brarolix.mt.commons.integration;

import com.brarolix.mt.commons.dao.DBAware;

public enum EntityType implements DBAware {
	USER_INFO("USR"),
	CLASS_V2("CL"),
	EDU_ENTITY("EDU"),
    STUDENT_LOGIN("STL"),
    TASK("TSK");

	public final String code;

	EntityType(final String code) {
		this.code = code;
	}

	@Override
	public Object toDB() {
		return this.code;
	}
}
