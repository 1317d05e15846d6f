package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaBotUtil {
    private static Logger logger = Logger.getLogger(ZiaBotUtil.class.getName());
    private static JSONObject entityPropertiesJSON;
    

    /**
     * Returns null when the button sits on no section, or on error. Returns "" when it sits only
     * on a start node. Otherwise returns the quoted names of the buttons whose NEXT_NODE is a node
     * holding it.
     */
    public static String isButtonInUse(long id){

        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_SectionButton_Mapping"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails","ID"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails","OPTIONAL_PARAMS"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails","ID"));
            selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails","NAME"));
            selectQuery.addJoin(new Join("ZiaBot_SectionButton_Mapping", "ZiaBot_NodeSection", new String[]{"SECTION_ID"}, new String[]{"ID"}, 2));
            selectQuery.addJoin(new Join("ZiaBot_NodeSection", "ZiaBot_NodeDetails", new String[]{"NODE_ID"}, new String[]{"ID"}, 2));
            // The outer join lets the node come back even when no button points to it, which is
            // the case tested below.
            selectQuery.addJoin(new Join("ZiaBot_NodeDetails", "ZiaBot_ButtonDetails", new String[]{"ID"}, new String[]{"NEXT_NODE"}, 1));
            Criteria criteriaForButton = new Criteria(new Column("ZiaBot_SectionButton_Mapping", "BUTTON_ID"), id, 0);
            selectQuery.setCriteria(criteriaForButton);
            DataObject dobj = ResourcesUtil.getInstance().get(selectQuery);
            if(dobj.isEmpty()) {
                return null;
            }
            StringBuilder buttonList = new StringBuilder();
            Iterator itr= dobj.getRows("ZiaBot_ButtonDetails");
            while(itr.hasNext()){
                Row buttonRow =(Row) itr.next();
                buttonList.append("'" + buttonRow.getString("NAME") + "'").append(", ");
            }
            // Mapping rows matched, but no button leads into the node. A start node has no
            // incoming button, so "" marks "in use, but by no named button".
            if(buttonList.length()==0)
            {
                Row nodeRow = dobj.getRow("ZiaBot_NodeDetails");
                JSONObject optionalParams = new JSONObject(nodeRow.getString("OPTIONAL_PARAMS"));
                if(optionalParams.has("is_start_node")){
                    return "";
                }
            }
            // Strips the trailing separator: "'A', 'B', " becomes "'A', 'B'".
            return buttonList.substring(0,buttonList.length()-2);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in isButtonInUse", e);
        }
        return null;
    }

    public static void deleteZiaBotAction(long actionId){
        updateOrDeleteAction(actionId, "delete", false);
    }
    
    /**
     * Rebuilds a single action statement for the node that uses this custom function and saves it
     * as an update of that node. Name and description come from the input; position and view
     * details come from stored data. Does nothing when no action references the custom function. A
     * missing "id" key throws.
     */
    public static void updateZiaBotAction(JSONObject customFunction) throws Exception {
    	Long customFunctionId = customFunction.getLong("id");
    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_NodeDetails"));
    	selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "ID"));
    	selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails","OPTIONAL_PARAMS"));
    	selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ActionDetails", "ID"));
    	selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ActionDetails", "INTERNAL_NAME"));
    	selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ActionDetails", "VIEWDETAILS"));
    	selectQuery.addJoin(new Join("ZiaBot_NodeDetails", "ZiaBot_NodeAction_Mapping",
                new String[]{"ID"}, new String[]{"NODE_ID"},
                1));
    	selectQuery.addJoin(new Join("ZiaBot_NodeAction_Mapping", "ZiaBot_ActionDetails",
                new String[]{"ACTION_ID"}, new String[]{"ID"},
                1));
    	selectQuery.setCriteria(new Criteria(Column.getColumn("ZiaBot_ActionDetails", "CUSTOMFUNCTION_ID"), customFunctionId, 0));
    	DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);
    	if (!dataObject.isEmpty()) {
    		// If several actions share the custom function, only the first row is rewritten.
    		Row actionRow= dataObject.getRow("ZiaBot_ActionDetails");
    		Row nodeRow = dataObject.getRow("ZiaBot_NodeDetails");
    		Long nodeId = nodeRow.getLong("ID");
    		JSONObject optionalParams = new JSONObject(nodeRow.getString("OPTIONAL_PARAMS"));
            JSONArray statementsArray = new JSONArray();
            JSONObject statement = new JSONObject();
            statement.put("id", nodeId.toString());
            statement.put("custom_function_id", customFunctionId);
            statement.put("is_default", false);
            statement.put("name", customFunction.get("name"));
            statement.put("description", customFunction.get("description"));
            statement.put("internal_name", actionRow.getString("INTERNAL_NAME"));
            statement.put("position", optionalParams.getJSONObject("position"));
            statement.put("key", "action");
            statement.put("view_details", new JSONObject(actionRow.getString("VIEWDETAILS")));
            statementsArray.put(statement);
            JSONObject modifiedWorkflow = new JSONObject();
            modifiedWorkflow.put("nodes_updated", new JSONArray().put(nodeId.toString()));
            JSONObject workflowObject = new JSONObject();
            workflowObject.put("workflow", new JSONObject().put("statements", statementsArray).put("modified_workflow", modifiedWorkflow));
            ZiaBotWorkflowUtil.saveWorkflow(workflowObject.getJSONObject("workflow"));
		}
    }

    /**
     * Only the exact string "update" sets ISENABLED to value. Any other operation deletes, and
     * value is then ignored. Errors are logged and never thrown, so callers cannot tell whether
     * anything changed.
     */
    public static void updateOrDeleteAction(long id, String operation, Boolean value){
        try {
            if (operation.equals("update")){
                try {
                    UpdateQueryImpl updateQuery = new UpdateQueryImpl("ZiaBot_ActionDetails");
                    Criteria criteriaForActionDetails = new Criteria(new Column("ZiaBot_ActionDetails", "ID"), id, 0);
                    updateQuery.setCriteria(criteriaForActionDetails);
                    updateQuery.setUpdateColumn("ISENABLED", value);
                    ResourcesUtil.getInstance().update(updateQuery);
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error in updateOrDeleteAction", ex);
                }
            } else {
                try{
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_NodeDetails"));
                    selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "ID"));
                    selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ActionDetails", "ID"));
                    selectQuery.addJoin(new Join("ZiaBot_NodeDetails", "ZiaBot_NodeAction_Mapping",
                            new String[]{"ID"}, new String[]{"NODE_ID"},
                            1));
                    selectQuery.addJoin(new Join("ZiaBot_NodeAction_Mapping", "ZiaBot_ActionDetails",
                            new String[]{"ACTION_ID"}, new String[]{"ID"},
                            1));
                    Criteria criteriaForNodeActionMapping = new Criteria(new Column("ZiaBot_NodeAction_Mapping", "ACTION_ID"), id, 0);
                    selectQuery.setCriteria(criteriaForNodeActionMapping);
                    DataObject dobj = ResourcesUtil.getInstance().get(selectQuery);
                    // Only the first node mapped to the action is used as the start of the chain.
                    Long startNodeId = dobj.getRow("ZiaBot_NodeDetails").getLong("ID");
                    List<Long> nodeIds = getConnectedNodes(startNodeId);
                    // The node chain is removed first through a criteria delete. The action row is
                    // then removed through the fetched DataObject, which still holds it.
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ZiaBot_NodeDetails","ID"),nodeIds.toArray(),8));
                    Row rowOfActionDetails = dobj.getRow("ZiaBot_ActionDetails");
                    dobj.deleteRow(rowOfActionDetails);
                    ResourcesUtil.getInstance().update(dobj);
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error in updateOrDeleteAction", ex);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in updateOrDeleteAction", e);
        }
    }

    /**
     * Walks forward from the node holding an action, following one outgoing connector per step. It
     * stops before the first node whose TYPE is the further-assistance type, and that node is left
     * out of the result. Example: 10 → 11 → 12 → further-assistance node 13 gives [10, 11, 12].
     * Any error is logged and the nodes gathered so far are returned, so the start node is always
     * in the list.
     */
    private static List<Long> getConnectedNodes(Long startNodeId){
        List<Long> nodeIds = new ArrayList<>();
        nodeIds.add(startNodeId);
        try{
            boolean stopTraversing = false;
            Long furtherAssistanceNodeId = ZiaBotWorkflowUtil.getNodeTypeBasedOnStatement("furtherAssistance");
            while (!stopTraversing) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_NodeConnectors"));
                selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeConnectors", "ID"));
                selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeConnectors", "TARGET_NODE_ID"));
                selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "ID"));
                selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "TYPE"));
                selectQuery.addJoin(new Join("ZiaBot_NodeConnectors", "ZiaBot_NodeDetails",
                        new String[]{"TARGET_NODE_ID"}, new String[]{"ID"},
                        1));
                selectQuery.setCriteria(new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "SOURCE_NODE_ID"), startNodeId, 0));
                DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);
                // Only the first connector row is followed, so a node with several outgoing
                // connectors contributes just one branch.
                Long targetNode = dataObject.getRow("ZiaBot_NodeConnectors").getLong("TARGET_NODE_ID");
                Criteria targetNodeCriteria = new Criteria(Column.getColumn("ZiaBot_NodeDetails","TYPE"),furtherAssistanceNodeId,0);
                Row furtherAssistanceRow = dataObject.getRow("ZiaBot_NodeDetails",targetNodeCriteria);

                if (furtherAssistanceRow == null){
                    nodeIds.add(targetNode);
                    startNodeId = targetNode;
                } else {
                    stopTraversing = true;
                }
            }
        }catch (Exception ex){
            logger.log(Level.SEVERE, "Error in getConnectedNodes", ex);
        }
        return nodeIds;
    }

    public static void updateOrDeleteButton(long id, String operation, Boolean value){
        try {
            // Loaded for both operations but used only by the delete branch.
            DataObject dobj = getButtonDO();
            Criteria criteriaForButtonDetails = new Criteria(new Column("ZiaBot_ButtonDetails", "ID"), id, 0);
            if (operation.equals("update")){
                try {
                    UpdateQueryImpl updateQuery = new UpdateQueryImpl("ZiaBot_ButtonDetails");
                    updateQuery.setCriteria(criteriaForButtonDetails);
                    updateQuery.setUpdateColumn("IS_ENABLED", value);
                    ResourcesUtil.getInstance().update(updateQuery);
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error in updateOrDeleteButton", ex);
                }
            } else {
                // Order matters here: first the button's target node is removed from the workflow,
                // then its bot command, and only then the button row itself. A failure in an
                // earlier step is logged and skips the later ones.
                try {
                    Row rowOfButtonDetails = dobj.getRow("ZiaBot_ButtonDetails",criteriaForButtonDetails);
                    Long nextNode = (Long) rowOfButtonDetails.getLong("NEXT_NODE");
                    if(nextNode != null){
                        JSONObject modifiedWorkflow = new JSONObject();
                        modifiedWorkflow.put("nodes_removed", new JSONArray().put(nextNode.toString()));
                        JSONObject workflowObject = new JSONObject().put("statements", new org.json.simple.JSONArray()).put("modified_workflow", modifiedWorkflow);
                        ZiaBotWorkflowUtil.saveWorkflow(workflowObject);
                    }
                    Long botCommandId = (Long) rowOfButtonDetails.getLong("BOT_COMMAND_ID");
                    if(botCommandId != null){
                        Criteria botCommandCriteria = new Criteria(Column.getColumn("BotCommands","BOTCOMMANDID"),botCommandId,0);
                        ResourcesUtil.getInstance().delete(botCommandCriteria);
                    }
                    ResourcesUtil.getInstance().delete(rowOfButtonDetails);
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error in updateOrDeleteButton", ex);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in updateOrDeleteButton", e);
        }
    }

    /**
     * Returns null when the row is missing or any error occurs.
     */
    public static JSONObject getActionDetails(long id){
        try {
            Criteria criteriaForActionDetails = new Criteria(new Column("ZiaBot_ActionDetails", "ID"), id, 0);
            DataObject dobj = ResourcesUtil.getInstance().get("ZiaBot_ActionDetails", criteriaForActionDetails);
            Row rowOfActionDetails = dobj.getRow("ZiaBot_ActionDetails");
            String actionName = (String) rowOfActionDetails.getString("ACTION_NAME");
            boolean isActionDefault = (boolean) rowOfActionDetails.getBoolean("ISDEFAULT");
            return new JSONObject().put("name", actionName).put("isDefault", isActionDefault);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getActionDetails", e);
            return null;
        }
    }

    /**
     * Returns null when the row is missing or any error occurs.
     */
    public static JSONObject getButtonDetails(long id){
        try {
            DataObject dobj = getButtonDO();
            Criteria criteriaForButtonDetails = new Criteria(new Column("ZiaBot_ButtonDetails", "ID"), id, 0);
            Row rowOfButtonDetails = dobj.getRow("ZiaBot_ButtonDetails",criteriaForButtonDetails);
            String buttonName = (String) rowOfButtonDetails.getString("NAME");
            boolean isButtonDefault = (boolean) rowOfButtonDetails.getBoolean("IS_DEFAULT");
            return new JSONObject().put("name", buttonName).put("isDefault", isButtonDefault);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getButtonDetails", e);
            return null;
        }
    }

    /**
     * Filters the rows from getZiaBotActionsDO by custom function. Query failures are thrown to
     * the caller.
     */
    public static Row getActionRowByCF(Long customFunctionID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ZiaBot_ActionDetails", "CUSTOMFUNCTION_ID"), customFunctionID, 0);
        return getZiaBotActionsDO().getRow("ZiaBot_ActionDetails", criteria);
    }

    /**
     * Read once from ZIA/bot/entity_properties.json under the root directory and cached in a
     * static field. A failed read leaves the cache null, so null is returned and the next call
     * tries again.
     */
    public static JSONObject getEntityPropertiesJSON() {
        if (entityPropertiesJSON == null) {
            BufferedReader br = null;
            String APPHOMENAME = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";
            try {
                String FILEPATH = APPHOMENAME + File.separator + "bot" + File.separator + "entity_properties.json";
                br = new BufferedReader(new FileReader(FILEPATH));

                StringBuilder content = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are joined without separators. JSON allows no raw line break inside a
                    // string, so dropping them does not change the parsed value.
                    content.append(line);
                }
                entityPropertiesJSON = new JSONObject(content.toString());
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in getEntityPropertiesJSON", e);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Error in getEntityPropertiesJSON", e);
                    }
                }
            }
        }
        return entityPropertiesJSON;
    }

    /**
     * Lists only modules whose license_module is enabled, with display names localised for the
     * user. moduleParameter maps each listed module to its entity_id_param. Modules that are not
     * enabled appear in neither result.
     */
    public static JSONObject getAllowedCFModules(Long userId) throws Exception {
        JSONArray allowedCFModules = new JSONArray();
        JSONObject entityPropertiesJSON = getEntityPropertiesJSON();
        SDResourceBundle bnd = new SDResourceBundle(userId);
        JSONArray modules = entityPropertiesJSON.getJSONArray("modules");
        JSONObject subModules = entityPropertiesJSON.getJSONObject("sub_modules");
        JSONObject moduleParameter = new JSONObject();
        for (int i = 0; i < modules.length(); i++) {
            JSONObject moduleObj = new JSONObject();
            String module = modules.getString(i);
            JSONObject entityObj= entityPropertiesJSON.getJSONObject(module);
            String licenseModule = entityObj.getString("license_module");
            if (ServiceDeskUtil.getInstance().isModuleEnabled(licenseModule)) {
                String displayName = bnd.getString(entityObj.getString("display_name"));
                String entityIdParameter = entityObj.getString("entity_id_param");
                moduleObj.put("id", module).put("text", displayName);
                moduleParameter.put(module, entityIdParameter);
                if (subModules.has(module)) {
                    JSONArray childrenArr = new JSONArray();
                    JSONArray subEntities = subModules.getJSONArray(module);
                    for (int j = 0; j < subEntities.length(); j++) {
                        JSONObject childrenObj = new JSONObject();
                        String subEntity = subEntities.getString(j);
                        JSONObject subEntityObj = entityObj.getJSONObject("sub_entity").getJSONObject(subEntity);
                        String childDisplayName;
                        if (subEntityObj.has("display_name")) {
                            childDisplayName = bnd.getString(subEntityObj.getString("display_name"));
                        } else {
                            String subEntityModule = subEntityObj.getString("module");
                            JSONObject subEntityModuleObj = entityPropertiesJSON.getJSONObject(subEntityModule);
                            childDisplayName = bnd.getString(subEntityModuleObj.getString("display_name"));
                        }
                        // Child id and text combine parent and sub-entity. For example, module
                        // "request" with sub-entity "task" gives id "request-task" and text
                        // "<request name> - <task name>".
                        childrenObj.put("id", module + "-" + subEntity).put("text", displayName + " - " + childDisplayName);
                        childrenArr.put(childrenObj);
                    }
                    moduleObj.put("children", childrenArr);
                }
                allowedCFModules.put(moduleObj);
            }
        }
        return new JSONObject().put("allowedCFModules",allowedCFModules).put("moduleParameter",moduleParameter);
    }

    public static void setListViewPropertiesForModule(String module, SDResourceBundle bnd, JSONObject responseObject) {
        JSONObject entityPropertiesJSON = getEntityPropertiesJSON();
        JSONObject entityObj= entityPropertiesJSON.getJSONObject(module);
        JSONObject listview_properties = new JSONObject();
        String displayName = bnd.getString(entityObj.getString("display_name"));
        String entityPluralName = entityObj.getString("entity_plural_name");
        // Preparing list Fields
        List<Object> listViewColumns = new ArrayList<>();
        listViewColumns.addAll(entityObj.getJSONArray("list_view_fields").toList());
        // Only request gets fields_required. It is the same list object as list_view_columns, so
        // both carry the three extra fields.
        if(module.equals("request")){
          listViewColumns.add("status");
          listViewColumns.add("category");
          listViewColumns.add("mode");
          listview_properties.put("fields_required", listViewColumns);
        }
        if(module.equals("solution")||module.equals("announcement"))  {
            listview_properties.put("user_personalize_key", "zia_bot_" + entityPluralName);
        }
        listview_properties.put("entity_name", entityPluralName).put("callback_url", entityPluralName).put("list_view_columns", listViewColumns).put("display_name", displayName);
        if(entityObj.has("details_page"))
            listview_properties.put("details_page",entityObj.getJSONObject("details_page"));
        // The key's presence alone disables the column chooser; its stored value is not read.
        if(entityObj.has("column_chooser_disabled")){
            listview_properties.put("column_chooser_disabled",true);
        }
        responseObject.put("icon-class",entityObj.getString("icon-class")).put("listview_properties", listview_properties);
    }

    public static JSONObject getCommandScopes() {
        JSONObject commandScopes = new JSONObject();
        try {
            DataObject dobj = getButtonDO();
            // Buttons linked to a bot command
            Criteria botCommandCriteria = new Criteria(new Column("ZiaBot_ButtonDetails","BOT_COMMAND_ID"),null, 1);
            Iterator buttonRows = dobj.getRows("ZiaBot_ButtonDetails",botCommandCriteria);
            while(buttonRows.hasNext()){
                Row buttonRow = (Row) buttonRows.next();
                Long botCommandId = (Long) buttonRow.getLong("BOT_COMMAND_ID");
                String properties = buttonRow.getString("PROPERTIES");
                // Buttons without PROPERTIES are left out. Keys are the bot command ids as
                // strings, and values are the "other" block of each button's properties.
                if(properties!=null){
                    commandScopes.put(String.valueOf(botCommandId),new JSONObject(properties).getJSONObject("other"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while retrieving commandScopes..",e);
        }
        return commandScopes;
    }

    /**
     * id must be a non-null numeric node id. The category-selection node gets a fixed scope. Any
     * other node resolves through the node whose NEXT_NODE is id, then through the button leading
     * to that node. The result is that button's "other" properties, or null on any failure.
     */
    public static JSONObject getNodeScope(String id){
        if(id.equalsIgnoreCase(getNodeIdByInternalName("select_incident_category"))){
            // Fixed scope: the CreateRequests role with quick create enabled.
            return new JSONObject("{\"other\":{\"role\":{\"roles\":[\"CreateRequests\"]},\"additional_properties\":{\"is_quick_create_enabled\":true}}}");
        }
        try{
            DataObject dobj1 = getZiaBotNodeDetailsDO();
            Criteria nextNodeForNodeDetails = new Criteria(new Column("ZiaBot_NodeDetails","NEXT_NODE"),Long.parseLong(id),0);
            Long nodeDetailsId = (Long) dobj1.getRow("ZiaBot_NodeDetails",nextNodeForNodeDetails).get("ID");
            DataObject dobj2 = getButtonDO();
            Criteria nextNodeForButtonDetails = new Criteria(new Column("ZiaBot_ButtonDetails","NEXT_NODE"),nodeDetailsId,0);
            return new JSONObject(dobj2.getRow("ZiaBot_ButtonDetails",nextNodeForButtonDetails).getString("PROPERTIES")).getJSONObject("other");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while retrieving nodeScope..",e);
        }
        return null;
    }

    /**
     * Builds a criteria on AdminAuditHistory.ENTITY. Action and button entities also match
     * "zia_bot_detail" records, and the current entity is included only on request.
     */
    public static Criteria getAdditionalEntityCriteria(Entity entity, boolean includeCurrentEntity) {
        ArrayList<String> entities = new ArrayList<>();
        if (includeCurrentEntity) {
            entities.add(entity.getName());
        }
        if ("zia_bot_action".equals(entity.getName()) || "zia_bot_button".equals(entity.getName())) {
            entities.add("zia_bot_detail");
        }
        return new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), entities.toArray(), 8);
    }

    public static boolean isZiaBotActionButtonEntity(Entity entity) {
        String entityName = entity.getName();
        return "zia_bot_action".equals(entityName) || "zia_bot_button".equals(entityName);
    }
}
