package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class ZiaBotUtil
{
    /**
     * Keyed by portal ID. Each value maps a flag name to the list of node IDs at which that flag
     * is kept in memory.
     */
    public static HashMap<Long, HashMap> flagsMap = new HashMap<>();
    
    /**
     * Removes a flag from memoryMap unless the current node is listed for it. For example, with
     * flags {"f1": ["n2"]}, node "n1" drops f1 and node "n2" keeps it. The portal must have an
     * entry in flagsMap, or the loop throws a NullPointerException.
     */
    public static void clearFlagsInMemory(String currentNodeID,Map memoryMap,Long portalId) {
        HashMap<String, ArrayList<String>> flags = flagsMap.get(portalId);
        for (String flag : flags.keySet()) {
            if (memoryMap.containsKey(flag)) {
                ArrayList<String> nodeArray = flags.get(flag);
                if(!nodeArray.contains(currentNodeID)){
                    memoryMap.remove(flag);
                }
            }
        }       
    }
    
    /**
     * Drops every flag known for the portal, whatever the node. The portal must have an entry in
     * flagsMap.
     */
    public static void clearFlagsInMemory(Map memoryMap,Long portalId) {
        HashMap<String, ArrayList<String>> flags = flagsMap.get(portalId);
        // removeAll on the key set view removes the entries from memoryMap itself.
        memoryMap.keySet().removeAll(flags.keySet());
    }
   
   
    /**
     * Doubles each backslash, so a\b becomes a\\b. A string with no backslash comes back
     * unchanged.
     */
    public static String escapeBackslash(String escapeString){
        if(escapeString.contains("\\")){
            escapeString = escapeString.replace("\\", "\\\\");
        }
        return escapeString;
    }
    /**
     * Acts only when the current user type is "Requester". The new chat is offered to every
     * logged-in technician except the current user.
     */
    public static void transferToActiveTechs(Long newChatId) throws Exception{
        if(ServiceDeskUtil.getInstance().getUserType().equals("Requester")){
            JSONObject inputJSON = new JSONObject();
            ArrayList techlist = NotificationUtil.getInstance().getLoggedInTechinicans();

            for(Object tech : techlist){
                // Each technician entry must parse as a Long, or a NumberFormatException stops the
                // remaining transfers.
                if(new Long(tech.toString()).compareTo(ServiceDeskUtil.getInstance().getUserId())!=0){
                    inputJSON = new JSONObject().put("technician", new  Long(tech.toString()));
                    ChatUtil.getInstance().performChatOperation("transfer", inputJSON, ServiceDeskUtil.getInstance().getUserId(), newChatId, null);
                }
            }

        }
    }
    /**
     * Loads the whole bot configuration (nodes, sections, buttons, validations and actions) in one
     * query.
     */
    public static DataObject SDPBotDO() throws Exception{

        Table nodeDetailsTable = new Table("ZiaBot_NodeDetails");
        SelectQuery sq = new SelectQueryImpl(nodeDetailsTable);

        Column c1 = new Column("ZiaBot_NodeDetails", "*");
        Column c2 = new Column("ZiaBot_NodeSection", "*");
        Column c3 = new Column("ZiaBot_NodeValidation", "*");
        Column c4 = new Column("ZiaBot_NodeType", "*");
        Column c5 = new Column("ZiaBot_ButtonDetails", "*");
        Column c6 = new Column("ZiaBot_SectionButton_Mapping", "*");
        Column c7 = new Column("ZiaBot_SectionType", "*");
        Column c8 = new Column("ZiaBot_NodeValidation_ForInput","*");
        Column c9 = new Column("ZiaBot_ActionDetails","*");
        Column c10 = new Column("ZiaBot_NodeAction_Mapping","*");
        Column c11 = new Column("ZiaBot_ValidationType", "*");
        Column c12 = new Column("BotCommands", "*");
        ArrayList<Column> colList = new ArrayList<Column>();
        colList.add(c1);
        colList.add(c2);
        colList.add(c3);
        colList.add(c4);
        colList.add(c5);
        colList.add(c6);
        colList.add(c7);
        colList.add(c8);
        colList.add(c9);
        colList.add(c10);
        colList.add(c11);
        colList.add(c12);
        sq.addSelectColumns(colList);

        // Each join's base table is already in the query when it is added, as with NodeSection
        // before SectionButton_Mapping. Keep this order when adding joins.
        Join join1 = new Join("ZiaBot_NodeDetails", "ZiaBot_NodeType", new String[]{"TYPE"}, new String[]{"ID"}, 1);
        Join join2 = new Join("ZiaBot_NodeDetails", "ZiaBot_NodeSection", new String[]{"ID"}, new String[]{"NODE_ID"}, 1);
        Join join3 = new Join("ZiaBot_NodeDetails", "ZiaBot_NodeValidation", new String[]{"ID"}, new String[]{"NODE_ID"}, 1);
        Join join4 = new Join("ZiaBot_NodeSection", "ZiaBot_SectionButton_Mapping", new String[]{"ID"}, new String[]{"SECTION_ID"}, 1);
        Join join5 = new Join("ZiaBot_NodeSection", "ZiaBot_SectionType", new String[]{"TYPE"}, new String[]{"ID"}, 1);
        Join join6 = new Join("ZiaBot_SectionButton_Mapping", "ZiaBot_ButtonDetails", new String[]{"BUTTON_ID"}, new String[]{"ID"}, 1);
        Join join7 = new Join("ZiaBot_ButtonDetails", "BotCommands", new String[]{"BOT_COMMAND_ID"}, new String[]{"BOTCOMMANDID"}, 1);
        Join join8 = new Join("ZiaBot_NodeValidation", "ZiaBot_NodeValidation_ForInput", new String[]{"ID"}, new String[]{"VALIDATION_ID"}, 1);
        Join join9 = new Join("ZiaBot_NodeDetails", "ZiaBot_NodeAction_Mapping", new String[]{"ID"}, new String[]{"NODE_ID"}, 1);
        Join join10 = new Join("ZiaBot_NodeAction_Mapping", "ZiaBot_ActionDetails", new String[]{"ACTION_ID"}, new String[]{"ID"}, 1);
        Join join11 = new Join("ZiaBot_NodeValidation", "ZiaBot_ValidationType", new String[]{"TYPE"}, new String[]{"ID"}, 1);
        sq.addJoin(join1);
        sq.addJoin(join2);
        sq.addJoin(join3);
        sq.addJoin(join4);
        sq.addJoin(join5);
        sq.addJoin(join6);
        sq.addJoin(join7);
        sq.addJoin(join8);
        sq.addJoin(join9);
        sq.addJoin(join10);
        sq.addJoin(join11);

        DataObject botCustomizationDO = ResourcesUtil.getInstance().get(sq);

        // Node connectors are fetched separately and merged into the node configuration
        sq = new SelectQueryImpl(Table.getTable("ZiaBot_NodeConnectors"));

        Column c13 = new Column("ZiaBot_NodeConnectors", "*");
        sq.addSelectColumn(c13);

        Join join12 = new Join("ZiaBot_NodeConnectors", "ZiaBot_NodeDetails", new String[]{"SOURCE_NODE_ID"}, new String[]{"ID"}, 1);

        sq.addJoin(join12);

        DataObject connectorsDO = ResourcesUtil.getInstance().get(sq);
        // Connector rows end up in the same DataObject as the node rows.
        botCustomizationDO.merge(connectorsDO);

        return botCustomizationDO;
    }
    
}
