package com.brarolix.mt.commons.queue;

import java.util.List;

/**
 * Job queue facility.
 *
 * Add jobs to queue using {@link #submitJob(JobGroup, Object)}
 *
 * Consumers should reserve one or more jobs using {@link #reserveNextJob(JobGroup)} or {@link #reserveSpecificJob(JobKey)}.
 * Then, when the work has completed, use {@link #completeJob(JobKey)}, or in case of failure {@link #buryJob(JobKey)}
 */
@SuppressWarnings("rawtypes")
public interface JobQueue<T> {

    /**
     * The returned key identifies the job for reserveSpecificJob, completeJob and buryJob.
     */
    public JobKey submitJob(JobGroup jobGroup, T job);

    /**
     * Reserve the next job of the given group
     *
     * @param jobGroup
     */
    public JobDetails reserveNextJob(JobGroup jobGroup);

    public JobDetails reserveSpecificJob(JobKey jobKey);

    public void completeJob(JobKey jobKey);

    /**
     * The counterpart to completeJob, used when the work failed.
     */
    public void buryJob(JobKey jobKey);

    public List<JobKey> listAllJobs(JobGroup jobGroup);

}
