/*
 * Enumerates the job groups. Each group has a database code, a description and the class of its
 * payloads, and DBAware.toDB persists the group as its code.
 */
package com.brarolix.mt.commons.queue;

import com.brarolix.mt.commons.dao.DBAware;

import org.springframework.util.Assert;

public enum JobGroup implements DBAware {

    STUDENT_IMPORT("STU_IMP", "ConnectED Student Import", String.class);

    public final String dbCode;

    public final String description;

    @SuppressWarnings("NonSerializableFieldInSerializableClass")
    public final Class payloadClass;

    private JobGroup(String dbCode, String description, Class payloadClass) {

        Assert.hasText(dbCode);
        // Normalized by trimming and upper-casing, so " stu_imp " would be stored as "STU_IMP".
        // The constructor rejects a blank code.
        this.dbCode = dbCode.trim().toUpperCase();

        Assert.hasText(description);
        this.description = description;

        Assert.notNull(payloadClass);
        this.payloadClass = payloadClass;
    }

    @Override
    public Object toDB() {
        return dbCode;
    }
}
