/*
 * Turns a cached method call into one cache key string. The constructor indexes the given
 * AnnotationBasedKeyGenerators by each annotation class they report. generate first looks the
 * method up again on the target's own class, then reads a TTL from the first com.brarolix "Cache*"
 * annotation that yields one. It then hands the call to the generator of the first registered
 * annotation whose argument count is met. Without such a generator, the key is built from prefix,
 * getSecondaryKey and hashSignature.
 */
package com.brarolix.mt.commons.spring_cache;

import com.brarolix.mt.commons.util.ClassUtils;
import com.brarolix.mt.commons.vo.BaseVOWithID;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.cache.interceptor.DefaultKeyGenerator;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.util.Assert;

/**
 * Builds cache keys. If the method has an annotation with a registered generator, that generator
 * makes the key. Otherwise the key is prefix + secondary key + "/" + argument hash. A non-zero TTL
 * read from a com.brarolix "Cache*" annotation goes in front of either form.
 */
public class CustomKeyGenerator implements KeyGenerator {

	/**
	 * Spring's default generator, used by hashSignature for argument lists it does not turn into
	 * text itself.
	 */
	public static final KeyGenerator DEFAULT = new DefaultKeyGenerator();

	private static final Log LOG = LogFactory.getLog(CustomKeyGenerator.class);

	/**
	 * Never null, since a null constructor argument becomes an empty string; a delegated
	 * generator's prefix that starts with "/" makes generate leave it out.
	 */
	public final String prefix;

	/**
	 * One entry per annotation class, so a generator that reports several classes appears under
	 * each; the map is empty and immutable when no generators are given.
	 */
	private Map<Class<? extends Annotation>, AnnotationBasedKeyGenerator> annotationBasedKeyGenerators;

	public CustomKeyGenerator(String prefix) {
		this(prefix, null);
	}

	public CustomKeyGenerator(String prefix, Set<AnnotationBasedKeyGenerator> annotationBasedKeyGenerators) {
		this.prefix = StringUtils.defaultString(prefix);

		if (annotationBasedKeyGenerators == null) {
			this.annotationBasedKeyGenerators = Collections.emptyMap();
		} else {
			// Sized to the number of generators with load factor 1.0, so generators that report
			// more than one class make the map grow.
			this.annotationBasedKeyGenerators = new HashMap<>(annotationBasedKeyGenerators.size(), 1.0F); // we'll rehash if needed
			for (AnnotationBasedKeyGenerator abkg : annotationBasedKeyGenerators) {
				Assert.notNull(abkg);
				Collection<Class<? extends Annotation>> annotationClasses = abkg.annotationClasses();
				Assert.notEmpty(annotationClasses, abkg + " reports no annotation classes");
				for (Class<? extends Annotation> cl : annotationClasses) {
					Assert.notNull(cl, abkg + " reports null annotation class");
					// The same generator reporting a class twice is accepted; only a second,
					// different generator for a class already taken makes the constructor throw.
					AnnotationBasedKeyGenerator existingABKG = this.annotationBasedKeyGenerators.put(cl, abkg);
					if (existingABKG != null && existingABKG != abkg) {
						throw new IllegalStateException(String.format("annotation class %s is reported by two annotation-based key generators: %s and %s",
								cl.getSimpleName(), existingABKG, abkg));
					}
				}
			}
		}
	}

	@Override
	public Object generate(Object target, Method method, Object... params) {
		Assert.notNull(target);
		Assert.notNull(method);
		Assert.notNull(params);
		// getMethod finds only public methods; when the lookup fails, the error is logged and the
		// method as passed in is used unchanged.
		try {
			// in case the annotation is on the interface rather than on actual class
			method = target.getClass().getMethod(method.getName(), method.getParameterTypes());
		} catch (NoSuchMethodException e) {
			LOG.error(String.format("Unexpected: method %s does not exist in target class %s", ClassUtils.methodToString(method),
					target.getClass().getSimpleName()), e);
		}

		Integer ttlMins = null;

		for (Annotation ann : method.getAnnotations()) {
			Class<? extends Annotation> annType = ann.annotationType();
			// A read that fails leaves ttlMins null, so a later matching annotation can still
			// supply the TTL; once one read succeeds, later annotations are not read.
			if (ttlMins == null && annType.getSimpleName().startsWith("Cache") && annType.getPackage().getName().startsWith("com.brarolix")) {
				try {
					// The annotation must declare ttlMins returning int or Integer; any other type
					// makes the cast fail, which is caught and logged.
					ttlMins = (Integer) annType.getMethod("ttlMins").invoke(ann);
					if (ttlMins != 0 && LOG.isDebugEnabled()) {
						LOG.debug(String.format("method %s has custom TTL of %s mins", ClassUtils.methodToString(method), ttlMins));
					}
				} catch (Exception e) {
					LOG.error("Failed to fetch TTL from what appears to be the right cache annotation - " + annType, e);
				}
			}
		}
		// The TTL is read from all annotations first, so it also goes in front of a key that a
		// generator for an earlier annotation makes.
		for (Annotation ann : method.getAnnotations()) {
			AnnotationBasedKeyGenerator specificKeyGen = this.annotationBasedKeyGenerators.get(ann.annotationType());
			if (specificKeyGen != null) {

				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("%s has matching annotation %s", ClassUtils.methodToString(method), ann.annotationType()));
				}
				// With too few arguments the loop goes on to the next annotation, and it can end
				// in the default key below.
				if (params.length >= specificKeyGen.minNumberOfArgs()) {
					String specificPrefix = specificKeyGen.prefix();
					Object generatedKey;
					try {
						generatedKey = specificKeyGen.generate(target, method, params);
					} catch (IgnoreKeyException e) {
						generatedKey = FlexibleCache.IGNORE_KEY;
					}
					// A null key from the generator also gives IGNORE_KEY. Example: TTL 30,
					// generator prefix "/seg/userLicense/", key "42~license" gives "30", then the
					// separator, then "/seg/userLicense/42~license"; a generator prefix without a
					// leading "/" follows this generator's own prefix.
					return generatedKey != null && generatedKey != FlexibleCache.IGNORE_KEY ? ttlPrefix(ttlMins) + ((specificPrefix != null && specificPrefix.startsWith("/")) ? "" : prefix) + specificPrefix + generatedKey : FlexibleCache.IGNORE_KEY;
				}
				LOG.error(String.format("%s has fewer (%s) than required (%s) arguments; will not delegate",
						ClassUtils.methodToString(method), params.length, specificKeyGen.minNumberOfArgs()));
			}
		}

		// Example: prefix "app/", no TTL, and getAll() called with no arguments gives "app/all/".
		return ttlPrefix(ttlMins) + prefix + getSecondaryKey(method.getName()) + "/" + hashSignature(target, method, params);
	}

	private static final String[] PREFIXES = { "get",     "retrieve",     "find",     "is" };

	/**
	 * Strips the first entry of PREFIXES the name starts with, in array order, and lower-cases the
	 * letter after it: "retrieveUser" gives "user". The test is on plain text, so "island" gives
	 * "land". A name equal to a prefix, or matching none, is logged and returned unchanged.
	 */
	public static String getSecondaryKey(String methodName) {
		Assert.hasText(methodName);
		int len = methodName.length();

		for (String prefix : PREFIXES) {
			if (methodName.startsWith(prefix) && len > prefix.length()) {
				return Character.toLowerCase(methodName.charAt(prefix.length())) + methodName.substring(prefix.length() + 1);
			}
		}
		LOG.error(String.format("method %s doesn't start with either of the prefixes %s", methodName, Arrays.toString(PREFIXES)));
		return methodName;
	}

	/**
	 * A single argument that ClassUtils.isSimple accepts, or that is a BaseVOWithID, becomes its
	 * toString. Every other case, including two or more arguments, uses the string form of
	 * DEFAULT's key.
	 */
	public static String hashSignature(Object target, Method method, Object[] params) {
		if (params == null || params.length == 0) {
			return "";
		} else if (params.length == 1) {
			if (params[0] == null) {
				return "<null>";
			} else if (ClassUtils.isSimple(params[0].getClass()) || params[0] instanceof BaseVOWithID) {
				return params[0].toString();
			}
		}

		return String.valueOf(DEFAULT.generate(target, method, params));
	}

	// package-private so that this is accessible from other generator subclasses
	static String ttlPrefix(Integer ttlMins) {
		// A null or zero TTL adds nothing; 15 gives "15" followed by the separator character, so
		// keys with and without a TTL differ.
		return ttlMins != null && ttlMins != 0 ? ttlMins.toString() + '\u2135' : "";
	}
}
