package com.brarolix.mt.commons.spring;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;

import org.springframework.aop.support.StaticMethodMatcherPointcut;
import org.springframework.beans.factory.annotation.Required;

/**
 * Pointcut matching every method except the excluded ones.
 * Methods are identified by their declaringClass and name.
 */
public class ExcludeMethodsPointcut extends StaticMethodMatcherPointcut {

	private Set<String> excludeSet;

	@Required
	public void setExcludeSet(Set<String> excludeSet) {
		this.excludeSet = excludeSet != null ? excludeSet : Collections.<String>emptySet();
	}

	public boolean matches(Method method, @SuppressWarnings("rawtypes") Class targetClass) {
		return !excludeSet.contains( method.getDeclaringClass().getName() + "." + method.getName() ); 
	}
}
