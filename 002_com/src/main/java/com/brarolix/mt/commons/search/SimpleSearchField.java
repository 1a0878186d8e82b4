/*
 * Search field defined at runtime by a name rather than by an enum constant. name() supplies what
 * Enum.name() would give an enum field.
 */
package com.brarolix.mt.commons.search;

import java.io.Serializable;

import org.springframework.util.Assert;

public class SimpleSearchField implements ISearchField, Serializable, Comparable<SimpleSearchField> {

    private static final long serialVersionUID = 1L;

    /**
     * The false third argument makes score sort descending by default.
     */
    public static final ISearchField SCORE = new SimpleSearchField("SCORE",
            new ISearchField.Props(FieldTypeEnum.NUMBER, false, false));

    public final String name;

    public final ISearchField.Props props;

    public SimpleSearchField(String name, ISearchField.Props props) {
        Assert.hasText(name);
        Assert.notNull(props);
        // Upper-cased, so "score" and "SCORE" name the same field.
        this.name = name.toUpperCase();
        this.props = props;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public ISearchField.Props getProps() {
        return props;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Name order lets the TreeMap in SearchRequestBase sort criteria; fields with equal names
     * count as one key there.
     */
    @Override
    public int compareTo(SimpleSearchField o) {
        return name.compareTo(o.name);
    }

}
