/*
 * Method annotation meta-annotated with @Cacheable on "defaultCache". Its SpEL condition caches
 * when a parameter named publicFlag is true, and also when it is null or absent, because the Elvis
 * operator then yields true.
 */
package com.brarolix.mt.commons.spring_cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.cache.annotation.Cacheable;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Cacheable(value = "defaultCache", condition = "#publicFlag?:true")
public @interface CacheUserLicense {
    String key() default "";

    /**
     * 0 - zero-based index of a 'this' value
     * 1 - a 1st positional argument
     */
    int userIdPos() default 1;

    String template() default "";

    TemplateParser.ExprType expressionType() default TemplateParser.ExprType.SIMPLE;
    
    int ttlMins() default 0;
}
