/*
 * Adapts ByteArraySerializer.Default to the QueueSerializer interface used by Curator distributed
 * queues. Each call delegates to a single serializer instance created with the adapter.
 */
package com.brarolix.mt.commons.queue;

import com.brarolix.mt.commons.util.ByteArraySerializer;
import com.netflix.curator.framework.recipes.queue.QueueSerializer;

/**
 * Default serializer for {@link com.netflix.curator.framework.recipes.queue.DistributedQueue},
 * backed by {@link ByteArraySerializer.Default}.
 *
 */
public class DefaultQueueSerializer<T> implements QueueSerializer<T> {

    /**
     * Both directions use this one instance, so the bytes written by serialize are the format
     * deserialize expects.
     */
    private final ByteArraySerializer<T> ser = new ByteArraySerializer.Default<T>();

    @Override
    public byte[] serialize(T item) {
        return ser.serialize(item);
    }

    @Override
    public T deserialize(byte[] bytes) {
        return ser.deserialize(bytes);
    }

}
