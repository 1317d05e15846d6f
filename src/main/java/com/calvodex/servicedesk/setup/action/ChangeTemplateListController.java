/*
 * Lists change templates for a table view. fetchAndCacheSelectQuery builds a query over
 * ChangeTemplate joined with its creator, change managers and workflow, filtered by a general,
 * emergency or all choice that is remembered per user. updateViewModel runs only when the change
 * module is licensed. It works on a clone of that query, stores the database-modified copy in the
 * request's local cache under CHANGE_TEMP_QUERY, and wraps the fetched rows in a TableViewModel
 * set on the view context. getTitle supplies the product name as the view's title.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.components.table.web.ExportTableModel;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.UserPersonalizationAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ChangeTemplateListController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(ChangeTemplateListController.class.getName());
    /**
     * This default constructor need not be explicitly defined. Just added here for clarity.
     */
    public ChangeTemplateListController() {
    }

    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        // Fails the whole view with an exception when the change module is not licensed, before
        // any query is built or run.
        if(!(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))){
            throw new Exception("License Error : Change module is not enabled");
        }
        initializeReferences();
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        HttpServletRequest request=viewCtx.getRequest();
        HashMap criteriaMap = getCustomCriteria(tableViewDO,request);
        SelectQuery query=fetchAndCacheSelectQuery(viewCtx);
        // The clone, not the built instance, goes to the query modifier and to the data fetch
        // below.
        query=(SelectQuery) query.clone();
        SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(query);
        logger.log(Level.FINE, "Query in List Controller: {0}" , RelationalAPI.getInstance().getSelectSQL(qry));

        String sql = RelationalAPI.getInstance().getSelectSQL(qry);
        Long ownerID = ServiceDeskUtil.getInstance().getAccountId();
        // The modified query is kept in the request's local cache under CHANGE_TEMP_QUERY, where
        // code using the same key can read it back.
        ServiceDeskUtil.getInstance().setToLocalCache("CHANGE_TEMP_QUERY", qry, request);

        ViewData viewData = null;
        TableViewModel viewModel = null;
        // render type 4 takes the full view data instead of the export model
        if (viewCtx.getRenderType() != 4 ){
            // Other render types get their rows through the export model, with the custom criteria
            // map applied.
            ExportTableModel viewExportModel=getViewExportModel(query,viewCtx,criteriaMap);
            viewModel=new TableViewModel(viewExportModel, viewCtx);            
        } else {
            viewData=getViewData(query,viewCtx,criteriaMap);
            viewModel=new TableViewModel(viewData.getModel(), viewCtx);
        }

        viewModel.init();
        viewModel.getTableTransformerContext().setRequest(viewCtx.getRequest());
        viewCtx.setViewModel(viewModel);

        // State parameters are taken from the finished model, so this runs only after the model is
        // initialized and set on the context.
        this.setStateParameters(viewCtx,viewModel);
        updateDCAIfNecessary(viewCtx);
    }

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
       // Every selected column comes from ChangeTemplate or from a table reached by the four joins
       // below, all of join type 1.
       SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ChangeTemplate"));
        Join userJoin = new Join("ChangeTemplate","AaaUser",new String[] {"CREATEDBY"},new String[] {"USER_ID"}, 1);
        selectQuery.addJoin(userJoin);

       
        Join changeManagerJoin = new Join("ChangeTemplate","ChangeTplt_ChangeManager",new String[] {"TEMPLATEID"},new String[] {"TEMPLATEID"}, 1);
        selectQuery.addJoin(changeManagerJoin);
        
        Join workflowJoin = new Join("ChangeTemplate","Workflow",new String[] {"WFID"},new String[] {"WORKFLOWID"}, 1);
        selectQuery.addJoin(workflowJoin);

        // AaaUser is joined a second time under the alias AaaUser1, this time through the change
        // manager ID, so the manager's FIRST_NAME (as CHANGEMANAGER) stays apart from the
        // creator's FIRST_NAME (as CREATEDBY).
        Join tempJoin = new Join("ChangeTplt_ChangeManager","AaaUser",new String[] {"CHANGEMANAGERID"},new String[] {"USER_ID"},"ChangeTplt_ChangeManager", "AaaUser1",  1);
        selectQuery.addJoin(tempJoin);

        // By default only rows 1 to 25 are fetched.
        selectQuery.setRange(new Range(1, 25));  // Setting the range

        selectQuery.addSelectColumn(Column.getColumn("ChangeTemplate", "TEMPLATEID"));
        selectQuery.addSelectColumn(Column.getColumn("ChangeTemplate", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ChangeTemplate", "COMMENTS"));
        selectQuery.addSelectColumn(Column.getColumn("ChangeTemplate", "CREATEDBY", "chtmpcreatedby"));
        selectQuery.addSelectColumn(Column.getColumn("ChangeTemplate", "ISDELETED"));
        selectQuery.addSelectColumn(Column.getColumn("ChangeTemplate", "ISDEFAULT"));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "CREATEDBY") );
        selectQuery.addSelectColumn(Column.getColumn("ChangeTplt_ChangeManager", "CHANGEMANAGERID"));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser1", "FIRST_NAME", "CHANGEMANAGER") );
        selectQuery.addSelectColumn(Column.getColumn("Workflow", "WORKFLOWID"));
        selectQuery.addSelectColumn(Column.getColumn("Workflow", "WORKFLOWNAME", "WORKFLOW"));

        // Templates are ordered by their NAME column.
        SortColumn sortColumn = new SortColumn(Column.getColumn("ChangeTemplate", "NAME"),  true);
        selectQuery.addSortColumn(sortColumn);
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");        
        getSelectQuery(customViewId,viewCtx);

        // The filter comes from the TYPE request parameter; if it is blank, from the user's saved
        // ChangeTempListView preference; if that is blank too, it is viewall. For example, a
        // request with no TYPE and a saved viewemergency gives the emergency filter.
        String type=viewCtx.getRequest().getParameter("TYPE");
        long userId=ServiceDeskUtil.getInstance().getAccountId();
        if(type == null || type.trim().equals("")){
            type = UserPersonalizationAPI.getUserPreference("ChangeTempListView", userId);
            if(type==null || type.trim().equals(""))
                type="viewall";
        }
        // The chosen type is saved on every call, so the next request without TYPE reuses it.
        UserPersonalizationAPI.setUserPreference("ChangeTempListView", userId, type);
        
        Criteria criteria=null;
        if(type!=null && type.equals("viewgeneral")){
            criteria= new Criteria(Column.getColumn("ChangeTemplate","ISEMERGENCY") ,Boolean.FALSE,0);            
        }else if(type!=null && type.equals("viewemergency")){
            criteria= new Criteria(Column.getColumn("ChangeTemplate","ISEMERGENCY") ,Boolean.TRUE,0);            
        }  
        // Any type other than viewgeneral or viewemergency, viewall included, leaves the criteria
        // null, so all templates are listed.
        selectQuery.setCriteria(criteria);
       
        logger.log(Level.INFO, "Select query framed for Change Template: {0}", RelationalAPI.getInstance().getSelectSQL(selectQuery));
        return selectQuery;
}
    /**
     * Returns the product name as the title for this view.
     *
     * @param vc The ViewContext object for the present view/request context.
     * @return The product name.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }
}
