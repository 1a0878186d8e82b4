/*
 * Tests how SearchRequestBase and SearchRequestSimple turn a map of search fields to ValueWrapper
 * values into a text query, filter queries and a row window, and how bad values and paging are
 * refused. Bad criteria are dropped from the query and recorded in getCriteriaErrors, while
 * validate throws IllegalArgumentException. Paging limits are checked in the constructor itself.
 */
package com.brarolix.mt.commons.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;
import org.springframework.validation.Errors;

import com.brarolix.mt.commons.search.ISearchField.Props;

public class SearchRequestTest {

    /**
     * STATUS is the enum field built with the extra true flag; in these tests it is the one moved
     * to filter queries when other criteria exist.
     */
    static final SimpleSearchField TITLE = new SimpleSearchField("title", new Props(FieldTypeEnum.TEXT));
    static final SimpleSearchField STATUS = new SimpleSearchField("status", new Props(FieldTypeEnum.ENUM, true));
    static final SimpleSearchField YEAR = new SimpleSearchField("year", new Props(FieldTypeEnum.NUMBER));

    /**
     * Builds the criteria map from alternating field and value arguments; an odd count fails with
     * an index error on the last pair.
     */
    private static Map<SimpleSearchField, ValueWrapper> criteria(Object... pairs) {
        final Map<SimpleSearchField, ValueWrapper> m = new HashMap<SimpleSearchField, ValueWrapper>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((SimpleSearchField) pairs[i], (ValueWrapper) pairs[i + 1]);
        }
        return m;
    }

    /**
     * Passes only when validate throws IllegalArgumentException; the AssertionError from fail is
     * not caught here.
     */
    private static void assertInvalid(SearchRequestBase<?> r) {
        try {
            r.validate();
            fail("validated: " + r.getTextQuery());
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void criteriaBecomeTextAndFilterQueries() {
        final SearchRequestBase<SimpleSearchField> r = new SearchRequestBase<SimpleSearchField>(criteria(
                TITLE, new ValueWrapper("  Java (Spring) Guide "), STATUS, new ValueWrapper("OPEN", "HELD"),
                YEAR, new ValueWrapper(2012)), 21, 40);
        // Worked case: the title is lower-cased, its parentheses are dropped and its outer spaces
        // trimmed, and the year joins it with AND. The two status values become one quoted OR
        // filter, and rows 21 to 40 give a size of 20.
        r.validate();
        assertEquals("title:(java spring guide) AND year:2012", r.getTextQuery());
        assertArrayEquals(new String[] { "status:(\"OPEN\" OR \"HELD\")" }, r.getFilterQueries());
        assertEquals(20, r.getRows().getSize());

        // When the filter field stands alone, it becomes the text query instead and no filter
        // queries remain.
        final SearchRequestBase<SimpleSearchField> filtersOnly = new SearchRequestBase<SimpleSearchField>(
                criteria(STATUS, new ValueWrapper("OPEN")), 1, 20);
        assertEquals("status:\"OPEN\"", filtersOnly.getTextQuery());
        assertEquals(0, filtersOnly.getFilterQueries().length);

        // This makes 1500 characters; the stored criterion comes back cut to
        // MAX_QUERY_FIELD_LENGTH plus 2.
        final String longTitle = StringUtils.repeat("ab ", 500);
        final SearchRequestBase<SimpleSearchField> cut = new SearchRequestBase<SimpleSearchField>(
                criteria(TITLE, new ValueWrapper(longTitle)), 1, 20);
        assertEquals(SearchRequestBase.MAX_QUERY_FIELD_LENGTH + 2, cut.getCriteria().get(TITLE).length());
    }

    @Test
    public void badValuesAndPagingAreRefused() {
        // Only "OK" survives. The parenthesised title fails with code length, the non-numeric year
        // fails with format, and the quoted second status value is rejected under the indexed key
        // STATUS[1].
        final SearchRequestBase<SimpleSearchField> r = new SearchRequestBase<SimpleSearchField>(criteria(
                TITLE, new ValueWrapper("(x)"), YEAR, new ValueWrapper("12a"),
                STATUS, new ValueWrapper("OK", "say \"hi\"")), 1, 20);
        assertEquals("status:\"OK\"", r.getTextQuery());
        final Errors errors = r.getCriteriaErrors();
        assertEquals("length", errors.getFieldError("TITLE").getCode());
        assertEquals("format", errors.getFieldError("YEAR").getCode());
        assertEquals("say \"hi\"", errors.getFieldError("STATUS[1]").getRejectedValue());
        assertInvalid(r);
        // a field the criteria lack can be rejected too
        errors.rejectValue("AUTHOR", "required");
        assertNull(errors.getFieldError("AUTHOR").getRejectedValue());

        // Two values for the single-valued YEAR drop the criterion and leave a global required
        // error instead of a field error.
        final SearchRequestBase<SimpleSearchField> arrayOnSingle = new SearchRequestBase<SimpleSearchField>(
                criteria(YEAR, new ValueWrapper(1, 2)), 1, 20);
        assertNull(arrayOnSingle.getCriteria().get(YEAR));
        assertEquals("required", arrayOnSingle.getCriteriaErrors().getGlobalError().getCode());
        assertInvalid(arrayOnSingle);

        // A start row of 0 and a 101-row span from 1 to 101 are both refused by the constructor.
        for (int[] rows : new int[][] { { 0, 19 }, { 1, 101 } }) {
            try {
                new SearchRequestBase<SimpleSearchField>(criteria(YEAR, new ValueWrapper(1)), rows[0], rows[1]);
                fail(rows[0] + "-" + rows[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
        // A null list yields an empty object list.
        assertTrue(new SearchResult<MapVO<String, Integer>>(null, 0).getObjects().isEmpty());
    }

    @Test
    public void simpleRequestTakesAnExplicitQueryOrTheCriteriaButNotBoth() {
        // An explicit query is kept as given, and the criteria become filter queries.
        final SearchRequestSimple explicit = new SearchRequestSimple("cheap flights", 1, 10,
                criteria(STATUS, new ValueWrapper("OPEN")));
        explicit.validate();
        assertEquals("cheap flights", explicit.getTextQuery());
        assertArrayEquals(new String[] { "status:\"OPEN\"" }, explicit.getFilterQueries());
        new SearchRequestSimple("cheap flights", 1, 10, null).validate();

        // Without an explicit query, the text query is built from the criteria.
        final SearchRequestSimple constructed = new SearchRequestSimple(null, 1, 10, criteria(TITLE, new ValueWrapper("Rome")));
        constructed.validate();
        assertEquals("title:(rome)", constructed.getTextQuery());

        // An explicit query together with criteria fails validation, and so does an empty query
        // with no criteria.
        assertInvalid(new SearchRequestSimple("rome", 1, 10, criteria(TITLE, new ValueWrapper("Rome"))));
        assertInvalid(new SearchRequestSimple("", 1, 10, null));
    }
}
