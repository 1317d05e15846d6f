/*
 * Gives the request, asset and notification code read and write access to the space hierarchy
 * stored in CustomModuleInstanceSpace, SpaceParent and the space mapping tables. Lookups turn
 * instance ids into module ids, names, building types, ancestor chains and linked work orders,
 * assets or services. The summary methods share one pattern: the caller passes an idObject keyed
 * by space id strings, each query merges counts into the entry for its space, and a final pass
 * gives zero counts to listed spaces that got none. Mail notifications are either queued for the
 * job scheduler or sent at once, with placeholders filled in first. Template module names and the
 * space category id are cached.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.SpaceHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the logger is the only field, so the class holds no state between
 * calls apart from what it puts in CacheUtil.
 */
public class SpaceUtil {

    private static Logger logger = Logger.getLogger(SpaceUtil.class.getName());

    /**
     * Reads the CustomModuleInstanceSpace row for the instance and returns its MODULEID. An
     * unknown instance id raises SDPAPIException with the invalid-parent message key rather than
     * returning null.
     */
    public static Long getModuleIdForInstance(Long instanceID) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("CustomModuleInstanceSpace", "CUSTOMMODULEINSTANCEID"), instanceID, 0);
        DataObject dob = DataAccessUtil.getInstance().get("CustomModuleInstanceSpace", crit);
        if(dob.isEmpty()){
            throw new SDPAPIException("space.errmsg.invalidParent", 4001);
        }
        return (Long) dob.getFirstValue("CustomModuleInstanceSpace", "MODULEID");
    }

    /**
     * Runs the list API for the named entity, filtering on id equal to entityID and limiting
     * output to fieldsRequired. It returns the first element of the array stored under the
     * entity's plural name. If nothing matches, getJSONObject(0) throws a JSONException instead of
     * returning null.
     */
    public static JSONObject getSpaceFieldValues(Long entityID, List<String> fieldsRequired, String entity) throws Exception {
        JSONObject listInfo = new JSONObject();
        listInfo.put("fields_required", fieldsRequired);
        listInfo.put("search_criteria", new JSONObject().putOnce("field", "id").putOnce("condition", "eq").putOnce("value", entityID.toString()));
        APIResult spaceResult = SDPAPIUtil.invokeListAPICall(Entity.getByName(entity).getName(), listInfo,
                Entity.getByName(entity).getPath(), null, true, true).result;
        JSONObject spaceObj = spaceResult.er.getResultJSON(EntityOperation.GET);
        JSONObject fieldObj = spaceObj.getJSONArray(Entity.getByName(entity).getPluralName()).getJSONObject(0);
        return fieldObj;
    }

    /**
     * System modules and partition modules are returned unchanged. Any other name is treated as a
     * custom module and replaced by its parent module's name. This lets custom space types share
     * the handling of the built-in level they extend.
     */
    public static String getSpaceCommonModule(String entityName){
        if(!SpaceConstants.SpaceDefaultModules.getSystemModules().contains(entityName) && !SpaceConstants.SpaceDefaultModules.isPartitionModule(entityName)){
            return CustomModuleUtil.getParentModule(CustomModuleUtil.getModuleDetails(entityName).getId()).getName();
        }
        return entityName;
    }

    /**
     * Chains instance id to module id, module id to module name, and name to common module. An
     * unknown instance fails inside getModuleIdForInstance with its invalid-parent error.
     */
    public static String getSpaceCommonModule(Long entityID) throws Exception {
        return getSpaceCommonModule(CustomModuleUtil.getModuleDetails(SpaceUtil.getModuleIdForInstance(entityID)).getName());
    }

    /**
     * SpaceParent keeps one column per hierarchy level. Any row whose column for this level holds
     * spaceID means some space lies below it. Levels without a column, for which
     * getColumnForModule returns null, skip the query and report false.
     */
    public static boolean isChildSpacePresent(Long spaceID, String common_module) throws Exception {
        String column = getColumnForModule(common_module);
        if (column != null) {
            Criteria crit = new Criteria(Column.getColumn("SpaceParent", column), spaceID, 0);
            DataObject dob = DataAccessUtil.getInstance().get("SpaceParent", crit);
            if (!dob.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a level's enum name to the SpaceParent column that stores ids of that level. Buildings
     * use STRUCTUREID. Any other module, room included only for ROOMID, maps to its own column,
     * and names outside these four give null.
     */
    private static String getColumnForModule(String common_module){
        String column = null;
        if (common_module.equals(SpaceConstants.SpaceDefaultModules.space_campus.name())) {
            column = "CAMPUSID";
        } else if (common_module.equals(SpaceConstants.SpaceDefaultModules.space_building.name())) {
            column = "STRUCTUREID";
        } else if (common_module.equals(SpaceConstants.SpaceDefaultModules.space_floor.name())) {
            column = "FLOORID";
        } else if (common_module.equals(SpaceConstants.SpaceDefaultModules.space_room.name())) {
            column = "ROOMID";
        }
        return column;
    }

    /**
     * Same lookup and same error as getModuleIdForInstance, but the id arrives as a String. The
     * BUILDING_TYPE value is returned through toString(), so a null column value ends in a
     * NullPointerException.
     */
    public static String getBuildingType(String buildingID) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("CustomModuleInstanceSpace", "CUSTOMMODULEINSTANCEID"), buildingID, 0);
        DataObject dob = DataAccessUtil.getInstance().get("CustomModuleInstanceSpace", crit);
        if(dob.isEmpty()){
            throw new SDPAPIException("space.errmsg.invalidParent", 4001);
        }
        return dob.getFirstValue("CustomModuleInstanceSpace", "BUILDING_TYPE").toString();
    }

    /**
     * Builds the ancestor chain of a space from the first SpaceParent row. Each non-null ancestor
     * column becomes a bean holding only its id as a string. Example: SITEID 5, CAMPUSID 10,
     * STRUCTUREID 20, FLOORID 30 and ROOMID null give keys site, space_campus, space_building and
     * space_floor with ids "5", "10", "20" and "30". A space without a SpaceParent row yields an
     * empty object.
     */
    public static JSONObject getLocationObject(String spaceID) throws Exception {
        Criteria mainCrit = new Criteria(Column.getColumn("SpaceParent", "SPACEID"), spaceID, 0);
        DataObject dob = DataAccessUtil.getInstance().get("SpaceParent", mainCrit);
        JSONObject locaObj = new JSONObject();
        if(!dob.isEmpty()){
            if(dob.getFirstRow("SpaceParent").get("SITEID") != null){
                locaObj.putOpt(SpaceConstants.SpaceDynamicSystemFields.site.name(), EntityBeanObject.getNewBeanObject(Entity.getByName("site")).putOpt("id", dob.getFirstRow("SpaceParent").get("SITEID").toString()));
            }
            if(dob.getFirstRow("SpaceParent").get("CAMPUSID") != null){
                locaObj.putOpt(SpaceConstants.SpaceDefaultModules.space_campus.name(), EntityBeanObject.getNewBeanObject(Entity.getByName(SpaceConstants.SpaceDefaultModules.space_campus.name())).putOpt("id", dob.getFirstRow("SpaceParent").get("CAMPUSID").toString()));
            }
            if(dob.getFirstRow("SpaceParent").get("STRUCTUREID") != null){
                locaObj.putOpt(SpaceConstants.SpaceDefaultModules.space_building.name(), EntityBeanObject.getNewBeanObject(Entity.getByName(SpaceConstants.SpaceDefaultModules.space_building.name())).putOpt("id", dob.getFirstRow("SpaceParent").get("STRUCTUREID").toString()));
            }
            if(dob.getFirstRow("SpaceParent").get("FLOORID") != null){
                locaObj.putOpt(SpaceConstants.SpaceDefaultModules.space_floor.name(), EntityBeanObject.getNewBeanObject(Entity.getByName(SpaceConstants.SpaceDefaultModules.space_floor.name())).putOpt("id", dob.getFirstRow("SpaceParent").get("FLOORID").toString()));
            }
            if(dob.getFirstRow("SpaceParent").get("ROOMID") != null){
                locaObj.putOpt(SpaceConstants.SpaceDefaultModules.space_room.name(), EntityBeanObject.getNewBeanObject(Entity.getByName(SpaceConstants.SpaceDefaultModules.space_room.name())).putOpt("id", dob.getFirstRow("SpaceParent").get("ROOMID").toString()));
            }
        }
        return locaObj;
    }

    /**
     * Takes the parent's "id" value in whatever type it is stored and uses its string form. A
     * missing key throws a JSONException.
     */
    public static JSONObject getLocationObject(JSONObject parentObj) throws Exception {
        return getLocationObject(parentObj.get("id").toString());
    }

    /**
     * Does nothing unless the template's notification is enabled. When the job scheduler is
     * running, the mail is queued as a one-time MAIL_NOTIFICATION_JOB. Plain values travel in the
     * JobInput JSON, while the bean and the diff array travel in the object store because they are
     * objects rather than JSON fields. Otherwise the mail is sent on the calling thread.
     */
    public static void notify(Long id, String entity, EntityBeanObject eob, String notifTemplate, String to, JSONArray diffFieldArr) throws Exception{
        if(NotificationUtil.getInstance().isNotificationEnabled(notifTemplate)) {
            if(JobScheduler.isJobSchedulerRunning()) {
                JSONObject jobInputJSON = new JSONObject();
                jobInputJSON.put("ENTITY_NAME", entity);
                jobInputJSON.put("ENTITY_ID", id);
                jobInputJSON.put("NOTIFY_TYPE", notifTemplate);
                jobInputJSON.put("NOTIFY_FROM", "SPACEUTIL");
                jobInputJSON.put("TO_ADDRESS", to);
                JobInput jobInput = new JobInput(jobInputJSON);
                JobInputObjectStore objectStore = new JobInputObjectStore();
                objectStore.addObject("BeanObject", eob);
                objectStore.addObject("DiffFieldArray", diffFieldArr);
                JobQueue.addOneTimeJobToQueue(jobInput, objectStore, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
            } else {
                sendNotificationToSupervisors(id, entity, eob, notifTemplate, to, diffFieldArr);
            }
        }
    }

    /**
     * A null recipient skips everything. Subject and content are filled in two passes:
     * initReplaceVariables first expands ${edited_fields} and the link tokens, then the space
     * handler replaces the remaining variables. That order matters because the first pass emits
     * ${...} placeholders that only the handler resolves.
     */
    public static void sendNotificationToSupervisors(Long id, String entity, EntityBeanObject eob, String notifTemplate, String to, JSONArray diffFieldArr) throws Exception{
        if(to != null){
            String contentType =  null;
            String subject = NotificationFactory.getInstance().getSubjectConfiguration(notifTemplate);
            String content = NotificationFactory.getInstance().getContentConfiguration(notifTemplate);
            Entity spaceEntity = Entity.getByName(entity);
            SpaceHandler handler = (SpaceHandler)spaceEntity.getHandlerInstance();
            subject = initReplaceVariables(id, spaceEntity, subject, eob, diffFieldArr, false);
            content = initReplaceVariables(id, spaceEntity, content, eob, diffFieldArr, true);
            subject = handler.replaceVariables(id, subject, eob, false);
            content = handler.replaceVariables(id, content, eob, true);
            // contentType stays null, which is the plain send, unless HTML notifications are
            // switched on globally.
            if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
                contentType = "text/html";
            }
            String messageID = null;
            // Only ServiceDeskException is caught, and only error code 18013 is logged. In every
            // caught case messageID stays null, so nothing below is recorded. Other exception
            // types propagate to the caller.
            try{
                messageID = NotificationFactory.getInstance().sendMailNotification(to,subject,content, null , contentType);
                logger.log(Level.INFO,"Notification sent {0} Message ID {1}",new Object[] {notifTemplate, messageID});
            }
            catch(ServiceDeskException sde){
                if(sde.getErrorCode() == 18013){
                    logger.log(Level.SEVERE,"Mail Sending for Space Edit Failed",sde);
                }
            }
            // After a successful send, the notification row is created by the system user. It is
            // then linked to the space in Notify_Space and logged as a notification_add history
            // entry. Both rows go into a single DataObject that is added in one call.
            if(messageID!=null){
                Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
                Long notificationID = NotificationFactory.getInstance().populateNotificationTable(null,systemUser,subject, content, notifTemplate, messageID, to, null, null, null, entity, true);
                DataObject nwDO = ResourcesUtil.getInstance().constructDataObject();
                Row nwRow = new Row("Notify_Space");
                nwRow.set("NOTIFICATIONID", notificationID);
                nwRow.set("SPACEID", id);
                nwDO.addRow(nwRow);
                Row historyRow = new Row("CustomModuleSpaceHistory");
                historyRow.set("CUSTOMMODULEINSTANCEID", id);
                historyRow.set("OPERATIONOWNERID", systemUser);
                historyRow.set("OPERATION", "notification_add");
                historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                nwDO.addRow(historyRow);
                ResourcesUtil.getInstance().add(nwDO);
            }
        }
    }

    /**
     * moduleId is read from the bean's id and used as entity_id in the link URLs. getLong throws
     * if the bean has no id, even when the text holds no link token.
     */
    public static String initReplaceVariables(Long spaceId, Entity entity, String toReplace, EntityBeanObject entityObj, JSONArray diffFieldArr, boolean encode) throws Exception{
        Long moduleId = entityObj.getLong("id");
        // Builds the edited-fields block. Multi-value fields are written inline as a bold label
        // followed by the comma-separated names of their items. Any other field gets a bold label
        // and an escaped ${variable} placeholder, which replaceAll turns into a literal ${...} for
        // the handler's later pass. Example: diff ["name","amenities"] with amenities
        // [{name:"A"},{name:"B"}] gives "<b>label</b> : ${name} <br><b>label</b> :A,B<br>".
        if(toReplace.contains("${edited_fields}") && diffFieldArr != null){
            StringBuilder difference = new StringBuilder();
            for(int index = 0; index < diffFieldArr.length(); index++) {
                String field = diffFieldArr.optString(index);
                // Matching uses contains(), so a diff entry whose text includes one of these words
                // takes this branch. The inner loop writes one section for each listed word the
                // entry contains.
                if (field != null && (field.contains("supervisors") || field.contains("amenities") || field.contains("attachments") || field.contains("room_layouts") || field.contains("criticalities") ) ){
                    String[] fieldArray = new String[] { "supervisors", "amenities", "attachments", "criticalities", "room_layouts" };
                    for(String fieldName : fieldArray) {
                        if(field.contains(fieldName)) {
                            difference.append("<b>" + getFieldDisplayName(field, entity) + "</b>" + " :");
                            JSONArray arr = entityObj.optJSONArray(fieldName);
                            // When the bean has no array under that name, only the label is
                            // written, with no line break after it.
                            if (arr != null) {
                                for(int i=0; i < arr.length(); i++) {
                                    // Only an entry exactly equal to "room_layouts" reads the name
                                    // nested under room_layout. All other entries read the item's
                                    // own name. quoteReplacement protects $ and \ in names,
                                    // because the whole block becomes a replaceAll replacement
                                    // string.
                                    if("room_layouts".equals(field)){
                                        difference.append(Matcher.quoteReplacement(arr.getJSONObject(i).getJSONObject("room_layout").getString("name")) + ",");
                                    } else { 
                                        difference.append(Matcher.quoteReplacement(arr.getJSONObject(i).getString("name")) + ",");
                                    }
                                }
                                // Swaps the trailing comma for <br>. An empty array writes <br>
                                // directly, so the label still ends its line.
                                if (arr.length() > 0) {
                                    difference.replace(difference.lastIndexOf(","),difference.lastIndexOf(",")+1,"<br>");
                                } else {
                                    difference.append("<br>");
                                }
                            }
                        }
                    }
                } else if(field != null){
                    difference.append("<b>" + getFieldDisplayName(field, entity) + "</b>" + " : " + "\\$\\{" + getMessageVariable(field, entity) + "\\}" + " <br>");
                }
            }
            toReplace = toReplace.replaceAll("\\$\\{edited_fields\\}", difference.toString());
        }
        // Each $CampusLink, $StructureLink, $FloorLink or $RoomLink token becomes the same details
        // URL built from the bean's own id. The module parameter is common_module minus its first
        // six characters. For example, "space_floor" gives module=floor. A common_module shorter
        // than six characters makes substring throw.
        if(toReplace.contains("$CampusLink") || toReplace.contains("$StructureLink") || toReplace.contains("$FloorLink") || toReplace.contains("$RoomLink")){
                String[] linksArray = new String[] { "CampusLink", "StructureLink", "FloorLink", "RoomLink" };
                for(String fieldName : linksArray) {
                        if(toReplace.contains("$"+fieldName)) {
                                String url = CommonUtil.getInstance().getBaseServerURL();
                                url = url +"/ui/space?mode=details&module="+entityObj.getString("common_module").substring(6)+"&entity_id="+moduleId;
                                toReplace = toReplace.replaceAll("\\$"+fieldName, url);
                        }
                }
        }
        return toReplace;
    }
    
    /**
     * Scans every UDF holder field of the entity and returns true at the first one whose
     * dynamic-field map contains the name.
     */
    public static Boolean isUDFField(String fieldName, Entity space) throws Exception{
        for(Field udfHolder: EntityFields.getUDFHolderFields(space)){
            if(UDFValueHandler.getDynamicFields(udfHolder).keySet().contains(fieldName)){
                return true;
            }
        }
        return false;
    }

    /**
     * UDFs resolve through the udf_fields holder first. If a UDF has no display value, the lookup
     * falls through to an ordinary field of the same name. A null name, or a name matching
     * neither, returns null.
     */
    public static String getFieldDisplayName(String fieldName, Entity space) throws Exception {
        if (fieldName != null){
            Field field = null;
            if(isUDFField(fieldName, space)){
                field = EntityFields.getFieldByName(space, "udf_fields");
                DynamicField udf = (DynamicField) UDFValueHandler.getDynamicField(field, fieldName); 
                if (udf.getDisplayValue() != null) {
                    return udf.getDisplayValue();
                }
            }
            field = EntityFields.getFieldByName(space, fieldName);
            if (field != null) {
                return field.getDisplayValue();
            }
        }
        return null;
    }

    /**
     * Produces the path placed inside ${...} by initReplaceVariables. Date UDFs point at
     * display_value, reference UDFs at name, and other UDFs at the raw value. The five listed
     * system fields get ".name", prefixed by their group when they have one. For example, status
     * with no group gives "status.name". Every other field returns its name unchanged.
     */
    public static String getMessageVariable(String fieldName, Entity entity) throws Exception {
        Field field = null;
        if (isUDFField(fieldName, entity)) {
            field = EntityFields.getFieldByName(entity, "udf_fields");
            DynamicField udf = (DynamicField) UDFValueHandler.getDynamicField(field, fieldName);
            FieldType fieldType = udf.getFieldType();
            if (FieldType.isDate(fieldType)) {
                return "udf_fields." + fieldName + ".display_value";
            } else if (FieldType.isReference(fieldType)) {
                return "udf_fields." + fieldName + ".name";
            } else {
                return "udf_fields." + fieldName;
            }
        } else {
            field = EntityFields.getFieldByName(entity, fieldName);
            if (field != null && Arrays.asList("status", "space_area", "area_unit", "last_updated_by", "department").contains(fieldName)) {
                if (field.getGroup() == null) {
                    return fieldName + ".name";
                }
                return field.getGroup() + "." + fieldName + ".name" ;
            }
        }
        return fieldName;
    }

    /**
     * Counts open and closed requests per space and merges them into idObject[spaceId].requests.
     * With includeChildSpaces set and a campus, structure or floor entity, rows are matched
     * through that level's ancestor column. This credits requests raised on descendant spaces to
     * the listed ancestor. Otherwise, and for any other entity name, only the space's own SPACEID
     * is used. Names are compared case-insensitively against getName(), not the enum name().
     */
    public static JSONObject getRequestSummary(List<Long> spaceids, JSONObject idObject, String entityName, Boolean includeChildSpaces) throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SpaceParent"));
        String parentColumnName = "SPACEID"; //NO I18N
        if(includeChildSpaces){
            if(entityName.equalsIgnoreCase(SpaceConstants.SpaceDefaultModules.space_campus.getName() )){
                parentColumnName = "CAMPUSID"; //NO I18N
            }else if(entityName.equalsIgnoreCase(SpaceConstants.SpaceDefaultModules.space_structure.getName() )){
                parentColumnName = "STRUCTUREID"; //NO I18N
            }else if(entityName.equalsIgnoreCase(SpaceConstants.SpaceDefaultModules.space_floor.getName() )){
                parentColumnName = "FLOORID"; //NO I18N
            }
        }
        Column cp = Column.getColumn("SpaceParent",parentColumnName); //NO I18N
        Column ci = Column.getColumn("SpaceToWorkOrderMapping","SPACEID"); //NO I18N
        Column statusDef = Column.getColumn("StatusDefinition","ISPENDING");//No I18N
        // The select order fixes each row as [count, ISPENDING, SpaceParent ancestor-or-self id,
        // mapping SPACEID], and the loop below relies on that order.
        sql.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID").count());
        sql.addSelectColumn(statusDef);
        sql.addSelectColumn(cp);
        sql.addSelectColumn(ci);
        sql.addJoin(new Join("SpaceParent","SpaceToWorkOrderMapping",new String[]{"SPACEID"},new String[]{"SPACEID"},1)); //NO I18N
        sql.addJoin(new Join("SpaceToWorkOrderMapping","WorkOrder",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1)); //NO I18N
        sql.addJoin(new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1)); //NO I18N
        sql.addJoin(new Join("WorkOrder","WORKORDERDELETEHISTORY",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1)); //NO I18N
        sql.addJoin(new Join("WorkOrderStates","StatusDefinition",new String[]{"STATUSID"},new String[]{"STATUSID"},1));//No I18N
        Criteria ciBaseCriteria = new Criteria(new Column("SpaceParent",parentColumnName),spaceids.toArray(),8,false);
        Criteria cpBaseCriteria = new Criteria(new Column("SpaceParent","SPACEID"),spaceids.toArray(),8,false);
        // The ancestor criteria are ORed with a match on the space's own id, so requests raised
        // directly on a listed ancestor are counted too. When the column is already SPACEID, both
        // criteria are identical and the OR is skipped.
        if(!parentColumnName.equals("SPACEID")){
            ciBaseCriteria = ciBaseCriteria.or(cpBaseCriteria);
        }
        Criteria woDeleteCrit = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY","DELETEDDATE"),null,0); //NO I18N
        Criteria woNotNullCrit = new Criteria(Column.getColumn("SpaceToWorkOrderMapping","WORKORDERID"),null,1); //NO I18N
        sql.setCriteria(ciBaseCriteria.and(woDeleteCrit).and(woNotNullCrit));
        List<GroupByColumn> list = new ArrayList<GroupByColumn>();
        list.add(new GroupByColumn(statusDef,false));
        list.add(new GroupByColumn(cp,false));
        list.add(new GroupByColumn(ci,false));
        // WORKORDERID is in the group-by, so each result row covers a single work order. The
        // per-space totals therefore come from the merge in the loop rather than from SQL
        // aggregation.
        list.add(new GroupByColumn(Column.getColumn("WorkOrder","WORKORDERID"),false));
        sql.setGroupByClause(new GroupByClause(list));
        List<Object[]> requestData = DButilities.getInstance().executeAndGetValueFromDB(sql, false);
        for (Object[] row : requestData)
        {
            // Prefers the ancestor column as the space to credit and falls back to the mapping's
            // SPACEID when that column is null.
            if(row.length == 4){
                boolean status = (Boolean) row[1];//NO I18N
                int count = (Integer)row[0];
                Long spaceID = null;
                if(row[2]!= null){
                    spaceID =  (Long)row[2];
                }else if(row[3]!= null){
                    spaceID =  (Long)row[3];
                }
                int openRequest=0;int closedRequest=0;
                JSONObject requestObj = new JSONObject();
                // A true ISPENDING value adds the row's count to open and false adds it to closed.
                if(status){
                    openRequest = count;
                } else{
                    closedRequest = count;
                }
                // Rows for spaces that are not already keys in idObject are dropped, so the caller
                // must create an entry per space first. The merge adds to earlier totals. Example:
                // a first row with open count 1 gives {all:1, open:1, closed:0}, and a later
                // closed row makes it {all:2, open:1, closed:1}.
                if(idObject.has(spaceID.toString())){
                    if(idObject.getJSONObject(spaceID.toString()).has("requests"))//NO I18N
                    {
                        requestObj = idObject.getJSONObject(spaceID.toString()).getJSONObject("requests");
                        openRequest = openRequest + requestObj.getInt("open");
                        closedRequest = closedRequest + requestObj.getInt("closed");
                    }
                    requestObj.put("all",openRequest+closedRequest);
                    requestObj.put("open",openRequest);
                    requestObj.put("closed",closedRequest);
                    if(spaceID != null){
                        idObject.getJSONObject(spaceID.toString()).putOpt("requests",requestObj);//NO I18N
                    }
                }
            }

        }
        // Listed spaces that matched no request get explicit zeros, so every pre-created entry
        // ends up with a requests object.
        for(Long spid : spaceids){
            if(idObject.has(spid.toString())){
                JSONObject spObj = idObject.getJSONObject(spid.toString());
                if(!spObj.has("requests")) //NO I18N
                {
                    JSONObject requestObj = new JSONObject();
                    requestObj.put("all",0);
                    requestObj.put("open",0);
                    requestObj.put("closed",0);
                    idObject.getJSONObject(spid.toString()).putOpt("requests",requestObj);
                }
            }
        }
        return idObject;
    }

    /**
     * Direct-only variant. Grouping is by status and space, so each space yields at most one row
     * per ISPENDING value, shaped [count, ISPENDING, SPACEID]. Every space id in spaceids that has
     * requests must already be a key in idObject, because getJSONObject throws on a missing key.
     */
    public static JSONObject getRequestSummary(List<Long> spaceids, JSONObject idObject) throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SpaceToWorkOrderMapping"));
        Column ci = Column.getColumn("SpaceToWorkOrderMapping","SPACEID"); //NO I18N
        Column statusDef = Column.getColumn("StatusDefinition","ISPENDING");//No I18N
        sql.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID").count());
        sql.addSelectColumn(statusDef);
        sql.addSelectColumn(ci);
        sql.addJoin(new Join("SpaceToWorkOrderMapping","WorkOrder",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1)); //NO I18N
        sql.addJoin(new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1)); //NO I18N
        sql.addJoin(new Join("WorkOrder","WORKORDERDELETEHISTORY",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1)); //NO I18N
        sql.addJoin(new Join("WorkOrderStates","StatusDefinition",new String[]{"STATUSID"},new String[]{"STATUSID"},1));//No I18N
        Criteria ciBaseCriteria = new Criteria(new Column("SpaceToWorkOrderMapping","SPACEID"),spaceids.toArray(),8,false);
        Criteria woDeleteCrit = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY","DELETEDDATE"),null,0); //NO I18N
        sql.setCriteria(ciBaseCriteria.and(woDeleteCrit));
        List<GroupByColumn> list = new ArrayList<GroupByColumn>();
        list.add(new GroupByColumn(statusDef,false));
        list.add(new GroupByColumn(ci,false));
        sql.setGroupByClause(new GroupByClause(list));
        List<Object[]> requestData = DButilities.getInstance().executeAndGetValueFromDB(sql, false);
        for (Object[] row : requestData)
        {
            if(row.length == 3){
                Long spaceID = (Long) row[2];
                boolean status = (Boolean) row[1];//NO I18N
                int count = (Integer)row[0];
                int openRequest=0;int closedRequest=0;
                if(status){
                    openRequest = count;
                } else{
                    closedRequest = count;
                }
                // Merge with the counts already collected for this space
                JSONObject requestObj = idObject.getJSONObject(spaceID.toString()).optJSONObject("requests");//NO I18N
                if(requestObj != null){
                    openRequest = openRequest + requestObj.getInt("open");
                    closedRequest = closedRequest + requestObj.getInt("closed");
                } else {
                    requestObj = new JSONObject();
                }
                requestObj.put("all",openRequest+closedRequest);
                requestObj.put("open",openRequest);
                requestObj.put("closed",closedRequest);
                idObject.getJSONObject(spaceID.toString()).putOpt("requests",requestObj);//NO I18N
            }

        }
        for(Long spid : spaceids){
            if(idObject.has(spid.toString())){
                JSONObject spObj = idObject.getJSONObject(spid.toString());
                if(!spObj.has("requests")) //NO I18N
                {
                    JSONObject requestObj = new JSONObject();
                    requestObj.put("all",0);
                    requestObj.put("open",0);
                    requestObj.put("closed",0);
                    idObject.getJSONObject(spid.toString()).putOpt("requests",requestObj);
                }
            }
        }
        return idObject;
    }
    /**
     * Counts assets per space and per display state. "all" sums every state's count, and "in_use"
     * takes only rows whose DISPLAYSTATE text equals "In Use". Example: a space with 3 assets In
     * Use and 2 in another state ends with {all:5, in_use:3} after two rows. As in the direct
     * request summary, each returned space id must already be a key in idObject.
     */
    public static JSONObject getAssetSummary(List<Long> spaceids, JSONObject idObject) throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SpaceToAssetMapping")); // No I18N
        Column ci = Column.getColumn("SpaceToAssetMapping","SPACEID"); //NO I18N
        Column statusDef = Column.getColumn("ResourceState","DISPLAYSTATE");//No I18N
        sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID").count());
        sql.addSelectColumn(statusDef);
        sql.addSelectColumn(ci);
        sql.addJoin(new Join("SpaceToAssetMapping","Resources",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},1)); //NO I18N
        sql.addJoin(new Join("Resources","ResourceState",new String[]{"RESOURCESTATEID"},new String[]{"RESOURCESTATEID"},1)); //NO I18N
        Criteria ciBaseCriteria = new Criteria(new Column("SpaceToAssetMapping","SPACEID"),spaceids.toArray(),8,false);
        sql.setCriteria(ciBaseCriteria);
        List<GroupByColumn> list = new ArrayList<GroupByColumn>();
        list.add(new GroupByColumn(ci,false));
        list.add(new GroupByColumn(statusDef,false));
        sql.setGroupByClause(new GroupByClause(list));
        List<Object[]> requestData = DButilities.getInstance().executeAndGetValueFromDB(sql, false);
        for (Object[] row : requestData)
        {
            // Rows follow the select order [count, DISPLAYSTATE, SPACEID]. The group-by order does
            // not change their layout.
            if(row.length == 3){
                Long spaceID = (Long) row[2];
                int count = (Integer)row[0];
                int assetCount = count;int assetUsedCount=0;
                String state = row[1].toString();
                if(state.equals("In Use")){ // No I18N
                    assetUsedCount = count;
                }
                // Merge with the counts already collected for this space
                JSONObject assetObj = idObject.getJSONObject(spaceID.toString()).optJSONObject("assets");//NO I18N
                if(assetObj != null){
                    assetCount = assetCount + assetObj.getInt("all");
                    assetUsedCount = assetUsedCount + assetObj.getInt("in_use");
                } else {
                    assetObj = new JSONObject();
                }
                assetObj.put("all", assetCount);
                assetObj.put("in_use", assetUsedCount);
                idObject.getJSONObject(spaceID.toString()).putOpt("assets",assetObj);//NO I18N
            }
        }
        for(Long spid : spaceids){
            if(idObject.has(spid.toString())){
                JSONObject spObj = idObject.getJSONObject(spid.toString());
                if(!spObj.has("assets")) //NO I18N
                {
                    JSONObject assetObj = new JSONObject();
                    assetObj.put("all", 0);
                    assetObj.put("in_use", 0);
                    idObject.getJSONObject(spid.toString()).putOpt("assets",assetObj);//NO I18N
                }
            }
        }
        return idObject;
    }

    /**
     * Counts facility services per space. There is one group per space, so each row writes a fresh
     * services object rather than merging, and replaces any earlier one. Rows here are [SPACEID,
     * count], the reverse of the other summaries.
     */
    public static JSONObject getServicesSummary(List<Long> spaceids, JSONObject idObject) throws Exception{
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SpaceToFacilityServiceMapping")); // No I18N
        Column ci = Column.getColumn("SpaceToFacilityServiceMapping", "SPACEID"); //NO I18N
        sql.addSelectColumn(ci);
        sql.addSelectColumn(Column.getColumn("CustomModuleInstanceService", "CUSTOMMODULEINSTANCEID").count());
        Criteria spaceCrit= new Criteria(Column.getColumn("SpaceToFacilityServiceMapping","SPACEID"),spaceids.toArray(),8);
        sql.addJoin(new Join("SpaceToFacilityServiceMapping", "CustomModuleInstanceService",new String[]{"SERVICEID"}, new String[]{"CUSTOMMODULEINSTANCEID"}, 1));
        sql.setCriteria(spaceCrit);
        List<GroupByColumn> list = new ArrayList<GroupByColumn>();
        list.add(new GroupByColumn(ci,false));
        sql.setGroupByClause(new GroupByClause(list));
        List<Object[]> requestData = DButilities.getInstance().executeAndGetValueFromDB(sql, false);
        int count=0;
        for (Object[] row : requestData)
        {
            if(row.length == 2){
                Long spaceID = (Long) row[0];
                count = (Integer)row[1];
                JSONObject serviceObj = new JSONObject();
                serviceObj.put("all", count);
                idObject.getJSONObject(spaceID.toString()).putOpt("services",serviceObj);//NO I18N
            }
        }
        for(Long spid : spaceids){
            if(idObject.has(spid.toString())){
                JSONObject spObj = idObject.getJSONObject(spid.toString());
                if(!spObj.has("services")) //NO I18N
                {
                    JSONObject serviceObj = new JSONObject();
                    serviceObj.put("all", 0);
                    idObject.getJSONObject(spid.toString()).putOpt("services",serviceObj);//NO I18N
                }
            }
        }
        return idObject;
    }

    /**
     * Returns null both for a null id and for an unknown space, so callers cannot tell these cases
     * apart.
     */
    public static String getNameForSpace(Long spaceID) throws Exception {
        if(spaceID == null){
            return null;
        }
        Criteria crit = new Criteria(Column.getColumn("CustomModuleInstanceSpace", "CUSTOMMODULEINSTANCEID"), spaceID, 0);
        DataObject dob = ResourcesUtil.getInstance().get("CustomModuleInstanceSpace", crit);
        if(dob.isEmpty()){
            return null;
        }
        return (String) dob.getFirstValue("CustomModuleInstanceSpace", "INSTANCE_NAME");
    }

    /**
     * Returns the SPACEID of the first SpaceDocuments row for the document, or null when the
     * document is linked to no space.
     */
    public static Long getSpaceIdForDocument(Long docId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("SpaceDocuments", "DOCUMENTID"), docId, 0);
        DataObject dob = DataAccessUtil.getInstance().get("SpaceDocuments", crit);
        if (dob.isEmpty()) {
            return null;
        }
        return (Long) dob.getFirstValue("SpaceDocuments", "SPACEID");
    }

    /**
     * Records the history of an asset moving between spaces. Gaining a space logs an add on the
     * new one, and losing it logs a delete on the old one. A move between two different spaces
     * logs both. Example: old 10 and new 20 give an add on 20 followed by a delete on 10. Equal
     * ids, or both null, log nothing. Failures are logged and not rethrown.
     */
    public static void addHistoryForSpaceAssetAsso(Long oldSpaceId, Long newSpaceId, Object id) {
        try {
            Entity spaceEntity = Entity.getByName("space");
            SpaceHandler handler = (SpaceHandler) spaceEntity.getHandlerInstance();
            List<FieldDiff> diffValues = new LinkedList<>();
            NavigationInfo navigationInfo = null;
            if (oldSpaceId == null && newSpaceId != null) {
                navigationInfo = new NavigationInfo(spaceEntity, newSpaceId, EntityFields.getFieldByName(spaceEntity, "space_asset_associations"), null); // No I18N
                diffValues.add(new FieldDiff("asset", "", id + ""));                                   //No I18N
                handler.addHistoryForChildEntity("add", diffValues, navigationInfo, null, "space_asset_association_add"); 
            } else if (newSpaceId == null && oldSpaceId != null) {
                navigationInfo = new NavigationInfo(spaceEntity, oldSpaceId, EntityFields.getFieldByName(spaceEntity, "space_asset_associations"), null); // No I18N
                diffValues.add(new FieldDiff("asset", "", id + ""));                                   //No I18N
                handler.addHistoryForChildEntity("delete",diffValues,navigationInfo,null,"space_asset_association_delete");
            } else if ((oldSpaceId != null && newSpaceId != null) && !oldSpaceId.equals(newSpaceId)) {
                navigationInfo = new NavigationInfo(spaceEntity, newSpaceId, EntityFields.getFieldByName(spaceEntity, "space_asset_associations"), null); // No I18N
                diffValues.add(new FieldDiff("asset", "", id + ""));                                   //No I18N
                handler.addHistoryForChildEntity("add", diffValues, navigationInfo, null, "space_asset_association_add");
                // Emptied so the delete entry carries only its own asset diff and not the one
                // added for the add entry.
                diffValues.clear();
                navigationInfo = new NavigationInfo(spaceEntity, oldSpaceId, EntityFields.getFieldByName(spaceEntity, "space_asset_associations"), null); // No I18N
                diffValues.add(new FieldDiff("asset", "", id + ""));                                   //No I18N
                handler.addHistoryForChildEntity("delete",diffValues,navigationInfo,null,"space_asset_association_delete");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

    }

    /**
     * Writes one history entry per SpaceToAssetMapping row, against that row's SPACEID. Only add
     * and delete carry the asset diff. Any other operation passes an empty diff list and the key
     * "space_asset_association_" plus the operation, such as space_asset_association_update.
     */
    public static void addHistoryForChildEntity(String operation, String desc, DataObject spaceAssetDO) throws Exception{
        Iterator<?> rows = spaceAssetDO.getRows("SpaceToAssetMapping"); // No I18N
        while (rows.hasNext()) {
            Row r = (Row) rows.next();
            Entity spaceEntity = Entity.getByName("space");
            SpaceHandler handler = (SpaceHandler) spaceEntity.getHandlerInstance();
            List<FieldDiff> diffValues = new LinkedList<>();
            if("add".equals(operation) || "delete".equals(operation)){
                diffValues.add(new FieldDiff("asset", "", r.get("RESOURCEID") + ""));                                   //No I18N
            }
            NavigationInfo navigationInfo = new NavigationInfo(spaceEntity,(Long) r.get("SPACEID"), EntityFields.getFieldByName(spaceEntity, "space_asset_associations"), null); // No I18N
            handler.addHistoryForChildEntity(operation,diffValues,navigationInfo,desc,"space_asset_association"+"_"+operation); 
        }
    }

    /**
     * Pages through the udf_field list API 100 rows at a time, with start_index 1, 101, 201 and so
     * on. It stops when has_more_rows is false or missing, since optBoolean defaults to false. The
     * result is a Vector of two parallel Vectors: placeholder paths and their display names, at
     * matching indexes.
     */
    public static Vector getSpaceUserDefinedFieldsBasedOnModule(String module) throws Exception {
        Vector customVec = new Vector();
        Vector columnnameVec = new Vector();
        Vector aliasVec = new Vector();
        JSONObject list_info = new JSONObject();
        list_info.put("row_count", 100); // No I18N
        int start_index = 1;
        String urlPath = "/udf_fields";
        boolean hasMoreRows = true;
        for (; hasMoreRows; start_index += 100) {
            list_info.put("start_index", start_index); // No I18N
            JSONObject inputJSON = new JSONObject();
            inputJSON.put("list_info", list_info); // No I18N
            JSONObject moduleJson = new JSONObject();
            moduleJson.put("name", module); // No I18N
            inputJSON.put("module", moduleJson); // No I18N
            APIRequest apiCFGetResponse = SDPAPIUtil.invokeListAPICall("udf_field", inputJSON, null, urlPath,
                    null, MDHThreadLocal.getUserId(), Boolean.valueOf(true), Boolean.valueOf(false), null, null,
                    null, Boolean.valueOf(true));
            JSONArray fieldsJSONArray = (JSONArray)apiCFGetResponse.result.getResultJSON(EntityOperation.GET).get("udf_fields");
            hasMoreRows = apiCFGetResponse.result.getResultJSON(EntityOperation.GET).getJSONObject("list_info").optBoolean("has_more_rows");
            for (int i = 0; i < fieldsJSONArray.length(); i++) {
                JSONObject json = (JSONObject) fieldsJSONArray.get(i);
                // Pick List and Radio fields point at their name sub-key. For example, a pick list
                // named f1 gives "{udf_fields.f1.name}", while other types give "{udf_fields.f1}".
                if ("Pick List".equals(json.getString("field_type")) ||
                        "Radio".equals(json.getString("field_type"))){
                    columnnameVec.add("{udf_fields." + json.get("name") + ".name}");
                } else {
                    columnnameVec.add("{udf_fields." + json.get("name") + "}");
                }
                aliasVec.add(((JSONObject) fieldsJSONArray.get(i)).get("display_name"));
            }
        }
        customVec.add(columnnameVec);
        customVec.add(aliasVec);
        return customVec;
    }
    /**
     * Lists {id, name} for each space linked to the work order through SpaceToMaintenanceMapping.
     * A null id gives an empty array. Any failure is logged and returns whatever was collected
     * before it.
     */
    public static JSONArray getAssociatedSpacesAsJSON(Long woID)
    {
        JSONArray arr = new JSONArray();
        try{
            if(woID != null){
                SelectQuery qry=new SelectQueryImpl(Table.getTable("CustomModuleInstanceSpace"));
                String[] instanceidpk = {"CUSTOMMODULEINSTANCEID"};
                String[] spaceidpk = {"SPACEID"};
                qry.addJoin(new Join("CustomModuleInstanceSpace", "SpaceToMaintenanceMapping", instanceidpk, spaceidpk, 1));
                qry.setCriteria(new Criteria(Column.getColumn("SpaceToMaintenanceMapping", "WORKORDERID"), woID,0));
                qry.addSelectColumn(Column.getColumn("CustomModuleInstanceSpace", "CUSTOMMODULEINSTANCEID"));
                qry.addSelectColumn(Column.getColumn("CustomModuleInstanceSpace", "INSTANCE_NAME"));
                logger.log(Level.FINE, "Query to fetch associated Space details -> {0}", RelationalAPI.getInstance().getSelectSQL(qry));
                DataObject woSpaceDO = DataAccessUtil.getInstance().get(qry);
                if(woSpaceDO != null && woSpaceDO.containsTable("CustomModuleInstanceSpace")){
                    Iterator itr = woSpaceDO.getRows("CustomModuleInstanceSpace");
                    while (itr.hasNext()) {
                        Row temp = (Row) itr.next();
                        Long spaceId = (Long) temp.get("CUSTOMMODULEINSTANCEID");
                        String spaceName = temp.get("INSTANCE_NAME").toString();
                        JSONObject jobj = new JSONObject();
                        jobj.put("id", spaceId);
                        jobj.put("name", spaceName);
                        arr.put(jobj);
                    }
                }
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE,ex.getMessage(),ex);
        }
        return arr;
    }


    /**
     * Returns the first space mapped to the asset, but only when the asset's site and the space's
     * site agree. Either both are null, or both hold the same id. If exactly one side has a site,
     * or the ids differ, the object stays empty. The branch order ensures assetSiteId.equals runs
     * only when both ids are non-null. Errors are logged and give an empty object.
     */
    public static JSONObject getAssociatedSpaceForAssetAsJSON(Long assetId)
    {
        JSONObject jobj = new JSONObject();
        try{
            if(assetId == null){
                return jobj;
            }
            SelectQuery qry=new SelectQueryImpl(Table.getTable("CustomModuleInstanceSpace"));
            String[] instanceidpk = {"CUSTOMMODULEINSTANCEID"};
            String[] spaceidpk = {"SPACEID"};
            qry.addJoin(new Join("CustomModuleInstanceSpace", "SpaceToAssetMapping", instanceidpk, spaceidpk, 1));
            qry.setCriteria(new Criteria(Column.getColumn("SpaceToAssetMapping", "RESOURCEID"), assetId,0));
            qry.addSelectColumn(Column.getColumn("CustomModuleInstanceSpace", "CUSTOMMODULEINSTANCEID"));
            qry.addSelectColumn(Column.getColumn("CustomModuleInstanceSpace", "INSTANCE_NAME"));
            logger.log(Level.FINE, "Query to fetch associated Space details -> {0}", RelationalAPI.getInstance().getSelectSQL(qry));
            DataObject assetSpaceDO = DataAccessUtil.getInstance().get(qry);
            if(assetSpaceDO != null && assetSpaceDO.containsTable("CustomModuleInstanceSpace")){
                Row assetRow = assetSpaceDO.getFirstRow("CustomModuleInstanceSpace");
                Long spaceId = (Long) assetRow.get("CUSTOMMODULEINSTANCEID");
                //get the asset entity's site
                Long assetSiteId = CommonAssetUtil.getInstance().getAssetSiteId(assetId);
                // The space's site is read through the list API rather than SpaceParent. A space
                // without a site comes back without a site object, which leaves spaceSiteId null.
                JSONObject fieldsObj = getSpaceFieldValues(spaceId, Arrays.asList("site", "template"), SpaceConstants.SpaceDefaultModules.space.getName());
                Long spaceSiteId = null;
                JSONObject spaceSite = fieldsObj.optJSONObject("site");
                if(spaceSite != null){
                    spaceSiteId = spaceSite.getLong("id");
                }
                if(assetSiteId != null && spaceSiteId == null){
                    return jobj;
                }else if(assetSiteId == null && spaceSiteId != null){
                    return jobj;
                }
                else if((assetSiteId == null && spaceSiteId == null) || assetSiteId.equals(spaceSiteId)){
                    String spaceName = assetRow.get("INSTANCE_NAME").toString();
                    jobj.put("id", spaceId);
                    jobj.put("name", spaceName);
                }
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE,ex.getMessage(),ex);
        }
        return jobj;
    }

    /**
     * Collects the non-null SPACEID values from the work order's SpaceToWorkOrderMapping rows. A
     * null DataObject, or one without that table, gives an empty array.
     */
    public static Long[] getAssociatedSpaceIds(DataObject woDO)
    {
        ArrayList<Long> idList=new ArrayList<Long>();
        try{
            if(woDO != null && woDO.containsTable("SpaceToWorkOrderMapping")){
                Iterator itr = woDO.getRows("SpaceToWorkOrderMapping");
                while (itr.hasNext()) {
                    Row temp = (Row) itr.next();
                    Long spaceid = (Long) temp.get("SPACEID");
                    if(spaceid != null)
                    {
                        idList.add(spaceid);
                    }
                }
            }
        }catch(Exception e){
            logger.log(Level.SEVERE,e.getMessage(),e);
        }
        return idList.toArray(new Long[idList.size()]);
    }

    /**
     * Turns a comma-separated id string into a comma-separated string of names. Names follow the
     * order of the rows read back, not the order of the input. Null or empty input returns "", and
     * so does a query failure, which is only logged.
     */
    public static String getNamesForSpaceIDs(String value){
        String toReturn = "";
        String[] spaceids = (value !=null && !"".equals(value)) ? value.split(",") : null;
        if(spaceids != null && spaceids.length > 0){
            try{
                SelectQuery sql = new SelectQueryImpl(Table.getTable("CustomModuleInstanceSpace"));
                sql.addSelectColumn(Column.getColumn("CustomModuleInstanceSpace","CUSTOMMODULEINSTANCEID"));
                sql.addSelectColumn(Column.getColumn("CustomModuleInstanceSpace", "INSTANCE_NAME"));
                sql.setCriteria(new Criteria(Column.getColumn("CustomModuleInstanceSpace","CUSTOMMODULEINSTANCEID"),spaceids,8));
                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                if(dObj.containsTable("CustomModuleInstanceSpace"))
                {
                    Iterator rows = dObj.getRows("CustomModuleInstanceSpace");
                    while (rows.hasNext()) {
                        Row temp = (Row) rows.next();
                        String spaceName = temp.get("INSTANCE_NAME").toString();
                        toReturn = toReturn + spaceName +",";
                    }
                    // Drops the trailing comma left by the loop. For example, "A,B," becomes
                    // "A,B".
                    if(toReturn.length() > 1){
                        toReturn = toReturn.substring(0, toReturn.length() - 1);
                    }
                }
            }catch(Exception e){
                logger.log(Level.SEVERE,e.getMessage(),e);
            }
        }
        return toReturn;
    }

    /**
     * Same collection as getAssociatedSpaceIds but over SpaceToMaintenanceMapping, and null
     * SPACEID values are kept in the result.
     */
    public static Long[] getAllSpacesFromSReq(DataObject sWODO){
        ArrayList<Long> idList=new ArrayList<Long>();
        try{
            if(sWODO != null && sWODO.containsTable("SpaceToMaintenanceMapping")){
                Iterator itr = sWODO.getRows("SpaceToMaintenanceMapping");
                while (itr.hasNext()) {
                    Row temp = (Row) itr.next();
                    idList.add((Long)temp.get("SPACEID"));
                }
            }
            logger.log(Level.FINE, "Spaces from Scheduled request are {0}", idList); // No i18n
        }catch(Exception e){
            logger.log(Level.SEVERE,e.getMessage(),e);
        }
        return idList.toArray(new Long[idList.size()]);
    }

    /**
     * Cached per template under SPACE_TEMPLATE_MODULE_NAME_<id>, tied to the TemplateDefinition
     * and EntityDefinition tables. On a miss, it joins the template to its entity definition and
     * takes API_NAME. A null result is cached as well, but a null read counts as a miss, so such
     * templates are queried on every call. Errors are logged at INFO and return null.
     */
    public static String getSpaceTemplateModuleName(Long templateId){
        String moduleName = (String) CacheUtil.getFromCache("SPACE_TEMPLATE_MODULE_NAME_"+templateId);
        if(moduleName == null){
            try {
                List<String> tableNames = Arrays.asList("TemplateDefinition", "EntityDefinition");
                SelectQuery sql = new SelectQueryImpl(Table.getTable("TemplateDefinition"));
                sql.addSelectColumn(Column.getColumn("TemplateDefinition","TEMPLATE_ID"));
                sql.addSelectColumn(Column.getColumn("TemplateDefinition", "ENTITY_ID"));
                sql.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
                sql.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
                Criteria crit = new Criteria(Column.getColumn("TemplateDefinition", "TEMPLATE_ID"), templateId, 0 );
                sql.setCriteria(crit);
                Join jn = new Join("TemplateDefinition", "EntityDefinition",
                        new String[] { "ENTITY_ID" }, new String[] { "ENTITY_ID" }, 2);
                sql.addJoin(jn);
                DataObject dObj = ResourcesUtil.getInstance().get(sql);
                Row r = dObj.getFirstRow("EntityDefinition");
                if (r != null){
                    moduleName = r.getString("API_NAME");
                }
                CacheUtil.addToCache("SPACE_TEMPLATE_MODULE_NAME_"+templateId,moduleName,tableNames);
            }
            catch (Exception e) {
                logger.log(Level.INFO,"Error while fetching module name for template "+ templateId,e);
            }
        }
        return moduleName;
    }

    /**
     * Same cache pattern as above, under the fixed key SPACE_CATEGORY_ID. The first
     * EntityCategories row named "space" supplies CATEGORY_ID, and null is returned when none
     * exists or the query fails.
     */
    public static Long getSpaceCategoryId(){
        Long categoryId = (Long) CacheUtil.getFromCache("SPACE_CATEGORY_ID");
        if(categoryId == null){
            try{
                List<String> tableNames = Arrays.asList("EntityCategories");
                Criteria crit = new Criteria(Column.getColumn("EntityCategories", "NAME"), "space", 0, false);
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("EntityCategories"));
                sql.addSelectColumn(Column.getColumn("EntityCategories", "*"));
                sql.setCriteria(crit);
                DataObject dataObject = DataAccessUtil.getInstance().get(sql);
                Row row = dataObject.getRow("EntityCategories");
                if(row != null ) {
                    categoryId = (Long) row.get("CATEGORY_ID");
                }
                CacheUtil.addToCache("SPACE_CATEGORY_ID", categoryId, tableNames);
            }
            catch (Exception e){
                logger.log(Level.INFO,"Error while fetching Space Category Id",e);
            }
        }
        return categoryId;
    }

    /**
     * Builds new sets on every call, so callers may change the returned set freely. Modules are
     * matched by enum name(), and any other module returns null. For example, a floor requires
     * name, status, space_campus and space_building.
     */
    public static Set<String> getMandatoryFieldsForModule(String module){
        Set<String> CAMPUS_MANDATORY_FIELDS = new HashSet<String>(Arrays.asList("name", "status", "site"));
        Set<String> BUILDING_MANDATORY_FIELDS = new HashSet<String>(Arrays.asList("name", "status", "space_campus", "building_type"));
        Set<String> NON_BUILDING_MANDATORY_FIELDS = new HashSet<String>(Arrays.asList("name", "status", "space_campus", "total_capacity"));
        Set<String> FLOOR_MANDATORY_FIELDS = new HashSet<String>(Arrays.asList("name", "status", "space_campus", "space_building"));
        Set<String> ROOM_MANDATORY_FIELDS = new HashSet<String>(Arrays.asList("name", "status", "space_campus", "space_building", "space_floor", "is_room_partitionable", "is_floating_capacity", "room_layouts", "total_capacity"));

        if(module.equals(SpaceConstants.SpaceDefaultModules.space_campus.name()))
            return CAMPUS_MANDATORY_FIELDS;
        else if(module.equals(SpaceConstants.SpaceDefaultModules.space_building.name()))
            return BUILDING_MANDATORY_FIELDS;
        else if(module.equals(SpaceConstants.SpaceDefaultModules.space_nonbuilding.name()))
            return NON_BUILDING_MANDATORY_FIELDS;
        else if(module.equals(SpaceConstants.SpaceDefaultModules.space_floor.name()))
            return FLOOR_MANDATORY_FIELDS;
        else if(module.equals(SpaceConstants.SpaceDefaultModules.space_room.name()))
            return ROOM_MANDATORY_FIELDS;
        else
            return null;
    }

    /**
     * Mutates the bean in place. A real icon URL gets "?key=" plus an image token for this entity,
     * record id and logged-in user, while the no-image placeholder is left as it is. The token is
     * joined with "?", so it becomes the first query parameter.
     */
    public static void appendImgKeyInSpaceEntity(EntityBeanObject entityJSON, Entity entity) throws Exception {
        EntityBeanObject mediaObj = entityJSON.getEntityBeanObject("icon_name");
        if (mediaObj != null) {
            String content_url = mediaObj.getString("content-url");
            if(!content_url.contains("no-image-icon.svg")) {
                content_url = content_url + "?key=" + InlineImageUtil.getInstance().getImageToken(entity.getName(),entityJSON.getId(),APIContext.getLoggedInUserId());
                mediaObj.putOpt("content-url", content_url);
            }
        }
    }

    /**
     * Builds, without running it, a subquery of the SERVICEIDs mapped to the space, with helpdesk
     * criteria added by MDHSettings. It wraps the subquery as a derived column and returns a
     * criteria that compares service instance ids against it. The subquery runs only as part of
     * the caller's query.
     */
    public static Criteria getFacilityServiceAssoCriteriaForAllowedValues(Long spaceId ) throws Exception{
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SpaceToFacilityServiceMapping"));
        sq.addSelectColumn(Column.getColumn("SpaceToFacilityServiceMapping", "SERVICEID"));
        sq.setCriteria(new Criteria(Column.getColumn("SpaceToFacilityServiceMapping", "SPACEID"), spaceId, 0));
        MDHSettings.getInstance().updateHelpdeskCriteria(sq);
        DerivedColumn dc = new DerivedColumn("SpaceToFacilityServiceMapping", sq);
        Criteria associatedCrit = new Criteria(Column.getColumn("CustomModuleInstanceService", "CUSTOMMODULEINSTANCEID"), dc, 9);
        return associatedCrit;
    }

    /**
     * Reads the Request-category global setting and falls back to 25 when the read or the parse
     * fails. A missing value also falls back, because parseInt(null) throws NumberFormatException.
     * Any integer that parses, zero or negative included, is returned unchanged.
     */
    public static int getMaxNumberOfSpacesPerRequest()  {
        int maxNumOfSpaces = 25;
        try {
            String strMaxNumOfSpaces = GlobalConfigUtil.getInstance().getGlobalConfigValue("Max_Number_Of_Spaces_per_Request", "Request"); //No I18n
            maxNumOfSpaces = Integer.parseInt(strMaxNumOfSpaces);
        }
        catch (Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);

        }
        return maxNumOfSpaces;
    }

}
