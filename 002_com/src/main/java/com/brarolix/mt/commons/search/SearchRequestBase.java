package com.brarolix.mt.commons.search;

import com.brarolix.mt.commons.util.Utils;
import com.brarolix.mt.commons.vo.BaseVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;
import org.springframework.validation.Errors;

/**
 * Subclasses generally used for providing input to SOLR search queries.
 * <p>
 * Encapsulates a map of criteria and row (paging) ranges.
 * 
 * <p>
 * The {@link #getCriteria() criteria map} is transformed into two types of {@link #getTextQuery() text queries}:<br/>
 * - {@link #getTextQuery() text query} proper<br/>
 * - {@link #getFilterQueries() filter queries}
 * <p>
 * The filter queries are only generated for those fields whose values are not tokenized,
 * i.e. facets only. For all other fields' values, the text query (.q for GET, the main
 * query for POST) is constructed and sent. And, if there are only facet fields' values in the
 * criteria map, they {@link #constructTextQuery() are merged together} with "AND" and sent 
 * as the main query (q) where the filter queries list stays empty. But, especially this case
 * should be avoided because the usage of filter queries is therefore lost, and facet queries
 * are generally more much efficient than "fulltext" queries. 
 * 
 */
public class SearchRequestBase<FIELD extends ISearchField> extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * The assumed maximum length of a field, that forces us to discard (actually, chop off) its excessive
     * part and reduce its query size drastically.
     * 
     */
    public static final int MAX_QUERY_FIELD_LENGTH = 1000;

    /**
     * Helper class used for wrapping the characters around words
     * or phrases as necessary in solr queries.
     */
    static class WrapChar {

        /**
         * Both chars are '\0'; wrap checks identity, so only this instance leaves values
         * unwrapped.
         */
        static final WrapChar DUMMY = new WrapChar('\0');

        char begin, end;

        WrapChar(char begin, char end) {
            this.begin = begin;
            this.end = end;
        }

        WrapChar(char beginAndEnd) {
            this (beginAndEnd, beginAndEnd);
        }

        boolean isContainedIn(String s) {
            // True if either delimiter occurs; such values are rejected, not escaped.
            return s.indexOf(begin) > -1 || s.indexOf(end) > -1;
        }

        String wrap(String s) {
            return this == DUMMY ? s : begin + s + end;
        }

    }

    /**
     * Wraps phrases or words or strings that must be searched for as is.
     */
    static final WrapChar LITERAL_PHRASE = new WrapChar('"');

    /**
     * Wraps free-form texts that must be searched for as per Solr-default search
     * settings, that is with some partial-matches of the search words allowed. 
     */
    static final WrapChar TEXT_GROUP = new WrapChar('(', ')');

    /**
     * Wraps expressions that are multi-values or multi-words
     * of a field that is neither text nor enum.
     */
    static final WrapChar EXPRESSION_GROUP = new WrapChar('(', ')');

    /**
     * All legit values of the {@link FieldTypeEnum} must be present for using this transformer.
     */
    static final Map<FieldTypeEnum, WrapChar> WRAPS;

    static {

        // Every FieldTypeEnum constant needs an entry, or verifyAndWrapSingleValue throws
        // IllegalStateException.
        Map<FieldTypeEnum, WrapChar> m = new EnumMap<FieldTypeEnum, SearchRequestBase.WrapChar>(FieldTypeEnum.class);

        // specifically goes first (but, actually, they are be handled in a different way!), cuz ENUM contains both codes (case-sensetive) and free-formed texts
        m.put(FieldTypeEnum.ENUM, LITERAL_PHRASE);
        m.put(FieldTypeEnum.TEXT, TEXT_GROUP);

        // !IMPORTANT: default for the NUMBER case!
        m.put(FieldTypeEnum.NUMBER, WrapChar.DUMMY);

        WRAPS = Collections.unmodifiableMap(m);
    }

    /**
     * Solr boolean operators: between values of one field, and between separate fields.
     */
    static final String MULTI_VALUES_OP = " OR ", MULTI_FIELDS_OP = " AND ";

    private final Log LOG = LogFactory.getLog(getClass());

    /**
     * Original criteria as supplied by the user. Never has blank text types in it, never has nulls!
     */
    private Map<FIELD, String> criteria = Collections.emptyMap();

    /**
     * Never null
     */
    private RowsRange rows = RowsRange.DEFAULT;

    protected String textQuery = "";

    /**
     * No nulls or blank strings inside
     */
    protected List<String> filterQueries = Collections.emptyList(); // no nulls

    protected Errors criteriaErrors;

    public SearchRequestBase() {
    }

    /**
     * setCriteria and setRows call overridable methods, so they run before any subclass fields are
     * assigned.
     */
    public SearchRequestBase(Map<FIELD, ValueWrapper> criteria, int fromRow, int toRow) {
        setCriteria(criteria);
        setRows(new RowsRange(fromRow, toRow));
    }

    /**
     * When overridden to false, setCriteria accepts null and clears criteria and both queries.
     */
    protected boolean isCriteriaMapRequired() {
        return true;
    }

    /**
     * When true, setCriteria keeps filter-only criteria as filter queries instead of moving them
     * into textQuery.
     */
    protected boolean hasAlternateTextQuery() {
        return false;
    }

    /**
     * @return Map<FIELD, String> map of FIELDs to their string values as supplied to {@link #setCriteria(Map)} via ValueWrapper-s, might be NULL
     */
    public Map<FIELD, String> getCriteria() {
        return criteria;
    }

    // the <FIELD...> cannot be inherited
    public final void setCriteria(Map<FIELD, ValueWrapper> criteria) {
        Assert.isTrue(!isCriteriaMapRequired() || criteria != null, "criteria required (cannot be null)");

        if (criteria != null) {
            // Created before the loop because rejectFieldValue records nothing while
            // criteriaErrors is null.
            this.criteriaErrors = new SearchCriteriaValidationErrors(criteria);
            boolean filterCriteriaOnly = true;

            // still accepting ValueWrapper here so that we could prepare the application for validation messages 

            // sorting FIELD-s here!
            this.criteria = new TreeMap<FIELD, String>(); // has no NULLs as keys as thrown by the TreeMap

            for (Map.Entry<FIELD, ValueWrapper> entry : criteria.entrySet()) {
                FIELD key = entry.getKey();
                ValueWrapper value = entry.getValue();

                // A null key or value throws instead of being skipped.
                if (key == null || value == null) {
                    throw new IllegalArgumentException("Null key or value in the criteria map: " + criteria);
                }

                // Null means the value was dropped, either rejected or not allowed, so the field
                // is left out.
                String newValue = validateAndTransformValue(key, value);
                if (newValue != null) {
                    this.criteria.put(key, newValue);
                    // Stays true only while every kept entry is a reusable filter; an empty map
                    // also leaves it true.
                    filterCriteriaOnly = filterCriteriaOnly && isReusableFilterCriterion(key, newValue);
                }
            }

            // Added only when nothing else was reported, so all-invalid input shows its specific
            // errors instead.
            if (this.criteria.isEmpty() && !criteriaErrors.hasErrors()) {
                criteriaErrors.reject("required", "Please enter at least one search term");
            }

            // Frozen before the queries are built; both builders iterate in the TreeMap's sorted
            // key order, so query strings are stable.
            this.criteria = Collections.unmodifiableMap(this.criteria);

            constructTextQuery();
            constructFilterQueries();

            // Example: only ENUM fields STATUS and KIND give textQuery status:"OPEN" AND kind:"A"
            // and no filter queries.
            if (filterCriteriaOnly && !hasAlternateTextQuery()) {
                LOG.debug("The criteria contains reusable filters only");
                textQuery = StringUtils.join(filterQueries, MULTI_FIELDS_OP);
                filterQueries = Collections.emptyList();
            }

        } else {
            // Reached only when isCriteriaMapRequired is false.
            this.criteria = null;
            textQuery = "";
            filterQueries = Collections.emptyList();
        }

    }

    /**
     * @return Never null
     */
    public RowsRange getRows() {
        return rows;
    }

    public final void setRows(RowsRange rows) {
        Assert.notNull(rows);
        // Throws when the range exceeds getMaxPageSize, e.g. rows 1-150 against the default 100.
        rows.assertSize(getMaxPageSize());
        this.rows = rows;
    }

    /**
     * 
     * @return the same StringBuilder as passed in
     */
    protected StringBuilder appendFieldValue(StringBuilder buf, Map.Entry<FIELD, String> entry) {
        if (buf.length() > 0) {
            buf.append(MULTI_FIELDS_OP);
        }
        // Field names are lowercased, values are not: TITLE with (foo bar) gives title:(foo bar).
        buf.append(entry.getKey().name().toLowerCase()).append(':').append(entry.getValue());
        return buf;
    }

    /**
     * Populates the {@link #textQuery} field from the criteria that are not reusable filters.
     */
    protected void constructTextQuery() {

        StringBuilder buf = new StringBuilder(100);

        for (Map.Entry<FIELD, String> entry : criteria.entrySet()) {
            if (!isReusableFilterCriterion(entry.getKey(), entry.getValue())) {
                appendFieldValue(buf, entry);
            }
        }

        textQuery = buf.toString();
    }

    /**
     * @return Never null, might be blank or contain text
     */
    public String getTextQuery() {
        return textQuery;
    }

    /**
     * Do NOT call this directly, call {@link #setCriteria(Map)} instead!
     */
    protected void constructFilterQueries() {

        // Replaces the previous list; relies on criteria already being the final sorted map.
        filterQueries = new ArrayList<String>();

        for (Map.Entry<FIELD, String> entry : criteria.entrySet()) {
            if (isReusableFilterCriterion(entry.getKey(), entry.getValue())) {
                filterQueries.add(appendFieldValue(new StringBuilder(), entry).toString());
            }
        }

    }

    /**
     * @return Never null, never has nulls in it
     */
    public String[] getFilterQueries() {
        // A fresh array on every call, so callers cannot change filterQueries through it.
        return filterQueries.isEmpty() ? ArrayUtils.EMPTY_STRING_ARRAY : filterQueries.toArray(new String[filterQueries.size()]);
    }

    /**
     * Determines what criteria entries are collected into the {@link #getFilterQueries() list of filter queries}.
     * 
     * <p> By default, only the {@link FieldTypeEnum#ENUM enums} are filters. Override in subclasses to tune the
     * appropriateness for yourself (remember that filter queries ca be cached).
     */

    public boolean isReusableFilterCriterion(FIELD field, String value) {
        // Decides only by field type; the value is ignored here but subclasses may use it.
        return field.getProps().type == FieldTypeEnum.ENUM;
    }

    /**
     * @return the default 100
     */
    public int getMaxPageSize() {
        return 100; // that's the default
    }

    /**
     * Must be overriden in sub-classes to provide the default sorting order for the search results
     * 
     * @return the List sorting order for the textQuery object, may be NULL
     */
    public List<FIELD> getSortOrder() {
        return null;
    }

    public void validate() {
        // Throws IllegalArgumentException if setCriteria recorded any rejection; passes when
        // setCriteria was never called.
        Assert.isTrue(criteriaErrors == null || !criteriaErrors.hasErrors(), "Search criteria validation errors were detected");
    }

    protected String validateAndTransformValue(FIELD field, ValueWrapper value) {

        if (value.isArray()) {
            // An array on a single-value field drops the whole field and records no validation
            // error.
            if (!field.getProps().multiValue) {
                LOG.error(String.format("Field %s of type %s does not allow multiple values, but the criterion has %s values", field, field.getProps().type, value.asArray().length)); 
                return null;
            }

            StringBuilder buf = new StringBuilder(64);
            int valuesAdded = 0;
            String[] strArr = value.toStringArray();

            for (int i = 0; i < strArr.length; i++) {
                // The element index is passed so errors bind to paths like NAME[i].
                String newValue = verifyAndWrapSingleValue(field, strArr[i], i);
                if (newValue != null) {
                    if (buf.length() > 0) {
                        buf.append(MULTI_VALUES_OP);
                    }
                    buf.append(newValue);
                    valuesAdded++;
                }
            }

            // Example: ENUM values a and b give ("a" OR "b"); one valid value is returned without
            // the outer parentheses.
            switch (valuesAdded) {
                case 0:
                    LOG.debug(String.format("All %s values of field %s turned out to be invalid, throwing out the entire field", value.asArray().length, field)); 
                    return null;

                case 1:
                    return buf.toString(); // already verified

                default:
                    return EXPRESSION_GROUP.wrap(buf.toString());
            }
        }

        // A null index makes the error path the field name alone.
        return verifyAndWrapSingleValue(field, value.toString(), null);
    }

    protected String verifyAndWrapSingleValue(FIELD field, String str, Integer index) {

        // dealing with substrings
        str = str.trim();
        // TEXT is lowercased before stripping because the default strip pattern keeps only
        // lowercase letters.
        if (field.getProps().type == FieldTypeEnum.TEXT) {
            str = validateAndTransformText(field, str.toLowerCase());
        }

        // min text length
        int minLen = Utils.defaultInt(field.getProps().minTextLength, 1);

        // Checked after stripping, so a value shortened by stripping can fail; non-TEXT types fall
        // back to a minimum of 1, which rejects only empty values.
        if (str.length() < minLen) {
            rejectFieldValue(field, index, "length", "Please enter at least {0} characters", minLen);
            LOG.debug(String.format("A value of field %s (type: %s) is too short or simply empty (length: %s, minimum: %s)", field, field.getProps().type, str.length(), minLen));
            return null;
        }

        // wrapping with quotes and/or parens as appropriate
        WrapChar w = WRAPS.get(field.getProps().type);
        if (w == null) {
            throw new IllegalStateException("Don't know how to translate the field of type " + field.getProps().type);
        }

        // Relies on the trim above, since surrounding spaces would make the number check fail.
        if (field.getProps().type == FieldTypeEnum.NUMBER && !NumberUtils.isNumber(str)) { // requires trimmed text!
            rejectFieldValue(field, index, "format", "Please enter a valid number");
            LOG.debug(String.format("A value of field %s (type: NUMBER) is not in fact a number (value: %s)", field, str)); 
            return null;
        }

        // Over-long values are cut to 1000 characters, not rejected; the cut happens before the
        // delimiter check.
        if (str.length() > MAX_QUERY_FIELD_LENGTH) {
            LOG.debug(String.format("A value of field %s (type: %s) is too long (len: %s, max: %s)", field, field.getProps().type, str.length(), MAX_QUERY_FIELD_LENGTH));

            str = str.substring(0, MAX_QUERY_FIELD_LENGTH);
        }

        // E.g. an ENUM value containing '"' is rejected; TEXT values lose their parentheses during
        // stripping, so this never fires for them.
        if (w.isContainedIn(str)) {
            LOG.debug(String.format("A value of field %s (type: %s) contains an expression/group/phrase begin or end character << %s or %s>>, that is not supported", field.name(), field.getProps().type, w.begin, w.end));

            rejectFieldValue(field, index, "format", "Please do not use {0} or {1} characters", w.begin, w.end);
            return null;
        }

        // now, at last!
        return w.wrap(str);
    }

    protected void rejectFieldValue(FIELD field, Integer index, String code, String defaultMessage, Object... args) {
        if (criteriaErrors != null) {
            // The path form NAME or NAME[i] must match what getActualFieldValue parses.
            criteriaErrors.rejectValue(index == null ? field.name() : field.name() + '[' + index + ']', code, args, defaultMessage);
        }
    }

    public Errors getCriteriaErrors() {
        return criteriaErrors;
    }

    /**
     * Must never return null
     * 
     * @return {@link #DEFAULT_TEXT_STRIP_PATTERN}
     */
    public Pattern getTextStripPattern() {
        // Overrides must not return null; validateAndTransformText asserts this.
        return DEFAULT_TEXT_STRIP_PATTERN;
    }

    public String validateAndTransformText(FIELD field, String value) {
        // strip out unwanted characters
        Pattern p = getTextStripPattern();
        Assert.notNull(p, "null pattern matcher returned");
        // Removes every run of characters outside the allowed set.
        String text = p.matcher(value).replaceAll("");
        // An unpaired double quote would leave a phrase open in the query, so the last one is dropped.
        return StringUtils.countMatches(text, "\"") % 2 == 0 ? text : new StringBuilder(text).deleteCharAt(text.lastIndexOf('"')).toString();
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hashCode(criteria) * 17 + rows.hashCode() * 31;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        // Requires the exact same class, so a subclass instance never equals a base instance.
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        }

        @SuppressWarnings("unchecked")
        SearchRequestBase<FIELD> that = (SearchRequestBase<FIELD>) obj;
        // Only criteria and rows are compared; the queries are derived from criteria.
        return ObjectUtils.equals(criteria, that.criteria) && rows.equals(that.rows);
    }

    /**
     * Allows lowercase letters, digits, underscore, dot, @, hyphen, plus, asterisk, both quote
     * kinds, ampersand, whitespace and comma; parentheses and uppercase letters are stripped.
     */
    public static final Pattern DEFAULT_TEXT_STRIP_PATTERN = Pattern.compile("([^a-z0-9_\\.@\\-\\+\\*\'\"&\\s,]+)");

}
