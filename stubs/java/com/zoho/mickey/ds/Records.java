/* Stand-in for the vendor's persistence/query framework: records read by a query. */
package com.zoho.mickey.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/** Reads the rows of a select query as records. */
public class Records {

    private final SelectQuery query;

    private Records(SelectQuery query) {
        this.query = query;
    }

    public static Records query(SelectQuery query) {
        return new Records(query);
    }

    /** The kind of records wanted (all are read into memory). */
    public Records type(Record.Type type) {
        return this;
    }

    /** Runs the query; one record per result row. */
    public Stream<Record> stream() {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            DataSet ds = RelationalAPI.getInstance().executeQuery(query, c);
            List<Record> l = new ArrayList<Record>();
            while (ds.next()) {
                Map<String, Object> m = new HashMap<String, Object>();
                for (int i = 1; i <= ds.getColumnCount(); i++) {
                    m.put(ds.getColumnName(i).toUpperCase(Locale.ROOT), ds.getValue(i));
                }
                l.add(new Record(m));
            }
            return l.stream();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read records of " + query, e);
        }
    }
}
