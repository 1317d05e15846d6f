/* Stand-in for the vendor's persistence/query framework: a query on an entity of a module. */
package com.calvodex.framework.sqlbuilder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A query on an entity of a module, in field names. The entities known are those the code asks
 * for: the purchase orders of purchase requests (the links of service requests to purchase
 * orders) and the archived requests of purchase orders.
 */
public class QueryGenerator {

    /** An entity: its table, the name its rows go under, and its fields' columns. */
    private static final class EntityTable {
        final String table;
        final String alias;
        final Map<String, String> columns = new HashMap<String, String>();

        EntityTable(String table, String alias, String... fieldColumns) {
            this.table = table;
            this.alias = alias;
            for (int i = 0; i < fieldColumns.length; i += 2) {
                columns.put(fieldColumns[i], fieldColumns[i + 1]);
            }
        }
    }

    private static final Map<String, EntityTable> ENTITIES = new HashMap<String, EntityTable>();

    static {
        ENTITIES.put("purchaseRequest/purchase_orders", new EntityTable("WorkOrderToPurchaseOrder", "serviceRequests",
                "workorder_id", "WORKORDERID", "request_id", "WORKORDERID", "purchase_order_id", "PURCHASEORDERID"));
        ENTITIES.put("purchaseorders/archieved_requests", new EntityTable("Arc_WorkOrderToPurchaseOrder",
                "Arc_WorkOrderToPurchaseOrder", "arc_req_workOrderId", "WORKORDERID", "id", "PURCHASEORDERID"));
    }

    private final EntityTable entity;
    private final List<String> fields = new ArrayList<String>();
    private final List<Compare> criteria = new ArrayList<Compare>();

    public QueryGenerator(String module, String entityName) {
        entity = ENTITIES.get(module + "/" + entityName);
        if (entity == null) {
            throw new IllegalArgumentException("Unknown entity " + entityName + " of module " + module);
        }
    }

    public void addFields(String[] fieldNames) {
        for (String f : fieldNames) {
            fields.add(f);
        }
    }

    public void addCriteria(Compare compare) {
        criteria.add(compare);
    }

    private String column(String field) {
        String c = entity.columns.get(field);
        if (c == null) {
            throw new IllegalArgumentException("Unknown field " + field + " of " + entity.table);
        }
        return c;
    }

    /** The query: the entity's table under its name, the fields' columns, the conditions joined by AND. */
    SelectQuery toSelectQuery() {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(entity.table, entity.alias));
        for (String f : fields) {
            sq.addSelectColumn(Column.getColumn(entity.alias, column(f)));
        }
        Criteria c = null;
        for (Compare cmp : criteria) {
            Criteria one = new Criteria(Column.getColumn(entity.alias, column(cmp.getField())), cmp.getValue(),
                    cmp.getComparator());
            c = c == null ? one : c.and(one);
        }
        sq.setCriteria(c);
        return sq;
    }
}
