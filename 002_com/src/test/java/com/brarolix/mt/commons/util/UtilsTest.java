/*
 * Covers Utils and TextUtil. For Utils it checks main's printed output, ${name} parsing, ISBN and
 * MHID conversion, path and URL building, the null-returning helpers, argument checks and time
 * zone descriptions. For TextUtil it checks template filling and string helpers. Output from main
 * is captured by swapping System.out and restoring it in finally, so later tests print normally.
 */
package com.brarolix.mt.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void mainRoundTripsAnMhidAndDescribesATimeZone() {
        final PrintStream out = System.out;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            // Autoflush is on, so everything main prints is in buf before it is read.
            System.setOut(new PrintStream(buf, true));
            Utils.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The optional \r lets the split work with either line-ending style.
        final String[] lines = buf.toString().split("\\r?\\n");
        assertEquals("184089489X", lines[0]);
        // A description has the form "(GMT offset) name", with a suffix when the zone uses
        // daylight saving; only the offset and the suffix are checked.
        assertTrue(lines[1], lines[1].startsWith("(GMT -05:00) ") && lines[1].endsWith(" (uses daylight savings time)"));
    }

    @Test
    public void antStylePropertiesSplitIntoFragmentsAndNames() {
        final List<String> fragments = new ArrayList<String>(), names = new ArrayList<String>();
        // Each ${name} adds a null placeholder to fragments and the name to names, so two adjacent
        // properties give two nulls.
        Utils.parseAntStyleProperties("${a}${b}", fragments, names);
        assertEquals(Arrays.asList(null, null), fragments);
        assertEquals(Arrays.asList("a", "b"), names);

        // The lists are reused, yet only this call's entries remain, so parsing replaces their
        // contents. "$$" yields a single "$", and a "$" not followed by "{" stays literal, as with
        // "$q" and the trailing "$".
        Utils.parseAntStyleProperties("x${a}y$$z$q$", fragments, names);
        assertEquals(Arrays.asList("x", null, "y", "$", "z", "$q", "$"), fragments);
        assertEquals(Arrays.asList("a"), names);
        try {
            // A ${ with no closing brace must throw.
            Utils.parseAntStyleProperties("x${open", fragments, names);
            fail("unclosed property accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void conversionsAndChecks() {
        // Ten zeros become 978000000000 plus a check digit: 9·1 + 7·3 + 8·1 = 38, and 10 − (38 mod
        // 10) = 2.
        assertEquals("9780000000002", Utils.convertMHIDToISBN("0000000000"));
        // Input that does not convert gives null rather than an exception.
        assertNull(Utils.convertISBNToMHID("978184089489"));
        // Spaces become '+' while the slash is kept.
        assertEquals("a+b/c", Utils.encodePath("a b/c"));
        assertEquals("http://host.example/p", Utils.stringToUrl("host.example", "p").toString());
        assertNull(Utils.stringToLong("12a"));
        assertEquals("b", Utils.firstNotNull(null, "b", "c"));
        // An empty array, a blank element and a null element must each throw.
        for (Object[] arr : new Object[][] { {}, { "a", " " }, { null } }) {
            try {
                Utils.assertNotEmptyAndNoEmptyElements(arr);
                fail(Arrays.toString(arr));
            } catch (IllegalArgumentException expected) {
            }
        }
        final String kolkata = Utils.getTimeZoneDescription("Asia/Kolkata");
        // The offset is printed with its sign and minutes, here +05:30.
        assertTrue(kolkata, kolkata.startsWith("(GMT +05:30) "));
        try {
            // An unknown zone id must throw rather than fall back to a default.
            Utils.getTimeZoneDescription("Nowhere/Special");
            fail("unknown zone accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void templateDelimitersAreFilledEverywhereIncludingColumnZero() throws Exception {
        // Each "@@" takes the next param in order, including one in column zero, and line breaks
        // are dropped from the output; the null param is printed as "" and is also replaced by ""
        // in the array itself.
        final String[] params = { "Ann", null, "noon", "!" };
        assertEquals("Ann wroteto  at noon!", TextUtil.getContentString(
                new ByteArrayInputStream("@@ wrote\nto @@ at @@\n@@".getBytes("UTF-8")), params, "@@"));
        assertEquals("", params[1]);
        // Params holding '$' and a backslash must appear verbatim.
        assertEquals("Total: $5 in C:\\tmp", TextUtil.getContentString(
                new ByteArrayInputStream("Total: @@ in @@".getBytes("UTF-8")), new String[] { "$5", "C:\\tmp" }, "@@"));
        try {
            // Two delimiters with only one param must throw.
            TextUtil.getContentString(new ByteArrayInputStream("@@ @@".getBytes("UTF-8")), new String[] { "1" }, "@@");
            fail("too few params accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void textHelpers() {
        // Whitespace runs collapse to one space, the ends are trimmed, and all-whitespace input
        // gives "".
        assertEquals("a b", TextUtil.reduceWhitespace(" a \t\n b "));
        assertEquals("", TextUtil.reduceWhitespace("") + TextUtil.reduceWhitespace(" \t\n "));
        // Decimal and hex numeric references are decoded, and "&x", which is not a valid
        // reference, is left as it is.
        assertEquals("AA\u20ac&x", TextUtil.unescapeHTMLIntoUnicode("&#65;&#x41;&#8364;&x"));
        // The euro sign becomes a numeric reference while é is kept as a character.
        assertEquals("&#8364;\u00e9", TextUtil.escapeUnicodeForHTML("\u20ac\u00e9"));
        assertEquals("a\\b\\", TextUtil.fixTrailingSlash("a\\b"));
        assertEquals("a/b c txt", TextUtil.getFolder("a/b/c.txt") + " " + TextUtil.getFileName("a/b/c.txt") + " "
                + TextUtil.getFileExtension("a.d/c.txt"));
        // lpad keeps the rightmost characters when the input is too long ("12345" to "345") and
        // pads short input ("7" to "007"); rpad cuts "abcd" to "ab".
        assertEquals("345 007 ab", TextUtil.lpad("12345", 3, '0') + " " + TextUtil.lpad("7", 3, '0') + " " + TextUtil.rpad("abcd", 2, ' '));
        // The leading underscore is dropped, and each later underscore starts a capitalized word.
        assertEquals("theNameOfThePolygon", TextUtil.getCamelCaseName("_THE_NAME_OF_THE_POLYGON"));
        // 3723004 ms = 3600000 (1 h) + 120000 (2 min) + 3000 (3 s) + 4 ms.
        assertEquals("01:02:03.004", TextUtil.formatInterval(3723004));
    }
}
