/*
 * Checks the value objects: database codes for country and state enums, phone parsing and
 * formatting, BaseVO printing, identity and ordering, and id-range classification. It also checks
 * that InvocationContext is per thread, feeds the log4j MDC and keeps its numeric user id after
 * serialization. Both the thread-local context and the MDC are cleared after each test, so values
 * do not carry over.
 */
package com.brarolix.mt.commons.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Test;

import com.brarolix.mt.commons.dao.EnumHelper;
import com.brarolix.mt.commons.dao.Null;

public class ValueObjectsTest {

    /**
     * Fields chosen to test defaultToString: a transient field, a field named LOG, and a
     * 60-element array that is printed only in part.
     */
    static class Book extends BaseVOWithID {
        String title = "T";
        transient String cache = "hidden";
        final Object LOG = "logger";
        long[] pages = new long[60];

        Book(long id) {
            super(id);
        }

        @Override
        public String toString() {
            return defaultToString();
        }
    }

    /**
     * A second subclass with the same id, so equals must tell the types apart.
     */
    static class Asset extends AssetBase {
        Asset(long id) {
            super(id);
        }
    }

    @After
    public void cleanThread() {
        InvocationContext.clearLocalContext();
        InvocationContext.clearMDC();
    }

    @Test
    public void countryAndStateDbCodesRoundTrip() {
        // Each country's code is its lower-cased name and maps back through both fromDB and the
        // toDB-based EnumHelper lookup.
        for (CountryEnum c : CountryEnum.values()) {
            assertEquals(c.name().toLowerCase(), c.toDB());
            assertEquals(c, CountryEnum.fromDB((String) c.toDB()));
            assertEquals(c, EnumHelper.fromDBBasedOnToDB(CountryEnum.class, (String) c.toDB()));
        }
        for (StateEnum s : StateEnum.values()) {
            // fromDBUpperCase must accept lower-case codes.
            assertEquals(s, EnumHelper.fromDBUpperCase(StateEnum.class, ((String) Null.NVL(s)).toLowerCase()));
        }
        // A blank code gives null, and a null state is printed as "National".
        assertNull(CountryEnum.fromDB(" "));
        assertEquals("National", StateEnum.toLocaleNotNull(null));
    }

    @Test
    public void phoneKeepsLeadingZerosOfEveryPart() {
        final PhoneVO p = new PhoneVO();
        // A zero after the area code is kept in both the stored digits and the "(212)045-1234"
        // form.
        p.setPhone("2120451234");
        assertEquals("2120451234", p.toDB());
        assertEquals("(212)045-1234", p.toString());
        // The last part's leading zeros are kept, and the extension is appended.
        p.setPhone("9170000001");
        p.setExt(12);
        assertEquals("(917)000-0001 ext.12", p.toString());
        // An area code starting with 0, nine digits, and separators in the input must each be
        // rejected.
        for (String bad : new String[] { "0120451234", "212045123", "212-045-12" }) {
            try {
                p.setPhone(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void baseVoPrintsItsOwnFieldsAndIdsAreSetOnce() {
        final String s = new Book(7).toString();
        // Fields print in declaration order as name="value" joined by " ; "; the long array is cut
        // off with its length, and id comes last.
        assertTrue(s, s.startsWith("title=\"T\" ; pages={0, 0, "));
        assertTrue(s, s.endsWith(", ... <length=60>} ; id=7"));
        assertFalse(s, s.contains("hidden") || s.contains("logger"));

        // Starting from -1, the id can be set to 5, and setting 5 again is accepted, but changing
        // it to 6 throws.
        final Book b = new Book(-1);
        b.setId(5);
        b.setId(5);
        try {
            b.setId(6);
            fail("id changed");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(new Book(5), b);
        assertFalse(new Book(5).equals(new Asset(5)));
        // compareTo orders by id, against a plain Long as well as against another vo.
        assertTrue(b.compareTo(6L) < 0 && b.compareTo(new Book(4)) > 0);
        // The universe follows the id range: 99999999999 is LEGACY, 100000000000 is CONNECTED and
        // 190000000000 is USER.
        assertEquals(Arrays.asList(AssetBase.UniverseEnum.LEGACY, AssetBase.UniverseEnum.USER, AssetBase.UniverseEnum.CONNECTED),
                Arrays.asList(AssetBase.universe(99999999999L), AssetBase.universe(190000000000L), AssetBase.universe(100000000000L)));
        try {
            // The shared ALL constant refuses any change.
            Namespace.ALL.setCourseId(3);
            fail("constant namespace changed");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void invocationContextIsPerThreadAndFeedsTheMdc() throws Exception {
        final InvocationContext ctx = InvocationContext.getLocalContext();
        ctx.put(InvocationContext.USER_ID, "42");
        ctx.setClientIP("10.0.0.1");
        ctx.put("NOT_SIMPLE", new int[0]);
        // A non-numeric user id is refused, and the stored 42 stays.
        ctx.put(InvocationContext.USER_ID, "forty-two");
        assertEquals(Long.valueOf(42), ctx.getUserId());

        final AtomicReference<InvocationContext> other = new AtomicReference<InvocationContext>();
        // A new thread gets its own empty context instead of this thread's values.
        final Thread t = new Thread() {
            public void run() {
                other.set(InvocationContext.getLocalContext());
            }
        };
        t.start();
        t.join();
        assertTrue(other.get().isEmpty());

        ctx.putInMDC();
        assertEquals("42", MDC.get(InvocationContext.USER_ID));
        // A value that is not simple, such as the int array, stays out of the MDC.
        assertNull(MDC.get("NOT_SIMPLE"));
        final StringWriter log = new StringWriter();
        final Logger logger = Logger.getLogger("vo.mdc");
        // The pattern reads USER_ID and CLIENT_IP from the MDC that putInMDC filled.
        final WriterAppender appender = new WriterAppender(new PatternLayout("%X{USER_ID}@%X{CLIENT_IP} %m"), log);
        logger.addAppender(appender);
        try {
            logger.warn("hello");
        } finally {
            logger.removeAppender(appender);
        }
        assertEquals("42@10.0.0.1 hello", log.toString());

        // a context that came over the wire still refuses a non-numeric user id
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(ctx);
        out.close();
        final InvocationContext received = (InvocationContext) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // After serialization, put still refuses the non-numeric value and returns the kept 42.
        assertEquals(Long.valueOf(42), received.put(InvocationContext.USER_ID, "forty-two"));
        assertEquals(Long.valueOf(42), received.getUserId());
    }
}
