package com.brarolix.mt.commons.search;

import org.springframework.util.Assert;

/**
 * Base for all client-side defined Solr fields (enums).
 * <p>
 * Subclasses should be enums, and they must implement the otherwise usually intrinsic {@link Enum#name()} method.
 * 
 */
public interface ISearchField {

    /**
     * See {@link Enum#name()}.
     * 
     * @return the name of the parameter, such as "STATE" or "LOCATION".
     */
    String name();

    Props getProps();

    /**
     * Immutable per-field settings; the public final fields and the getters return the same
     * values.
     */
    static class Props {

        public final FieldTypeEnum type;
        public final boolean multiValue;
        public final boolean defaultSortAsc;
        public final Integer minTextLength;

        /**
         * 
         * @param type
         * @param multiValue
         * @param defaultSortAsc whether the field uses ASC or DESC natural sort order
         * @param minTextLength ignored if the type <> TEXT; if null is passed for that type, will use the default of 2
         */
        public Props(FieldTypeEnum type, boolean multiValue, boolean defaultSortAsc, Integer minTextLength) {
            Assert.notNull(type);
            this.type = type;
            this.multiValue = multiValue;
            this.defaultSortAsc = defaultSortAsc;
            // minTextLength is kept only for TEXT: TEXT with null gives 2, TEXT with 4 gives 4,
            // NUMBER with 5 gives null.
            this.minTextLength = type == FieldTypeEnum.TEXT ? Integer.valueOf(minTextLength == null ? 2 : minTextLength.intValue()) : null;
        }

        /**
         * The shorter constructors chain defaults: defaultSortAsc true, multiValue false,
         * minTextLength null (2 for TEXT).
         */
        public Props(FieldTypeEnum type, boolean multiValue, boolean defaultSortAsc) {
            this (type, multiValue, defaultSortAsc, null);
        }

        public Props(FieldTypeEnum type, boolean multiValue) {
            this (type, multiValue, true);
        }

        public Props(FieldTypeEnum type) {
            this(type, false);
        }

        public FieldTypeEnum getType() {
            return type;
        }

        public boolean isMultiValue() {
            return multiValue;
        }

        public boolean isDefaultSortAsc() {
            return defaultSortAsc;
        }

        public Integer getMinTextLength() {
            return minTextLength;
        }

    }

}
