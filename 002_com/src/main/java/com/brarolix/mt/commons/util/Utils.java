package com.brarolix.mt.commons.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.util.Assert;

/**
 * Utility functions that may be of general use to anyone.
 * 
 */
public class Utils
{
    public static final String ISBN_PREFIX = "978";
    
    /**
     * Reads a JVM system property and fails with IllegalArgumentException when it is unset, empty
     * or only whitespace, so callers never get null back.
     */
    public static String getPropertyWithCheck(String propName)
    {
        String val = System.getProperty(propName);
        Assert.hasText(val, "system property " + propName + " is not set");
        return val;
    }

    /**
     * Null and zero-length arrays are both rejected; varName only shapes the message.
     */
    public static void assertNotEmpty(long[] arr, String varName)
    {
        if (arr == null || arr.length == 0)
            throw new IllegalArgumentException(varName + " cannot be null or empty");
    }

    public static void assertNotEmpty(int[] arr, String varName)
    {
        if (arr == null || arr.length == 0)
            throw new IllegalArgumentException(varName + " cannot be null or empty");
    }

    public static boolean isQuote(char ch)
    {
        return ch == '"' || ch == '\'';
    }

    /**
     * Positions follow the collection's iteration order, and ObjectUtils.equals lets a null o
     * match the first null element. Returns -1 when nothing matches.
     */
    public static <T> int indexOf(Collection<? extends T> c, T o)
    {
        int i = 0;
        for (T t : c)
            if (ObjectUtils.equals(t, o))
                return i;
            else
                i++;
        return -1;
    }

    // TODO Replace this clumsy method with something less clumsy
    /**
     * Parse a string containing <code>${xxx}</code> style property
     * references into two lists. The first list is a collection of text
     * fragments, while the other is a set of string property names. <code>null</code>
     * entries in the first list indicate a property reference from the
     * second list.
     * 
     * @param value Text to parse. Must not be <code>null</code>.
     * @param fragments Collection to add text fragments to.
     *                  Must not be <code>null</code>.
     * @param propertyNames Collection to add property names to.
     *                      Must not be <code>null</code>.
     */
    public static void parseAntStyleProperties(String value, List<String> fragments, List<String> propertyNames) {
        // Both output lists are emptied first. Example: "x${a}y$$z" gives fragments ["x", null,
        // "y", "$", "z"] and property names ["a"]. Each null fragment pairs, in order, with the
        // next property name.
        fragments.clear();
        propertyNames.clear();
        int prev = 0;
        int pos;
        //search for the next instance of $ from the 'prev' position
        while ((pos = value.indexOf('$', prev)) >= 0) {

            //if there was any text before this, add it as a fragment
            if (pos > prev) {
                fragments.add(value.substring(prev, pos));
            }
            //if we are at the end of the string, we tack on a $
            //then move past it
            if (pos == (value.length() - 1)) {
                // A lone '$' at the very end is kept literally.
                fragments.add("$");
                prev = pos + 1;
            }
            else if (value.charAt(pos + 1) != '{') {
                // the string is just a dollar, no { is after it
                if (value.charAt(pos + 1) == '$') {
                    //two $ map to one
                    fragments.add("$");
                    prev = pos + 2;
                } else {
                    // $X maps to $X for all values of X!='$'
                    fragments.add(value.substring(pos, pos + 2));
                    // Any other character after '$' is copied through with it, so "$x" stays "$x".
                    prev = pos + 2;
                }

            }
            else {
                //property found, extract its name or bail on a typo
                int endName = value.indexOf('}', pos);
                // The first '}' after "${" ends the name, so nested braces are not supported. A
                // "${" with no closing brace anywhere after it fails the whole parse.
                if (endName < 0) {
                    throw new IllegalArgumentException("Syntax error in property: "
                            + value);
                }
                // Skips the two characters "${". An input of "${}" yields an empty property name.
                String propertyName = value.substring(pos + 2, endName);
                fragments.add(null);
                propertyNames.add(propertyName);
                prev = endName + 1;
            }
        }
        //no more $ signs found
        //if there is any tail to the file, append it
        if (prev < value.length()) {
            fragments.add(value.substring(prev));
        }
    }

    /**
     * Returns null for null input and for anything Long.valueOf rejects, such as "12a" or a value
     * beyond the long range. The parse error is swallowed.
     */
    public static Long stringToLong(String s)
    {
        Long l = null;
        try
        {
            l = s == null ? null : Long.valueOf(s);
        }
        catch (Exception e)
        {
        }
        return l;
    }

    /**
     * Null and unparseable input both come back as 0, so a result of 0 cannot tell "0" apart from
     * a bad string.
     */
    public static long stringToPrimLong(String s)
    {
        long l = 0;
        try
        {
            l = s == null ? 0 : Long.parseLong(s);
        }
        catch (Exception e)
        {
        }
        return l;
    }

    /**
     * Null input and malformed URLs both give null instead of an exception.
     */
    public static URL stringToUrl(String urlString)
    {
        URL url = null;
        try
        {
            url = urlString == null ? null : new URL(urlString);
        }
        catch (Exception e)
        {
        }
        return url;
    }

    public static URL stringToUrl(String host, String path)
    {
        URL url = null;
        if (path == null)
            path = "";
        else if (path.startsWith("http"))
        {
            try
            {
                url = new URL(path);
            }
            catch (Exception e)
            {
            }
            return url;
        }

        if (StringUtils.isBlank(host))
            return null;

        if (!path.startsWith("/"))
            path = "/" + path;
        try
        {
            url = new URL("http", host, path);
        }
        catch (Exception e)
        {
        }
        return url;
    }

    public static String urlToString(URL url)
    {
        return url == null ? null : url.toExternalForm();
    }

    /**
     * URLEncoder does form encoding, so spaces become "+" rather than "%20". Slashes are put back
     * so path segments survive, e.g. "a b/c" becomes "a+b/c".
     */
    public static String encodePath(String path)
    {
        String encoded = null;
        try
        {
            encoded = URLEncoder.encode(path, "UTF-8").replace("%2F", "/");
        }
        catch (UnsupportedEncodingException e)
        {
        }
        return encoded;
    }

    /**
     * Make sure the given collection is non-null and has at least one element, and that no elements in the 
     * collection are null, or empty, or blank strings.  The latter check is just something we run into 
     * commonly and it catches a lot of problems; typically input parsing or binding problems that lead to 
     * s situation where a lower-level API isn't really sure what to do with all the nulls / blanks.  checking  
     * them up front, and in one place, provides early protection and helps catch bugs.  If your use case does 
     * require you to have null, empty, or blank elements in a collection, then don't use this method.  If your 
     * use case requires nullity, emptiness, or blankness but still would like to use this method for the other 
     * reasons, you can use one of the many static helper methods in {@link Validate} first to deal with them.
     * @param c a non-null, non-empty collection, each of whose elements is a non-null, no-blank string.  any non-string elements only have the null-nullity check.
     * @param message message appropriate for the call site
     */
    public static void assertNotEmptyAndNoEmptyElements(final Collection c, final String message) {
    	if (c == null || c.isEmpty()) {
    		throw new IllegalArgumentException(message);
    	} else {
    		boolean foundNullOrEmpty = false;
    		for (Object o: c) {
    			// A whitespace-only string such as " " counts as blank and fails the check.
    			if (o == null 
    					|| (o instanceof String && StringUtils.isBlank((String)o))) 
    			{
    				foundNullOrEmpty = true;
    				break;
    			}
    		}
    		if (foundNullOrEmpty) {
    			throw new IllegalArgumentException(message);
    		}
    	}
    }

    /**
     * Calls {@link #assertNotEmptyAndNoEmptyElements(Collection, String)} with a default message for you.
     * @param c a non-null, non-empty collection, each of whose elements is a non-null, no-blank string.  any non-string elements only have the null-nullity check.
     */
    public static void assertNotEmptyAndNoEmptyElements(final Collection c) {
    	Utils.assertNotEmptyAndNoEmptyElements(c, "Collection is null, or empty, or contains a null, empty, or blank element");
    }

    /**
     * Like {@link #assertNotEmptyAndNoEmptyElements(Collection, String)}, but for your array convenience.
     * @param arr a non-null, non-empty array, each of whose elements is a non-null, no-blank string.  any non-string elements only have the null-nullity check.
     */
    public static void assertNotEmptyAndNoEmptyElements(final Object[] arr, final String message) {
    	// Checked here because Arrays.asList would throw NullPointerException on a null array, not
    	// the IllegalArgumentException with the caller's message.
    	if (arr == null || arr.length == 0) {
    		throw new IllegalArgumentException(message);
    	} else {
    		Utils.assertNotEmptyAndNoEmptyElements(Arrays.asList(arr), message);
    	}
    }

    /**
     * Like {@link #assertNotEmptyAndNoEmptyElements(Collection)}, 
     * but for your array convenience.
     * @param arr a non-null, non-empty array, each of whose elements is a non-null, no-blank string.  any non-string elements only have the null-nullity check.
     */
    public static void assertNotEmptyAndNoEmptyElements(final Object[] arr) {
    	Utils.assertNotEmptyAndNoEmptyElements(arr, "Array is null, or empty, or contains a null, empty, or blank element");
    }
    
    /**
     * Pattern for matching strings with the format of an ISBN. This is just 13 digits beginning with "978".
     */
    public static final Pattern ISBN_PATTERN = Pattern.compile("978[0-9]{10}");
    
    /**
     * Tests whether a string has the format of a valid ISBN.
     * @param isbn the string to test.
     * @return true, if the string appears to be an ISBN.
     */
    public static boolean isValidISBN(String isbn) {
        // Only the shape is checked. The trailing check digit is not verified, so a string whose
        // last digit is wrong still passes.
        return isbn != null && ISBN_PATTERN.matcher(isbn).matches();
    }

    /**
     * Converts an ISBN to the corresponding MHID. Only the format of the ISBN is
     * checked, and if it doesn't match then this returns null.
     * @param isbn an ISBN.
     * @return its MHID, OR null if the ISBN has an invalid format.
     */
    public static String convertISBNToMHID(String isbn) {
        if (!isValidISBN(isbn))
            return null;
        
        // MHID is ISBN without the three-digit prefix and the check digit
        String tmp = isbn.substring(3, isbn.length()-1);
        
        // ISBN-10 check digit with weights 10 down to 2. For "184089489" the sum is 265, and 265 %
        // 11 is 1. The digit is then 11 - 1 = 10, written "X", giving "184089489X". A remainder of
        // 0 gives 11, which is written "0".
        int checkDigitSum = 0;
        for (int i = 0; i < tmp.length(); ++i)
            checkDigitSum += (tmp.charAt(i) - '0') * (10-i);
        
        int checkDigit = 11 - checkDigitSum % 11;
        String mhid = tmp;
        switch (checkDigit)
        {
        case 10:
            mhid += "X";
            break;
        case 11:
            mhid += "0";
            break;
        default:
            mhid += checkDigit;
        }
        
        return mhid;
    }
    
    /**
     * Pattern for matching strings with the format of an MHID.  This is just 10 digits.
     */
    public static final Pattern MHID_PATTERN = Pattern.compile("[0-9]{9}[0-9xX]");
    
    /**
     * Tests whether a string has the format of a valid MHID.
     * @param mhid the string to test.
     * @return true, if the string appears to be an MHID.
     */
    public static boolean isValidMHID(String mhid) {
        // A lowercase "x" is accepted as the last character too.
        return mhid != null && MHID_PATTERN.matcher(mhid).matches();
    }
    
    /**
     * Convert an MHID into ISBN-13.
     * @param mhid an MHID.
     * @return the corresponding ISBN-13.
     */
    public static String convertMHIDToISBN(String mhid) {
        if (!isValidMHID(mhid))
            return null;
        
        // ISBN is ISBN prefix + mhid without last digit
        String tmp = ISBN_PREFIX + mhid.substring(0, mhid.length()-1);
        
        // Compute check digit
        int checkDigitSum = 0;
        // EAN-13 weighting alternates 1 and 3 from the left. For "978184089489" the sum is 141,
        // and 141 % 10 is 1, so the check digit is 10 - 1 = 9. "184089489X" thus becomes
        // "9781840894899".
        for (int i = 0; i < tmp.length(); ++i)
            checkDigitSum += (tmp.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        
        int checkDigit = checkDigitSum % 10;
        
        // A remainder of 0 must stay 0, because 10 - 0 would append two digits.
        checkDigit = checkDigit == 0 ? 0 : (10 - checkDigit);
        
        return tmp + checkDigit;
    }

    /**
     * With a fixed zone, the boundary falls at New York midnight whatever the server's default
     * zone is.
     */
    private static final TimeZone TZ = TimeZone.getTimeZone("America/New_York");
    /**
     * Returns the date corresponding to the end of the educational school year, 
     * i.e., September-June.
     * @param lastSchoolMonth the last month of the school year, e.g., 5 for June.
     * @return the date.
     */
    public static Date endOfSchoolYear(int lastSchoolMonth) {
        // Calendar months are zero-based (5 is June), and lastSchoolMonth + 1 picks the first of
        // the following month at midnight, so 5 gives July 1. In August (7 > 5) the year moves on,
        // giving July 1 of next year; during June the result is July 1 of this year. A value of 11
        // gives month 12, which the lenient Calendar rolls into January of the following year.
        Calendar cal = Calendar.getInstance(TZ);
        int month = cal.get(Calendar.MONTH);
        // Increment to next year if the current date is after the school year
        cal.set(cal.get(Calendar.YEAR) + (month > lastSchoolMonth ? 1 : 0), lastSchoolMonth+1, 1, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
    
    /**
     * Returns the date corresponding to the end of the educational school year, 
     * i.e., September-June.
     * @return the date.
     */
    public static Date endOfSchoolYear() {
        return endOfSchoolYear(Calendar.JUNE);
    }

    public static void assertURL(String url, String varName)
    {
        Assert.hasText(url, varName + " is empty");
        try
        {
            // Only syntax and a known protocol are checked; no connection is made.
            new URL(url);
        }
        catch (MalformedURLException e)
        {
            throw new IllegalArgumentException(varName + " is not a valid URL", e);
        }
    }
    
    public static long[] toPrimitiveArray(Collection<Long> c)
    {
        // A null collection gives null, not an empty array. A null element fails with
        // IllegalArgumentException.
        if (c == null)
            return null;
        
        long[] arr = new long[c.size()];
        int i = 0;
        for (Long l : c)
        {
            Assert.notNull(l, "Cannot convert null Long element to primitive");
            arr[i++] = l;
        }
        return arr;
    }

    public static final String GMT = "GMT";
    public static String getTimeZoneDescription(String tzName)
    {
        // TimeZone.getTimeZone returns GMT for an unknown ID, so any name other than "GMT" that
        // resolves to GMT is rejected.
        TimeZone tz = TimeZone.getTimeZone(tzName);
        Assert.isTrue(GMT.equals(tzName) || !GMT.equals(tz.getID()), "Invalid tzName: " + tzName);

        // The raw offset leaves out daylight time. New York's -18000000 ms gives -5, printed as
        // "(GMT -05:00)"; Kolkata's 19800000 ms is printed as "(GMT +05:30)".
        long offsetHours = tz.getRawOffset() / (3600*1000);
        long offsetMinutes = Math.abs(tz.getRawOffset() / (60*1000) % 60);
        return "(GMT " + (offsetHours >= 0 ? "+" : "-") + StringUtils.leftPad(String.valueOf(Math.abs(offsetHours)), 2, '0') + ":" + StringUtils.leftPad(String.valueOf(offsetMinutes), 2, '0') + ") " 
            + tz.getDisplayName(false, TimeZone.LONG) 
            + " (" + (tz.useDaylightTime() ? "uses daylight savings time" : "does not use daylight savings time") + ")"; 

    }
    
    public static <K, V> Map<K, V> getThreadSafeCopy(Map<K, V> map)
    {
        Assert.notNull(map);
        // Locking on the map only excludes writers that lock the same object, as a
        // Collections.synchronizedMap wrapper does. The copy itself is a new, unsynchronized
        // HashMap.
        synchronized (map)
        {
            return new HashMap<K, V> (map);
        }
    }
    
    public static int defaultInt(Integer i, int def)
    {
        return i == null ? def : i.intValue();
    }

    public static int defaultInt(Integer i)
    {
        return defaultInt(i, 0);
    }

    public static long defaultLong(Long l, long def)
    {
        return l == null ? def : l.longValue();
    }

    public static long defaultLong(Long l)
    {
        return defaultLong(l, 0L);
    }

    /**
     * Fails with IllegalArgumentException when the array is null or empty, and also when every
     * value is null, so any result returned is non-null.
     */
    public static <T> T firstNotNull (T ... values)
    {
        Assert.notEmpty(values);
        for (T t : values)
            if (t != null)
                return t;
        throw new IllegalArgumentException ("All supplied values are null!");
    }
    
    /**
     * Round-trips "184089489X" through ISBN and back, then prints a time zone description.
     */
    public static void main(String[] args)
    {
        String isbn = Utils.convertMHIDToISBN("184089489X");
        System.out.println(Utils.convertISBNToMHID(isbn));
        
        System.out.println(getTimeZoneDescription("US/Eastern"));
    }
}
