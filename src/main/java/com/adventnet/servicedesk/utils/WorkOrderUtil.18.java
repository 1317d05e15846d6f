package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.apache.commons.lang3.tuple.Pair;

public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    public StringBuffer getNumericAdditionalFieldLength(String columnName, String aliasName) throws Exception {
        StringBuffer fixedLength = new StringBuffer();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ColumnAliases"));
        sql.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
        sql.addSelectColumn(new Column("ColumnAliases", "FIXED_LENGTH"));
        sql.addSelectColumn(new Column("ColumnAliases", "ONLY_NUMERIC"));
        Column column1 = new Column("ColumnAliases", "COLUMNNAME");
        Criteria cri = new Criteria(column1, columnName, 0);
        Column column2 = new Column("ColumnAliases", "ALIASNAME");
        cri = cri.and(column2, aliasName, 0);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("ColumnAliases")) {
            Iterator it = dObject.getRows("ColumnAliases");
            while (it.hasNext()) {
                Row userRow = (Row) it.next();
                fixedLength.append(userRow.get("FIXED_LENGTH"));
                fixedLength.append(",");
                fixedLength.append(userRow.get("ONLY_NUMERIC"));
            }
        }
        return fixedLength;

    }

    public static Vector getColumnData(String colid) throws Exception {
        Vector col_data = new Vector();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportColumnDetails"));
        String bs[] = {"SUBMODULE_ID"};
        String rf[] = {"SUBMODULE_ID"};
        Join join1 = new Join("ReportColumnDetails", "ReportSubModules", bs, rf, 2);
        sql.addJoin(join1);
        sql.addSelectColumn(new Column("ReportColumnDetails", "COLUMN_ID"));
        sql.addSelectColumn(new Column("ReportColumnDetails", "COLUMN_NAME"));
        sql.addSelectColumn(new Column("ReportSubModules", "TABLE_NAME"));
        sql.addSelectColumn(new Column("ReportSubModules", "SUBMODULE_ID"));
        Column column1 = new Column("ReportColumnDetails", "COLUMN_ID");
        Criteria cri = new Criteria(column1, colid, 0);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String table = null;
        String column_name = null;
        if (dObject.containsTable("ReportSubModules")) {
            Iterator it = dObject.getRows("ReportSubModules");
            Row userRow = null;
            if (it.hasNext()) {
                userRow = (Row) it.next();
                table = userRow.get("TABLE_NAME").toString();
            }
        }
        if (dObject.containsTable("ReportColumnDetails")) {
            Iterator it = dObject.getRows("ReportColumnDetails");
            Row userRow = null;
            if (it.hasNext()) {
                userRow = (Row) it.next();

                column_name = userRow.get("COLUMN_NAME").toString();
            }
        }
        if (table != null && column_name != null) {
            Connection conn = null;
            Statement stmt = null;
            ResultSet rs = null;
            try {
                if ("66".equals(colid) || "367".equals(colid) || "4083".equals(colid)) {
                    sql = new SelectQueryImpl(new Table("SDUser"));
                    Column col = new Column("PORTALUSERS", "STATUS");
                    cri = new Criteria(col, "ACTIVE", 0);
                    sql.setCriteria(cri);
                    String bs2[] = {"USERID"};
                    String rf2[] = {"USER_ID"};
                    Join join2 = new Join("SDUser", "AaaUser", bs2, rf2, 2);
                    sql.addJoin(join2);
                    sql.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));
                    sql.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
                    sql.addSelectColumn(new Column("AaaUser", "FIRST_NAME", column_name).distinct());
                    MDHSettings.getInstance().updateHelpdeskCriteria(sql);
                    String query = RelationalAPI.getInstance().getSelectSQL(sql);
                    conn = DBUtilities.getInstance().getConnection("Get column data");
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(query);
                    String tmp = null;
                    while (rs.next()) {
                        tmp = rs.getString(1);
                        if (tmp != null) {
                            col_data.add(tmp);
                        }
                    }
                } else if ("32".equals(colid) || "517".equals(colid) || "4049".equals(colid) || "5022".equals(colid) || "6020".equals(colid)) {
                    sql = new SelectQueryImpl(new Table("SDUser"));
                    Column col = new Column("PortalUsers", "STATUS");
                    cri = new Criteria(col, "ACTIVE", 0);
                    sql.setCriteria(cri);
                    String bs2[] = {"USERID"};
                    String rf2[] = {"TECHNICIANID"};
                    Join join2 = new Join("SDUser", "AaaUser", bs2, bs2, 2);
                    sql.addJoin(join2);
                    String bs3[] = {"TECHNICIANID"};
                    String rf3[] = {"USER_ID"};
                    Join join3 = new Join("SDUser", "PortalUsers", rf3, rf3, 2);
                    sql.addJoin(join3);
                    Join join4 = new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 2);
                    sql.addJoin(join4);
                    sql.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
                    sql.addSelectColumn(new Column("AaaUser", "FIRST_NAME", column_name).distinct());
                    MDHSettings.getInstance().updateHelpdeskCriteria(sql);
                    String query = RelationalAPI.getInstance().getSelectSQL(sql);
                    conn = DBUtilities.getInstance().getConnection("Get column data");
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(query);
                    String tmp = null;
                    while (rs.next()) {
                        tmp = rs.getString(1);
                        if (tmp != null) {
                            col_data.add(tmp);
                        }
                    }
                } else {
                    sql = new SelectQueryImpl(new Table(table));
                    sql.addSelectColumn(new Column(table, column_name, column_name).distinct());
                    sql.addSortColumn(new SortColumn(table, column_name, true));
                    MDHSettings.getInstance().updateHelpdeskCriteria(sql);
                    String query = RelationalAPI.getInstance().getSelectSQL(sql);
                    conn = DBUtilities.getInstance().getConnection("Get column data");
                    stmt = conn.createStatement();
                    rs = stmt.executeQuery(query);
                    String tmp = null;
                    while (rs.next()) {
                        tmp = rs.getString(1);
                        if (tmp != null) {
                            col_data.add(tmp);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBUtilities.closeQuietly(rs);
                DBUtilities.closeQuietly(stmt);
                DBUtilities.closeQuietly(conn);
            }

        }
        return col_data;
    }

    public static String getPickStatus(String columnid) throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportColumnDetails"));
        sql.addSelectColumn(new Column("ReportColumnDetails", "*"));
        Column column1 = new Column("ReportColumnDetails", "COLUMN_ID");
        Criteria cri = new Criteria(column1, columnid, 0);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String dt = null;
        if (dObject.containsTable("ReportColumnDetails")) {
            Row row = dObject.getFirstRow("ReportColumnDetails");
            dt = row.get("PICKSTATUS").toString();
        } else {
            throw new Exception("Column type not found!!!");
        }
        return dt;
    }


    public DataObject getFullDescriptionForDescAndResoln(DataObject dao) throws IOException {
        try {

            if (dao.containsTable("WorkOrderToDescription")) {
                Row descRow = dao.getFirstRow("WorkOrderToDescription");
                Long attachID = (Long) descRow.get("ATTACHMENTID");
                if (attachID != null) {
                    String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                    if (content.length() > 0) {
                        descRow.set("FULLDESCRIPTION", content);
                        dao.updateRow(descRow);
                    }
                }
            }
            if (dao.containsTable("RequestResolution")) {
                Row descRow = dao.getFirstRow("RequestResolution");
                Long attachID = (Long) descRow.get("ATTACHMENTID");
                if (attachID != null) {
                    String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                    if (content.length() > 0) {
                        descRow.set("RESOLUTION", content);
                        dao.updateRow(descRow);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dao;
    }

    protected DataObject getWorkOrderDO(Long woId, HashMap<String, List<String>> reqTablesList, Criteria criteria) throws Exception {
        DataObject woDO = null;
        Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
        SelectQuery sql = getWorkOrderQuery(reqTablesList);
        sql.setCriteria(woCrit.and(criteria));

        try {
            woDO = DataAccessUtil.getInstance().get(sql);
            if (reqTablesList.containsKey("WorkOrderToDescription") || reqTablesList.containsKey("RequestResolution")) {
                woDO = getFullDescriptionForDescAndResoln(woDO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return woDO;
    }

    public DataObject getWorkOrderDO(Long woId, HashMap<String, List<String>> reqTablesList) throws Exception {
        DataObject woDO = null;
        Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
        SelectQuery sql = getWorkOrderQuery(reqTablesList);
        sql.setCriteria(woCrit);

        woDO = DataAccessUtil.getInstance().get(sql);
        if (woDO.isEmpty()) {
            throw new Exception("NO WORKORDER WITH ID " + woId + " EXISTS");
        }
        try {
            if (reqTablesList.containsKey("WorkOrderToDescription") || reqTablesList.containsKey("RequestResolution")) {
                woDO = getFullDescriptionForDescAndResoln(woDO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return woDO;
    }

    private SelectQuery getWorkOrderQuery(HashMap<String, List<String>> reqTablesList) {
        String woCol = "WORKORDERID";
        Column woIdCol = Column.getColumn("WorkOrder", woCol);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        try {
            if (reqTablesList != null) {
                for (String key : reqTablesList.keySet()) {
                    List<String> colList = reqTablesList.get(key);
                    if (key.equals("WorkOrderToDescription") || key.equals("RequestResolution")) {
                        colList = Arrays.asList(new String[]{"*"});
                    }
                    if (colList.contains("*")) {
                        colList = MetaDataUtil.getTableDefinitionByName(key).getColumnNames();
                    }
                    List<Column> newColList = colList.stream().map(col -> Column.getColumn(key, col)).collect(Collectors.toList());

                    String refCol = key.equals("WorkOrder") ? woCol : (String) QueryConstructor.getSuitableFK(key, "WorkOrder").getFkColumns().get(0);
                    if (!key.equals("WorkOrder")) {
                        Join join = new Join("WorkOrder", key, new String[]{woCol}, new String[]{refCol}, 1);
                        sql.addJoin(join);
                        if (key.equals("WO_Resources")) {
                            Join resJoin = new Join(key, "ResourcesQAMapping", new String[]{"UID"}, new String[]{"MAPPINGID"}, 1);
                            sql.addJoin(resJoin);
                            sql.addSelectColumn(Column.getColumn("ResourcesQAMapping", "*"));
                        }
                    }
                    sql.addSelectColumns(newColList);
                    if (!colList.contains(refCol)) {
                        sql.addSelectColumn(Column.getColumn(key, refCol));
                    }

                }
                if (!sql.getSelectColumns().contains(woIdCol)) {
                    sql.addSelectColumn(woIdCol);
                }
            } else {
                sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sql;
    }

    /**
     * Checks whether the user taken from the API context may access the given work order.
     *
     * @param woID       Work Order ID
     * @return boolean True if he is authorised else false
     * @throws Exception when there is a DataAccess issue or invalid input
     */
    public boolean checkUserAccessPersmission(Long woID) throws Exception {
        return checkUserAccessPersmission(woID, null, null, null, true) != null;
    }

    /**
     * Checks whether the given user may access the given work order.
     *
     * @param woID       Work Order ID
     * @param personalityDO       Work order DO, fetched when null
     * @param userId       User ID, taken from the API context when null
     * @return boolean True if he is authorised else false
     * @throws Exception when there is a DataAccess issue or invalid input
     */
    public boolean checkUserAccessPersmission(Long woID, DataObject personalityDO, Long userId) throws Exception {
        return checkUserAccessPersmission(woID, personalityDO,null, userId, true) != null;
    }

    /**
     * Checks whether the given user may access the given work order in the given operation mode.
     *
     * @param woID       Work Order ID
     * @param woDO       Work order DO, fetched when null
     * @param mode       operation mode
     * @param userId       User ID, taken from the API context when null
     * @param onlyForAuth If true, only the columns needed for the check are fetched when no DO is at hand
     * @return the work order DO if he is authorised else null
     * @throws Exception when there is a DataAccess issue or invalid input
     */
    public DataObject checkUserAccessPersmission(Long woID, DataObject woDO, String mode, Long userId, boolean onlyForAuth) throws Exception {
        boolean hasAccess = true;

        if (userId == null) {
            userId = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        }

        if ("Requester".equals(HdServiceDeskUtil.getInstance().getUserType(userId))) {
            woDO = woDO == null ? WorkOrderAuthorizationUtil.getInstance().getMinimalWorkOrderDO(woID) : woDO;
            hasAccess = checkUserAccessPersmissionForRequester(woID, woDO, mode, userId);
        } else {
            Pair<Boolean, Optional<DataObject>> result = checkAccessPermissionForTechnician(woID, mode, userId);
            hasAccess = result.getKey();
            if (result.getValue().isPresent()) {
                woDO = result.getValue().get();
            } else if (onlyForAuth) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
                selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "ISSHARED"));
                selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0));
                woDO = DataAccessUtil.getInstance().get(selectQuery);
            } else {
                woDO = WorkOrderAuthorizationUtil.getInstance().getMinimalWorkOrderDO(woID);
            }
        }
        if (woDO.isEmpty()) {
            throw new Exception("NO WORKORDER WITH ID " + woID + " EXISTS");
        }

        if (!hasAccess) {
            boolean isShared = (Boolean) woDO.getFirstValue("WorkOrder", "ISSHARED");
            if (isShared) {
                hasAccess = checkSharedList(woID, userId);
            }
        }
        if ("Requester".equals(HdServiceDeskUtil.getInstance().getUserType(userId)) && "viewWOApproval".equals(mode) && "false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowApprovalTab", "RequestFeatures"))) {
            hasAccess = false;
        }
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (!hasAccess && apiRequest != null && apiRequest.operation.equals(EntityOperation.GET) && ("media".equals(apiRequest.entity.getName()) || "attachment".equals(apiRequest.entity.getName())) && ApprovalUtil.getInstance().isApproverOfRequest(woID, null)) {
            hasAccess = true;
        }
        if (!hasAccess && apiRequest != null && apiRequest.inputData != null) {
            Map inputMap = apiRequest.inputData.getParams();
            if (inputMap != null && inputMap.containsKey("APPROVAL_KEY")) {
                String[] approvalKeyArr = (String[]) inputMap.get("APPROVAL_KEY");
                if (approvalKeyArr[0] != null) {
                    if (WorkOrderAPIUtil.getInstance().canViewApproval(woID, approvalKeyArr[0])) {
                        hasAccess = true;
                    } else {
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Operation for approval is unauthorized");
                        throw new SDPAPIException("sdp.common.noprivilege", 4002);
                    }
                }
            }
        }
        return hasAccess ? woDO : null;
    }

    /**
     * The function takes Work Order ID and operation mode and user ID as parameter
     *
     * @param woID Work Order ID
     * @param mode operation mode
     * @param u_id user id
     * @return Pair with boolean-True is he is authorised else false on the left of the pair and Optional<DataObject> on the right of the pair
     * @throws Exception could be because of invalid work order id or some db issue
     */
    private Pair<Boolean, Optional<DataObject>> checkAccessPermissionForTechnician(Long woID, String mode, Long u_id) throws Exception {
        boolean hasAccess = false;
        DataObject woDO = null;
        List<String> colList = new ArrayList<>(MetaDataUtil.getTableDefinitionByName("WorkOrderStates").getColumnNames());
        colList.remove("EMAIL_CC");
        HashMap<String, List<String>> reqTablesList = new HashMap<>();
        reqTablesList.put("WorkOrder", Arrays.asList(new String[]{"*"}));
        reqTablesList.put("WorkOrderStates", colList);
        reqTablesList.put("WorkOrder_Queue", Arrays.asList(new String[]{"*"}));
        reqTablesList.put("WorkOrderToLifecycle", Arrays.asList(new String[]{"*"}));

        Criteria roleCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", null, false, u_id);
        logger.log(Level.FINE, "roleCriteria is {0}", roleCriteria);
        Criteria editorCrit = new Criteria(Column.getColumn("WorkOrderStates", "EDITORID"), u_id, 0);
        Criteria finalCrit = roleCriteria != null ? roleCriteria.or(editorCrit) : null;
        woDO = getWorkOrderDO(woID, reqTablesList, finalCrit);
        hasAccess = woDO != null && woDO.containsTable("WorkOrder");

        if (!hasAccess && (ServiceDeskUtil.getInstance().isUserContainsRole("TaskTechnicianViewRequest", u_id) || ServiceDeskUtil.getInstance().isUserContainsRole("TaskGroupTechnicianViewRequest", u_id))) {
            hasAccess = canTaskTechnicianViewRequest(woID, u_id);
        }

        if (!hasAccess) {
            logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Technician with id : {0} tried to view request {1}, but the request is not in the scope of his/her roles.  Entry rejected.", new Object[]{u_id, woID});
        }
        return Pair.of(hasAccess, woDO != null && woDO.containsTable("WorkOrder") ? Optional.of(woDO) : Optional.empty());
    }
}
