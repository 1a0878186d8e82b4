/*
 * Checks a range of small helpers: the tokenizer, stream and file readers, host-name stripping and
 * Joda day formatting. It also covers date and date-time intervals, Range, DateRange, array
 * comparison, the single-element Trove collections, the BaseVO id helpers and the HTTP client
 * pool's connection limits. Each assertion pins one behavior a caller relies on, such as skipped
 * empty tokens or which interval ends count as inside.
 */
package com.brarolix.mt.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Test;

import com.brarolix.mt.commons.dao.Null;
import com.brarolix.mt.commons.http.HttpClientPool;
import com.brarolix.mt.commons.lang.ArrayUtils;
import com.brarolix.mt.commons.vo.BaseVOWithID;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.iterator.TLongObjectIterator;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

public class HelpersTest {

    /**
     * Minimal BaseVOWithID subclass, so the BaseVOUtils helpers have ids to work on.
     */
    static class Vo extends BaseVOWithID {
        Vo(long id) {
            super(id);
        }
    }

    @Test
    public void tokensStreamsAndDates() throws Exception {
        // Leading, repeated and trailing delimiters produce no empty tokens, so "  a  b,c " splits
        // into exactly three.
        final SmartStringTokenizer t = new SmartStringTokenizer("  a  b,c ", " ,");
        assertEquals("a b c", t.getToken(0) + " " + t.getToken(1) + " " + t.getToken(2));
        assertEquals(3, t.getCount());
        for (String[] c : new String[][] { { "a,;:b", "a ; : b" }, { "a,;:", "a ; :" } }) {
            // With DELIM_ALL_BUT_FIRST, "a,;:b" gives a, ;, :, b: the comma only separates, while
            // the later delimiters come back as tokens of their own, even at the end of the input.
            final SmartStringTokenizer all = new SmartStringTokenizer(c[0], ",;:", SmartStringTokenizer.DELIM_ALL_BUT_FIRST);
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < all.getCount(); i++) {
                sb.append(i == 0 ? "" : " ").append(all.getToken(i));
            }
            assertEquals(c[0], c[1], sb.toString());
        }
        // 9001 bytes, zeros followed by a run of 7s, so readFully must return every byte in order.
        final byte[] data = new byte[9001];
        Arrays.fill(data, 4000, 9001, (byte) 7);
        assertArrayEquals(data, IOUtils.readFully(new ByteArrayInputStream(data)));
        // A CRLF becomes "\n", and the last line also ends with "\n" even though the input has
        // none.
        assertEquals("a\nb\n", IOUtils.readFile(new ByteArrayInputStream("a\r\nb".getBytes("UTF-8")), false, 3));
        assertEquals("web1", HostNameProvider.stripDomain("web1.example.com"));

        // Pattern "e" prints the numeric day of week: Monday gives 1 and Sunday gives 7.
        assertEquals("17", JodaUtils.formatDayOfWeek(DayOfWeekEnum.MONDAY, "e") + JodaUtils.formatDayOfWeek(DayOfWeekEnum.SUNDAY, "e"));
        // February 2024 is a leap month, so iteration must yield 29 consecutive days from the 1st,
        // and the reverse iterator must start on the 29th.
        final LocalDateInterval feb = new LocalDateInterval(2024, 2);
        int n = 0;
        for (LocalDate d : feb) {
            assertEquals(new LocalDate(2024, 2, 1).plusDays(n++), d);
        }
        assertEquals(29, n);
        assertEquals(new LocalDate(2024, 2, 29), feb.reverseIterator().next());
        final LocalDateInterval march = new LocalDateInterval(new LocalDate(2024, 3, 1), 31);
        // February and March only touch, so their intersection is null; shifting February by 29
        // days starts it on March 1, and then the two overlap.
        assertNull(feb.intersection(march));
        assertTrue(!feb.overlaps(march) && feb.plusDays(29).overlaps(march));

        final DateTime t0 = new DateTime(2024, 1, 1, 0, 0, DateTimeZone.UTC);
        final DateTimeInterval hour = new DateTimeInterval(t0, t0.plusHours(1));
        // An interval that starts exactly at t0 plus one hour still overlaps the hour, and the
        // start t0 counts as contained.
        assertTrue(hour.overlaps(new DateTimeInterval(t0.plusHours(1))) && hour.contains(t0));
        // Intersecting 00:00-01:00 with 00:30-03:00 keeps the common part, 00:30-01:00.
        assertEquals(new DateTimeInterval(t0.plusMinutes(30), t0.plusHours(1)),
                hour.intersection(new DateTimeInterval(t0.plusMinutes(30), t0.plusHours(3))));
        try {
            // An end one millisecond before the start must be rejected.
            new DateTimeInterval(t0, t0.minusMillis(1));
            fail("end before start accepted");
        } catch (IllegalArgumentException expected) {
        }
        // A null lower bound leaves the range open below, and the upper bound 5 is inclusive.
        final Range<Integer> upTo5 = new Range<Integer>(null, 5);
        assertTrue(upTo5.isInRange(-100) && upTo5.isInRange(5) && !upTo5.isInRange(6));
        // A range counted back from today has no end, so dbTo gives the Null.DATE marker.
        assertEquals(Null.DATE, DateRange.fromNDaysAgo(3).dbTo());
    }

    @Test
    public void collectionsArraysVosAndHttpPool() throws Exception {
        final ArrayComparator cmp = new ArrayComparator();
        // A null element sorts after a non-null one, a shorter array with an equal prefix sorts
        // first, and a null array sorts before an empty one.
        assertTrue(cmp.compare(new Object[] { 1, null }, new Object[] { 1, 2 }) > 0);
        assertTrue(cmp.compare(new Object[] { 1 }, new Object[] { 1, 2 }) < 0 && cmp.compare(null, new Object[0]) < 0);
        assertArrayEquals(new Object[] { "a", "b", "c" }, ArrayUtils.combine("a", "b", "c"));
        // The result must be a real String[], not an Object[].
        assertEquals(String[].class, ArrayUtils.toArray(Arrays.asList("x"), String.class).getClass());

        assertEquals(Trove4JCollections.singleton(5), new TLongHashSet(new long[] { 5 }));
        assertEquals("nine", Trove4JCollections.singletonMap(9, "nine").get(9));
        final TLongSet one = Trove4JCollections.singleton(5);
        final TLongObjectMap<String> nine = Trove4JCollections.singletonMap(9, "nine");
        // Two passes show that each iterator() call starts fresh over the singleton set and map.
        for (int pass = 0; pass < 2; pass++) {
            final TLongIterator it = one.iterator();
            assertTrue(it.hasNext() && it.next() == 5 && !it.hasNext());
            final TLongObjectIterator<String> entries = nine.iterator();
            assertTrue(entries.hasNext());
            entries.advance();
            assertEquals("9=nine", entries.key() + "=" + entries.value());
        }
        assertArrayEquals(new long[] { 5 }, one.toArray(new long[0]));
        assertArrayEquals(new long[] { 9 }, nine.keys(new long[0]));
        final List<Vo> vos = new ArrayList<Vo>(Arrays.asList(new Vo(10), new Vo(20), new Vo(30)));
        // Index 1 is the position of the vo with id 20.
        assertEquals(Integer.valueOf(1), BaseVOUtils.getVoIndex(vos, 20));
        assertEquals(new TLongHashSet(new long[] { 10, 20, 30 }), BaseVOUtils.collectIdsIntoSet(vos));
        assertEquals(vos.get(2), BaseVOUtils.getEfficientVoMap(vos).get(30));
        // After id 20 is removed, getIDs returns the remaining ids in list order.
        assertTrue(BaseVOUtils.removeVo(vos, 20));
        assertArrayEquals(new long[] { 10, 30 }, BaseVOUtils.getIDs(vos));

        final HttpClientPool pool = new HttpClientPool();
        pool.setMaxConnections(7);
        pool.setMaxConnectionsPerRoute(3);
        pool.afterPropertiesSet();
        final ThreadSafeClientConnManager mgr = (ThreadSafeClientConnManager) pool.getClient().getConnectionManager();
        // Packs both limits into one number: 7 * 10 + 3 = 73 checks the total and the per-route
        // limit together.
        assertEquals(73, mgr.getMaxTotal() * 10 + mgr.getDefaultMaxPerRoute());
        // Shutting the manager down releases the pool's connections at the end of the test.
        mgr.shutdown();
    }
}
