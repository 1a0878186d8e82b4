package com.brarolix.mt.commons.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Meta annotation for transactional operations that won't be (intended to be) mutating ones
 * (defined as read only; an exception getting thrown typically indicates an incorrect usage,
 * or perhaps a validation failure, which doesn't cause a rollback)<p>
 *
 * @see org.springframework.transaction.annotation.Transactional
 * @see ValidationException
 */
@Target(value = { ElementType.METHOD, ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
@Transactional(propagation = Propagation.SUPPORTS, rollbackFor = Exception.class,
        timeout = 60, readOnly = true, noRollbackFor = ValidationException.class)
public @interface PotentialReadOnlyTransaction {}
