package com.brarolix.mt.commons.dao;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

/**
 * Converts DB values into enum constants.
 * 
 */
public class EnumHelper {
	private static final Log LOG = LogFactory.getLog(EnumHelper.class);

	/**
	 * Blank values (null, empty or whitespace) map to null; a non-blank value with no exact
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	public static <E extends Enum<E>> E fromDBAsIs(Class<E> cl, String val) {
		return StringUtils.isBlank(val) ? null : Enum.valueOf(cl, val);
	}

	public static <E extends Enum<E>> E fromDBUpperCase(Class<E> cl, String val) {
		// Case is normalised before lookup, e.g. "active" resolves to ACTIVE.
		return StringUtils.isBlank(val) ? null : Enum.valueOf(cl, val.toUpperCase(Locale.ENGLISH));
	}

	public static <E extends Enum<E>> E fromDBLowerCase(Class<E> cl, String val) {
		return StringUtils.isBlank(val) ? null : Enum.valueOf(cl, val.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Passed enum must implement DBAware interface.
	 * 
	 */
	public static <E extends Enum<E>> E fromDBBasedOnToDB(Class<E> cl, String val) {
		// The blank check comes before the asserts, so a blank value returns null even for a null
		// or non-DBAware class.
		if (StringUtils.isBlank(val))
			return null;

		Assert.notNull(cl);
		Assert.isAssignable(DBAware.class, cl, String.format("Enum %s does not implement DBAware", cl.getName()));

		E match = null;

		// All constants are scanned rather than stopping at the first hit, so two constants
		// sharing a DB value are reported instead of one winning silently.
		for (E constant : cl.getEnumConstants()) {
			if (((DBAware) constant).toDB().equals(val)) {
				if (match != null)
					throw new IllegalStateException(
							String.format("More than one const of enum %s has DB representation <%s> - %s and %s",
									cl.getName(), val, match, constant));

				match = constant;
			}
		}

		if (match == null)
			throw new IllegalArgumentException(String.format("No const of enum %s has DB representation <%s>",
					cl.getName(), val));

		return match;
	}

	/**
	 * Finds and returns the enum constant for the given DB value
	 * 
	 * @param val DB value
	 */
	public static <T extends Enum<T>> T getEnum(String val, Class<T> enumType) {
		Assert.notNull(enumType);

		if (val == null)
			return null;

		try {
			// fromDB must be a public static method taking one String; the null target means it is
			// called without an instance.
			T t = (T) enumType.getMethod("fromDB", String.class).invoke(null, val);
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("Detected 'fromDB' method in enum %s", enumType.getName()));
			return t;
		} catch (InvocationTargetException e) {
			// fromDB method called, but it failed internally
			Throwable target = e.getTargetException();
			// Unchecked failures from fromDB pass through unchanged; only checked ones are
			// wrapped.
			if (target instanceof RuntimeException)
				throw (RuntimeException) target;
			else if (target instanceof Error)
				throw (Error) target;
			else
				throw new UnexpectedDBError(String.format("Unexpected failure in fromDB method of enum %s",
						enumType.getName()), target);
		} catch (Exception e) {
			// there is no fromDB method in the enum class or something else failed
			if (!(e instanceof NoSuchMethodException))
				// no log spam when there is no fromDB method -- normal occurrence
				LOG.error(String.format("Unexpected error while trying to call fromDB method of enum %s",
						enumType.getName()), e);

			// as a back-up, call valueOf on enumeration name. Exception will be thrown if val
			// does not match an enumeration name. 
			return Enum.valueOf(enumType, val);
		}
	}

	/**
	 * Static helper only.
	 */
	private EnumHelper() { }
}
