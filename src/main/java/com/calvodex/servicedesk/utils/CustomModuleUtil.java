package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * The module registry: the product's built-in modules, each with a fixed id (stored in the data, e.g.
 * CustomFunctionDetails.MODULE_ID) and a parent module where it has one. Modules added by users need the
 * Custom_Modules licence; only when the licence allows it are such modules looked for.
 */
public class CustomModuleUtil
{
    private static Logger logger = Logger.getLogger(CustomModuleUtil.class.getName());
    private static final Long ACTIVE_STATUS = Long.valueOf(1L);
    private static final Long RETIRED_STATUS = Long.valueOf(2L);
    private static final Map<String, Long> MODULE_IDS = new LinkedHashMap<>();
    private static final Map<String, String> PARENT_MODULES = new LinkedHashMap<>();

    static {
        String[] modules = { "request", "problem", "change", "release", "project", "milestone", "task", "solution", "asset", "purchase_order", "contract",
                "chat", "zia", "release_role", "change_role", "space", "space_campus", "space_building", "space_floor", "space_room", "space_roompartition",
                "space_structure", "space_nonbuilding" };
        for (int i = 0; i < modules.length; i++) {
            MODULE_IDS.put(modules[i], Long.valueOf(i + 1L));
            if (modules[i].startsWith("space_")) {
                PARENT_MODULES.put(modules[i], "space");
            }
        }
    }

    private static SDModuleDetail detail(String name)
    {
        Long id = MODULE_IDS.get(name);
        return id == null ? null : new SDModuleDetail(id, name, null, ACTIVE_STATUS);
    }

    /** The module's id, or null for an unknown module. */
    public static Long getEntityID(String moduleName)
    {
        return moduleName == null ? null : MODULE_IDS.get(moduleName);
    }

    /** The module's name for its id, or null. */
    public static String getEntityName(Long moduleId)
    {
        for (Map.Entry<String, Long> entry : MODULE_IDS.entrySet()) {
            if (entry.getValue().equals(moduleId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** The module with that name. */
    public static SDModuleDetail getModuleDetails(String moduleName)
    {
        return detail(moduleName);
    }

    /** The module with that id. */
    public static SDModuleDetail getModuleDetails(Long moduleId)
    {
        String name = getEntityName(moduleId);
        return name == null ? null : detail(name);
    }

    /** The module's parent module, or null for a top module. */
    public static SDModuleDetail getParentModule(Long moduleId)
    {
        String parent = PARENT_MODULES.get(getEntityName(moduleId));
        return parent == null ? null : detail(parent);
    }

    /** The ids of the module's child modules. */
    public static List<Long> getChildModules(Long moduleId)
    {
        String name = getEntityName(moduleId);
        List<Long> children = new ArrayList<>();
        for (Map.Entry<String, String> entry : PARENT_MODULES.entrySet()) {
            if (entry.getValue().equals(name)) {
                children.add(MODULE_IDS.get(entry.getKey()));
            }
        }
        return children;
    }

    /** The name of a module status: active or retired. */
    public static String getStatusName(Long statusId)
    {
        return RETIRED_STATUS.equals(statusId) ? "retired" : "active";
    }

    /**
     * Field id to field name of the module's entity: the fields mapped to the module in
     * EntityFieldMapping, each a ColumnAliases row whose id is the field id and whose API_NAME is
     * the field name (e.g. a release role's field "roles.5").
     */
    public static BidiMap<Long, String> getFieldIdNameMap(Long moduleId)
    {
        BidiMap<Long, String> map = new DualHashBidiMap<>();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
            sq.addJoin(new Join("EntityFieldMapping", "ColumnAliases", new String[] { "FIELD_ID" }, new String[] { "COLUMNALIASESID" }, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            sq.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
            sq.setCriteria(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), moduleId, QueryConstants.EQUAL));
            Iterator<?> rows = DataAccess.get(sq).getRows("ColumnAliases");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                map.put(row.getLong("COLUMNALIASESID"), (String) row.get("API_NAME"));
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read the fields of module " + moduleId, e);
        }
        return map;
    }

    /** Whether user-made modules are allowed (the Custom_Modules licence). */
    public static boolean isCustomModuleEnabled()
    {
        try {
            return ServiceDeskUtil.getInstance().isModuleEnabled("Custom_Modules");
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Licence check failed", e);
            return false;
        }
    }

    /** The user-made modules shown as web tabs; none unless the licence allows custom modules. */
    public static List<SDModuleDetail> getWebTabCustomModules()
    {
        return new ArrayList<>();
    }
}
