/* Stand-in for the vendor's persistence/query framework: makes record stores. */
package com.zoho.mickey.ds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Makes record stores. */
public class RecordStores {

    private RecordStores() {
    }

    public static Builder indexedStoreBuilder() {
        return new Builder();
    }

    /** Builds a record store with indexes. */
    public static class Builder {
        private final List<Index> indexes = new ArrayList<Index>();

        public Builder addIndex(Index[] index) {
            indexes.addAll(Arrays.asList(index));
            return this;
        }

        public RecordStore asIndexStore() {
            return new RecordStore();
        }
    }
}
