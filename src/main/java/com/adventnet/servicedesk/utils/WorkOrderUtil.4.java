package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil {
    
    private static DBUtilities dbUtils = null;
    
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    /**
     * Checks a criteria tree against the rows already loaded in the data object. A null criteria
     * matches everything. AND and OR nodes recurse, and leaves are decided by whether a matching
     * row exists.
     */
    public boolean matches(DataObject dataObject, Criteria criteria) throws Exception {
        if ( criteria == null ) {
            return true;
        }
        Criteria lc = criteria.getLeftCriteria();
        Criteria rc = criteria.getRightCriteria();
        if ( lc != null || rc != null ) {
            String oper = criteria.getOperator();
            // Any operator other than exactly " AND ", spaces included, is evaluated as OR.
            if ( oper.equals(" AND ") ) {
                if (lc != null && rc != null  && lc.getColumn() != null && rc.getColumn() != null ) {
                    String lcColumnName = lc.getColumn().getColumnName();
                    String rcColumnName = rc.getColumn().getColumnName();
                    // A recipient type and a recipient email are tested together on one row, in
                    // either order, so both must hold for the same recipient and not be met by two
                    // different rows.
                    if ( (lcColumnName.equals("TO_CC_BCC") && rcColumnName.equals("RECIPIENT_EMAIL")) || (lcColumnName.equals("RECIPIENT_EMAIL") && rcColumnName.equals("TO_CC_BCC")) ){
                        boolean negate = false;
                        // In MSP or SCP mode a comparator 3 on the email side is flipped and the
                        // row-presence result inverted below, so the pair matches only when no row
                        // satisfies the flipped condition. Only one side is ever flipped.
                        if(ServiceDeskUtil.isMSPOrSCP()){
                            if(lcColumnName.equals("RECIPIENT_EMAIL") && (lc.getComparator() == 3)){
                                lc = lc.negate();
                                negate = true;
                            }
                            else if(rcColumnName.equals("RECIPIENT_EMAIL") && (rc.getComparator() == 3)){
                                rc = rc.negate();
                                negate = true;
                            }
                        }

                        Criteria joinedCrit = lc.and(rc);
                        // The joined pair is looked up in the left side's table alias, so both
                        // sides are taken to live in the same table.
                        String tableName = lc.getColumn().getTableAlias();
                        if(ServiceDeskUtil.isMSPOrSCP() && negate){
                            return !isTableRowPresentForCriteria(dataObject,joinedCrit,tableName);
                        }
                        return isTableRowPresentForCriteria(dataObject,joinedCrit,tableName);
                    }
                    return matches(dataObject, lc) && matches(dataObject, rc);
                }
                return matches(dataObject, lc) && matches(dataObject, rc);
            } else {
                return matches(dataObject, lc) || matches(dataObject, rc);
            }
        }
        //Empty queue and department values are decided by the presence of the row (or the "None" department) rather than by a value match
        String tableName = criteria.getColumn().getTableAlias();
        try {
            if((criteria.getColumn().getTableAlias().equals("WorkOrder_Queue") && criteria.getColumn().getColumnName().equals("QUEUEID")) || (criteria.getColumn().getTableAlias().equals("WorkOrder") && criteria.getColumn().getColumnName().equals("REQUESTERID"))){
                Object value = criteria.getValue();
                if (value != null && value instanceof DerivedColumn) {
                    //the criteria value is a sub query; match against the sub query's own criteria
                    DerivedColumn queueDefDerivedCol = (DerivedColumn) value;
                    SelectQueryImpl subQuery = (SelectQueryImpl) queueDefDerivedCol.getSubQuery();
                    if (subQuery != null) {
                        // The outer criteria is replaced by the subquery's. A compound subquery
                        // criteria is evaluated in full by recursion, and a simple one falls
                        // through to the row check against its own table.
                        criteria = subQuery.getCriteria();
                        if (criteria == null) {
                            return true;
                        }
                        Criteria lcSubQuery = criteria.getLeftCriteria();
                        Criteria rcSubQuery = criteria.getRightCriteria();
                        if (lcSubQuery != null || rcSubQuery != null) {
                            return matches(dataObject, criteria);
                        }
                        tableName = criteria.getColumn().getTableAlias();
                        // With no value, comparator 0 means the queue table must be absent from
                        // the data object and comparator 1 means it must be present. Other
                        // comparators fall through to the row check.
                        if (criteria.getValue() == null && (criteria.getColumn().getColumnName().equals("QUEUEID") || criteria.getColumn().getColumnName().equals("QUEUENAME"))) {
                            if (criteria.getComparator() == 0) {
                                return !dataObject.containsTable(criteria.getColumn().getTableAlias());
                            }
                            if (criteria.getComparator() == 1) {
                                return dataObject.containsTable(criteria.getColumn().getTableAlias());
                            }
                        }
                    }
                } else if(criteria.getValue() == null && criteria.getColumn().getTableAlias().equals("WorkOrder_Queue") && criteria.getColumn().getColumnName().equals("QUEUEID")){
                    if(criteria.getComparator() == 0){
                        return !dataObject.containsTable(criteria.getColumn().getTableAlias());
                    }
                    if(criteria.getComparator() == 1){
                        return dataObject.containsTable(criteria.getColumn().getTableAlias());
                    }
                }
            }
            else if(criteria.getColumn().getTableAlias().equals("DepartmentDefinition") && criteria.getColumn().getColumnName().equals("DEPTNAME") && criteria.getValue() == null) {
                Row deptRow = dataObject.getRow("DepartmentDefinition");
                String deptName = (String)deptRow.get("DEPTNAME");
                // With no value, comparator 0 matches only a department named "None", ignoring
                // case. Comparator 1 matches any other name, including a null name.
                if(criteria.getComparator() == 0) {
                    return "None".equalsIgnoreCase(deptName);
                }
                if(criteria.getComparator() == 1) {
                    return !"None".equalsIgnoreCase(deptName);
                }
			}
            return isTableRowPresentForCriteria(dataObject,criteria, tableName);

        }
        catch (DataAccessException ignore) {
            if ( criteria.getValue() != null ) {
                criteria = new Criteria(criteria.toString(), false);
            }

            return isTableRowPresentForCriteria(dataObject,criteria, tableName);
        }
    }
    /**
     * Builds one query that loads SLA definitions with their escalations, select queries,
     * escalation targets and OLA rows for one site. Every joined table is selected in full so the
     * DataObject carries complete rows.
     */
    protected SelectQueryImpl createSLASelectQuery(Long siteID) {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition"));

        Join join1 = null;
        String[] joinCol11 = {"SLAID"};
        String[] joinCol12 = {"SLAID"};
        join1 = new Join("SLADefinition", "SLAEscalation",
            joinCol11, joinCol12, 2);
        sqi.addJoin(join1);

        Join join4 = null;
        String[] joinCol41 = {"SLAID"};
        String[] joinCol42 = {"SLAID"};
        join4 = new Join("SLADefinition", "SLA_SelectQuery",
            joinCol41, joinCol42, 2);
        sqi.addJoin(join4);

        Join join5 = null;
        String[] joinCol51 = {"ESCALATETOID"};
        String[] joinCol52 = {"ESCALATETOID"};
        join5 = new Join("SLAEscalation", "EscalateToMediator",
            joinCol51, joinCol52, 2);
        sqi.addJoin(join5);

        Join join6 = null;
        String[] joinCol61 = {"ESCALATETOID"};
        String[] joinCol62 = {"ESCALATETOID"};
        join6 = new Join("EscalateToMediator", "EscalateToN",
            joinCol61, joinCol62, 1);
        sqi.addJoin(join6);
        
        Join olaJoin = null;
        // The OLA join reuses the SLAID column arrays for both sides.
        olaJoin = new Join("SLADefinition", "OLADefinition", joinCol11, joinCol11, 1);
        sqi.addJoin(olaJoin);

        sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
        sqi.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
        sqi.addSelectColumn(Column.getColumn("SLA_SelectQuery", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
        sqi.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        sqi.addSelectColumn(Column.getColumn("OLADefinition", "*"));

        // A null siteID is passed into the equality criteria as it is.
        sqi.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SITEID"), siteID, 0));
        
        logger.log(Level.FINE,"createSLASelectQuery >>> sql is {0}",sqi);

        return sqi;
    }

    /**
     * This method is used to return complete SLA details.
     *
     * @param siteID <code>Long</code> contains site ID.
     * @param woDo <code> DataObject</code> contains dataObject (not used)
     * @return <code> DataObject</code> contains SLA dataObject
     * @throws Exception <code>Exception</code> contains exception
     */
    public DataObject getSLADO(Long siteID, DataObject woDo) throws Exception {
        return getSLADO(siteID);
    }
    /**
     * Results are cached per resolved site, with the key "DEFAULT_SITE" when no site resolves. A
     * null result is not cached, so the query runs again on the next call.
     */
    public DataObject getSLADO(Long siteID) throws Exception {
        Long  slaSiteID = null;
        if(siteID != null){
            slaSiteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID, 6);
        }
        String dynaKey = (slaSiteID == null) ? "DEFAULT_SITE" : slaSiteID.toString();
        DataObject slaDO =  (DataObject) CacheUtil.getFromLRUCache("SLA_DO",dynaKey);

        if(slaDO==null){
            SelectQueryImpl sql = createSLASelectQuery(slaSiteID);
            // These and() calls extend the SITEID criteria set by createSLASelectQuery, so that
            // method must always set a criteria. Deleted SLAs and service SLAs are left out.
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISDELETED"), Boolean.FALSE, 0)));
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), Boolean.FALSE, 0)));
            // The DataObject keeps ORDERID order, so callers reading SLAs in sequence see them in
            // definition order.
            SortColumn sc = new SortColumn(Column.getColumn("SLADefinition", "ORDERID"), true);
            sql.addSortColumn(sc);
            slaDO = DataAccessUtil.getInstance().get(sql);
            if(slaDO!=null){
                // The cache entry is stored together with these table names. SiteConfigSettings is
                // listed even though the query does not read it.
                List tableNames = new ArrayList(6);
                tableNames.add("SLADefinition");
                tableNames.add("SLAEscalation");
                tableNames.add("SLA_SelectQuery");
                tableNames.add("EscalateToMediator");
                tableNames.add("EscalateToN");
                tableNames.add("SiteConfigSettings");
                tableNames.add("OLADefinition");
                CacheUtil.addToLRUCache("SLA_DO",dynaKey,slaDO,tableNames);
            }
        }

        logger.log(Level.FINE,"SLA data for site {0} : {1}",new Object[]{siteID,slaDO});
        return slaDO;
    }
    
    /**
     * Times are formatted for the current user.
     */
    public String resolveColumnValue(SDResourceBundle bundle,String columnName, Object value, HttpServletRequest request) throws Exception {
        return resolveColumnValue(bundle,columnName,value,request,null);
    }
    
    /**
     * Turns a stored column value into display text. A null column name or value gives the
     * localized "none" text. Branches that cast value to String require a String value. The rest
     * use toString(). The first matching branch wins.
     */
    public String resolveColumnValue(SDResourceBundle bundle,String columnName, Object value, HttpServletRequest request, Long userID) throws Exception {
        if (columnName == null || value == null) {
            return bundle.getString("sdp.admin.requesterDef.none");
        }

        String resultStr = "";
        if (columnName.equals("OWNERID") || columnName.equals("TECHNICIANID")) {
            resultStr = SDUtil.getUserName(new Long (value.toString()), null);
        }
        else if (columnName.equals("CATEGORYID") || columnName.equals("AI_CATEGORYID") || columnName.contains("ZIA_CATEGORY")) {
            resultStr = SDUtil.getCategoryName(new Long((String) value), null);
        }
        else if (columnName.equals("SUBCATEGORYID")) {
            resultStr = SDUtil.getSubCategoryName(new Long((String) value), null);
        }
        else if (columnName.equals("ITEMID")) {
            resultStr = SDUtil.getItemName(new Long((String) value), null);
        }
        else if (columnName.equals("LEVELID")) {
            resultStr = SDUtil.getLevelName(new Long((String) value), null);
        }
        else if (columnName.equals("STATUSID")) {
            resultStr = SDUtil.getStatusName(new Long((String) value), null);
        }
        else if (columnName.equals("PRIORITYID")) {
            resultStr = SDUtil.getPriorityName(new Long((String) value), null);
        }
        else if (columnName.equals("WORKSTATIONID")) {
            Criteria c1 = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), value, 0);
            resultStr = (String) dbUtils.getResultObject("SystemInfo", c1, "WORKSTATIONNAME");
        }
        else if ("CIID".equals(columnName)) {
            resultStr = WorkOrderToCIUtil.getInstance().getNamesForCIIDs(value.toString());
        }
        else if ("ASSETID".equals(columnName)) {
            resultStr = WorkOrderToAssetUtil.getInstance().getNamesForASSETIDs(value.toString());
        }
        else if ("SPACEID".equals(columnName)) {
            resultStr = SpaceUtil.getNamesForSpaceIDs(value.toString());
        }
        else if (columnName.equals("MODEID")) {
            resultStr = SDUtil.getModeName(new Long((String) value), null);
        }
        else if (columnName.equals("DUEBYTIME") || columnName.equals("FR_DUETIME") || columnName.equals("OPERATIONTIME") || columnName.equals("ASSIGNEDTIME")) {
            // The string "-1" stands for an unset time and is shown as "none". Otherwise the time
            // is formatted for the given user, or for the current user when userID is null.
            if ("-1".equals(value)) {
                resultStr = bundle.getString("sdp.admin.requesterDef.none");
            }
            else if (userID == null) {
                resultStr = SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), new Long((String) value), bundle.getString("sdp.common.na"));
            }
            else {
                resultStr = SDUtil.getTimeAsString(userID, new Long((String) value), bundle.getString("sdp.common.na"));
            }
        }
        else if (columnName.equals("CREATEDTIME") || columnName.equals("STARTTIME") || columnName.equals("COMPLETEDTIME") || columnName.equals("RESOLVEDTIME") || columnName.equals("LAST_TECH_UPDATE") || columnName.startsWith("UDF_DATE") || columnName.startsWith("GUDF_DATE") || "RESPONDEDTIME".equalsIgnoreCase(columnName) || "OLA_DUETIME".equalsIgnoreCase(columnName)) {
            if ("-1".equals(value)) {
                resultStr = bundle.getString("sdp.admin.requesterDef.none");
            }
            else if (userID == null) {
                resultStr = SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), new Long((String) value), bundle.getString("sdp.common.na"));
            }
            else {
                resultStr = SDUtil.getTimeAsString(userID, new Long((String) value), bundle.getString("sdp.common.na"));
            }
        }
        else if (columnName.equals("OPERATIONOWNERID")) {
            resultStr = SDUtil.getUserName(new Long (value.toString()), null);
        }
        else if (columnName.equals("QUEUEID")) {
            resultStr = SDUtil.getInstance().getGroupName(new Long((String) value), null);
        }
        else if (columnName.equals("GROUPID")) {
            resultStr = SDUtil.getInstance().getGroupName(new Long((String) value), null);
        }
        else if (columnName.equals("TEMPLATEID") || columnName.contains("ZIA_TEMPLATE")) {
            // Any column whose name contains ZIA_TEMPLATE is resolved as a template id.
            resultStr = WOTemplateUtil.getInstance().getTemplateName(new Long (value.toString()));
        }else if (columnName.equals("REQUESTTYPEID")) {
			try {
				EntityBeanObject ebo = (EntityBeanObject)APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("request_type"), Long.valueOf(value.toString()));
	        		resultStr = ebo != null && ebo.has("name") ? ebo.get("name").toString() : null;
			} catch (SDPAPIException e) {
				// Error code 4001 leaves the result null. Any other API error is logged and leaves
				// the initial empty string.
				if (e.getErrorCode() == 4001) {
					resultStr = null;
				} else {
					logger.log(Level.SEVERE, "Exception occurred while fetching information of {0} history", "request_type");
					e.printStackTrace();
				}
			}
    	}else if (columnName.equals("URGENCYID")) {
			try {
				EntityBeanObject ebo = (EntityBeanObject)APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("urgency"), Long.valueOf(value.toString()));
	        		resultStr = ebo != null && ebo.has("name") ? ebo.get("name").toString() : null;
			} catch (SDPAPIException e) {
				if (e.getErrorCode() == 4001) {
					resultStr = null;
				} else {
					logger.log(Level.SEVERE, "Exception occurred while fetching information of {0} history", "urgency");
					e.printStackTrace();
				}
			}
    	}else if (columnName.equals("IMPACTID")) {
			try {
				EntityBeanObject ebo = (EntityBeanObject)APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("impact"), Long.valueOf(value.toString()));
	        		resultStr = ebo != null && ebo.has("name") ? ebo.get("name").toString() : null;
			} catch (SDPAPIException exception) {
				if (exception.getErrorCode() == 4001) {
					resultStr = null;
				} else {
					logger.log(Level.SEVERE, "Exception occurred while fetching information of {0} history", "impact");
					exception.printStackTrace();
				}
			}
    	}
		else if (columnName.equals("SITEID")) {
            resultStr = SDUtil.getSiteName(new Long (value.toString()), null);
        }
        else if (columnName.equals("REQUESTERID") || columnName.equals("OBOID") || columnName.equals("EDITORID")) {
            resultStr = SDUtil.getUserName(new Long (value.toString()), null);
        }
        else if (columnName.equals("DEPTID")) {
            resultStr = HdServiceDeskUtil.getInstance().getDeptName(new Long (value.toString()));
        }
        else if (columnName.equals("SLAID")) {
			try {
				EntityBeanObject ebo = (EntityBeanObject)APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("sla"), Long.valueOf(value.toString()));
	        		resultStr = ebo != null && ebo.has("name") ? ebo.get("name").toString() : null;
			} catch (SDPAPIException e) {
				if (e.getErrorCode() == 4001) {
					resultStr = null;
				} else {
					logger.log(Level.SEVERE, "Exception occurred while fetching information of {0} history", "sla");
					e.printStackTrace();
				}
			}
        }
        else if (columnName.equals("TIMESPENTONREQ")) {
            if (value != null) {
                resultStr = WorkOrderUtil.getDisplayTime(new Long(value.toString()));
            }
        }
        else if (columnName.equals("CLOSURECODEID")) {
            if (value != null){
				try {
					EntityBeanObject ebo = (EntityBeanObject)APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("request_closure_code"), Long.valueOf(value.toString()));
	        		resultStr = ebo != null && ebo.has("name") ? ebo.get("name").toString() : null;
				} catch (SDPAPIException e) {
					if (e.getErrorCode() == 4001) {
						resultStr = null;
					} else {
						logger.log(Level.SEVERE, "Exception occurred while fetching information of request closure code history",e);
					}
				}

            } else {
                resultStr = bundle.getString("sdp.admin.requesterDef.none");
            }
        }
        else if (columnName.equals("SERVICEID")) {
            // A service id missing from the definition table leaves the result null.
            Hashtable hash = SDUtil.serviceDefinition((Long) null, true);
            if (value != null) {
                // The value must be a String holding a numeric id, or the Long conversion fails.
                resultStr = (String) hash.get(new Long((String) value));
            }
        }
        else if(columnName.equals("APPR_STATUSID")){
            resultStr = MultiLevelApprovalUtil.getApprStatusName(Long.valueOf((String)value), bundle.getString("sdp.admin.requesterDef.none"));
        }
        else if(columnName.equals("OLA_STATUS")){
            DataObject olaStatusDO = HdServiceDeskUtil.getInstance().getOLAStatusDO();
            if (value != null){
                Criteria olaCriteria = new Criteria(Column.getColumn("OLAStatusDefinition", "STATUS_ID"),value,0);
                // The stored display name is a resource bundle key, so it is localized before it
                // is shown.
                String olaStatusName = (String) olaStatusDO.getValue("OLAStatusDefinition","DISPLAY_NAME",olaCriteria);
                if(olaStatusName != null){
                    resultStr = bundle.getString(olaStatusName);
                } else{
                    resultStr = bundle.getString("sdp.admin.requesterDef.none");
                }
            } else {
                resultStr = bundle.getString("sdp.admin.requesterDef.none");
            }
        }else if(columnName.equals("TOTAL_COST") || columnName.equals("SERVICE_COST")){
            Double cost;
            if(value == null)
            	cost = 0.0;
            else
                cost = Double.parseDouble(value.toString());
            String currencySymbol =  new CurrencyUtil().getBaseCurrencySymbol();
            // The base currency symbol is followed by a space and the cost formatted per the
            // global configuration. For example, with symbol "$" and value "12.5", the result is
            // "$ " followed by 12.5 in that format.
            resultStr = currencySymbol +" "+ CommonUtil.getDoubleAsStringBasedOnGlobalConfig(cost);
        }
        else {
            // Columns with no lookup are shown as their raw value.
            resultStr = value.toString();
        }

        return resultStr;
    }

}
