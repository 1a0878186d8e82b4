/*
 * Runtime-visible method annotation giving a cache timeout in seconds and an application name;
 * CachingParams treats 0 and "" as unset.
 */
package com.brarolix.mt.commons.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Cacheable {
	long timeoutSecs() default 0;

	String application() default "";
}
