/*
 * Builds work-order training data for category prediction and template prediction. getQuery
 * creates a select on parent work orders whose category or template is set and not deleted. In
 * update runs it adds a condition on WORKORDERID using the LASTRECORD that getLastRecord reads for
 * the module's enabled model. getWOList runs that query page by page and turns the rows into
 * AIWorkOrder entries with plain-text, truncated descriptions. In count mode it instead returns a
 * one-element list holding the count. getInstance may return a subclass registered under
 * AIWORKORDER_UTIL.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.servicedesk.utils.HtmlParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible to get training dataset for Zia actions(category and template prediction)
 *
 */
public class AIWorkOrderUtil {
    private static Logger logger = Logger.getLogger(com.calvodex.servicedesk.sdpai.utils.AIWorkOrderUtil.class.getName());
    private static AIWorkOrderUtil instance = null;
    /**
     * Maximum number of characters kept from a description after HTML is stripped.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 30000;
    
    /**
     * Protected so that a registered subclass can be created in place of this class.
     */
    protected AIWorkOrderUtil() {
        
    }
    /**
     * The holder's static block runs once, on the first getInstance call. It prefers the class
     * registered under AIWORKORDER_UTIL and falls back to this class when none is returned. If the
     * lookup throws, the error is logged and getInstance returns null.
     */
    private static class ObjectHolder {
        public static AIWorkOrderUtil instance;
        static {
            try {
                ServiceDeskUtil.getInstance();
                instance = (com.calvodex.servicedesk.sdpai.utils.AIWorkOrderUtil) ServiceDeskUtil.getUtilClassInstance("AIWORKORDER_UTIL", null);
                if(instance == null) {
                    instance = new com.calvodex.servicedesk.sdpai.utils.AIWorkOrderUtil();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for AIWorkOrderUtil:", e);
            }
        }
    }

    public static AIWorkOrderUtil getInstance() {
        return ObjectHolder.instance;
    }


    /**
     * This method returns data set as list according to the input request
     * 
     * @param info request details
     * @param aimodule
     * @param operation operation(create, update)
     * @param isDatasetRequired true/false
     * @param minimumLimit fetch count used when only the workorder count is required
     * @return record set. If isDatasetRequired = false, then workorder count will be returned
     * @throws Exception 
     */
    public List getWOList(QueryInfo info, AIModule aimodule, String operation, boolean isDatasetRequired, Integer minimumLimit) throws Exception {
        // Pages start at row 1 and move forward by limit after each full pass.
        int start =  1;
        // In count mode minimumLimit is unboxed, so it must not be null when isDatasetRequired is
        // false.
        int limit = isDatasetRequired ? 1000 : minimumLimit ;
        int count = 0;
        boolean startFetching = true;
        DataObject dataObject = null;
        AIWorkOrder workorder = null;
        List woList = new ArrayList();
        SelectQueryImpl sqlImpl = getQuery(info, aimodule, operation, isDatasetRequired);
        // The row cap comes from the max_limit_create or max_limit_update property. A cap below 1
        // skips fetching and returns an empty list. A non-numeric value throws here, before the
        // try.
        Integer rowsToFetch = Integer.valueOf(AIUtil.getAIProperty("max_limit_create"));
        if(operation.equalsIgnoreCase("update")) {
            rowsToFetch = Integer.valueOf(AIUtil.getAIProperty("max_limit_update"));
        }
        logger.log(Level.INFO,"Maximum dataset size: {0}",rowsToFetch);
        if(rowsToFetch < 1) {
           startFetching = false; 
        }
        try {
           
            while(startFetching) {
                sqlImpl.setRange( new Range(start, limit) );  //START index, LIMIT
                dataObject = DataAccessUtil.getInstance().get(sqlImpl);
                logger.log(Level.FINE,"do:::{0}",dataObject.getTableNames());
                if(!dataObject.isEmpty()) {
                    // Count mode returns right after the first non-empty result: a list with one
                    // Integer, the count that getQuery aliases as WorkOrder.WORKORDERID, or 0 if
                    // that is null. An empty result ends the loop with an empty list instead.
                    if(!isDatasetRequired) {
                        Row workorderCountRow = dataObject.getFirstRow("WorkOrder");
                        Integer rowCount = 0;
                        if(workorderCountRow != null && workorderCountRow.get("WORKORDERID") != null ) {
                            rowCount = (Integer) workorderCountRow.get("WORKORDERID");
                        }
                        woList.add(rowCount);
                        return woList;
                    }
                    Iterator itr = dataObject.getRows("WorkOrder");
                    while(itr.hasNext()){
                        Row woRow = (Row) itr.next();
                        Long woid = (Long) woRow.get("WORKORDERID");
                        Criteria descCri=new Criteria(Column.getColumn("WorkOrderToDescription", "WORKORDERID"), woid, 0);
                        // The description row is found in the same DataObject by matching the work
                        // order id, so no extra query runs per row.
                        Row descRow = dataObject.getRow("WorkOrderToDescription",descCri);
                        if("categoryprediction".equalsIgnoreCase(aimodule.getAction())) {
                            Criteria criteria3=new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woid, 0);
                            Row wosRow = dataObject.getRow("WorkOrderStates",criteria3);
                            if(wosRow != null) {
                                // Rows with no WorkOrderStates row or no category are skipped and
                                // are not counted.
                                Long categoryId = (Long) dataObject.getRow("WorkOrderStates",criteria3).get("CATEGORYID");
                                if (categoryId != null) {
                                    String description = (descRow != null) ? (String) descRow.get("FULLDESCRIPTION") : "";
                                    String title = (String) woRow.get("TITLE");
                                    // A missing or empty description becomes "" before stripping,
                                    // so HtmlParser is never given null from here.
                                    description = (description != null && !description.isEmpty()) ? description : "";
                                    workorder = new com.calvodex.servicedesk.sdpai.utils.AIWorkOrder();
                                    workorder.setWorkOrderId(woid);
                                    workorder.setSubject(title);
                                    workorder.setContent(getStrippedDescription(description));
                                    workorder.setCategory(categoryId.toString());
                                    woList.add(workorder);
                                    count++;
                                }
                            }
                        }
                        else {
                            // Any action other than categoryprediction is treated as template
                            // prediction; rows without a template are skipped.
                            Long templateId = (Long) woRow.get("TEMPLATEID");
                            if(templateId != null){
                                String description = (descRow != null) ? (String) descRow.get("FULLDESCRIPTION") : "";
                                String title = (String) woRow.get("TITLE");
                                description = (description != null && !description.isEmpty()) ? description : "";
                                workorder = new com.calvodex.servicedesk.sdpai.utils.AIWorkOrder();
                                workorder.setWorkOrderId(woid);
                                workorder.setSubject(title);
                                workorder.setContent(getStrippedDescription(description));
                                workorder.setTemplate(templateId.toString());
                                woList.add(workorder);
                                count++;
                            }                            
                        }
                    }                  
                }  
                // count adds up over all pages. A first page with fewer than limit usable rows
                // ends the loop, and after that only the cap does. With a cap of 5000 and limit
                // 1000, pages start at 1, 1001, 2001, 3001 and 4001; at 4001 the sum 5001 exceeds
                // 5000, so the loop stops. An exception in the loop is logged and the entries
                // built so far are returned.
                if((count < limit)|| (start + limit > rowsToFetch)){
                    startFetching=false;
                } else {
                    start+= limit;
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting training data for Zia Category/Template prediction",e);
        }
        logger.log(Level.INFO, "Dataset size for {0} - {1} : {2}", new Object[]{aimodule.getAction(), operation,woList.size()});
        return woList;
    }
    
    /**
     * Converts HTML to plain text, then keeps at most MAX_DESCRIPTION_LENGTH characters. For
     * example, 45000 characters become the first 30000.
     */
    private String getStrippedDescription(String fullDescription) throws Exception {
        fullDescription = HtmlParser.getInstance().getPlainTextFromHtml(fullDescription);
        if(fullDescription.length() > MAX_DESCRIPTION_LENGTH) {
            fullDescription = fullDescription.substring(0, MAX_DESCRIPTION_LENGTH);
        }
        return fullDescription;
    }
    
    /**
     * Dataset mode selects ids, titles, descriptions and the category or template column, sorted
     * on WORKORDERID so that paged ranges follow a fixed order. Count mode selects only a count.
     * The action decides whether the category joins or the template join are added.
     */
    protected SelectQueryImpl getQuery(QueryInfo info, AIModule aimodule, String operation, boolean isDataSetRequired) throws Exception {
        Table table = Table.getTable("WorkOrder");
        SelectQueryImpl sqlImpl = new SelectQueryImpl(table);
        if(isDataSetRequired){
            sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
            String[] baseTableColumns1 = {"WORKORDERID"};
            String[] referencedTableColumns1 = {"WORKORDERID"};
            Join wo2Desc = new Join("WorkOrder", "WorkOrderToDescription", baseTableColumns1, referencedTableColumns1,  1);
            sqlImpl.addJoin(wo2Desc);
            sqlImpl.addSelectColumn(Column.getColumn("WorkOrderToDescription", "WORKORDERID"));
            sqlImpl.addSelectColumn(Column.getColumn("WorkOrderToDescription", "FULLDESCRIPTION"));
            sqlImpl.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), false));
        } else {
            // The count keeps the WorkOrder.WORKORDERID name and alias, so getWOList reads it with
            // getFirstRow("WorkOrder").get("WORKORDERID").
            Column woCount = Column.getColumn("WorkOrder", "WORKORDERID").count();
            woCount.setColumnName("WORKORDERID");
            woCount.setTableAlias("WorkOrder");
            sqlImpl.addSelectColumn(woCount);
        }
        // Only parent work orders (ISPARENT true) are considered.
        Criteria woCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.valueOf(true), 0);
        if("UPDATE".equalsIgnoreCase(operation)) {
            // Update runs add a condition comparing WORKORDERID with the LASTRECORD stored for the
            // module's enabled model.
            woCriteria = woCriteria.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), getLastRecord(aimodule.getId()), 5));
        }
        if ("categoryprediction".equalsIgnoreCase(aimodule.getAction())) {
            String[] baseTableColumns = {"WORKORDERID"};
            String[] referencedTableColumns = {"WORKORDERID"};
            Join wo2wos = new Join("WorkOrder", "WorkOrderStates", baseTableColumns, referencedTableColumns,  1);
            sqlImpl.addJoin(wo2wos);
            String[] baseTableColumns2 = {"CATEGORYID"};
            String[] referencedTableColumns2 = {"CATEGORYID"};
            Join wos2category = new Join("WorkOrderStates", "CategoryDefinition", baseTableColumns2, referencedTableColumns2,  1);
            sqlImpl.addJoin(wos2category);
            if(isDataSetRequired) {
               // The WorkOrderStates id and category are selected so getWOList can match each work
               // order to its category row.
               sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
               sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "CATEGORYID"));
            }
            // Categoryid not null and ignore deleted category 
            woCriteria = woCriteria.and(new Criteria(Column.getColumn("WorkOrderStates", "CATEGORYID"), null, 1));
            woCriteria = woCriteria.and(new Criteria(Column.getColumn("CategoryDefinition", "ISDELETED"), Boolean.valueOf(false), 0));
        }
        else {
            String[] baseTableColumns2 = {"TEMPLATEID"};
            String[] referencedTableColumns2 = {"TEMPLATEID"};
            Join wos2template = new Join("WorkOrder", "RequestTemplate_List", baseTableColumns2, referencedTableColumns2,  1);
            sqlImpl.addJoin(wos2template);
            if(isDataSetRequired) {
               sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
            }
             // Templateid not null and ignore deleted template 
            woCriteria = woCriteria.and(new Criteria(Column.getColumn("WorkOrder", "TEMPLATEID"), null, 1));
            // The join to RequestTemplate_List lets this condition exclude work orders whose
            // template is deleted.
            woCriteria = woCriteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(false), 0));
        }
        sqlImpl.setCriteria(woCriteria);
        // The generated SQL is logged at FINE level to help trace which work orders are picked.
        logger.log(Level.FINE,"query:{0}", RelationalAPI.getInstance().getSelectSQL(sqlImpl));
        return sqlImpl;
    }
    
    /**
     * Joins AI_Module to AI_ZIAModel and then to AI_TrainingDetail, keeps only the given module
     * and enabled models, and returns LASTRECORD from the first AI_TrainingDetail row in the
     * result.
     */
    private Long getLastRecord(Long moduleId) throws Exception {
        Table table = Table.getTable("AI_Module");
        SelectQueryImpl sqlImpl = new SelectQueryImpl(table);
        String[] baseTableColumns1 = {"MODULEID"};
        String[] referencedTableColumns1 = {"MODULEID"};
        Join join1 = new Join("AI_Module", "AI_ZIAModel", baseTableColumns1, referencedTableColumns1,  1);
        sqlImpl.addJoin(join1);        
        String[] baseTableColumns2 = {"TRAININGID"};
        String[] referencedTableColumns2 = {"TRAININGID"};
        Join join2 = new Join("AI_ZIAModel", "AI_TrainingDetail", baseTableColumns2, referencedTableColumns2, 1);
        sqlImpl.addJoin(join2);
        sqlImpl.addSelectColumn(Column.getColumn("AI_Module", "MODULEID"));
        sqlImpl.addSelectColumn(Column.getColumn("AI_TrainingDetail", "TRAININGID"));
        sqlImpl.addSelectColumn(Column.getColumn("AI_TrainingDetail", "LASTRECORD"));
        sqlImpl.addSelectColumn(Column.getColumn("AI_ZIAModel", "ID"));
        Criteria crit =  new Criteria(Column.getColumn("AI_Module", "MODULEID"), moduleId, 0);
        crit =  crit.and(new Criteria(Column.getColumn("AI_ZIAModel", "ENABLED"), Boolean.valueOf(true), 0));
        sqlImpl.setCriteria(crit);
        // Reads through ResourcesUtil rather than DataAccessUtil, which getWOList uses for the
        // work-order pages.
        DataObject dobj = ResourcesUtil.getInstance().get(sqlImpl);
        Row row = dobj.getRow("AI_TrainingDetail");
        logger.log(Level.FINE,"row value in lastrecord::{0}",row);
        Long lastRecord = (Long) row.get("LASTRECORD");
        return lastRecord;
    }
}
