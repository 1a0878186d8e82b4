package com.brarolix.mt.commons.spring_cache;

import java.lang.annotation.Annotation;
import java.util.Collection;

import org.springframework.cache.interceptor.KeyGenerator;

/**
 * Enables composite / annotation-based caching keys.
 */
public interface AnnotationBasedKeyGenerator extends KeyGenerator {

    /**
     * Returns classes of annotations expected in the parameters of the method
     * @return Collection of {@link Class} instances
     */
    Collection<Class<? extends Annotation>> annotationClasses();

    /**
     * Returns a minimum number of arguments expected in the method
     * @return <code>int</code>
     */
    int minNumberOfArgs();

    /**
     * Returns a type prefix
     * @return <code>String</code>
     */
    String prefix();
}
