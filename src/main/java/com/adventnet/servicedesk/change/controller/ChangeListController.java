package com.adventnet.servicedesk.change.controller;

import com.adventnet.client.components.table.web.ExportTableModel;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.change.ChangeWorkorderAssociationUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.zoho.authentication.AuthenticationUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public class ChangeListController extends SDTableRetrieverAction {    
    private static Logger logger = Logger.getLogger(ChangeListController.class.getName());
    private ResourceBundle bnd = null;
    private HdServiceDeskUtil hdSDUtil = null;


    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception{
        
        initializeReferences();
        
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        HttpServletRequest request = viewCtx.getRequest();

        HashMap criteriaMap=this.getCustomCriteria(tableViewDO,request);
        SelectQuery query = this.fetchAndCacheSelectQuery(viewCtx);

        // The table model is built from this unmodified clone. The request-local cache under
        // CHANGE_QUERY gets the modified query.
        query = (SelectQuery)query.clone();
        SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(query);
        
        RelationalAPI.getInstance().getSelectSQL(qry);
        ServiceDeskUtil.getInstance().setToLocalCache("CHANGE_QUERY", qry, request);
        logger.log(Level.FINE, "updateviewmodel():: The change query in cache"+qry);
        ViewData viewData = null;
        TableViewModel viewModel=null;
        // Render type 4 builds the model from ViewData. Every other render type uses the export
        // model.
        if(viewCtx.getRenderType() != 4){
            ExportTableModel viewExportModel = getViewExportModel(query, viewCtx,criteriaMap);
            viewModel = new TableViewModel(viewExportModel,viewCtx);
        }
        else{
             viewData = getViewData(query, viewCtx,criteriaMap);
             viewModel = new TableViewModel(viewData.getModel(),viewCtx);
        }
        request.getSession();
        logger.log(Level.FINE,"updateviewmodel():: ViewData "+viewData);
       
        viewModel.init();
        viewModel.getTableTransformerContext().setRequest(viewCtx.getRequest());
        viewCtx.setViewModel(viewModel);
        setStateParameters(viewCtx,viewModel);
        
        updateDCAIfNecessary(viewCtx);
       
    }
    
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
       
        // Set on first use and kept for this instance, so later calls reuse the bundle from the
        // first request. It must exist before the license message below is read.
        if (bnd == null) {
            bnd = ResourcesUtil.getInstance().getResourceBundle(viewCtx.getRequest());
        }
        if (hdSDUtil == null) {
            hdSDUtil = HdServiceDeskUtil.getInstance();
        }
        // Listing is refused with a localized error when the change module is disabled.
        if (!hdSDUtil.isModuleEnabled("ChangeModule")){
            throw new Exception(bnd.getString("sdp.change.license.error"));
        }
         	
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");
        SelectQuery query = this.getSelectQuery(customViewId, viewCtx);
        query.addJoin(new Join("ChangeDetails", "SDUser", new String[]{"INITIATORID"}, new String[]{"USERID"}, "ChangeDetails", "SDUser", 1));
        query.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        query.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER", "ISVIPUSER"));
        // The request parameter wins over the saved state value. Writing it back keeps it for
        // later requests on the same view.
        String workorderId = viewCtx.getRequest().getParameter("WORKORDERID");
        if (workorderId == null) {
            workorderId = (String) viewCtx.getStateParameter("WORKORDERID");
        }if (workorderId != null) {
            viewCtx.setStateParameter("WORKORDERID", workorderId);
        }
        String type = viewCtx.getRequest().getParameter("TYPE");

        String requestType = viewCtx.getRequest().getParameter("REQUESTTYPE");
        if (requestType == null) {
            requestType = (String) viewCtx.getStateParameter("REQUESTTYPE");
        }if (requestType != null) {
            viewCtx.setStateParameter("REQUESTTYPE", requestType);
        }
        String hasChange = null;
        String hasCausedByChange = null;
        
        String changed = viewCtx.getRequest().getParameter("CHANGED");
        ServiceDeskUtil.getInstance().getUserId();
        if (changed != null && "true".equals(changed)) {
            if (!("OPEN_PR_CAT".equals(type) || "CLOSED_PR_CAT".equals(type))) {
                hdSDUtil.setUserPreference(AuthenticationUtil.getAccountID(), "CHANGE_VIEW", type);
            }
        }

        String[] joinColumnName = new String[]{"WORKORDERID"};
        Join join = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), joinColumnName, joinColumnName, "wo", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), 1);
        String colNames = viewCtx.getRequest().getParameter("columnNames");
        String colValues = viewCtx.getRequest().getParameter("columnValues");
        // Search columns are saved only when both names and values are given.
        if (colNames != null && colValues != null) {
            viewCtx.setStateParameter("SEARCH_COLUMN", colNames);
            viewCtx.setStateParameter("SEARCH_VALUE", colValues);
        }
        
        if(requestType != null){
            HashMap<String, List<String>> reqTablesList = new HashMap<>();
            reqTablesList.put("WorkOrder",Arrays.asList("HASCHANGE","HASCAUSEDBYCHANGE"));

            // A REQUESTTYPE value requires a numeric WORKORDERID. A missing or non-numeric one
            // makes new Long throw. Both flags must be non-null for the toString calls.
            DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderDO(new Long(workorderId), reqTablesList);
            Row woRow = woDO.getRow("WorkOrder");
            hasChange = woRow.get("HASCHANGE").toString();
            hasCausedByChange = woRow.get("HASCAUSEDBYCHANGE").toString();

            // "requestchange" is paired with HASCAUSEDBYCHANGE and "causedbychange" with
            // HASCHANGE. The link criteria further down use the same pairing and must stay in step
            // with these joins.
            if ("requestchange".equalsIgnoreCase(requestType) && "true".equalsIgnoreCase(hasCausedByChange)) {
                
                query.addSelectColumn(Column.getColumn("IncidentCausedByChange", "CHANGEID", "CAUSEDBYCHGID"));
                query.addJoin(new Join("ChangeDetails", "IncidentCausedByChange", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, "ChangeDetails", "IncidentCausedByChange", 1));
                
                // The join can repeat a change once per mapping row. CHANGEID is therefore put
                // back as a DISTINCT column at position 0. It keeps the CHANGEID name and
                // ChangeDetails alias so lookups by that name, including setSortColumn, still find
                // it. Nothing changes if the column was not selected.
                if(query.removeSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"))){
                    Column col = new Column("ChangeDetails", "CHANGEID");
                    col = col.distinct();
                    col.setColumnName("CHANGEID");
                    col.setTableAlias("ChangeDetails");
                    query.addSelectColumn(col, 0);
                }
                
            }else if("causedbychange".equalsIgnoreCase(requestType) && "true".equalsIgnoreCase(hasChange)) {
                query.addSelectColumn(Column.getColumn("IncidentToChangeMapping", "CHANGEID", "CHGID"));
                query.addJoin(new Join("ChangeDetails", "IncidentToChangeMapping", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, "ChangeDetails", "IncidentToChangeMapping", 1));
               
                if(query.removeSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"))){
                    Column col = new Column("ChangeDetails", "CHANGEID");
                    col = col.distinct();
                    col.setColumnName("CHANGEID");
                    col.setTableAlias("ChangeDetails");
                    query.addSelectColumn(col, 0);
                }
                
            }

        }

        HttpServletRequest request = viewCtx.getRequest();
        
        if("projectChangeAssociation".equals(request.getParameter("FROM"))){ //To sort out the changes which can listed to be associated with project
            String projectID = request.getParameter("PROJECTID");
            String initiatedBy = request.getParameter("initiatedBy");
            Criteria crit = null;
            if(projectID != null && initiatedBy != null){
                // A non-numeric PROJECTID throws here, outside the fallback in
                // excludeAssociatedProjects.
                crit = excludeAssociatedProjects(Long.valueOf(projectID),initiatedBy); 
                if(query.getCriteria() != null){
                    query.setCriteria(query.getCriteria().and(crit));
                }else{
                    query.setCriteria(crit);
                }
            }
            // Added for project association even when PROJECTID or initiatedBy is missing.
            crit = new Criteria(Column.getColumn("Change_StageDefinition", "STAGEINDEX"), new Long(4), 6);
            if(query.getCriteria() != null){
                query.setCriteria(query.getCriteria().and(crit));
            }else{
                query.setCriteria(crit);
            }
        }
        // Holds the base view criteria plus any project criteria. Filter, site/group and link
        // criteria are ANDed on in that order before it is set back.
        Criteria existingCrit = query.getCriteria();
        
        Criteria newCriteria=null;
        ServiceDeskUtil.getInstance().getLoggedInUserID(viewCtx.getRequest());
        String forwardedFrom =(String) viewCtx.getRequest().getAttribute("forwardedFrom");
        String selectedType = viewCtx.getRequest().getParameter("TYPE");
        // Set to false whenever the user-association restriction is applied. It is also passed to
        // the site and group restriction below.
        Boolean toIncludeSharedChanges = true;
        Object previewData = viewCtx.getRequest().getParameter("criteria");
        Object previewCriteriaData = viewCtx.getStateParameter("criteria");
        // The preview criteria is a JSON array string. A request value is preferred over the saved
        // state and is saved back.
        if(previewData!=null || previewCriteriaData != null){
            viewCtx.setStateParameter("criteria",previewData == null ? previewCriteriaData :previewData );
            newCriteria = CustomFilterUtil.getInstance().getFilterCriteria("change", new JSONArray((String) (previewData != null?previewData:previewCriteriaData)), query);
            // Previews always exclude on DELETEDTIME, whatever the filter says.
            Criteria trashedCri = new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null, 0);
            newCriteria = newCriteria.and(trashedCri);
            // Users without common-operation rights see only changes associated with them, with
            // shared ones excluded.
            if (!AccessTheChange.getInstance().isCommonOperationsAllowed()) {
                toIncludeSharedChanges = false;
                Criteria roleCrit = CMQueryUtil.getInstance().getCritieriaForChangeIdsAssociatedWithUser(null, null, null, toIncludeSharedChanges);
                if (roleCrit != null) {
                    newCriteria = newCriteria.and(roleCrit);
                }
            }
        }else {
            String filterID = request.getParameter("FILTERID");
            String filterType = request.getParameter("TYPE");
            String filterName = null;
            
            // The trashView parameter overrides any FILTERID.
            if (request.getParameter("trashView")!=null){
                filterID = "trashed_changes";
            }
            if(filterID!=null){
                Map<String, String> filterMap = CustomFilterUtil.getInstance().getFilterAsMap("change");
                // A FILTERID that is neither a known change filter nor "trashed_changes" raises an
                // authorisation error.
                if(filterMap.containsKey(filterID.toString())){
                    filterName = filterMap.get(filterID.toString());
                    try{
                        newCriteria = CustomFilterUtil.getInstance().getFilterCriteria(new Long(Long.parseLong(filterID)), query);
                    }catch (Exception ex)
                    {
                    }
                    // The stored criteria for "all my changes" is dropped entirely. The rows are
                    // instead limited by the user-association criteria added further down.
                    if("sdp.change.listview.all.mychanges".equals(filterName)){
                        newCriteria=null;
                    }
                    else if("sdp.change.listview.myopenchanges".equals(filterName) || "sdp.change.listview.myclosedchanges".equals(filterName)){
                        // For the "my open" and "my closed" filters only the left operand is kept,
                        // so (a AND b) becomes a. The user restriction is added again below.
                        newCriteria = newCriteria.getLeftCriteria();
                    }else if("sdp.change.listview.myapprovedchange".equals(filterName) || "sdp.change.listview.myunapprovedchange".equals(filterName)){
                            // Relies on the stored criteria being nested three levels deep on the
                            // left. For example (((c1 AND x) AND c2) AND c3) becomes c1 AND c2 AND
                            // c3, dropping x. The user restriction is added again below for these
                            // filter names.
                            Criteria criteria_3 = newCriteria.getRightCriteria();
                            Criteria criteria_2 = newCriteria.getLeftCriteria().getRightCriteria();
                            Criteria criteria_1 = newCriteria.getLeftCriteria().getLeftCriteria().getLeftCriteria();
                            newCriteria = criteria_1.and(criteria_2).and(criteria_3);
                    }
                    if (changed != null && "true".equals(changed)) {
                         if(!"PR_CAT".equals(filterType)){
                            hdSDUtil.setUserPreference(AuthenticationUtil.getAccountID(), "CHANGE_VIEW", filterID);
                        }
                    }
                }else if("trashed_changes".equals(filterID)){//trashview
                    filterName="filter.trashed.changes";
                }else{
                    throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");
                }                
            }
            // With no criteria, a restricted user falls back to "all my changes".
            if (newCriteria == null && !AccessTheChange.getInstance().isCommonOperationsAllowed()){
                filterName = "sdp.change.listview.all.mychanges";
            }

            // The association restriction applies to restricted users and to every "my" filter.
            if(!AccessTheChange.getInstance().isCommonOperationsAllowed() || ("sdp.change.listview.all.mychanges".equals(filterName) || "sdp.change.listview.myopenchanges".equals(filterName) || "sdp.change.listview.myclosedchanges".equals(filterName))||("sdp.change.listview.myapprovedchange".equals(filterName)) || "sdp.change.listview.myunapprovedchange".equals(filterName)){
                toIncludeSharedChanges = false;
                Criteria roleCrit = CMQueryUtil.getInstance().getCritieriaForChangeIdsAssociatedWithUser(null, null, null, toIncludeSharedChanges);
                if (roleCrit != null) {
                    if (newCriteria != null) {
                        newCriteria = newCriteria.and(roleCrit);
                    } else {
                        newCriteria = roleCrit;
                    }
                }
            }
            // Category narrowing applies only to the open and closed filters under PR_CAT with a
            // CATEGORYID, which must parse as a long.
            if (("sdp.change.listview.openchanges".equals(filterName) || "sdp.change.listview.closedchanges".equals(filterName)) && "PR_CAT".equals(filterType) && viewCtx.getRequest().getParameter("CATEGORYID") != null) {
                newCriteria = newCriteria.and(new Criteria(Column.getColumn("ChangeDetails", "CATEGORYID"), new Long(viewCtx.getRequest().getParameter("CATEGORYID")), 0));
            }             
            Criteria trashedCri;            
            // Outside the trash view a DELETEDTIME-null criterion is always added. The trash view
            // uses comparator 1 and also selects DELETEDTIME. Either way newCriteria is non-null
            // after this branch.
            if (!"trashed_changes".equals(filterID)) {
                trashedCri = new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null, 0);
            }else{
                trashedCri = new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null, 1);
                query.addSelectColumn(Column.getColumn("ChangeDetails", "DELETEDTIME"));
            }
            newCriteria = newCriteria!=null?newCriteria.and(trashedCri):trashedCri;
        }

        // The request attribute wins, with saved state as fallback.
        if(forwardedFrom == null){
            forwardedFrom = (String) viewCtx.getStateParameter("forwardedFrom");
        } 
        
        if (forwardedFrom != null) {
            viewCtx.setStateParameter("forwardedFrom", forwardedFrom);
        }       
        
        logger.log(Level.INFO,"fetchandcacheselectquery():: forwarded from : {0}",forwardedFrom);
        logger.log(Level.FINE,"fetchandcacheselectquery():: The request type {0} the type {1}",new Object[]{requestType,type});
        
        if (viewCtx.getRequest().getParameter("CATEGORYID") != null) {
            viewCtx.setStateParameter("CATEGORYID", viewCtx.getRequest().getParameter("CATEGORYID"));
        }
        // A search replaces the filter criteria built above with the search criteria, keeping the
        // deleted-item and role restrictions. The same descriptive table is joined five times, so
        // each join needs its own alias.
        if(forwardedFrom!=null && "Search".equals(selectedType)){
            query.addJoin(new Join("ChangeDefaultFields","ChangeDescriptiveField",new String[]{"ROLLOUTPLAN"},new String[]{"ID"},"ChangeDefaultFields","chgdesc_rollout",1));
            query.addJoin(new Join("ChangeDefaultFields","ChangeDescriptiveField",new String[]{"BACKOUTPLAN"},new String[]{"ID"},"ChangeDefaultFields","chgdesc_backout",1));
            query.addJoin(new Join("ChangeDefaultFields","ChangeDescriptiveField",new String[]{"IMPACTDESC"},new String[]{"ID"},"ChangeDefaultFields","chgdesc_impact",1));
            query.addJoin(new Join("ChangeDefaultFields","ChangeDescriptiveField",new String[]{"CHECKLIST"},new String[]{"ID"},"ChangeDefaultFields","chgdesc_checklist",1));
            query.addJoin(new Join("ChangeDefaultFields","ChangeDescriptiveField",new String[]{"REVIEW"},new String[]{"ID"},"ChangeDefaultFields","chgdesc_review",1));
            newCriteria = ProblemAndChangeUtil.getInstance().getSearchCriteria("Change",forwardedFrom);
            Criteria searchTrashedCri = new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null, 0);
            newCriteria = newCriteria != null ? newCriteria.and(searchTrashedCri) : searchTrashedCri;
            if (!AccessTheChange.getInstance().isCommonOperationsAllowed()) {
                toIncludeSharedChanges = false;
                Criteria roleCrit = CMQueryUtil.getInstance().getCritieriaForChangeIdsAssociatedWithUser(null, null, null, toIncludeSharedChanges);
                if (roleCrit != null) {
                    newCriteria = newCriteria.and(roleCrit);
                }
            }
        }

        if (existingCrit == null) {
            existingCrit = newCriteria;
        } else {
            existingCrit = existingCrit.and(newCriteria);
        }
        // Site and group restriction is added for every view, including searches.
        Criteria siteAndGroupCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2", null, toIncludeSharedChanges);
        if (existingCrit != null) {
            if (siteAndGroupCrit != null) {
                existingCrit = existingCrit.and(siteAndGroupCrit);
            }
        } else {
            existingCrit = siteAndGroupCrit;
        }
        Criteria chngCrit = null;
        if (requestType != null) {
            
            DataObject chgDO = null;
            String changeId=null;
            Row chgRow=null;
            if ("requestchange".equalsIgnoreCase(requestType) && "true".equalsIgnoreCase(hasCausedByChange)) {
               chgDO = ChangeWorkorderAssociationUtil.getInstance().getChangeDOforWOID(workorderId,"causedbychange");
               // With no mapping rows no link criterion is added.
               if(!chgDO.isEmpty()){
                chgRow = chgDO.getRow("IncidentCausedByChange");
                changeId = chgRow.get("CHANGEID").toString();
                // Either the mapping CHANGEID meets the criterion against the linked change, or
                // the mapping is absent. The second case keeps changes with no mapping row from
                // being lost to the join. Only the first mapping row is read.
                chngCrit = (new Criteria(new Column("IncidentCausedByChange", "CHANGEID"), (Object) changeId, 1)).or(new Criteria(new Column("IncidentCausedByChange", "CHANGEID"), (Object) null, 0)); 
               }
            }
            else if ("causedbychange".equalsIgnoreCase(requestType) && "true".equalsIgnoreCase(hasChange)) {
               chgDO =  ChangeWorkorderAssociationUtil.getInstance().getChangeDOforWOID(workorderId,"change");
                if (!chgDO.isEmpty()){
                    chgRow = chgDO.getRow("IncidentToChangeMapping");
                    changeId = chgRow.get("CHANGEID").toString();
                    chngCrit = (new Criteria(new Column("IncidentToChangeMapping", "CHANGEID"), (Object) changeId, 1)).or(new Criteria(new Column("IncidentToChangeMapping", "CHANGEID"), (Object) null, 0));
                }
            }
        }
        
        logger.log(Level.FINE,"fetchandcacheselectquery():: change req type: " + requestType + "  with Change Crit " + chngCrit);
        if (existingCrit != null) {
            if (chngCrit != null) {
                existingCrit = existingCrit.and(chngCrit);
            }
        } else {
            existingCrit = chngCrit;
        }
        query.setCriteria(existingCrit);
        logger.log(Level.FINE,"fetchandcacheselectquery():: The query.. {0}",new Object[]{query});


        return query;
    }
    
    /**
     * Any failure, including a missing project or no EditProject permission, is caught here. The
     * result is then a criterion on CHANGEID -1 rather than no restriction, so callers never see
     * the exception.
     */
    private Criteria excludeAssociatedProjects(Long projectID,String initiatedBy)throws Exception{
        
        Criteria assocCriteria = null;
        try{
                //to check if the permission to edit the Project is present
                ProjectUtil.getInstance().getProjectDetailsDO(projectID);
                if(!ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", projectID, null, null)){
                    logger.log(Level.INFO,"Unauthorized to edit Project {0}", projectID);
                    throw new Exception();
                }
                // Excluding the changes relates to other project
                assocCriteria = ProjectChangeAssociationUtil.getInstance().getChangeListViewCriteria(projectID, initiatedBy);
        } catch (Exception e) {
                assocCriteria = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(-1), 0);
        }
        return assocCriteria;
    }

    /**
     * Adds CHANGEID after the inherited sort columns when it is not already sorted on. Rows with
     * equal sort values then keep a fixed order. Matching is by column name only, so the DISTINCT
     * CHANGEID column also counts. Nothing is added if CHANGEID is not selected.
     */
    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception{
        super.setSortColumn(query, viewCtx);
        List sortCol = query.getSortColumns();
        boolean  chPresent = false;
        Column chCol = null;
        for(int i=0;i < sortCol.size();i++){
            SortColumn scolumn = (SortColumn)sortCol.get(i);
            if(scolumn.getColumnName().equals("CHANGEID")){
                chPresent = true;
                break;
            }
        }
        if(!chPresent){
            List sColumns = query.getSelectColumns();
            for(int j=0;j < sColumns.size();j++){
                Column col = (Column)sColumns.get(j);
                if(col.getColumnName().equals("CHANGEID")){
                    chCol = col;
                    break;
                }
            }
            if(chCol!=null){
                query.addSortColumn(new SortColumn(chCol,true));
            }
        }
        logger.log(Level.FINE,"setSortColumn():: query after sort column {0}", new Object[]{query});
    }    
    
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }
}
