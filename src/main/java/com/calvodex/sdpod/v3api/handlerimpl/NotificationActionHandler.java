/*
 * Stores a workflow notification's recipients as EscalateToN rows under an EscalateToMediator
 * record, which NotificationContent points to through ESCALATETOID. On create, convertToDO
 * rewrites the notification type for the change and release modules. It makes sure a mediator row
 * exists, links it, and lets addNotifyData add one row per technician, user or xpath listed under
 * notify_to. On edit, the same rows are added, and then handleDelete drops the stored rows of each
 * allowed kind that the input no longer lists. Reads join the mediator and recipient tables, and
 * the wfnotification_group entity gets its list from WorkflowNotificationUtil.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.WorkflowActionUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowNotificationUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationActionHandler extends ActionEntityHandler {
    /**
     * Recipient kinds allowed for each module. The lookup ignores case, as convertToDO does
     * when it matches the module name. Any other module, or none, allows no kind.
     */
    private static Map<String,List<NotifyTo>> moduleVsNotify= new HashMap<String,List<NotifyTo>>()
    {{

        put("request", Arrays.asList(NotifyTo.TECHNICIANS,NotifyTo.XPATHS));
        put("change", Arrays.asList(NotifyTo.USERS,NotifyTo.XPATHS));
        put("release", Arrays.asList(NotifyTo.USERS,NotifyTo.XPATHS));
    }};
    /**
     * Resolved once per handler from the wfnotification entity, and used as the key that reads the
     * recipient object from the input.
     */
    private Field notifyTo = EntityFields.getFieldByName(Entity.getByName("wfnotification"), "notify_to");
    private static final Logger LOGGER = Logger.getLogger(NotificationActionHandler.class.getName());

    public NotificationActionHandler(Entity entity) {
        super(entity);
    }

    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {
        EntityBeanObject ebo = super.getPartialData(id);
        String entityName = ebo.getEntityOrRelationName();
        Entity wfactionRefEnt = Entity.getByName(entityName);
        JSONObject entityJSON = WorkflowActionUtil.doInternalAPICall(wfactionRefEnt, ebo.getId());
        ebo.merge(entityJSON);

        return ebo;
    }

    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        SelectQuery sql = super.getSelectQueryForEntityGet(id);
        // The left join keeps notifications that have no mediator row in the result.
        Join join = new Join("NotificationContent", "EscalateToMediator", new String[]{"ESCALATETOID"}, new String[]{"ESCALATETOID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
        // All three kinds share the EscalateToN table, so only the first pass (TECHNICIANS) adds
        // the join and then its AaaUser join. USERS and XPATHS find the table already listed and
        // are skipped.
        for(NotifyTo notifyTo : NotifyTo.values()) {
            if(!sql.getTableList().contains(Table.getTable(notifyTo.table()))) {
                String escalateRefCol=SDPMetaDataUtil.getReferringColumnName("EscalateToMediator", notifyTo.table());

                join = new Join("EscalateToMediator", notifyTo.table(), new String[]{"ESCALATETOID"}, new String[]{escalateRefCol}, Join.LEFT_JOIN);
                sql.addJoin(join);
                sql.addSelectColumn(Column.getColumn(notifyTo.table(), "*"));
                notifyTo.addPreRowsForGet(sql);
            }
        }

        return sql;
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        EntityBeanObject inputJSON=apiRequest.inputData.getCurrentBeanObject();
        String moduleName=inputJSON.optString("module");
        // to update notification type from wfnotification to registered notification type.
        if("change".equalsIgnoreCase(moduleName)){
            // For example, mode "email" under parent 5 gives "WFNotification_change_email_5".
            // Without navigation info, the value ends in a bare underscore.
            inputJSON.put("notification_type","WFNotification_change_"+inputJSON.optString("mode")+"_"+(apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getParentId(): ""));

        }else if("release".equalsIgnoreCase(moduleName)){
            inputJSON.put("notification_type","WFNotification_release_"+inputJSON.optString("mode")+"_"+(apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getParentId() : ""));

        }

        // Runs after notification_type is put into the input, so the conversion sees the rewritten
        // value.
        DataObject dobj = super.convertToDO(apiRequest);
        if(!dobj.containsTable("EscalateToMediator")) {
            Row row = new Row("EscalateToMediator");
            dobj.addRow(row);
        }
        // Copies the mediator's ESCALATETOID into NotificationContent. The recipient rows added
        // next read it back from there through getFirstValue.
        dobj.set("NotificationContent", "ESCALATETOID", dobj.getFirstValue("EscalateToMediator", "ESCALATETOID"));

        JSONObject notifyObj = inputJSON.optJSONObject(notifyTo);
        addNotifyData(notifyObj, dobj,moduleName);

        return dobj;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject inputJSON=apiRequest.inputData.getCurrentBeanObject();
        // The base update runs first, so addNotifyData and handleDelete work on the edited data
        // object.
        super.updateDOForEdit(apiRequest, dobj);
        String moduleName=inputJSON.optString("module");
        JSONObject notifyObj = inputJSON.optJSONObject(notifyTo);
        addNotifyData(notifyObj, dobj,moduleName);
        // Rows are added before stale ones are pruned. Newly added rows match an input identifier
        // and so survive handleDelete.
        if(notifyObj!=null&&notifyObj.length()>0){
            List<NotifyTo> toNotifyList = NotifyTo.getSupportedTypes(moduleName);
            for (NotifyTo not : toNotifyList) {
                JSONArray values = notifyObj.optJSONArray(not.JsonKey());
                handleDelete(not, values, dobj,not);
            }
        }else{
            // With no recipient object, or an empty one, every stored row of each kind allowed for
            // the module is deleted.
            List<NotifyTo> toNotifyList = NotifyTo.getSupportedTypes(moduleName);
            for (NotifyTo not : toNotifyList) {
                handleDelete(not, null, dobj,not);
            }
        }
    }
    @Override
    public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {

        // Only the group entity takes this path; every other entity uses the base listing.
        if(entity.getName().equals("wfnotification_group")){
            // overriding the get method to fetch the notification groups.
            WorkflowNotificationUtil util=WorkflowNotificationUtil.getInstance();
            ListResponse response=util.getListResponse(input);
            apiRequest.er=response;
            return response;

        }
        return super.getList(input, apiRequest);
    }

    /**
     * Considers only the kinds allowed for the module, read under keys such as "technicians" or
     * "xpaths". Kinds that are absent or have empty arrays add nothing. getJSONArray throws if a
     * listed key holds something other than an array.
     */
    private void addNotifyData(JSONObject notifyObj, DataObject dobj,String moduleName) throws Exception {
        if(notifyObj!=null&&notifyObj.length()>0) {
            List<NotifyTo> toNotifyList = NotifyTo.getSupportedTypes(moduleName);
            for (NotifyTo not : toNotifyList) {
                if (notifyObj.has(not.JsonKey())) {
                    JSONArray values = notifyObj.getJSONArray(not.JsonKey());
                    if (values.length() > 0) {
                        not.addRows(dobj, values);
                    }
                }
            }
        }
    }

    /**
     * With no values, every row the kind's delete criteria match is removed. Otherwise it walks a
     * clone, so that deleting from dobj does not disturb the iteration, and deletes rows whose
     * column value matches no input identifier. For example, input [{"id":"7"}] with stored USERID
     * 7 and 9 deletes only 9.
     */
    private void handleDelete(NotifyTo not, JSONArray notifyObj, DataObject dobj,NotifyTo notifyTo) throws Exception {

        if (notifyObj==null||notifyObj.length() == 0) {
            dobj.deleteRows(notifyTo.table(), not.getCriteriaForDelete());
        }else {
            DataObject clone = (DataObject) dobj.clone();
            Iterator<Row> rows = clone.getRows(notifyTo.table(), not.getCriteriaForDelete());
            while (rows.hasNext()) {
                Row row = rows.next();
                Object dbVal = row.get(notifyTo.column());
                boolean isDelete=true;
                for (int i = 0; i < notifyObj.length(); i++) {
                    String val = not.getIdentifier(notifyObj.get(i));
                    if (val.equals(String.valueOf(dbVal))) {
                        isDelete=false;
                        break;
                    }
                }
                if(isDelete){
                    dobj.deleteRow(row);
                }
            }
        }
    }


    /**
     * The three kinds live in one table. The delete criteria tell them apart by whether XPATH is
     * null: rows with an xpath belong to XPATHS, and rows without one belong to TECHNICIANS or
     * USERS.
     */
    public enum NotifyTo {
        TECHNICIANS("EscalateToN", "USERID") {
            @Override
            public void addPreRowsForGet(SelectQuery query) {
                // Adds the AaaUser join only once, and only when EscalateToN is already in the
                // query, so that the recipient USERID can be resolved to a user row.
                if(!query.getTableList().contains(Table.getTable("AaaUser"))) {
                    boolean isExist = false;
                    for(Table table :query.getTableList() ) {
                        if(table.getTableName().equals(table())) {
                            isExist = true;
                            break;
                        }
                    }
                    if(isExist) {
                        Join join = new Join(table(), "AaaUser", new String[]{column()}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
                        query.addJoin(join);
                        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
                    }
                }
            }

            @Override
            public String getDisplayNameColumn(DataObject dobj, Row currRow) {
                Object val = currRow.get(column());
                try {
                    if(!dobj.containsTable("AaaUser")) {
                        return null;
                    }
                    Criteria crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), val, QueryConstants.EQUAL);
                    return (String) dobj.getValue("AaaUser", "FIRST_NAME", crit);
                } catch (DataAccessException e) {
                    LOGGER.log(Level.SEVERE, "Failure in fetching the display name for user notification. UserID {0}", new Object[]{val});
                }
                return null;
            }

            @Override
            public Criteria getCriteriaForDelete() {
                // Matches rows without an xpath, which keeps xpath recipients out of technician
                // deletes.
                return new Criteria(Column.getColumn(table(), "XPATH"),null, QueryConstants.EQUAL);
            }
        },
        USERS("EscalateToN", "USERID") {
            @Override
            public void addPreRowsForGet(SelectQuery query) {
                if(!query.getTableList().contains(Table.getTable("AaaUser"))) {
                    boolean isExist = false;
                    for(Table table :query.getTableList() ) {
                        if(table.getTableName().equals(table())) {
                            isExist = true;
                            break;
                        }
                    }
                    if(isExist) {
                        Join join = new Join(table(), "AaaUser", new String[]{column()}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
                        query.addJoin(join);
                        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
                    }
                }
            }
            @Override
            public Criteria getCriteriaForDelete() {
                return new Criteria(Column.getColumn(table(), "XPATH"),null, QueryConstants.EQUAL);
            }
        },
        XPATHS("EscalateToN", "XPATH") {
            @Override
            public void addRows(DataObject dobj, JSONArray values) throws Exception {
                if(!dobj.containsTable("NotificationContent")) {
                    return;
                }
                String mediatorRefCol=SDPMetaDataUtil.getReferringColumnName("EscalateToMediator",table());
                Object departmentHeadId=DataAccessUtil.getInstance().get("AaaUser",new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),"$DEPT_HEAD$",QueryConstants.EQUAL)).getFirstValue("AaaUser","USER_ID");
                for (int i = 0; i < values.length(); i++) {
                    String xpath = values.getJSONObject(i).optString("xpath");
                    Object mediatorId = dobj.getFirstValue("NotificationContent", "ESCALATETOID");
                    Criteria crit = new Criteria(Column.getColumn(table(), mediatorRefCol), mediatorId, QueryConstants.EQUAL);
                    crit = crit.and(new Criteria(Column.getColumn(table(), column()), xpath, QueryConstants.EQUAL));
                    // Skips an xpath already stored for this mediator, so repeating it in the
                    // input adds no duplicate row.
                    Row row = dobj.getRow(table(), crit);
                    if(row == null ) {
                        row = new Row(table());
                        row.set(mediatorRefCol, mediatorId);
                        row.set(column(), xpath);
                        row.set("USERID",departmentHeadId);// xpath rows are stored against the $DEPT_HEAD$ placeholder user

                        dobj.addRow(row);
                    }
                }
            }
            @Override
            public Criteria getCriteriaForDelete() {
                // The opposite of the user kinds' criteria: only rows that carry an xpath are
                // matched.
                return new Criteria(Column.getColumn(table(), column()),null, QueryConstants.NOT_EQUAL);
            }
            @Override
            public String getIdentifier(Object val) {
                if(val instanceof JSONObject) {
                    return ((JSONObject)val).getString("xpath");
                }
                return super.getIdentifier(val);
            }
        };



        private String table =  null;
        private String colName = null;

        private NotifyTo(String tableName, String colName) {
            this.table = tableName;
            this.colName = colName;

        }
        /**
         * Gives the input key, for example TECHNICIANS becomes "technicians".
         */
        public String JsonKey() {
            return name().toLowerCase();
        }
        public String table() {
            return table;
        }
        public String column() {
            return colName;
        }

        /**
         * Does nothing until NotificationContent is in the data object, because the mediator id is
         * read from it. Each entry may be an object with "id" or a bare string.
         */
        public void addRows(DataObject dobj, JSONArray values) throws Exception {
            if(!dobj.containsTable("NotificationContent")) {
                return;
            }

            String mediatorRefCol=SDPMetaDataUtil.getReferringColumnName("EscalateToMediator",table);
            for(int i = 0; i < values.length(); i++) {
                String sId = null;
                if(values.get(i) instanceof JSONObject) {
                    sId = values.getJSONObject(i).getString("id");
                }
                else {
                    sId = values.getString(i);
                }
                Object mediatorId = dobj.getFirstValue("NotificationContent", "ESCALATETOID");
                // A non-numeric id throws NumberFormatException and fails the whole conversion.
                Long id = Long.parseLong(sId);

                Criteria crit = new Criteria(Column.getColumn(table, mediatorRefCol), mediatorId, QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn(table, colName), id, QueryConstants.EQUAL));
               Row row = dobj.getRow(table, crit);

                // Adds a row only when this mediator and id pair is not stored yet, so ids listed
                // twice produce one row.
                if(row == null ) {
                    row = new Row(table);
                    row.set(mediatorRefCol, mediatorId);
                    row.set(colName, id);
                    dobj.addRow(row);
                }

            }
        }
        public void addPreRowsForGet(SelectQuery query) {}

        /**
         * Returns the display name for a notification recipient row; null unless overridden.
         */
        public  String getDisplayNameColumn(DataObject ecDO, Row currRow){
            return null;
        }

        /**
         * Returns an empty list for modules not in moduleVsNotify, so no kind is allowed for them.
         */
        public static List<NotifyTo> getSupportedTypes(String moduleName){
            return moduleName == null ? Collections.emptyList() : moduleVsNotify.getOrDefault(moduleName.toLowerCase(), Collections.emptyList());
        }
        public  Criteria getCriteriaForDelete(){
            return null;
        }
        /**
         * Objects are compared by their "id" field and anything else by its string form, to match
         * String.valueOf of the stored column value.
         */
        public String getIdentifier(Object val){
            if(val instanceof JSONObject) {
                return ((JSONObject)val).getString("id");
            }
            return String.valueOf(val);
        }

    }

    /**
     * Finds the notification's ESCALATETOID and deletes the mediator rows that carry it. Any
     * failure, including a missing notification row, is logged rather than thrown.
     */
    public static void deleteNotificationData(Long notificationId) {
        try {
            Persistence persistence = ResourcesUtil.getInstance().getPersistenceLite();
            SelectQuery sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
            sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
            sql.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), notificationId, QueryConstants.EQUAL));
            Long escalateToId = (Long) persistence.get(sql).getFirstRow("NotificationContent").get("ESCALATETOID");
            Criteria crit = new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), escalateToId, QueryConstants.EQUAL);
            persistence.delete(crit);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failure in deleting workflow notification data", e);
        }
    }

}
