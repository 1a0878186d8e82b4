package com.brarolix.mt.commons.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static string, path and padding helpers. Most methods throw on a null argument unless they map
 * null to "" or return it as is.
 */
public class TextUtil {

	private static Log log4j = LogFactory.getLog(TextUtil.class);

	private static final String INTERVAL_FORMAT = "HH:mm:ss.SSS";

	private static final char forwardSlash = '/';
	private static final char backSlash = '\\';

	/**
	 * Fills each delimiter in the template with the next entry of params, in reading order across
	 * all lines. Null entries become "" in the caller's array. Lines are joined with no line
	 * separator, and the stream is closed when done.
	 */
	public static String getContentString(InputStream template, String[] params, String delimiter) throws IllegalArgumentException, IOException {
		for (int i = 0; i < params.length; i++) {
			if (params[i] == null) {
				params[i] = "";
			}
		}
		StringBuffer sb = new StringBuffer();
		BufferedReader is = new BufferedReader(new InputStreamReader(template));
		int i = 0;
		for (String s = is.readLine(); s != null; s = is.readLine()) {
			while (s.indexOf(delimiter) >= 0) {
				// One counter runs over the whole template, so having more delimiters than params
				// fails here rather than leaving a delimiter in the output.
				if (i >= params.length) {
					throw new IllegalArgumentException("Param array too short.");
				}
				log4j.debug(s);
				log4j.debug("replace " + delimiter + " with " + params[i]);
				// Delimiter and param are both taken literally, so '$' and '\' need no escaping.
				s = StringUtils.replaceOnce(s, delimiter, params[i]);
				i++;
			}
			sb.append(s);
		}
		is.close();
		return sb.toString();
	}

	public static boolean isEmpty(Object o) {
		return (o == null || o.equals(""));
	}

	public static String toEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * An empty string counts as whitespace.
	 */
	public static boolean isWhitespace(String s) {
		boolean white = true;
		for (int i = 0; i < s.length() && white; white = Character.isWhitespace(s.charAt(i)), i++)
			;
		return white;
	}

	/**
	 * Trims both ends and turns each inner run of whitespace into one space. For example, " a \t\n
	 * b " becomes "a b".
	 */
	public static String reduceWhitespace(String s) {
		StringBuffer buf = new StringBuffer(s);
		int i;
		// Delete the left
		for (i = 0; i < buf.length() && Character.isWhitespace(buf.charAt(i)); i++)
			;
		buf.delete(0, i);
		// Delete the right
		for (i = buf.length() - 1; i >= 0 && Character.isWhitespace(buf.charAt(i)); i--)
			;
		buf.delete(i + 1, buf.length());
		// Compact middle
		for (i = 0; i < buf.length() - 1; i++) {
			if (Character.isWhitespace(buf.charAt(i))) {
				int j;
				for (j = i + 1; j < buf.length() && Character.isWhitespace(buf.charAt(j)); j++)
					;
				// Keeps the first char of the run and deletes the rest, then makes that char a
				// plain space.
				if (j > i + 1) {
					buf.delete(i + 1, j);
				}
				buf.setCharAt(i, ' ');
			}
		}
		return buf.toString();
	}

	public static String ltrim(String s) {
		// Null and "" are returned unchanged. An all-whitespace string gives "".
		if (isEmpty(s)) {
			return s;
		}
		int i = 0;
		int len = s.length();
		for (; i < len && Character.isWhitespace(s.charAt(i)); i++)
			;
		return i == len ? "" : s.substring(i);
	}

	public static String rtrim(String s) {
		if (isEmpty(s)) {
			return s;
		}
		int i = s.length() - 1;
		for (; i >= 0 && Character.isWhitespace(s.charAt(i)); i--)
			;
		return i < 0 ? "" : s.substring(0, i + 1);
	}

	/**
	 * Formats a millisecond duration as a time of day. UTC is needed so zero maps to 00:00:00.000
	 * in any default zone. For example, 3723004 gives "01:02:03.004". Durations of 24 hours or
	 * more wrap around.
	 */
	public static String formatInterval(long interval) {
		SimpleDateFormat sdf = new SimpleDateFormat(INTERVAL_FORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date(interval));
	}

	/**
	 * Replaces every character above 255 with a numeric character entity.
	 *
	 * @param s
	 *            String to convert to numeric entities
	 * @return String safe for internationalized html
	 */
	public static String escapeUnicodeForHTML(String s) {

		if (s == null || s.length() == 0)
			return s;

		StringBuffer sb = new StringBuffer(s.length() + 20);
		char ch;
		for (int i = 0; i < s.length(); i++) {
			ch = s.charAt(i);
			if (ch <= 255) {
				sb.append(ch);
			} else {
				// For example, the euro sign (8364) becomes "&#8364;". Chars up to 255 are kept as
				// they are.
				sb.append("&#" + (int) ch + ";");
			}
		}
		return sb.toString();
	}

	/**
	 * Convert html character entity references into unicode. Relies on the
	 * {@link Character#isDigit(char)} method.
	 *
	 * @param s
	 *            An html string with entity references.
	 * @return a unicode string.
	 */
	public static String unescapeHTMLIntoUnicode(String s) {
		// Decimal and 'x' hex references are decoded, so "&#65;" and "&#x41;" both give "A".
		// Anything else after '&' is copied through.
		if (s == null || s.length() == 0)
			return s;

		StringBuffer sb = new StringBuffer(s.length());
		final int WAITING_FOR_AMP = 1;
		final int WAITING_FOR_POUND = 2;
		final int COLLECTING_DIGITS = 3;
		int state = WAITING_FOR_AMP;
		char lch;
		StringBuffer digit = null;
		int radix = 10;

		for (int i = 0; i < s.length(); i++) {

			char ch = s.charAt(i);

			switch (state) {
			case WAITING_FOR_AMP:
				if (ch == '&') {
					state = WAITING_FOR_POUND;
				} else
					sb.append(ch);
				break;

			case WAITING_FOR_POUND:
				if (ch == '#') {
					state = COLLECTING_DIGITS;
					digit = new StringBuffer(6);
					radix = 10;
				} else {
					state = WAITING_FOR_AMP;
					// ampersand was false alarm.
					sb.append('&').append(ch);
				}
				break;

			case COLLECTING_DIGITS:
				lch = Character.toLowerCase(ch);
				// Hex letters are only accepted once an 'x' has switched the radix to 16.
				if (Character.isDigit(ch) || (radix == 16 && lch >= 'a' && lch <= 'f')) {
					digit.append(ch);
				} else if (lch == 'x') {
					radix = 16;
				} else {
					state = WAITING_FOR_AMP;
					if (ch == ';' && digit.length() > 0) {
						// The parsed value is cast to a single char.
						sb.append((char) Integer.parseInt(digit.toString(), radix));
					} else {
						sb.append("&#").append(radix == 16 ? "x" : "").append(digit).append(ch);
					}
					digit = null;
				}
				break;
			}
		}
		// finish up by emitting whatever state we were left with.
		if (digit != null) {
			// wacky state where input ended with &#123 etc.
			sb.append("&#").append(radix == 16 ? "x" : "").append(digit);
		}
		if (state == WAITING_FOR_POUND) {
			// a lone ampersand on the end.
			sb.append('&');
		}
		return sb.toString();
	}

	/**
	 * Strip newlines from a @link{String}.
	 *
	 * @param s
	 *            A @link{String}.
	 * @return the equivalent @link{String} with newlines replaced by spaces.
	 */
	public static String replaceNewLines(String s) {
		return (s == null || s.length() == 0) ? s : s.replace('\n', ' ').replace('\r', ' ');
	}

	/**
	 * Make sure that the path passed in (local file system) ends with a file
	 * separator, either '/' or '\' depending on which on is present in the
	 * path. '/' is the default type if no other is present.
	 */
	public static String fixTrailingSlash(String path) {
		// Both separator kinds are checked, and the last one found decides which separator is
		// appended. For example, "a\b" gives "a\b\", "abc" gives "abc/", and "" stays "".
		int pos = Math.max(path.lastIndexOf(backSlash), path.lastIndexOf(forwardSlash));
		if (pos < path.length() - 1) {
			// There is no trailing slash, make one
			path = path + (pos < 0 ? forwardSlash : path.charAt(pos));
		}
		return path;
	}

	/**
	 * Get the folder name of a file path, which can be either a URI or
	 * filesystem path. A path ending with a slash is returned unchanged.
	 *
	 * @param filePath Complete file path.
	 * @return Folder name without trailing slash, or the path itself if it ends with a slash
	 */
	public static String getFolder(String filePath) {
		// For example, "a/b/c.txt" gives "a/b". A path with no separator gives "".
		int pos = Math.max(filePath.lastIndexOf(backSlash), filePath.lastIndexOf(forwardSlash));
		if (pos == filePath.length() - 1) {
			// Handle slash at the end
			return filePath;
		}
		return pos < 0 ? "" : filePath.substring(0, pos);
	}

	/**
	 * Get the url or file name minus the path, deals with the last char of the
	 * string being a slash.
	 *
	 * @param filePath
	 *            Complete filepath.
	 * @return File name without any directory tree.
	 */
	public static String getFileNameExtension(String filePath) {
		// For example, "dir/file.txt" gives "file.txt". A path ending in a separator gives "".
		int pos = Math.max(filePath.lastIndexOf(backSlash), filePath.lastIndexOf(forwardSlash));
		if (pos == filePath.length() - 1) {
			return "";
		}
		return pos < 0 ? filePath : filePath.substring(pos + 1);
	}

	public static String getRidOfExt(String filePath) {
		// Uses the last dot anywhere in the string, including dots in directory names, so "a.b/c"
		// gives "a".
		int pos = filePath.lastIndexOf('.');
		return pos < 0 ? filePath : filePath.substring(0, pos);
	}

	/**
	 * Get the file name without path or dot extension.
	 */
	public static String getFileName(String filePath) {
		// The directory part is stripped first, so dots in folder names do not count. ".bashrc"
		// gives "".
		String fileName = getFileNameExtension(filePath);
		int pos = fileName.lastIndexOf('.');
		return pos < 0 ? fileName : getRidOfExt(fileName);
	}

	/**
	 * Get the dot extension of the file name, without the dot.
	 */
	public static String getFileExtension(String filePath) {
		String fileName = getFileNameExtension(filePath);
		int pos = fileName.lastIndexOf('.');
		return pos < 0 ? "" : fileName.substring(pos + 1);
	}

	/**
	 * @param fullUrl Complete URL (potentially with path, (if the folder is not found
	 * in the URL, only the filename would be returned).
	 * @param folder The folder you are looking for in the URL (must be the full folder; and it
	 * should be a folder that is unique even it is a multi-folder string).
	 * @return Everything to the right of the specified folder, not including
	 * the specified folder.
	 */
	public static String stripTailOfFolder(URL fullUrl, String folder) {
		final String fullPath = fullUrl.toString();
		if (!fullPath.contains(folder)) {
			// Folder was not found, return file name
			return getFileNameExtension(fullPath);
		}
		// Return the whole string after the folder, skipping the slash that
		// follows it
		return fullPath.substring(fullPath.indexOf(folder) + folder.length() + 1);
	}

	public static String lpad(String inString, int digits, char padChar) {
		inString = toEmpty(inString);
		// Longer input keeps its rightmost chars, so lpad("12345", 3, '0') gives "345" and
		// lpad("7", 3, '0') gives "007". Null pads like "".
		if (inString.length() > digits) {
			return inString.substring(inString.length() - digits);
		}
		StringBuffer newString = new StringBuffer(digits);
		for (int i = 0; i < digits - inString.length(); i++) {
			newString.append(padChar);
		}
		return newString.append(inString).toString();
	}

	public static String rpad(String inString, int digits, char padChar) {
		inString = toEmpty(inString);
		// Longer input keeps its leftmost chars, so rpad("abcd", 2, ' ') gives "ab".
		if (inString.length() > digits) {
			return inString.substring(0, digits);
		}
		StringBuffer buf = new StringBuffer(digits);
		buf.append(inString);
		for (int i = 0; i < digits - inString.length(); i++) {
			buf.append(padChar);
		}
		return buf.toString();
	}

	/**
	 * @param name The name to process. The format is expected to be words
	 * separated by underscores: "THE_NAME_OF_THE_POLYGON".
	 * @return The name converted to a camel-cased java variable name: theNameOfThePolygon
	 */
	public static String getCamelCaseName(String name) {
		// Strips leading underscores but keeps at least one char.
		while (!StringUtils.isEmpty(name) && name.length() > 1 && name.charAt(0) == '_') {
			name = name.substring(1);
		}
		String[] words = name.split("_");
		StringBuffer camelSb = new StringBuffer(words[0].toLowerCase());
		for (int i = 1; i < words.length; i++) {
			// Each later word is lowercased and then capitalized, so "THE_NAME" gives "theName".
			// Empty words from "__" add nothing.
			camelSb.append(StringUtils.capitalize(words[i].toLowerCase()));
		}
		return camelSb.toString();
	}

	public static String plurals(final int count) {
		// Zero and negative counts take the plural form, as does any count other than 1.
		return count == 1 ? "" : "s";
	}

	public static String pluralies(final int count) {
		return count == 1 ? "y" : "ies";
	}

	public static String plurave(final int count) {
		// Verb ending, for example "ha" plus this gives "has" or "have".
		return count == 1 ? "s" : "ve";
	}
}
