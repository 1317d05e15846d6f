/*
 * Handles bot commands. The "enable" and "disable" convenience operations switch a command on or
 * off and return a success message, and all other operations go to the inherited handler. On
 * create and edit, INTERNALNAME is derived as COMMAND plus "_custom" for commands with no service
 * or with the msTeams service. Deleting an msTeams command without that suffix is refused.
 * Renaming a command with no service writes an admin audit entry for the ZiaBot button linked to
 * it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class BotCommandHandler extends DefaultEntityHandler {

    public BotCommandHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {

        String operationName = apiRequest.convenienceOperationName;
        // The command being toggled is the one addressed by the request's entity ID.
        Long botCommandID = apiRequest.entityId;

        if ("enable".equals(operationName)) {
            SDPBotUtil.getInstance().toggleBotCommand(botCommandID,true);
        } else if ("disable".equals(operationName)) {
            SDPBotUtil.getInstance().toggleBotCommand(botCommandID,false);
        } else {
            return super.handleOperation(apiRequest);
        }

        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
        EntityMessages em = new EntityMessages();

        em.addLocalizedMesasge(MessageType.SUCCESS, "api.updated.success", "Bot Command");

        er.addMessages(em);
        return new APIResult(er);
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest,DataObject dObj) throws Exception{
        super.updateDOForEdit(apiRequest,dObj);

        // A command already marked custom has its internal name rebuilt from the current COMMAND,
        // so an edit from "greet" to "hello" turns "greet_custom" into "hello_custom". Names
        // without "_custom" are left as they are.
        if(dObj.containsTable("BotCommands")) {
            Row row = dObj.getFirstRow("BotCommands");
            String internalName = row.getString("INTERNALNAME");

            if(internalName.contains("_custom")) {
                addInternalName(dObj);
            }
        }
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception
    {
        DataObject dObj = super.convertToDO(apiRequest);

        // Only a request that did not come from the client and already carries a SERVICEID keeps
        // the internal name it supplied. Every other create goes through addInternalName.
        if(!apiRequest.requestPolicy.fromClient && dObj.getRow("BotCommands").getLong("SERVICEID") != null) {
            return dObj;
        }
        addInternalName(dObj);
        return dObj;
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON)
            throws Exception {

        // optLong gives 0 when service_id is absent, and that 0 is passed on to the service-name
        // lookup.
        Long serviceID = entityJSON.optLong("service_id");
        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
        // Built-in msTeams commands, meaning those whose internal name lacks "_custom", cannot be
        // deleted and raise error 4002.
        if("msTeams".equals(serviceName) && !entityJSON.getString("internal_name").contains("_custom")) {
            throw new SDPAPIException(4002);
        }
        super.handleDelete(entityDO,apiRequest,entityJSON);
    }


    private void addInternalName(DataObject dObj) throws Exception {
        if(dObj.containsTable("BotCommands")) {
            try {
                Row row = dObj.getFirstRow("BotCommands");
                Long serviceID = (Long) row.get("SERVICEID");

                // A command with no service is always suffixed. A command with a service is
                // suffixed only when that service is msTeams.
                if (serviceID != null) {
                    String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
                    if ("msTeams".equals(serviceName)) {
                        row.set("INTERNALNAME", row.getString("COMMAND") + "_custom");
                        dObj.updateRow(row);
                    }
                } else {
                    row.set("INTERNALNAME", row.getString("COMMAND") + "_custom");
                    dObj.updateRow(row);
                }
            }catch (Exception e){
                // Any failure while naming is printed and swallowed, so the row keeps its previous
                // internal name and the save continues.
                e.printStackTrace();
            }
        }
    }


    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {

        // Applies only to edits of commands with a JSON-null service_id whose name changed. The
        // audit entry records the old and new names under the field bot_command_id, against the
        // button found for this command.
        if (operation.equals("edit") && oldBean.get("service_id") == JSONObject.NULL && !oldBean.get("name").equals(newBean.get("name"))) {

            Criteria buttonCriteria = new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "BOT_COMMAND_ID"),id , 0);
            Long buttonId = (Long) ZiaBotUtil.getButtonDO().getValue("ZiaBot_ButtonDetails", "ID", buttonCriteria);

            if(buttonId != null){
                HashMap <String,Object> auditMap = new HashMap<>();
                ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
                auditMap.put("entityId",buttonId);
                auditMap.put("module","zia_bot_button");
                auditMap.put("operation","edit");
                fieldDiffArrayList.add(new FieldDiff("bot_command_id",oldBean.get("name"),newBean.get("name")));
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList,(EntityBeanObject) null,auditMap);
            }
            // Returns null in this branch whether or not a button was found, so the inherited
            // history for the edit is not added.
            return null;
        }
        return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
    }
}
