package com.brarolix.mt.commons.util;

/**
 * Interface for serializing and deserializing objects
 * 
 */
public interface Serializer<SRC, DST> {

    /**
     * Serialize src into a corresponding serialized form
     * 
     * @param src The object to serialize
     * @return The serialized form
     */
    public DST serialize(SRC src);

    /**
     * Deserialize the serialized value to return the Src object
     * 
     * @param serialized The serialized form
     * @return Src object of T
     */
    public SRC deserialize(DST serialized);

    /**
     * Indicate that an unexpected IOException was thrown. Unchecked, so implementations can report an
     * I/O failure from serialize or deserialize without a throws clause.
     */
    public static class UnexpectedIOException extends RuntimeException {

        public UnexpectedIOException(String message, Throwable cause) {
            super(message, cause);
        }

    }

}
