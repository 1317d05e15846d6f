/*
 * Keeps ordering indexes such as task and milestone positions gapless and sequential. A fixed map
 * from module key to table, index column and primary key column drives the table-based methods, so
 * each module argument must be one of those keys. The getMaxIndex overloads give the next free
 * index, which is one past the current maximum or 1 when none exists. reorderIndexInDB renumbers a
 * full set of rows by a given id order. handleIndexForEntityDelete closes the gap left by a
 * deleted row.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EntityOrganizeUtil {

	private static Logger logger = Logger.getLogger(EntityOrganizeUtil.class.getName());

	/**
	 * Built on the first getInstance call, which also fills tableDet.
	 */
	private static EntityOrganizeUtil entityOrganizeUtil = null;
	
	//Table , Index_Column, Primary Key
	private static HashMap<String,String[]> tableDet;
		
	
	/**
	 * Lazily creates the shared instance and the module table map, so tableDet is filled only
	 * after the first call.
	 */
	public static EntityOrganizeUtil getInstance()
	{
			if(entityOrganizeUtil == null)
			{
					entityOrganizeUtil = new EntityOrganizeUtil();
					getIndexingTableDetails();
			}
			return entityOrganizeUtil;
	}
	
	private static HashMap<String,String[]> getIndexingTableDetails() {        
        tableDet = new HashMap<>();
        tableDet.put("milestone",new String[]{"MileStoneDetails","MILESTONEINDEX","MILESTONEID"});
        tableDet.put("milestone_template",new String[]{"MilestoneTemplate","MILESTONETEMPLATEINDEX","MILESTONETEMPLATEID"});
        tableDet.put("task",new String[]{"TaskDetails","TASKINDEX","TASKID"});
        tableDet.put("task_template",new String[]{"TaskTemplateDetails","TASKINDEX","TEMPLATEID"});
        tableDet.put("request_task_template",new String[]{"RequestTaskTemplate","TASKINDEX","MAPPINGID"});
        tableDet.put("problem_task_template",new String[]{"ProblemTaskTemplate","TASKINDEX","MAPPINGID"});
        return tableDet;
    }
	

	public Long getMaxIndex(String indexField, APIRequest apiRequest) throws Exception
	{
		return getMaxIndex(indexField, apiRequest, null);
	}
	/**
	 * Asks the handler of the request's entity for the "<field>:max" metric, narrowed by
	 * searchRule when one is given. It returns that maximum plus one, so a maximum of 7 gives 8. A
	 * missing or JSON null maximum gives 1.
	 */
	public Long getMaxIndex(String indexField, APIRequest apiRequest, Rule searchRule) throws Exception
	{
			ListInfo listInfo = new ListInfo();
			String metricOperation = indexField+":max";
			listInfo.setFieldsRequired(Collections.singletonList(metricOperation));
			if(searchRule != null){
				listInfo.setSearchRule(searchRule);
			}
			DefaultEntityHandler handler = (DefaultEntityHandler)EntityLocator.getEntityHandler(apiRequest.entity);

			JSONObject indexObj = ((JSONObject[])handler.getMetrics(listInfo,apiRequest).getData())[0];
			Long maxIndex= 1L;
			if(indexObj.get(metricOperation) == null || indexObj.get(metricOperation) == JSONObject.NULL )
			{
					return maxIndex;
			}
			return indexObj.getLong(metricOperation)+1;
	}
	
	/**
	 * Replaces all select columns of the caller's query with the maximum of the module's index
	 * column, keeping its tables, joins and criteria. It returns that maximum plus one, or 1 when
	 * the first cell is null. The passed query object is changed by this call.
	 */
	public Long getMaxIndex(String module, SelectQueryImpl sql) throws Exception {
		Column col = Column.getColumn(tableDet.get(module)[0], tableDet.get(module)[1]).maximum();
		List<Column> selCols = sql.getSelectColumns(); 
		for(int i=0;i<selCols.size();i++) {
			sql.removeSelectColumn(selCols.get(i));
		}
		sql.addSelectColumn(col);
		CVTableModelImpl sqlImpl = HdSelectQueryUtil.getInstance().getTableModel(sql);
		Long maxIndex = 1L;
		if(sqlImpl.getValueAt(0, 0) != null){
			maxIndex = (new Long(sqlImpl.getValueAt(0, 0).toString())+1);
		}
		return maxIndex;
	}
	
	/**
	 * Sets each row's index to its 1-based position in ids, so ids [30, 10, 20] give row 30 index
	 * 1, row 10 index 2 and row 20 index 3. The criteria must select exactly the rows being
	 * reordered.
	 */
	public void reorderIndexInDB(String module, Long[] ids, Criteria crit, List<Join> joins) throws Exception{
		String[] tableDetails = tableDet.get(module);
		SelectQuery sql = new SelectQueryImpl(Table.getTable(tableDetails[0]));
		sql.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[2]));
		sql.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[1]));
		sql.setCriteria(crit);
		if(joins != null){
			for(Join join: joins){
				sql.addJoin(join);
			}
		}
		DataObject dobj = DataAccessUtil.getInstance().get(sql);
		//Validation - Query ids and Data object row count should be equal 
		if(dobj.size(tableDetails[0]) != ids.length){
			throw new SDPAPIException("sdp.admin.common.organize.enterallids", 4001);
		}
		for(int i=0;i<ids.length;i++){
			Row row = dobj.getRow(tableDetails[0],new Criteria(Column.getColumn(tableDetails[0], tableDetails[2]), ids[i], 0));
			row.set(tableDetails[1], i+1);
			dobj.updateRow(row);
		}
		ResourcesUtil.getInstance().update(dobj);
	}
	
	/**
	 * Decrements the index column by one for rows matching crit whose index compares to the
	 * deleted entity's index, in the module's table. Deleting index 3 of 5 turns 4 and 5 into 3
	 * and 4. A null crit applies only the index condition.
	 */
	public void handleIndexForEntityDelete(Criteria crit, List<Join> joins, String module, Long index) throws Exception {
		String[] tableDetails = tableDet.get(module);
		if(crit != null){
			crit = crit.and(new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), index, 5));
		}
		else{
			crit = new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), index, 5);
		}
		UpdateQuery updateQuery = new UpdateQueryImpl(tableDetails[0]);
		if(joins != null){
			for(Join join: joins){
				updateQuery.addJoin(join);
			}
		}
		updateQuery.setCriteria(crit);
		// Shift every following index down by one
		Column indexCol = Column.createOperation (Operation.operationType.SUBTRACT, Column.getColumn(tableDetails[0], tableDetails[1]), 1);
		indexCol.setType(-5);
		updateQuery.setUpdateColumn(tableDetails[1],indexCol);
		ResourcesUtil.getInstance().update(updateQuery);
	}

}
