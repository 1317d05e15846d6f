/* Stand-in for the vendor's persistence/query framework: records kept in memory. */
package com.zoho.mickey.ds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

/** Records kept in memory, found by filters. */
public class RecordStore {

    private final List<Record> records = new ArrayList<Record>();

    RecordStore() {
    }

    public synchronized void addAll(Supplier<Stream<Record>> source) {
        source.get().forEach(records::add);
    }

    public synchronized Optional<Record> findFirst(Filter filter) {
        for (Record r : records) {
            if (filter.test(r)) {
                return Optional.of(r);
            }
        }
        return Optional.empty();
    }

    public synchronized List<Record> records() {
        return Collections.unmodifiableList(new ArrayList<Record>(records));
    }
}
