/*
 * Keeps an in-memory word index per search module, fed by a queue table in the database. Writers
 * call addToIndexRecord or updateTagIndexRecords, which only insert rows into PENDINGINDEXRECORDS,
 * so nothing is indexed at that point. search first runs indexPending for its module: it reads the
 * queued ids, fetches their data through SearchUtil, stores each record's lower-cased text in
 * index and deletes the queue rows. The delete methods touch only the in-memory map. Because the
 * index lives in this one instance's memory, it starts empty on every start and is filled only
 * from queued rows.
 */
package com.calvodex.servicedesk.lucene.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.utils.SearchUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The full-text search index of requests, users, assets and conversations. Changed records are queued as
 * PendingIndexRecords rows (module id and record id); before a search the queued records of the module are
 * read (through SearchUtil) and indexed. The index is kept in memory: record id to the lower-cased text of
 * its indexed fields. A search returns the ids of the records whose text has every word searched for.
 */
public class LuceneIndexUtil
{
    private static Logger logger = Logger.getLogger(LuceneIndexUtil.class.getName());
    private static LuceneIndexUtil luceneIndexUtil = null;
    /**
     * Module names that getModuleId matches exactly and getSearchModuleID matches in any case.
     */
    private static final Map<String, Long> MODULE_IDS = new LinkedHashMap<>();
    /**
     * Routes DataObject tables and deleted rows to module ids. Rows of two tables can queue under
     * one module (SDUser and AaaUser under 2, both notification tables under 4); duplicate ids are
     * absorbed by the DISTINCT in indexPending.
     */
    private static final Map<String, Long> TABLE_MODULES = new LinkedHashMap<>();

    static {
        MODULE_IDS.put("Request", 1L);
        MODULE_IDS.put("User", 2L);
        MODULE_IDS.put("Asset", 3L);
        MODULE_IDS.put("Conversation", 4L);
        TABLE_MODULES.put("WorkOrder", 1L);
        TABLE_MODULES.put("SDUser", 2L);
        TABLE_MODULES.put("AaaUser", 2L);
        TABLE_MODULES.put("Resources", 3L);
        TABLE_MODULES.put("RequestNotification", 4L);
        TABLE_MODULES.put("Notification", 4L);
    }

    /**
     * Module id to (record id to indexed text). Both levels are ConcurrentHashMaps, so one search
     * can read while another search's indexPending writes.
     */
    private final Map<Long, Map<Long, String>> index = new ConcurrentHashMap<>();

    /**
     * Lazily made singleton; synchronized so two first callers cannot create two instances, each
     * with its own separate index.
     */
    public static synchronized LuceneIndexUtil getInstance()
    {
        if (luceneIndexUtil == null) {
            luceneIndexUtil = new LuceneIndexUtil();
        }
        return luceneIndexUtil;
    }

    /** Whether search uses the index (global config EnableLucene in category Lucene; on unless false). */
    public boolean isLuceneSearchEnabled()
    {
        // A missing or unreadable setting gives null, which keeps search on; only "false", in any
        // case, turns it off.
        return !"false".equalsIgnoreCase(getLuceneSettingValue("EnableLucene"));
    }

    /** A search setting (category Lucene); Resultrowsize defaults to 100. */
    public String getLuceneSettingValue(String name)
    {
        String value = null;
        try {
            value = GlobalConfigUtil.getInstance().getGlobalConfigValue(name, "Lucene");
        }
        catch (Exception e) {
            // Any failure of the config lookup is logged at FINE and treated as no value.
            logger.log(Level.FINE, "No search setting " + name, e);
        }
        // Only Resultrowsize has a default; other missing settings return null.
        if (value == null && "Resultrowsize".equals(name)) {
            value = "100";
        }
        return value;
    }

    /** The module's id in the index, or null. */
    public Long getModuleId(String module)
    {
        return MODULE_IDS.get(module);
    }

    /** The id of the module searched (by module name, in any case), or null. */
    public Long getSearchModuleID(String module)
    {
        // A null or unknown name matches no entry, since equalsIgnoreCase(null) is false, so null
        // is returned.
        for (Map.Entry<String, Long> entry : MODULE_IDS.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(module)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** The fields of the module that are indexed: all of them. */
    public ArrayList getModuleColumns(String module)
    {
        // Returns a new list on every call, so a caller may change it without affecting other
        // callers.
        return new ArrayList<>(Arrays.asList("*"));
    }

    private static void queue(Long moduleId, Collection<Long> ids) throws Exception
    {
        // An empty collection returns before a connection is opened.
        if (ids.isEmpty()) {
            return;
        }
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("INSERT INTO \"PENDINGINDEXRECORDS\" (\"MODULEID\", \"PKCOLUMNVALUE\") VALUES (?, ?)")) {
            // Inserts one row per id in a single batch; duplicate ids give duplicate rows.
            for (Long id : ids) {
                ps.setLong(1, moduleId);
                ps.setLong(2, id);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /** Queues the records of the DataObject (requests, users, assets, conversations) for indexing. */
    public void addToIndexRecord(DataObject dataObject) throws Exception
    {
        for (Map.Entry<String, Long> entry : TABLE_MODULES.entrySet()) {
            if (!dataObject.containsTable(entry.getKey())) {
                continue;
            }
            List<Long> ids = new ArrayList<>();
            for (Iterator it = dataObject.getRows(entry.getKey()); it.hasNext();) {
                Row row = (Row) it.next();
                // Only the first primary-key column is read, and only numeric values are queued; a
                // row with no key or a non-number key is skipped.
                Object pk = row.getPKColumns() == null || row.getPKColumns().isEmpty() ? null : row.get(row.getPKColumns().get(0));
                if (pk instanceof Number) {
                    ids.add(((Number) pk).longValue());
                }
            }
            // Each table is queued under its own module id, in TABLE_MODULES order.
            queue(entry.getValue(), ids);
        }
    }

    /** Removes the record of the row from the index. */
    public void deleteFromIndexRecord(Row row) throws Exception
    {
        // Only the in-memory entry is removed; a table not in TABLE_MODULES or a non-numeric key
        // does nothing.
        Long moduleId = TABLE_MODULES.get(row.getTableName());
        Object pk = row.getPKColumns() == null || row.getPKColumns().isEmpty() ? null : row.get(row.getPKColumns().get(0));
        if (moduleId != null && pk instanceof Number) {
            Map<Long, String> moduleIndex = index.get(moduleId);
            if (moduleIndex != null) {
                moduleIndex.remove(((Number) pk).longValue());
            }
        }
    }

    /** Removes the records with these ids (values of the column of the table) from the index. */
    public void deleteIndexRow(Long[] ids, String table, String column)
    {
        // An unknown table, or a module never indexed, leaves nothing to remove; ids that are not
        // in the index are ignored.
        Long moduleId = TABLE_MODULES.get(table);
        Map<Long, String> moduleIndex = moduleId == null ? null : index.get(moduleId);
        if (moduleIndex != null) {
            for (Long id : ids) {
                moduleIndex.remove(id);
            }
        }
    }

    /** Queues the requests whose tags changed for indexing again. */
    public void updateTagIndexRecords(List ids) throws Exception
    {
        List<Long> list = new ArrayList<>();
        for (Object id : ids) {
            // Each id may be a number or numeric text, e.g. 42 or "42". Other text throws
            // NumberFormatException before anything is queued.
            list.add(Long.valueOf(id.toString()));
        }
        queue(MODULE_IDS.get("Request"), list);
    }

    /** Indexes the module's queued records. */
    private void indexPending(Long moduleId) throws Exception
    {
        ArrayList<Long> ids = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            // DISTINCT folds repeated queue rows for one record into a single fetch.
            try (PreparedStatement ps = con.prepareStatement("SELECT DISTINCT \"PKCOLUMNVALUE\" FROM \"PENDINGINDEXRECORDS\" WHERE \"MODULEID\" = ?")) {
                ps.setLong(1, moduleId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                }
            }
            // With nothing queued there is no SearchUtil call and no delete.
            if (ids.isEmpty()) {
                return;
            }
            SearchUtil searchUtil = SearchUtil.getInstance();
            JSONArray records;
            // Modules 1 to 3 have their own fetch; any other id, 4 or an unknown one, is fetched
            // as conversation data.
            switch (moduleId.intValue()) {
                case 1: records = searchUtil.getWODataToIndex(ids); break;
                case 2: records = searchUtil.getUserDataToIndex(ids); break;
                case 3: records = searchUtil.getAssetDataToIndex(ids); break;
                default: records = searchUtil.getConversationDataToIndex(ids);
            }
            // Created on first use, so the module has a map in index even when no record comes
            // back.
            Map<Long, String> moduleIndex = index.computeIfAbsent(moduleId, k -> new ConcurrentHashMap<>());
            for (int i = 0; records != null && i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                // Records without an id cannot be keyed and are dropped.
                if (!record.has("id")) {
                    continue;
                }
                // The text holds every value of the record, with the keys left out, each value
                // preceded by a space. For example, {"id":12,"subject":"Printer Jam"} gives " 12
                // printer jam", in some key order. The id itself is in the text, so searching for
                // 12 finds the record. An existing entry for the same id is replaced.
                StringBuilder text = new StringBuilder();
                for (String key : record.keySet()) {
                    text.append(' ').append(record.get(key));
                }
                moduleIndex.put(Long.valueOf(record.get("id").toString()), text.toString().toLowerCase(Locale.ROOT));
            }
            // Queue rows are deleted only after indexing. If fetching or parsing throws, they stay
            // and are tried again on the next search of the module.
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM \"PENDINGINDEXRECORDS\" WHERE \"MODULEID\" = ? AND \"PKCOLUMNVALUE\" = ?")) {
                for (Long id : ids) {
                    ps.setLong(1, moduleId);
                    ps.setLong(2, id);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        }
    }

    /** The ids of the module's records whose indexed text has every word of the search text. */
    public ArrayList search(Long moduleId, String searchText) throws Exception
    {
        ArrayList<Long> result = new ArrayList<>();
        // A null module, null text or blank text returns an empty list without indexing.
        if (moduleId == null || searchText == null || searchText.trim().isEmpty()) {
            return result;
        }
        indexPending(moduleId);
        // Splits on runs of whitespace; e.g. "  Printer   JAM " gives ["printer", "jam"].
        String[] words = searchText.toLowerCase(Locale.ROOT).trim().split("\\s+");
        // A module with no indexed records gives an empty map and so no results.
        Map<Long, String> moduleIndex = index.getOrDefault(moduleId, new ConcurrentHashMap<>());
        // Resultrowsize must be numeric; other text makes parseInt throw NumberFormatException.
        int limit = Integer.parseInt(getLuceneSettingValue("Resultrowsize"));
        for (Map.Entry<Long, String> entry : moduleIndex.entrySet()) {
            boolean all = true;
            for (String word : words) {
                // A plain substring test, so "jam" also matches "jammed"; every word must match,
                // in any order.
                if (!entry.getValue().contains(word)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                result.add(entry.getKey());
                // Stops at the limit; which records come first follows the map's iteration order,
                // not relevance.
                if (result.size() >= limit) {
                    break;
                }
            }
        }
        return result;
    }
}
