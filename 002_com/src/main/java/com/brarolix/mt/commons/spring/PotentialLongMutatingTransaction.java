package com.brarolix.mt.commons.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Meta annotation for transactional operations that may or may not be mutating ones
 * (defined as read from cache vs. write to server w/ perhaps a long timeout)
 *
 * @see org.springframework.transaction.annotation.Transactional
 */
@Target(value = { ElementType.METHOD, ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
@Transactional(propagation = Propagation.SUPPORTS, rollbackFor = Exception.class, timeout = 600)
public @interface PotentialLongMutatingTransaction {}
