/*
 * Looks up helpdesk reference data by id and formats dates for users. The single-name getters go
 * through name, which reads one column of the matching definition row. When there is no name, it
 * falls back to a message key translated with the default-locale bundle. The table getters go
 * through definition, which loads a definition table into an id-to-name Hashtable. Site, user and
 * technician names come from ServiceDeskUtil with the same fallback. getKeyForValue reverses such
 * a table, and the date helpers rely on ServiceDeskUtil or SimpleDateFormat.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Helpdesk lookups: the names of statuses, priorities, modes, levels, categories, groups,
 * technicians and sites by id (a default text where none), the id-to-name tables of the request
 * definitions, and date formatting for users.
 */
public class SDUtil {

    private static SDUtil sdUtil = null;

    /** Names of the business-rule actions that send mail or SMS. */
    public static String emailBusinessRuleStr = "EMAIL";
    public static String smsBusinessRuleStr = "SMS";

    private SDUtil() {
    }

    /**
     * Built on first call under the class lock; only getKeyForValue and getKeyForValueFromMap need
     * the instance, and everything else is static.
     */
    public static synchronized SDUtil getInstance() {
        if (sdUtil == null) {
            sdUtil = new SDUtil();
        }
        return sdUtil;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** The name column of a row by id, or the default text (a message key is translated). */
    private static String name(String table, String idColumn, String nameColumn, Long id, Object defaultText) throws Exception {
        // A null id skips the query. Example: getStatusName(5L, key) gives the STATUSNAME of the
        // row with STATUSID 5. If no name is found, it gives the default locale's text for key, or
        // null when key is null.
        Object name = id == null ? null : DBUtilities.getInstance().getResultObject(table, eq(table, idColumn, id), nameColumn);
        if (name != null) {
            return name.toString();
        }
        if (defaultText == null) {
            return null;
        }
        return SDResourceBundle.getDefaultLocaleResourceBundle().getString(defaultText.toString());
    }

    /** id to name of the table's rows that are not deleted. */
    private static Hashtable definition(String table, String idColumn, String nameColumn, Criteria criteria) throws Exception {
        Hashtable map = new Hashtable();
        // Every row matching the criteria is read, and deleted rows are filtered out here rather
        // than in the query.
        Iterator rows = DataAccess.get(table, criteria).getRows(table);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Rows marked ISDELETED and rows with a null name are left out; the null check also
            // matters because Hashtable refuses null values.
            if (!Boolean.TRUE.equals(row.get("ISDELETED")) && row.get(nameColumn) != null) {
                map.put(row.get(idColumn), row.get(nameColumn));
            }
        }
        return map;
    }

    public static String getStatusName(Long id, String defaultText) throws Exception {
        return name("StatusDefinition", "STATUSID", "STATUSNAME", id, defaultText);
    }

    public static String getStatusInternalName(Long id, String defaultText) throws Exception {
        return name("StatusDefinition", "STATUSID", "INTERNALNAME", id, defaultText);
    }

    public static Hashtable getAllStatusName() throws Exception {
        return definition("StatusDefinition", "STATUSID", "STATUSNAME", null);
    }

    public static Hashtable getAllStatusInternalNames() throws Exception {
        return definition("StatusDefinition", "STATUSID", "INTERNALNAME", null);
    }

    public static String getPriorityName(Long id, Object defaultText) throws Exception {
        return name("PriorityDefinition", "PRIORITYID", "PRIORITYNAME", id, defaultText);
    }

    public static String getModeName(Long id, Object defaultText) throws Exception {
        return name("ModeDefinition", "MODEID", "MODENAME", id, defaultText);
    }

    public static String getLevelName(Long id, Object defaultText) throws Exception {
        return name("LevelDefinition", "LEVELID", "LEVELNAME", id, defaultText);
    }

    public static String getImpactName(Long id, Object defaultText) throws Exception {
        return name("ImpactDefinition", "IMPACTID", "NAME", id, defaultText);
    }

    public static String getItemName(Long id, Object defaultText) throws Exception {
        return name("ItemDefinition", "ITEMID", "NAME", id, defaultText);
    }

    public static String getCategoryName(Long id, String defaultText) throws Exception {
        return name("CategoryDefinition", "CATEGORYID", "CATEGORYNAME", id, defaultText);
    }

    public static String getSubCategoryName(Long id, String defaultText) throws Exception {
        return name("SubCategoryDefinition", "SUBCATEGORYID", "NAME", id, defaultText);
    }

    /** The category of the sub-category. */
    public static Long getCategoryId(Long subCategoryId) throws Exception {
        // Chaining getCategoryId(getSubCategoryId(itemId)) walks an item up to its category.
        return DBUtilities.getInstance().getResultObject("SubCategoryDefinition", eq("SubCategoryDefinition", "SUBCATEGORYID", subCategoryId), "CATEGORYID");
    }

    /** The sub-category of the item. */
    public static Long getSubCategoryId(Long itemId) throws Exception {
        return DBUtilities.getInstance().getResultObject("ItemDefinition", eq("ItemDefinition", "ITEMID", itemId), "SUBCATEGORYID");
    }

    public static String getGroupName(Long id, String defaultText) throws Exception {
        return name("QueueDefinition", "QUEUEID", "QUEUENAME", id, defaultText);
    }

    public static String getSiteName(Long id, Object defaultText) throws Exception {
        String name = id == null ? null : ServiceDeskUtil.getInstance().getSiteName(id);
        // The default text is used only when there is no name and a default is given; when both
        // are null the result is null.
        return name != null || defaultText == null ? name : SDResourceBundle.getDefaultLocaleResourceBundle().getString(defaultText.toString());
    }

    public static String getUserName(Long id, String defaultText) throws Exception {
        String name = id == null ? null : ServiceDeskUtil.getInstance().getUserName(id);
        return name != null || defaultText == null ? name : SDResourceBundle.getDefaultLocaleResourceBundle().getString(defaultText);
    }

    public static String getTechName(Long id, Object defaultText) throws Exception {
        // Turns the default into text and reuses the user lookup, so a technician name follows the
        // same fallback.
        return getUserName(id, defaultText == null ? null : defaultText.toString());
    }

    public static Hashtable impactDefinition() throws Exception {
        return definition("ImpactDefinition", "IMPACTID", "NAME", null);
    }

    public static Hashtable impactDefinition(Long helpdeskId) throws Exception {
        return impactDefinition();
    }

    public static Hashtable urgencyDefinition() throws Exception {
        return definition("UrgencyDefinition", "URGENCYID", "NAME", null);
    }

    public static Hashtable urgencyDefinition(Long helpdeskId) throws Exception {
        return urgencyDefinition();
    }

    public static Hashtable riskDefinition() throws Exception {
        return definition("RiskDefinition", "RISKID", "NAME", null);
    }

    public static Hashtable riskDefinition(Long helpdeskId) throws Exception {
        return riskDefinition();
    }

    public static Hashtable requestTypeDefinition() throws Exception {
        return definition("RequestTypeDefinition", "REQUESTTYPEID", "NAME", null);
    }

    public static Hashtable requestTypeDefinition(Object helpdeskId, boolean includeDeleted) throws Exception {
        return requestTypeDefinition();
    }

    /** Services (ServiceDefinition) in use: id to name. */
    public static Hashtable serviceDefinition() throws Exception {
        return definition("ServiceDefinition", "SERVICEID", "NAME", null);
    }

    public static Hashtable serviceDefinition(Object helpdeskId) throws Exception {
        return serviceDefinition();
    }

    /** The services; with activeOnly, those whose STATUS is not inactive. */
    public static Hashtable serviceDefinition(Long helpdeskId, boolean activeOnly) throws Exception {
        // With activeOnly, only rows whose STATUS differs from INACTIVE are kept; without it,
        // every service that is not deleted is returned.
        return activeOnly ? definition("ServiceDefinition", "SERVICEID", "NAME", new Criteria(Column.getColumn("ServiceDefinition", "STATUS"), "INACTIVE", QueryConstants.NOT_EQUAL, false)) : serviceDefinition();
    }

    /** The key whose value is the given text. */
    public Long getKeyForValue(Hashtable table, String value) {
        return getKeyForValueFromMap(table, value);
    }

    public Long getKeyForValueFromMap(Map map, String value) {
        for (Object key : map.keySet()) {
            // Matching ignores case and compares against String.valueOf of each value, so a table
            // holding HIGH finds High. A null value never matches and gives null. With several
            // matches, the map's iteration order decides which key is returned.
            if (value != null && value.equalsIgnoreCase(String.valueOf(map.get(key)))) {
                // Keys that are not Long are parsed from their text; a non-numeric key throws
                // NumberFormatException.
                return key instanceof Long ? (Long) key : Long.valueOf(key.toString());
            }
        }
        return null;
    }

    public static String getTimeAsString(Long userId, Long time, String defaultText) {
        return ServiceDeskUtil.getTimeAsString(userId, time, defaultText);
    }

    public static String getDateAsString(long userId, Long time, String defaultText, boolean dateOnly) {
        return ServiceDeskUtil.getDateAsString(userId, time, defaultText, dateOnly);
    }

    /** The user's time format. */
    public static String getTimeFormatForUser(Long userId) {
        String format = ServiceDeskUtil.getInstance().getDateFormatForUser(userId);
        // The time format is everything after the first space of the user's date format:
        // "MM/dd/yyyy hh:mm a" gives "hh:mm a". A format without a space gives the default "hh:mm
        // a".
        int space = format.indexOf(' ');
        return space < 0 ? "hh:mm a" : format.substring(space + 1);
    }

    /** The time of a date text in the format, or null when it does not parse. */
    public static Long getDateStringAsLong(String value, String format) {
        try {
            // A new SimpleDateFormat is made per call because instances keep parse state and must
            // not be shared between threads. parse reads from the start of the text and may leave
            // trailing characters unread. A bad pattern, unparsable text or a null value gives
            // null.
            return value == null ? null : new SimpleDateFormat(format).parse(value).getTime();
        } catch (Exception e) {
            return null;
        }
    }
}
