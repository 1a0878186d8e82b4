package com.brarolix.mt.commons.util;

import java.lang.reflect.Method;
import java.util.Date;

import org.joda.time.ReadableInstant;
import org.joda.time.ReadablePartial;

/**
 * Reflection helpers for log messages and cache keys.
 */
public class ClassUtils {

	/**
	 * @return "SimpleClassName.method(ParamType1, ParamType2)", for log text
	 */
	public static String methodToString(Method method) {
		final StringBuilder sb = new StringBuilder(method.getDeclaringClass().getSimpleName())
				.append('.').append(method.getName()).append('(');
		final Class<?>[] types = method.getParameterTypes();
		for (int i = 0; i < types.length; i++) {
			sb.append(i == 0 ? "" : ", ").append(types[i].getSimpleName());
		}
		return sb.append(')').toString();
	}

	/**
	 * @return whether values of this type have a toString that makes a stable key: primitives and
	 *         their wrappers, strings and characters, enums and dates
	 */
	public static boolean isSimple(Class<?> type) {
		return type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class
				|| CharSequence.class.isAssignableFrom(type) || type == Character.class || type.isEnum()
				|| Date.class.isAssignableFrom(type) || ReadableInstant.class.isAssignableFrom(type)
				|| ReadablePartial.class.isAssignableFrom(type);
	}
}
