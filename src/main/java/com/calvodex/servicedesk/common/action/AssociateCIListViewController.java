/*
 * Builds the list-view query of configuration items offered for association with a new request,
 * and narrows it by the list's search text. fetchAndCacheSelectQuery picks a base query from the
 * category: a user's assets, a department's assets, or assets of a CI type and its child types. It
 * saves category, user, type and site in the view-context state so later pages reuse them, then
 * adds site and account criteria, joins the owner, department, product and site tables, and
 * chooses the display columns. It then calls setCriteria, which ANDs the
 * SEARCH_COLUMN/SEARCH_VALUE filters onto that query.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.utils.HdCMDBUtil;

import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Class that controls the List View for Associate CI's under new request.
 */
public class AssociateCIListViewController extends SDTableRetrieverAction {
	private static Logger logger = Logger.getLogger(AssociateCIListViewController.class.getName());

	/**
	 * Method that sets search criteria for All/User's assets when search has been initiated from List view.
	 *
	 * @param query
	 * @param viewCtx
	 */
	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		// SEARCH_COLUMN and SEARCH_VALUE are parallel comma-separated lists, and the nth value
		// filters the nth column.
		String searchColumns = (String) viewCtx.getStateParameter("SEARCH_COLUMN");
		String searchValues = (String) viewCtx.getStateParameter("SEARCH_VALUE");
		try {
				if(searchValues!=null){
				// If escaping throws, the exception is only logged and the unescaped text is used;
				// whichever form results is what gets written back to state at the end.
				searchValues = ReportUtil.getInstance().escapeSpecialCharacters(searchValues);
				}
		}catch(Exception ex){
				logger.log(Level.INFO,"Exception in setting criteria while searching:::"+ex);
		}

		Criteria criteria = query.getCriteria();
		if (searchColumns != null) {
			// Example: for SEARCH_COLUMN "AssetName,Site" and SEARCH_VALUE "pc", the outer loop
			// runs twice with only one value, so the second column is searched with an empty
			// value.
			String[] columnNames = searchColumns.split(",");
			String[] columnValues = searchValues.split(",");
			int colSize = columnNames.length;
			int valSize = columnValues.length;
			for (int count = 0; count < colSize; count++) {
				// Each search column is matched against the query's select columns by alias, or by
				// column name when the alias is null, and only the first match is used because of
				// the break below.
				List selectColumns = query.getSelectColumns();
				int size = selectColumns.size();
				for (int i = 0; i < size; i++) {
					Column column = (Column) selectColumns.get(i);
					int function = column.getFunction();
					// Columns with a function set are rebuilt as plain columns with the same table
					// alias, name, alias and type, so the filter applies to the raw column.
					if (function > 0) {
						int type = column.getType();
						column = new Column(column.getTableAlias(), column.getColumnName(), column.getColumnAlias());
						column.setType(type);
					}
					String columnAlias = column.getColumnAlias();
					String columnName = column.getColumnName();
					if (columnAlias == null) {
						columnAlias = columnName;
					}

					int compare = 0;
					int type = column.getType();
					String value = (count < valSize) ? columnValues[count] : "";
					// Text columns get a LIKE with * wrapped around the value, so "pc" matches any
					// value containing pc; other types keep compare at 0.
					if (type == Types.VARCHAR) {
						compare = QueryConstants.LIKE;
						value = "*" + value + "*";
					}
					if (columnAlias.equals(columnNames[count])) {
						if (value != null) {
							// Columns past the last supplied value are searched with an empty
							// value, and this also replaces the wildcarded text set above.
							if ((colSize != valSize) && (count > (valSize - 1))) {
								value = "";
							} else {
								// &#44; stands for a comma inside a value, since a literal comma
								// would have been split apart at the top; it is turned back into a
								// comma here.
								if (value.indexOf("&#44;") > -1) {
									value = value.replaceAll("&#44;", ",");
		
								}
							}
						}
						Criteria crit = new Criteria(column, value, compare, false);
						// A null element, or a value given as the word null, searches for a null
						// column instead.
						if (count < valSize && (columnValues[count] == null || columnValues[count].equals("null"))) {
							crit = new Criteria(column, null, QueryConstants.EQUAL, false);
						}
						// For the site column, -1 means CIs with no site, while 0 or null adds no
						// site filter at all for this column.
						if(columnAlias.equals("SITEID")){
							if(value.equals("-1")){
								crit = new Criteria(column, null, QueryConstants.EQUAL);
							}
							else if(value.equals("0") || value.equals("null")){
								continue;
							}
						}
						if (criteria != null) {
							criteria = criteria.and(crit);
						} else {
							criteria = crit;
						}
						break;
					}
				}
				// The criteria are set after each search column, so the query always holds the AND
				// of every filter matched so far.
				query.setCriteria(criteria);
			}
			// Writing the parameters back keeps the search, in escaped form, for the next page of
			// the list.
			viewCtx.updateStateParameter("SEARCH_COLUMN", searchColumns);
			viewCtx.updateStateParameter("SEARCH_VALUE", searchValues);
		}
	}

	/**
	 * Method that generates SQL query for ListView
	 *
	 * @param viewCtx
	 * @return SelectQuery
	 */
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		logger.log(Level.FINE, "inside fetchAndCacheSelectQuery");
		HttpServletRequest request = viewCtx.getRequest();
		// This is a string parameter determining the kind of request
		String category = (String) request.getAttribute("category");
		Long ciTypeId = null, userID=null, siteId = null;
		String ciType=null, user=null;
		SelectQuery sql=null;
		try {
			// A missing request attribute falls back to the category saved in state by an earlier
			// call, which is how paging requests keep it.
			if (category == null) {
				category = viewCtx.getStateParameter("category").toString();
			}
			//to retain the category while paginating
			if (category != null) {
				viewCtx.setStateParameter("category", category);
			}
			// User and department views need a user id from the request attribute or the saved
			// state; a missing or non-positive id is logged as severe and falls back to all
			// assets.
			if ("userasset".equals(category) || "deptasset".equals(category)) {
				userID = (Long) request.getAttribute("userID");
				user = (String) viewCtx.getStateParameter("userID");
				userID = getUserID(userID,user);
				logger.log(Level.FINE, "UserID : " + userID + " userName : "+ ServiceDeskUtil.getInstance().getUserName(userID));
				if (userID != null && userID >0) {
					viewCtx.setStateParameter("userID", userID.toString());
					if("userasset".equals(category)) {
						sql = getUserAssetCIsSQL(userID);
					} else if ("deptasset".equals(category)) {
						// The department view looks up the requester's department and lists the
						// assets owned by that department.
						Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userID);
						sql = getDepartmentAssetCIsSQL(deptID);
					}
				} else {
					logger.log(Level.SEVERE,"NO USERID PROVIDED " + userID +" Downgrading to AllAsset");
					sql = HdCMDBUtil.getInstance().getAllAssetCIsSQL();
				}
			} else if ("typewiseasset".equals(category)) {
				// The CI type ID
				ciTypeId = (Long) request.getAttribute("ciTypeID");
				
				// A type id from state that does not parse is ignored, and a null or zero id falls
				// back to all assets.
				if(ciTypeId ==null){
					ciType = (String) viewCtx.getStateParameter("ciTypeID");
					if(ciType!=null){
						try{
							ciTypeId = Long.parseLong(ciType);
						}catch(NumberFormatException nex){
						}
					}
					
				}
				if (ciTypeId != null && ciTypeId!=0) {
					sql = getAllAssetCIsByTypeSQL(ciTypeId);
					viewCtx.setStateParameter("ciTypeID", ciTypeId.toString());
				} else {
					sql = HdCMDBUtil.getInstance().getAllAssetCIsSQL();
				}
			} 
			else {
				// For any other category sql stays null, so no site filter, joins or search are
				// applied and null is returned.
				logger.log(Level.SEVERE,"category parameter [{0}] null or invalid",category);
			}
			if(sql != null){
				// The site id comes from the request attribute or else the saved state; an
				// unparsable state value leaves it null, and any id found is saved back.
				siteId = (Long) request.getAttribute("siteID");
				String contextSearch = (String)viewCtx.getStateParameter("siteID");
				
				if(siteId ==null && contextSearch != null){ //No I18N
					try{
						siteId = new Long(contextSearch.trim());
					}catch(NumberFormatException nex){
					}
					
				}
				if(siteId!=null){
					viewCtx.setStateParameter("siteID", siteId.toString()); //No I18N
				}
				Long loggedUser = HdServiceDeskUtil.getInstance().getUserId();
				String user_type = ServiceDeskUtil.getInstance().getUserType(loggedUser);
				logger.log(Level.FINE,"logged in User ID "+loggedUser +" UserName "+ServiceDeskUtil.getInstance().getUserName(loggedUser)+" UserType "+user_type); //No I18N
				
				Vector userSites_Tech = ServiceDeskUtil.getInstance().getUserSiteMappingCache(loggedUser);
				// A null entry in the user's site mapping marks a user not tied to a site, which
				// later lets CIs with no site be shown.
				boolean notAssociatedSite = userSites_Tech.contains(null);
				boolean isAccManager = ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", loggedUser);
				
				// In MSP or SCP mode, a requester browsing by type who lacks both the
				// View_All_Sites setting and the account manager role is held to their own site,
				// whatever site was asked for.
				if(ServiceDeskUtil.isMSPOrSCP() && "typewiseasset".equals(category) && !ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Requester_WOAssetView","View_All_Sites") && "Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))
				{
					siteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedUser);
				}		
				// Site and account filtering runs only for restricted access, SDAdmin, or
				// technicians with all-site access; other users get no site criteria here.
				if(HdServiceDeskUtil.getInstance().isRestrictedAccess() || HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(loggedUser)){
					Vector userSites = null; 
					// With an MSP license the visible sites are those of the session account, or
					// of the requester's own account for requesters; otherwise requesters see all
					// active sites and other users their own sites.
					if(ServiceDeskUtil.isMSPLicense()){
						Long accountId = Long.valueOf(request.getSession().getAttribute("WF_ACCOUNTID").toString());
						if("Requester".equalsIgnoreCase(user_type)){
							accountId=MSPFactory.getAccountUtil().getRequesterAccount(loggedUser);
						}
						userSites = new Vector(MSPFactory.getAccountUtil().getSitesForAccount(accountId,loggedUser).keySet());
					}else{
						userSites = HdServiceDeskUtil.getInstance().getSites(loggedUser);
						Map allSites = ServiceDeskUtil.getInstance().getAllActiveSites();
						if("Requester".equalsIgnoreCase(user_type)){
							userSites = new Vector(allSites.keySet());
						}
					}
					Criteria siteCriteria = null;
						// -2 stands for no site chosen, meaning all visible sites; 0 means CIs
						// without a site; any other value is one site.
						if(siteId== null){
							siteId=-2L;
						}
						if(userSites.size()>0){
							if(siteId.longValue() == -2L){
								// Example: with visible sites 3 and 5 and no site chosen, the
								// filter is CI.SITEID IN (3, 5).
								siteCriteria = new Criteria(Column.getColumn("CI","SITEID"),userSites.toArray(),QueryConstants.IN);
								if(ServiceDeskUtil.isMSPLicense()){
									Join mspAssetJoin = new Join("CI", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 2);
									sql.addJoin(mspAssetJoin);
									if(!"typewiseasset".equals(category)){
										if(request.getParameter("userID") != null){
											// When a user id was posted for a non-type view,
											// assets of the MSP organization's account are added
											// with OR.
											siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("AccountSiteMapping","ACCOUNTID"), MSPFactory.getAccountUtil().getMSPOrganization(), QueryConstants.EQUAL));
										}
									}
								}
							}
							// A chosen site is ANDed onto any visible-site filter, so for siteId 5
							// the filter becomes SITEID = 5.
							if(!siteId.equals(new Long(-2)) && !siteId.equals(new Long(0))){
								if(siteCriteria!=null){
									siteCriteria = siteCriteria.and(new Criteria(Column.getColumn("CI","SITEID"),siteId,QueryConstants.EQUAL));
								}else{
									siteCriteria = new Criteria(Column.getColumn("CI","SITEID"),siteId,QueryConstants.EQUAL);
								}
								if(ServiceDeskUtil.isMSPLicense() && request.getParameter("userID")!=null){
									if(user_type.equals("Requester") && !isAccManager){
										Join mspAssetJoin = new Join("CI", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 2);
										sql.addJoin(mspAssetJoin);
										if(!"typewiseasset".equals(category)){
											siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("AccountSiteMapping","ACCOUNTID"), MSPFactory.getAccountUtil().getMSPOrganization(), QueryConstants.EQUAL));
										}
									}
								}
							}else if( siteId.equals(new Long(0))){
								// Site 0 selects CIs whose site is null.
								if(siteCriteria!=null){
									siteCriteria = siteCriteria.and(new Criteria(Column.getColumn("CI","SITEID"),null,QueryConstants.EQUAL));
								}else{
									siteCriteria = new Criteria(Column.getColumn("CI","SITEID"),null,QueryConstants.EQUAL);
								}
							}
						}
						
					// CIs with no site are added with OR for all-site or no-site views when the
					// user lacks the Restrict site access role or has an unassociated site, and
					// always for SDAdmin.
					if( ((!HdServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") || notAssociatedSite) && (siteId.equals(new Long(-2)) || siteId.equals(new Long(0))))
					|| (HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && siteId.equals(new Long(-2)))
					|| (HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && siteId.equals(new Long(0)) ) )
					{
						if(siteCriteria!=null){
							siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("CI","SITEID"),null,QueryConstants.EQUAL));
						}else{
							siteCriteria = new Criteria(Column.getColumn("CI","SITEID"),null,QueryConstants.EQUAL);
						}
					}
					logger.log(Level.FINE,"siteCriteria "+siteCriteria);
					Criteria cr = sql.getCriteria();
					logger.log(Level.FINE,"existing criteria "+cr);
					// Only when no visible sites were found does the filter fall back to
					// ResourceLocation.SITEID; for -2 with no sites it stays null.
					if(siteCriteria == null){
						if(!siteId.equals(new Long(-2)) && !siteId.equals(new Long(0))){
							siteCriteria = new Criteria(Column.getColumn("ResourceLocation","SITEID"),siteId,QueryConstants.EQUAL);
						}
						else if( siteId.equals(new Long(0))){
							siteCriteria = new Criteria(Column.getColumn("ResourceLocation","SITEID"),null,QueryConstants.EQUAL);
						}
					}
					// For MSP type views by requesters who are not account managers, or when no
					// site was chosen, assets of the MSP organization owned by the user or the
					// user's department are added with OR; this criterion uses the AaaUser and
					// DepartmentDefinition tables joined further down.
					if(ServiceDeskUtil.isMSPLicense() && "typewiseasset".equals(category) && (user_type.equals("Requester") && !isAccManager || siteId.longValue() == -2L)){ //No I18N 
						userID = (Long) request.getAttribute("userID");
						user = (String) viewCtx.getStateParameter("userID");
						userID = getUserID(userID,user);
						Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userID);
						if (userID != null && userID >0) { 
							Criteria mspAccAssetCrit = new Criteria(Column.getColumn("AccountSiteMapping","ACCOUNTID"), MSPFactory.getAccountUtil().getMSPOrganization(), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AaaUser","USER_ID"),userID,QueryConstants.EQUAL).or(new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),deptID,QueryConstants.EQUAL)));
							siteCriteria = siteCriteria.or(mspAccAssetCrit);
						}
					}
					if(ServiceDeskUtil.isMSPLicense()){
							// The AccountSiteMapping join is added only if an earlier branch did
							// not add it, so the table appears once.
							if(!sql.getTableList().contains(Table.getTable("AccountSiteMapping"))){//No i18N
								sql.addJoin(new Join("CI","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},2));//No i18N					
							}
							Long accountId = Long.valueOf(request.getSession().getAttribute("WF_ACCOUNTID").toString());
							// Requesters are then limited with AND to their own account.
							if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
								accountId=MSPFactory.getAccountUtil().getRequesterAccount(HdServiceDeskUtil.getInstance().getUserId());
								siteCriteria = siteCriteria.and(new Criteria(Column.getColumn("AccountSiteMapping","ACCOUNTID"), accountId, QueryConstants.EQUAL));					 
							}
						// Technicians with no specific site, meaning a null or negative id, also
						// see assets shared with the account, added with OR.
						if("Technician".equals(ServiceDeskUtil.getInstance().getUserType()) && (siteId==null || siteId<0)){
						siteCriteria = siteCriteria.or(MSPFactory.getMSPDeskUtil().getShareAssetCriteria(accountId,"CI"));
						}
					}
					// The site criteria are ANDed onto the criteria of the base query.
					sql.setCriteria(cr.and(siteCriteria));
				}
				// Adding Join for Component_Definition
				Join compDefJoin = new Join("Resources", "ComponentDefinition", new String[] {
						"COMPONENTID" }, new String[] { "COMPONENTID" }, 1);
				sql.addJoin(compDefJoin);
				// ResourceOwner is joined only when the base query does not already hold it; the
				// user and department joins below hang off it.
				if(!sql.getTableList().contains(Table.getTable("ResourceOwner"))){
				// Adding Join for Resource_Owner
					Join ownerJoin = new Join("Resources", "ResourceOwner", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 1);
					sql.addJoin(ownerJoin);
				}
				
				// Adding Join for AAA_USER
				Join aaUserJoin = new Join("ResourceOwner", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, 1);
				sql.addJoin(aaUserJoin);

				// Adding join for Department
				Join joinDeptDef = new Join("ResourceOwner", "DepartmentDefinition", new String[] { "DEPTID" }, new String[] { "DEPTID" }, 1);
				sql.addJoin(joinDeptDef); 
				
				//Join for SITE 
				Join joinSite = new Join("CI", "SDOrganization", new String[] { "SITEID" }, new String[] { "ORG_ID" }, 1);
				// Site names come from SDOrganization, whose ORG_ID matches CI.SITEID.
				sql.addJoin(joinSite);
				
				// This is where its time to add select columns.
				sql.addSelectColumn(Column.getColumn("CI", "CIID")); 
				// Aliases such as AssetName, SerialNo and Site name the list-view columns, and
				// setCriteria matches search columns against them.
				sql.addSelectColumn(Column.getColumn("CI", "CINAME", "AssetName"));
				sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
				sql.addSelectColumn(Column.getColumn("Resources", "SERIALNO", "SerialNo"));
				sql.addSelectColumn(Column.getColumn("CIType", "TYPEID"));
				sql.addSelectColumn(Column.getColumn("CIType", "TYPENAME", "CIType"));
				sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
				sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME", "ProductName"));
				sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
				sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME", "Department"));
				sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
				sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "User"));
				sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
				sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "Site"));
				
				// Rows are ordered by CI name.
				sql.addSortColumn(new SortColumn(Column.getColumn("CI", "CINAME"), true));
				
				logger.log(Level.FINE, "Select query is :: "
								+ RelationalAPI.getInstance().getSelectSQL(sql));
			}
		}  catch (Exception ex) {
			// Failures are printed and rethrown to the caller unchanged.
			ex.printStackTrace();
			throw ex;
		}
		if (sql != null) {
			// The search filters are added last, on top of the category and site criteria, and
			// only when a query was built.
			setCriteria(sql, viewCtx);
		}
		return sql;
	} 

	/**
	 * Method that builds the SQL Query for Department's assets.
	 * 
	 * @param deptID
	 * @return SelectQuery 
	 * 
	 */
	private SelectQuery getDepartmentAssetCIsSQL(Long deptID) throws Exception{
		// Starts from the owned-asset query and ANDs ResourceOwner.DEPTID equal to deptID onto any
		// criteria it already has.
		SelectQuery sql = HdCMDBUtil.getInstance().getOwnedAssetCIsSQL();
		// Altering Criteria to lookup Department's Assets.
		Criteria criteria = sql.getCriteria();
		if (criteria == null) {
			criteria = new Criteria(Column.getColumn("ResourceOwner", "DEPTID"),
					deptID, QueryConstants.EQUAL);
		} else {
			criteria = criteria.and(new Criteria(Column.getColumn(
					"ResourceOwner", "DEPTID"), deptID, QueryConstants.EQUAL));
		}
		new Criteria(Column.getColumn("ResourceOwner", "DEPTID"),
				deptID, QueryConstants.EQUAL);
		
		// Re-setting the Criteria to Select Query
		sql.setCriteria(criteria);
		return sql;
	}
	/**
	 * Method that builds the SQL Query for User's assets.
	 * 
	 * @param userID
	 * @return SelectQuery 
	 */
	private SelectQuery getUserAssetCIsSQL(Long userID) throws Exception{
		// Starts from the owned-asset query and ANDs ResourceOwner.USERID equal to userID onto any
		// criteria it already has.
		SelectQuery sql = HdCMDBUtil.getInstance().getOwnedAssetCIsSQL();
		// Altering Criteria to lookup User's Assets.
		Criteria criteria = sql.getCriteria();
		if (criteria == null) {
			criteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"),userID, QueryConstants.EQUAL);
		} else {
			criteria = criteria.and(new Criteria(Column.getColumn("ResourceOwner", "USERID"),userID, QueryConstants.EQUAL));
		}
		// Re-setting the Criteria to Select Query 
		sql.setCriteria(criteria);
		return sql;
	}
	/**
	 * Method that builds the SQL Query for type wise assets.
	 * 
	 * @param ciType
	 * @return SelectQuery 
	 */
	private SelectQuery getAllAssetCIsByTypeSQL(Long ciType) throws Exception{
		SelectQuery sql = HdCMDBUtil.getInstance().getAllAssetCIsSQL();
		
		// The given type id is expanded through CMDBUtil.getChildCITypeIds, and the returned ids
		// are copied into an array for an IN filter on CIType.TYPEID, so choosing a type also
		// lists assets of its child types.
		Vector childTypesVec = CMDBUtil.getChildCITypeIds(ciType, new Vector());
		Long[] typeIDs = new Long[childTypesVec.size()];
		for(int i=0;i<childTypesVec.size();i++){
			typeIDs[i]=(Long) childTypesVec.get(i);
		}
		// Altering Criteria to filter assets based on Type-ID
		Criteria criteria = sql.getCriteria();
		if (criteria == null) {	
			criteria = new Criteria(Column.getColumn("CIType", "TYPEID"),typeIDs, QueryConstants.IN);
		} else {
			criteria = criteria.and(new Criteria(Column.getColumn("CIType","TYPEID"), typeIDs, QueryConstants.IN));
		}
		// Re-setting the Criteria to Select Query 
		sql.setCriteria(criteria);
		return sql;
	}

	/**
	 * The list title is the product name, whatever the view.
	 */
	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}

	/**
	 * Returns userID unchanged when given; otherwise it parses the trimmed string, so " 42 " gives
	 * 42, and a non-numeric string is logged and yields null.
	 */
	public Long getUserID(Long userID,String user){
		if(userID == null && user !=null){
			try{
				userID = Long.parseLong(user.trim());
			}catch(NumberFormatException nf){
			logger.log(Level.SEVERE,"NumberFormatException", nf);
			}
		}
		return userID;
	}

}
