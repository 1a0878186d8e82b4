package com.brarolix.mt.commons.search;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.springframework.util.Assert;
import org.springframework.validation.AbstractBindingResult;

public class SearchCriteriaValidationErrors extends AbstractBindingResult {

    private static final long serialVersionUID = 1L;

    private final Map<String, ValueWrapper> criteriaMap;

    public SearchCriteriaValidationErrors(Map<? extends ISearchField, ValueWrapper> criteriaMap) {

        super("criteriaMap");

        Assert.notNull(criteriaMap);

        // entries with null keys are skipped; the field object is just used as an enum constant
        this.criteriaMap = new HashMap<String, ValueWrapper>(criteriaMap.size(), 1);

        // Keys become field names, so two fields sharing a name collapse into one entry and the
        // later one in iteration order wins.
        for (Map.Entry<? extends ISearchField, ValueWrapper> entry : criteriaMap.entrySet()) {
            if (entry.getKey() != null) {
                this.criteriaMap.put(entry.getKey().name(), entry.getValue());
            }
        }
    }

    @Override
    protected Object getActualFieldValue(String field) {
        Assert.hasText(field);

        // Parses binding paths such as STATE or STATE[2] as built by rejectFieldValue.
        int leftBr = field.indexOf('[');
        int rightBr = field.indexOf(']');
        String actualFieldName = field;
        int index = -1;

        // A bracket at position 0 is not treated as an index, and a non-numeric index becomes -1.
        if (leftBr > 0 && rightBr > leftBr) {
            actualFieldName = field.substring(0, leftBr);
            index = NumberUtils.toInt(field.substring(leftBr + 1, rightBr), -1);
        }

        ValueWrapper value = criteriaMap.get(actualFieldName);
        // The index picks an element only for array values; otherwise the whole value is returned.
        // A field missing from the criteria, or stored without a value, has the value null.
        return value == null ? null : value.isArray() && index > -1 ? value.asArray()[index] : value.value;
    }

    @Override
    public Object getTarget() {
        return criteriaMap;
    }

}
