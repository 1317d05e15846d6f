/*
 * Builds the list view for change-module settings tables: the request's forwardTo parameter picks
 * a table, fetchAndCacheSelectQuery frames a sorted query on it, and updateViewModel turns that
 * query into the table model the view renders. updateViewModel refuses to run while the change
 * module is disabled. It then stores an adjusted copy of the query under CHANGE_TEMP_QUERY before
 * it builds either an export model or view data, depending on the render type. For the
 * changeworkflow value, the query method also resolves the user's list filter type and saves it as
 * a preference.
 */
package com.calvodex.servicedesk.common.controller;

import com.adventnet.client.components.table.web.ExportTableModel;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.UserPersonalizationAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class NewCommonListController extends SDTableRetrieverAction
{
       private static Logger logger = Logger.getLogger(NewCommonListController.class.getName());
	
	   public void updateViewModel(ViewContext viewCtx) throws Exception
	   {
	    	initializeReferences();	
	    	// Any call made while the change module is off fails here, before a query is framed or
	    	// cached.
	    	if(!HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
		    {	
		    	throw new Exception("Restricted Access : Change Module is not enabled");
	        }
	    	DataObject tableViewDO = viewCtx.getModel().getViewConfiguration(); 
	    	HttpServletRequest request = viewCtx.getRequest();
		    HashMap criteriaMap = getCustomCriteria(tableViewDO,request);
		    logger.log(Level.FINE,"updateViewModel() criteriaMap: {0}",criteriaMap);
	        SelectQuery query = fetchAndCacheSelectQuery(viewCtx);
		    query = (SelectQuery)query.clone();
		    logger.log(Level.FINE,"updateViewModel() selectquery: {0}",query);
		    // The clone, not this modified query, is what the export model or view data below are
		    // built from; the modified query is only cached.
		    SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(query);
		    logger.log(Level.FINE,"updateViewModel() modified query: {0}",qry);
		    RelationalAPI.getInstance().getSelectSQL(qry);
		    ServiceDeskUtil.getInstance().getAccountId();
		    // The cached entry is keyed CHANGE_TEMP_QUERY and passed the request along with the
		    // modified query.
		    ServiceDeskUtil.getInstance().setToLocalCache("CHANGE_TEMP_QUERY",qry,request);
		    ViewData viewData = null;
		    TableViewModel viewModel = null;
		    // Render type 4 takes the view-data path and every other type builds an export table
		    // model; both are wrapped in a TableViewModel with the same criteria map.
		    if(viewCtx.getRenderType() != 4)
		    {
		    	ExportTableModel viewExportModel = getViewExportModel(query, viewCtx, criteriaMap);
		    	viewModel = new TableViewModel(viewExportModel, viewCtx);
		    }
		    else
		    {
		    	viewData = getViewData(query, viewCtx, criteriaMap);			
		    	viewModel = new TableViewModel(viewData.getModel(), viewCtx);
		    }
	    	request.getSession();
	    	logger.log(Level.FINE,"updateViewModel() viewdata: {0}",viewData);
	        // The model is initialised and given the request before it is set on the context, and
	        // setStateParameters receives this same initialised model.
	        viewModel.init();
	  	    viewModel.getTableTransformerContext().setRequest(viewCtx.getRequest());	  	
	    	viewCtx.setViewModel(viewModel);	
	    	setStateParameters(viewCtx, viewModel);
    	  	updateDCAIfNecessary(viewCtx);   	 
	   }
	   
	  public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
      {
		  String forwardTo = viewCtx.getRequest().getParameter("forwardTo");
		  String tableName = "";
		  // Each recognised forwardTo value maps to one table: changeclosurecode, reasonforchange,
		  // changeroles, changestage and risk; any other value, null included, leaves tableName at
		  // its initial value.
		  if(forwardTo != null && forwardTo.equals("changeclosurecode")) {
            tableName = "Change_ClosureCode";
        }
        if(forwardTo != null && forwardTo.equals("reasonforchange")) {
            tableName = "ReasonForChangeDetails";
        }
        if(forwardTo != null && forwardTo.equals("changeroles")) {
            tableName = "ChangeRoles";
        }
        if(forwardTo != null && forwardTo.equals("changestage")) {
            tableName = "Change_StageDefinition";
        }
		if(forwardTo != null && forwardTo.equals("risk")){
			tableName = "RiskDefinition";
		}
		logger.log(Level.FINE,"fetchandcacheselectquery():: The type1: {0}, tableName: {1}",new Object[]{forwardTo,tableName}); 
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		// Range(1,25) bounds the rows fetched, and every column of the chosen table is selected.
		sq.setRange(new Range(1,25));
		sq.addSelectColumn(Column.getColumn(tableName, "*"));
		// Roles and stages sort ascending by DISPLAYNAME; every other table, e.g. risk or closure
		// codes, sorts ascending by NAME, so that table must have a NAME column.
		if(forwardTo != null && (forwardTo.equals("changeroles") || forwardTo.equals("changestage"))){
			SortColumn displayNameSortColumn = new SortColumn(Column.getColumn(tableName,"DISPLAYNAME"),true);
			sq.addSortColumn(displayNameSortColumn);
		}else{
			SortColumn nameSortColumn = new SortColumn(Column.getColumn(tableName,"NAME"),true);
			sq.addSortColumn(nameSortColumn);	
		}
		
		logger.log(Level.FINE,"fetchandcacheselectquery():: select query: {0}",new Object[]{sq});
		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();	
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");
		getSelectQuery(customViewId,viewCtx);
        String ftype = "";
		// The filter type is resolved in order: the TYPE parameter, then the saved
		// ChangeWFListView preference, then viewall. At each step, null, the literal text null or
		// whitespace counts as missing; e.g. TYPE=null with no saved preference gives viewall.
		if(forwardTo != null && forwardTo.equals("changeworkflow") ) {
            
            ftype = viewCtx.getRequest().getParameter("TYPE");
            long uid = ServiceDeskUtil.getInstance().getAccountId();
            if(ftype == null || ftype.equals("null") || ftype.trim().equals("") ) {
                ftype = UserPersonalizationAPI.getUserPreference("ChangeWFListView",uid);
                if(ftype == null  || ftype.equals("null") || ftype.trim().equals("") )	{
                    ftype = "viewall";
                }
            }
            // The resolved type is written back each time, so a later request without TYPE reuses
            // it.
            UserPersonalizationAPI.setUserPreference("ChangeWFListView",uid, ftype);
        }
		logger.log(Level.FINE,"fetchandcacheselectquery():: ftype: {0}",new Object[]{ftype});
        logger.log(Level.FINER,"SelectQuery framed for Change Template : {0}",RelationalAPI.getInstance().getSelectSQL(sq));
        return sq;
	  }
	   
	   
	   public String getTitle(ViewContext vc)
	   {
		return SDDataManager.getInstance().getProductName();
	   }
}
