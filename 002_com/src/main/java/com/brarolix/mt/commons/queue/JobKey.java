/*
 * Identifies one job by its group plus a sequence number, held as a Pair.
 */
package com.brarolix.mt.commons.queue;

import com.brarolix.mt.commons.util.Pair;

public class JobKey extends Pair<JobGroup, Long> {

    private static final long serialVersionUID = 1L;

    /*package*/ JobKey(JobGroup jobGroup, long jobSeq) {
        super(jobGroup, jobSeq);
    }

}
