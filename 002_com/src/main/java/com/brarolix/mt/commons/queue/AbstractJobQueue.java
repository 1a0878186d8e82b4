/*
 * Base class for JobQueue implementations that holds the serializer converting job payloads of
 * type T to the stored form SER_TYPE.
 */
package com.brarolix.mt.commons.queue;

import com.brarolix.mt.commons.util.Serializer;

import org.springframework.util.Assert;

public abstract class AbstractJobQueue<T, SER_TYPE> implements JobQueue<T> {

    protected Serializer<T,SER_TYPE> ser;

    protected AbstractJobQueue(Serializer<T, SER_TYPE> ser) {
        // The serializer must not be null; construction fails otherwise.
        Assert.notNull(ser);
        this.ser = ser;
    }

}
