/*
 * Supplies the help-desk side of the managerial dashboard utility it extends. It decides whether a
 * dashboard view is shared with a user by matching the view's mapping rows against the user's own
 * id, org roles, user roles and support groups. It also reads and writes per-view layout,
 * dimensions, column counts and external URL details through SelfServiceUtil. Per-view data for a
 * saved dashboard is keyed as "DashboardView_" plus the view id, and it is stored under the owner
 * that getDashboardViewOwner returns. One shared instance is reached through getInstance.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.home.util.SelfServiceUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class HdManagerialDashBoardViewUtil extends ManagerialDashBoardUtil{
    
    private static Logger logger = Logger.getLogger(HdManagerialDashBoardViewUtil.class.getName());
    
    /**
     * Uses the holder idiom, so the JVM builds the instance once, thread-safely, on the first
     * getInstance call. In MSP or SCP mode a class registered under
     * HD_MANAGERIAL_DASH_BOARD_VIEW_UTIL may replace it. If that lookup throws, the error is
     * logged and instance stays null.
     */
    private static class ObjectHolder {
        public static HdManagerialDashBoardViewUtil instance = null;
        
        static {
            if (ServiceDeskUtil.isMSPOrSCP()) {
                try {
                    ServiceDeskUtil.getInstance();
                    instance = (HdManagerialDashBoardViewUtil) ServiceDeskUtil.getUtilClassInstance("HD_MANAGERIAL_DASH_BOARD_VIEW_UTIL", null);
                    if (null == instance) {
                        instance = new HdManagerialDashBoardViewUtil();
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Unable to instantiate classs for HdManagerialDashBoardViewUtil:", e);
                }
            } else {
                instance = new HdManagerialDashBoardViewUtil();
            }
        }
    }
    
    /**
     * The two lists run in parallel: the entry at index i of shareInfoTypeNames matches the
     * REFERENCE_TABLE value at the same index of shareInfoDBKeys. That index selects the case in
     * isDashboardViewShared, so the order must stay in step with that switch.
     */
    protected HdManagerialDashBoardViewUtil(){
        shareInfoTypeNames = Arrays.asList("user", "orgrole", "user_role", "support_group");
        shareInfoDBKeys = Arrays.asList("SDUSER","ORGROLE","USERROLE","SUPPORTGROUP");
    }
    public static HdManagerialDashBoardViewUtil getInstance(){
        return ObjectHolder.instance;
    }
        
    /**
     * Walks the mapping rows and returns true at the first row that grants the user access, or
     * false once they are used up. A REFERENCE_TABLE value that is not in shareInfoDBKeys gives
     * index -1, which matches no case, so that row is skipped. For example, a row with "USERROLE"
     * and id 5 gives index 2 and is true when the user's role map has key 5.
     */
    protected boolean isDashboardViewShared(Iterator mappingRowItr, Long userId) throws Exception{
        Row sharedInfoRow;
        Long refId;
        Map roleDetailsForUser =null;
        ArrayList supportGroupIdsForUser = null;
        while (mappingRowItr.hasNext()) {
            sharedInfoRow = (Row) mappingRowItr.next();
            String refTable = (String) sharedInfoRow.get("REFERENCE_TABLE");
            refId = (Long) sharedInfoRow.get("REFERENCE_ID");
            int index = shareInfoDBKeys.indexOf(refTable);
            switch (index) { //check the complete criteria for user in different roles
                case 0: {
                    if (userId.equals(refId)) {
                        return true;
                    }
                    break;
                }
                case 1: { //orgrole
                    // The org role id is passed as a string inside a one-element array so it can
                    // be used with an IN criterion.
                    ArrayList orgRoleIds = new ArrayList(2);
                    orgRoleIds.add(refId.toString()); 
                    
                    DataObject orgRoleDObj = ServiceTemplateUtil.getInstance().getOrgRoles();
                    Row roleRow = orgRoleDObj.getRow("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), orgRoleIds.toArray(), QueryConstants.IN));
                    // The department-head role is matched by asking whether the user heads any
                    // department, not by role membership. If that check fails, control still falls
                    // through to the ordinary membership check below.
                    if(roleRow != null && "$DEPT_HEAD$".equals(roleRow.get("ORGROLENAME"))){
                       if(DepartmentApiUtil.getInstance().isDeptHead(userId)){
                            return true;
                        } 
                    }

                    if(RoleUtils.getInstance().isUserInOrgRoles(userId, refId)){ 
                        return true;
                    }                            
                    break;
                }
                case 2: { //user role 
                    // The user's roles are fetched at most once per call, only when a user-role
                    // row is met, and are reused for later rows.
                    if (roleDetailsForUser == null) {
                        roleDetailsForUser = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(userId);
                    }
                    if (roleDetailsForUser.containsKey(refId)) {
                        return true;
                    }
                    break;
                }
                case 3: { //support group
                    // The support-group list is loaded lazily, like the role map, so it is fetched
                    // at most once per call.
                    if (supportGroupIdsForUser == null) {
                        supportGroupIdsForUser = ServiceDeskUtil.getInstance().getGroupsForTechnician(userId);
                    }
                    if (supportGroupIdsForUser.contains(refId)) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }
    
    protected DataObject getSupportGroupDO() throws Exception{
        return ServiceDeskUtil.getInstance().getQueueTechnicianCache();
    }
    
    protected DataObject getAllQueuesDO() throws Exception{
        return QueueUtil.getInstance().getAllQueuesDO(-1L);
    }
            
    
    /**
     * Returns whether dobj, read through join, holds at least one mapping row that shares a view
     * with any of the user's support groups.
     */
    protected boolean isAnyViewSharedBySupportGroupForUser(DataObject dobj, Join join, Long userId) throws Exception {
        // Requesters never get views through support groups, so the lookup is skipped for them.
        if ("Requester".equals(HdServiceDeskUtil.getInstance().getUserType())) {
            return false;
        }
        ArrayList supportGroupIds = ServiceDeskUtil.getInstance().getGroupsForTechnician(userId);
        // With no groups the method stops here, so the IN criterion below always has at least one
        // value.
        if (supportGroupIds.isEmpty()) {
            return false;
        }
        Criteria roleCrit = new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_TABLE"), "SUPPORTGROUP", QueryConstants.EQUAL).and(new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_ID"), supportGroupIds.toArray(), QueryConstants.IN));
        Iterator itr = dobj.getRows("DashboardViewToUserMapping", roleCrit, join);
        return itr.hasNext();
    }
    
    
    /**
     * Finds the id of the org role named $DEPT_HEAD$. Returns null when no such role exists or
     * when the lookup throws.
     */
    protected Long getDeptHeadOrgRoleId(){
        try {
            DataObject orgRoleDObj = ServiceTemplateUtil.getInstance().getOrgRoles();
            Row roleRow = orgRoleDObj.getRow("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLENAME"), "$DEPT_HEAD$", QueryConstants.EQUAL, false));
            if(roleRow == null){
                return null;
            }
            return (Long)roleRow.get("ORGROLEID");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns null if UserAdminUtil throws.
     */
    protected Map getUserRoleMap() {
        Map userRoles = null;
        try {
            userRoles = UserAdminUtil.getInstance().getUserRoles();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return userRoles;
    }
    
    protected void removeCustomizationDimentions(Long userId, String name){
        try {
            SelfServiceUtil.getInstance().removeDimensionInfo(userId, name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The external URL details of a saved view are stored under the view's owner with the key
     * "DashboardView_" plus the id, for example "DashboardView_42".
     */
    protected JSONArray getExternalDashboardUrlInfo(Long dashboardViewId) throws Exception{
        return SelfServiceUtil.getInstance().getUrlInfoForDashboard(getDashboardViewOwner(dashboardViewId), "DashboardView_" + dashboardViewId.toString());
    }
    
    /**
     * A Long argument means a saved dashboard view. The owner then becomes the view's owner, the
     * key becomes "DashboardView_" plus the id, and earlier URL details are removed. Any other
     * value is used as the key as it is, under the current user, and nothing is removed.
     * checkExternalURL runs on detailsArr before it is written into dobj.
     */
    protected void addExternalDashboardUrlInfo(HttpServletRequest request, DataObject dobj, Object viewIdOrUVHID, JSONArray detailsArr) throws Exception{
        boolean removePrevExtUrlDetails = viewIdOrUVHID instanceof Long;
        Long ownerId = ServiceDeskUtil.getInstance().getUserId();
        if (removePrevExtUrlDetails) {
            ownerId = getDashboardViewOwner((Long)viewIdOrUVHID);
            viewIdOrUVHID = "DashboardView_" + viewIdOrUVHID;
        }
        SelfServiceUtil.getInstance().checkExternalURL(detailsArr);
        SelfServiceUtil.getInstance().putUrlInfoIntoDataObject(request, dobj, ownerId , viewIdOrUVHID, detailsArr, removePrevExtUrlDetails);
    }
    
    /**
     * Renames the stored entry from the bare id to the prefixed key, for example from "42" to
     * "DashboardView_42".
     */
    protected void updateExternalUrlInfoViewName(Long dashboardViewId) throws Exception{
        String newViewName = "DashboardView_" + dashboardViewId;
        SelfServiceUtil.getInstance().updateExternalUrlInfoViewName(getDashboardViewOwner(dashboardViewId), dashboardViewId.toString(), newViewName);
    }
    
    /**
     * Returns the id mapping string from saveConfiguration, or "" if parsing or saving throws. A
     * null owner selects the overload that takes no owner.
     */
    protected String saveCustomizationInDB(HttpServletRequest request, Long ownerOfView, String viewName, String newConfig){
        String dummyVsActualId = "";
        try {
            JSONObject configJson = new JSONObject(newConfig);
            JSONObject propDetails = configJson.optJSONObject("properties");
            // bgColor and isWideLayout are not stored per view. getDashboardCustomizationFromDB
            // puts the current global values back on every read.
            if(propDetails != null){
                propDetails.remove("bgColor");
                propDetails.remove("isWideLayout");
                logger.log(Level.FINE, "Original Customization config : {0} and after removing Global props, config : {1}", new Object[]{newConfig, configJson.toString()});
                newConfig = configJson.toString();
            }
            dummyVsActualId = ((ownerOfView == null) ? SelfServiceUtil.getInstance().saveConfiguration(request, viewName, newConfig) : SelfServiceUtil.getInstance().saveConfiguration(request, ownerOfView.longValue(), viewName, newConfig));
            ServiceDeskUtil.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dummyVsActualId;
    }
    
    /**
     * Returns the stored JSON with the global bgColor and isWideLayout added to "properties".
     * Nothing stored, or an empty string, is treated as "{}". For ProjectHome with nothing stored,
     * the result has properties holding bgColor, isWideLayout and max_cols 3. If an exception
     * occurs, the string is returned as it stood when the exception happened, which may be the raw
     * stored value or null.
     */
    protected String getDashboardCustomizationFromDB(Long ownerOfView, String viewName){
        String customizationStr = null;
        try {
            if(ownerOfView == null){
                 customizationStr = SelfServiceUtil.getInstance().getWidgetsInfo(viewName);
            }else{
                customizationStr = SelfServiceUtil.getInstance().getWidgetsInfo(ownerOfView.longValue() , viewName );
            }
            if (customizationStr == null || customizationStr.isEmpty()) {
                customizationStr = "{}";
            }
            JSONObject custimizationJson = new JSONObject(customizationStr);
            JSONObject propJson = custimizationJson.optJSONObject("properties");
            // A "properties" object is created when it is missing, so the two global values always
            // have a place to go.
            if(propJson == null){
                propJson = new JSONObject();
                custimizationJson.put("properties", propJson);
            }
            propJson.put("bgColor", getDashboardBGColor());
            propJson.put("isWideLayout", isWideDashboardLayout());
            if ("ProjectHome".equals(viewName)) { //No i18n
                // A max_cols value that the user saved is kept; 3 is only a default.
                if (!propJson.has("max_cols")) { //No i18n
                    propJson.put("max_cols", 3); //No i18n
                }
            }
            customizationStr=custimizationJson.toString();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return customizationStr;
    }
    
    /**
     * Only checks whether dimension info is stored for this user and view name; nothing is read or
     * changed.
     */
    protected boolean isCustomizationExistsInDB(Long userId, String view) throws Exception{
        return SelfServiceUtil.getInstance().isDimensionInfoExist(userId, view);
    }
    
    protected JSONObject getExternalUtlInfoJson(Long dashboardViewId) throws Exception{
        return SelfServiceUtil.getInstance().getUrlInfo(getDashboardViewOwner(dashboardViewId), "DashboardView_" + dashboardViewId);
    }
    
    protected JSONObject getDashboardDimensionInfo(Long owner, String viewName) throws Exception{
        String dimensions = SelfServiceUtil.getInstance().getDimensionInfo(owner, viewName);
        // A missing or empty stored value gives an empty JSON object instead of an error.
        if(dimensions == null || dimensions.length() == 0){
            return new JSONObject();
        }
        return new JSONObject((dimensions));
    }
    
    /**
     * Removes the stored dimension info for this owner and view name; no value is returned.
     */
    protected void removeDashboardDimensionInfo(Long owner, String viewName) throws Exception{
        SelfServiceUtil.getInstance().removeDimensionInfo(owner, viewName);
    }
    
    protected void saveNumberOfColumns(long ownerOfView, String viewName, int max_cols, int min_height)throws Exception{
         SelfServiceUtil.getInstance().saveNumberOfColumns(ownerOfView, viewName, max_cols, min_height);
    }
    
    /**
     * Both this and getDashboardMinHeight look up the owner first and then read with the prefixed
     * "DashboardView_" key.
     */
    protected int getDashboardNumberOfColumns(long dashboardViewId)throws Exception{
         return SelfServiceUtil.getInstance().getNumberOfColumnsForView(getDashboardViewOwner(dashboardViewId), "DashboardView_" + dashboardViewId);
    }
    
    protected int getDashboardMinHeight(long dashboardViewId)throws Exception{
         return SelfServiceUtil.getInstance().getDashboardMinHeight(getDashboardViewOwner(dashboardViewId), "DashboardView_" + dashboardViewId);
    }
    
    /**
     * Both counts are read for the user id and view name as given, with no owner lookup and no
     * prefixing.
     */
    public int getDefaultAndCustomWidgetsCount(long userId, String dashboardViewName) throws Exception{
        return SelfServiceUtil.getInstance().getDefaultAndCustomWidgetsCount(userId, dashboardViewName);
    }
    
    public int getExternalWidgetCount(long userId, String dashboardViewName) throws Exception{
        return SelfServiceUtil.getInstance().getExternalWidgetCount(userId, dashboardViewName);
    }
    
    /**
     * Id 1 is mapped to "$DEPT_HEAD$" without a lookup, and other ids go through RoleUtils.
     * Returns "" if the lookup throws. orgRoleId is unboxed for the comparison, so it must not be
     * null.
     */
    protected String getOrgRoleName(Long orgRoleId){
        String name = "";
        if(orgRoleId==1){
            name = "$DEPT_HEAD$";
        }else{
            try{
                name = RoleUtils.getInstance().getRoleNameFromId(orgRoleId);
                logger.log(Level.FINE, "Retrieving orgRoleName for orgRoleId : {0} yet to be handled", orgRoleId);
            }
            catch (Exception e){
                logger.log(Level.SEVERE, "Exception while retrieving role name with id {0}",orgRoleId);
                e.printStackTrace();
            }
        }
        return name;
    }
    /**
     * Returns false when RoleUtils throws, as well as when the role does not exist.
     */
    protected boolean isRoleExist(long id){
        Boolean roleExists = false;
        try {
            roleExists = RoleUtils.getInstance().isRoleExist(id);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while checking if role {0} exists.", id);
            ex.printStackTrace();
        }
        return roleExists;
    }
    
    /**
     * Replaces the stored WidgetDimensionDetail row for this owner and view with one built from
     * newConfig.
     */
    protected String updateWidgetDimensionDetails(String viewName,Long ownerOfView, String newConfig){
        try {
            DataObject dimensionObject = DataAccessUtil.getInstance().constructDataObject();
            Row dimensionRow = new Row("WidgetDimensionDetail");
            dimensionRow.set("USERID", ownerOfView);
            dimensionRow.set("VIEWNAME", viewName);
            
            JSONObject configJson = new JSONObject(newConfig);
            // newConfig must contain "diminfo" and "properties" objects. The properties are stored
            // inside diminfo under "props". If either object is missing, the exception is only
            // logged, and the existing row is kept.
            configJson.getJSONObject("diminfo").put("props", configJson.getJSONObject("properties"));
            
            dimensionRow.set("DIMINFO", configJson.getJSONObject("diminfo").toString());
            dimensionObject.addRow(dimensionRow);
            // The existing row is removed before the new one is added, so each owner and view has
            // one WidgetDimensionDetail row.
            SelfServiceUtil.getInstance().removeDimensionInfo(ownerOfView, viewName);
            ResourcesUtil.getInstance().add(dimensionObject);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        // The result is "" whether the row was saved or an exception was only printed, so callers
        // cannot tell the two apart from it.
        return "";
    }
}
