/*
 * Base for key generators that key a call by a whole-number ID taken from one of its arguments. A
 * subclass names its cache annotation and an optional eviction annotation, and turns the
 * annotation found into a DataFromAnnotation. generate reads the ID at the 1-based position given
 * there, then appends the key or secondary key and the filled template. When it returns null, for
 * a bad position or an ID that is not a Long or Integer, CustomKeyGenerator returns IGNORE_KEY.
 */
package com.brarolix.mt.commons.spring_cache;

import com.brarolix.mt.commons.util.ClassUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

public abstract class PrimaryIdBasedKeyGenerator implements AnnotationBasedKeyGenerator {

	/**
	 * Not static, so messages are logged under the concrete subclass's name.
	 */
	protected final Log LOG = LogFactory.getLog(this.getClass());
	/**
	 * One parser per generator instance, so its parsed SpEL expressions are reused across calls
	 * and threads.
	 */
	protected final TemplateParser parser = new TemplateParser();

	protected abstract Class<? extends Annotation> cacheAnnotation();
	protected Class<? extends Annotation> evictAnnotation() { return null; }

	@Override
	public Collection<Class<? extends Annotation>> annotationClasses() {
		Set<Class<? extends Annotation>> set = new HashSet<>(2, 1.0F);
		set.add(cacheAnnotation());
		if (evictAnnotation() != null) {
			set.add(evictAnnotation());
		}
		return set;
	}

	@Override
	public int minNumberOfArgs() {
		// CustomKeyGenerator delegates only when the call has at least one argument, so an
		// eviction reading position 1 always finds params[0].
		return 1;
	}

	protected DataFromAnnotation getDataFromAnnotation(Method method) {
		Annotation cacheAnn = method.getAnnotation(cacheAnnotation());
		// The cache annotation wins, and the eviction annotation is looked up only when the cache
		// one is absent; the assert throws when neither is on the method.
		Annotation evictAnn = cacheAnn == null && evictAnnotation() != null ? method.getAnnotation(evictAnnotation()) : null;
		Assert.isTrue(cacheAnn != null || evictAnn != null);
		return getDataFromAnnotation(cacheAnn, evictAnn);
	}

	protected abstract DataFromAnnotation getDataFromAnnotation(Annotation cacheAnn, Annotation evictAnn);

	protected Long getPrimaryId(Object idObj) {
		// Only Long and Integer count as IDs; a Short, a String or null gives null, so no key is
		// made.
		if (!(idObj instanceof Long) && !(idObj instanceof Integer)) {
			return null;
		}
		return ((Number) idObj).longValue();
	}

	@Override
	public Object generate(Object target, Method method, Object... params) {
		DataFromAnnotation data = getDataFromAnnotation(method);
		Assert.notNull(data, "Unexpected: null data from annotation");

		// primaryIdPos is 1-based: position 1 means params[0].
		if (data.primaryIdPos < 1 || data.primaryIdPos > params.length) {
			LOG.error(String.format("Don't know how to get %s ID from the call to %s - invalid position %s (# of args: %s)",
													prefix(), ClassUtils.methodToString(method), data.primaryIdPos, params.length));
			return null;
		}

		Object primaryIdObj = params[data.primaryIdPos - 1];
		Long primaryId = getPrimaryId(primaryIdObj);

		if (primaryId == null) {
			LOG.error(String.format("Don't know how to get %s ID from the call to %s - param # %s is %s", prefix(), ClassUtils.methodToString(method),
					data.primaryIdPos, primaryIdObj == null ? "<null>" : primaryIdObj.getClass().getName()));
			return null;
		}

		// Take ID 42 on getLicense with no key and template "#a2", where the second argument is
		// "pro": the result is "42~license/pro". Evicting with key "x" gives "42~x". Evicting with
		// an empty key gives "42". A template that evaluates to null adds nothing: "42~license".
		String extra = data.caching ? StringUtils.defaultString(parser.parseTemplate(data.expressionType, data.template, method, params)) : "";
		StringBuilder sb = new StringBuilder().append(primaryId); 
		if (data.caching) {
			sb
				.append('~')
				.append(StringUtils.defaultIfEmpty(data.key, CustomKeyGenerator.getSecondaryKey(method.getName())))
				.append(extra.length() > 0 ? "/" : "")
				.append(extra);
		} else if (StringUtils.isNotEmpty(data.key))  {
			sb.append('~').append(data.key);
		}
		return sb.toString();
	}

	/**
	 * Immutable settings read from one annotation. Eviction data always takes the ID from the
	 * first argument and has no template.
	 */
	public static class DataFromAnnotation {
		/**
		 * Eviction by ID alone: its key is empty, so generate returns just the ID.
		 */
		public static final DataFromAnnotation EVICTION = new DataFromAnnotation();

		public final String key;
		public final String template;
		public final TemplateParser.ExprType expressionType;
		public final int primaryIdPos;
		public final boolean caching;

		private DataFromAnnotation() {
			this("", "", TemplateParser.ExprType.SIMPLE, 1, false);
		}

		private DataFromAnnotation(String key, String template, TemplateParser.ExprType expressionType, int primaryIdPos, boolean caching) {
			this.key = key;
			this.template = template;
			this.expressionType = expressionType;
			this.primaryIdPos = primaryIdPos;
			this.caching = caching;
		}

		public static DataFromAnnotation caching(String key, String template, TemplateParser.ExprType expressionType, int primaryIdPos) {
			return new DataFromAnnotation(key, template, expressionType, primaryIdPos, true);
		}

		public static DataFromAnnotation evicting(String key) {
			return new DataFromAnnotation(key, "", TemplateParser.ExprType.SIMPLE, 1, false);
		}
	}
}
