/*
 * Fills a key template from a call's arguments in one of two syntaxes. SIMPLE templates replace
 * each #aN or #pN with the text of that argument through getDefaultForType, so a null argument
 * still gives fixed text. SPEL templates are evaluated by Spring's expression parser, with every
 * argument bound as both #aN and #pN. parseTemplate picks the syntax, and parsed SpEL expressions
 * are kept per template text.
 */
package com.brarolix.mt.commons.spring_cache;

import com.brarolix.mt.commons.vo.HasID;
import com.brarolix.mt.commons.vo.StateEnum;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.Assert;

public class TemplateParser {

	public enum ExprType { SIMPLE, SPEL };

	/**
	 * A non-null value gives its ID if it is a HasID, else its toString. A null value gives a
	 * default chosen by declared type: StateEnum gives the name of XX, numbers and numeric
	 * primitives "0", arrays and collections "[]", maps "{}", anything else, boolean included, "".
	 * Example: a null Integer gives "0".
	 */
	public static String getDefaultForType(Class declared, Object val) {
		if (val != null) {
			return val instanceof HasID ? String.valueOf(((HasID) val).getId()) : val.toString();
		}
		Class type = declared != null ? declared : Object.class;
		if (type == StateEnum.class) { // default to #XX for State instead of null
			return StateEnum.XX.name();
		}
		if (type.isPrimitive()) {
			type = ClassUtils.primitiveToWrapper(type);
		}
		if (Number.class.isAssignableFrom(type)) {
			return "0";
		}
		if (type.isArray() || Collection.class.isAssignableFrom(type)) {
			return "[]";
		}
		if (Map.class.isAssignableFrom(type)) {
			return "{}";
		}
		return "";
	}

	// parse "#a1, #a2" or "#p1, #p2", replace with string equivalent of the position argument
	private static final Pattern TEMPLATE = Pattern.compile("(#[ap]\\d)");

	public String parseSimpleTemplate(String template, Method method, Object[] params) {
		if (StringUtils.isBlank(template)) {
			return "";
		}

		StringBuilder generated = new StringBuilder();
		Class[] paramTypes = method.getParameterTypes();
		Matcher matcher = TEMPLATE.matcher(template);
		int prevEnd = 0;
		while (matcher.find()) {
			if (prevEnd < matcher.start()) {
				generated.append(template.substring(prevEnd, matcher.start()));
			}
			// Turns the digit into a 0-based index; "#a0" gives -1 and is rejected below, as is a
			// position past the last argument.
			int pos = matcher.group().charAt(2) - '0' - 1;
			if (pos < 0 || pos >= params.length) {
				throw new IllegalArgumentException(String.format("Invocation of %s has %s arguments but the template expression <%s> refers to position %s",
						com.brarolix.mt.commons.util.ClassUtils.methodToString(method), params.length, template, pos + 1));
			}
			// With more arguments than declared types, the type passed is null. Example: "#a1-#p2"
			// with arguments 7 and a null String gives "7-".
			generated.append(getDefaultForType(pos < paramTypes.length ? paramTypes[pos] : null, params[pos]));
			prevEnd = matcher.end();
		}
		if (prevEnd < template.length()) {
			generated.append(template.substring(prevEnd));
		}
		return generated.toString();
	}

	private static final ExpressionParser SPEL_PARSER = new SpelExpressionParser();
	private final Map<String,Expression> exprMap = new ConcurrentHashMap<>(); // shared by the threads of the key generator

	public String parseSpELTemplate(String template, Method method, Object[] params) {
		if (StringUtils.isBlank(template)) {
			return "";
		}

		// A fresh context per call with no root object, so expressions reach the arguments only
		// through these variables.
		StandardEvaluationContext ectx = new StandardEvaluationContext();
		for (int i = 0; i < params.length; i++) {
			ectx.setVariable("a" + (i+1), params[i]);
			ectx.setVariable("p" + (i+1), params[i]);
		}

		// Entries live as long as this parser, one per distinct template text; two threads may
		// both parse a new template, and the later put wins.
		Expression expr = exprMap.get(template);
		if (expr == null) {
			expr = SPEL_PARSER.parseExpression(template);
			exprMap.put(template, expr);
		}
		// The result is converted to String and may be null.
		return expr.getValue(ectx, String.class);
	}

	public String parseTemplate(ExprType exprType, String template, Method method, Object[] params) {
		Assert.notNull(exprType);
		// Any type other than SIMPLE is evaluated as SpEL.
		return exprType == ExprType.SIMPLE ? parseSimpleTemplate(template, method, params) : parseSpELTemplate(template, method, params);
	}


}
