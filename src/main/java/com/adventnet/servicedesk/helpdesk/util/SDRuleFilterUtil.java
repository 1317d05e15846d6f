/*
 * Converts one business-rule condition into a criteria on request columns and merges it with the
 * criteria built so far. column maps the condition number to a WorkOrder or WorkOrderStates
 * column. getRuleCriteria splits the condition text, builds an IN test from its values and adds a
 * null test for the not-assigned marker. It negates the result for a negative comparison, then
 * joins it with AND or OR. Callers chain calls, passing each result back in as the criteria.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns one condition of a business rule ("selcrit,value1,value2...") into criteria on the
 * request and joins it to the rule's criteria.
 */
public class SDRuleFilterUtil {

    /** The request column of each condition number of a rule. */
    private static Column column(int selcrit) {
        // Numbers without a case give null, which makes getRuleCriteria return its input criteria
        // unchanged.
        switch (selcrit) {
            case 6:
                return Column.getColumn("WorkOrder", "REQUESTERID");
            case 7:
                return Column.getColumn("WorkOrder", "DEPTID");
            case 8:
                return Column.getColumn("WorkOrder", "CIID");
            case 9:
                return Column.getColumn("WorkOrderStates", "PRIORITYID");
            case 10:
                return Column.getColumn("WorkOrderStates", "CATEGORYID");
            case 11:
                return Column.getColumn("WorkOrderStates", "LEVELID");
            case 12:
                return Column.getColumn("WorkOrder", "MODEID");
            case 13:
                return Column.getColumn("WorkOrderStates", "STATUSID");
            case 49:
                return Column.getColumn("WorkOrderStates", "SUBCATEGORYID");
            case 50:
                return Column.getColumn("WorkOrderStates", "ITEMID");
            case 51:
                return Column.getColumn("WorkOrderStates", "URGENCYID");
            case 52:
                return Column.getColumn("WorkOrderStates", "IMPACTID");
            default:
                return null;
        }
    }

    /**
     * The criteria of the condition ("selcrit,values") joined to the given criteria with AND or OR.
     * The values -3 stand for "not assigned". "is not" negates the condition.
     */
    public static Criteria getRuleCriteria(String condition, Criteria criteria, boolean isAnd, String comparison, String module) {
        String[] parts = condition.split(",");
        // A non-numeric first part throws NumberFormatException.
        Column column = column(Integer.parseInt(parts[0].trim()));
        if (column == null) {
            return criteria;
        }
        List<Object> values = new ArrayList<Object>();
        boolean notAssigned = false;
        for (int i = 1; i < parts.length; i++) {
            String v = parts[i].trim();
            if (v.isEmpty()) {
                continue;
            }
            if ("-3".equals(v)) {
                notAssigned = true;
            } else {
                // Whole-number values become Long so they compare with the id columns; any other
                // value stays text.
                values.add(v.matches("-?\\d+") ? (Object) Long.valueOf(v) : v);
            }
        }
        Criteria c = values.isEmpty() ? null : new Criteria(column, values.toArray(), QueryConstants.IN);
        if (notAssigned) {
            // Example: "9,1,2,-3" yields PRIORITYID IN (1,2) OR PRIORITYID = null, while "9,-3"
            // yields only the null test.
            Criteria none = new Criteria(column, null, QueryConstants.EQUAL);
            c = c == null ? none : c.or(none);
        }
        // A condition with no usable values, such as "9" or "9, ,", adds nothing.
        if (c == null) {
            return criteria;
        }
        // Any comparison containing "not", in any case, negates the whole built criteria, the null
        // test included.
        if (comparison != null && comparison.toLowerCase().contains("not")) {
            c = c.negate();
        }
        // With no earlier criteria the condition stands alone and isAnd has no effect.
        return criteria == null ? c : (isAnd ? criteria.and(c) : criteria.or(c));
    }
}
