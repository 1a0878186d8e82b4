package com.brarolix.mt.commons.search;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

public class SearchRequestSimple extends SearchRequestBase<SimpleSearchField> {

    private final Log LOG = LogFactory.getLog(getClass());

    private String explicitTextQuery;

    public SearchRequestSimple(String explicitTextQuery, int fromRow, int toRow, Map<SimpleSearchField, ValueWrapper> criteria) {
        // setCriteria asks hasAlternateTextQuery, so it runs once explicitTextQuery is assigned.
        super(null, fromRow, toRow);
        this.explicitTextQuery = explicitTextQuery;
        setCriteria(criteria);
    }

    @Override
    protected boolean isCriteriaMapRequired() {
        // Criteria may be null here, which leaves the constructed text query empty.
        return false;
    }

    /**
     * With an explicit text query present, filter-only criteria are kept as filter queries
     * instead of being merged into the text query.
     */
    @Override
    protected boolean hasAlternateTextQuery() {
        // Null or empty counts as no explicit query.
        return StringUtils.isNotEmpty(explicitTextQuery);
    }

    /**
     * Does not rebuild the queries; it only affects later getTextQuery, hasAlternateTextQuery and
     * validate calls.
     */
    public void setExplicitTextQuery(String explicitTextQuery) {
        this.explicitTextQuery = explicitTextQuery;
    }

    @Override
    public final void validate() {

        // first checking the property map and property value errors
        super.validate();

        boolean haveConstructedQuery = StringUtils.isNotEmpty(textQuery);
        boolean haveExplicitQuery = StringUtils.isNotEmpty(explicitTextQuery);
        // Exactly one of the constructed and explicit queries must be non-empty; having neither or
        // both throws.
        Assert.isTrue(haveConstructedQuery || haveExplicitQuery, "Text query is neither constructed from the criteria map nor explicitly provided!");
        Assert.isTrue(!haveConstructedQuery || !haveExplicitQuery, "Text query is both constructed from the criteria map and explicitly provided: a conflict!");
    }

    @Override
    public String getTextQuery() {
        // A non-empty explicit query takes precedence over the one built from criteria.
        return hasAlternateTextQuery() ? explicitTextQuery : super.getTextQuery();
    }

}
