/*
 * Serializable holder pairing a job's key with its payload, as returned when a job is reserved.
 * Neither may be null.
 */
package com.brarolix.mt.commons.queue;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.springframework.util.Assert;

public class JobDetails<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final JobKey jobKey;

    public final T payload;

    public JobDetails(JobKey jobKey, T payload) {
        Assert.notNull(jobKey);
        this.jobKey = jobKey;
        Assert.notNull(payload);
        this.payload = payload;
    }

    public JobKey getJobKey() {
        return jobKey;
    }

    public T getPayload() {
        return payload;
    }

    /**
     * Equality and hashing use only the job key. Two details with the same key are equal even if
     * their payloads differ, so sets and maps hold at most one entry per key.
     */
    @Override
    public int hashCode() {
        return jobKey.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof JobDetails && jobKey.equals(((JobDetails) obj).jobKey);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append(jobKey).toString(); // Payload intentionally excluded
    }
}
