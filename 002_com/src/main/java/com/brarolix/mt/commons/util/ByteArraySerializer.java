/*
 * Declares the byte-array form of Serializer and gives it a default built on Java object
 * serialization. The default writes one object into an in-memory buffer and reads one back. It
 * turns IOException and ClassNotFoundException into UnexpectedIOException.
 */
package com.brarolix.mt.commons.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A {@link Serializer} to and from bytes.
 */
public interface ByteArraySerializer<T> extends Serializer<T, byte[]> {

    /**
     * Java serialization: the objects must be {@link java.io.Serializable}.
     */
    public static class Default<T> implements ByteArraySerializer<T> {

        public byte[] serialize(T src) {
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(src);
                // Closing flushes the stream's buffered bytes into the array, so toByteArray must
                // come after it.
                out.close();
                return bytes.toByteArray();
            } catch (IOException e) {
                throw new UnexpectedIOException("Failed to serialize " + src, e);
            }
        }

        @SuppressWarnings("unchecked")
        public T deserialize(byte[] serialized) {
            try {
                final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serialized));
                try {
                    // The cast is unchecked: an object of another type passes here and fails only
                    // where the caller uses it as T.
                    return (T) in.readObject();
                } finally {
                    in.close();
                }
            } catch (IOException | ClassNotFoundException e) {
                // The message gives only the byte count, not the content.
                throw new UnexpectedIOException("Failed to deserialize " + serialized.length + " bytes", e);
            }
        }
    }
}
