/*
 * Marks a method as cached in the Spring cache named "defaultCache" through the @Cacheable
 * meta-annotation, with a ttlMins attribute that defaults to zero.
 */
package com.brarolix.mt.commons.spring_cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.cache.annotation.Cacheable;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Cacheable("defaultCache")
public @interface CacheDefault {
    int ttlMins() default 0;
}
