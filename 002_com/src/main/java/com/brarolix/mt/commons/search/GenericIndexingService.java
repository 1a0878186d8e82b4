package com.brarolix.mt.commons.search;

/**
 * A client-side Solr indexing service template.
 * 
 */
public interface GenericIndexingService {

    /**
     * Imports data of the given type to the index.
     * 
     * @return the number of deleted and/or inserted objects
     */
    ImportResult indexData(ImportType type);

    /**
     * Name of the index this service works on.
     */
    String getIndexName();
}
