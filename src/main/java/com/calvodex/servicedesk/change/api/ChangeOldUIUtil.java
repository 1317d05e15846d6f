/*
 * Helpers for the change module. A lazily created singleton holds a fixed table-to-entity name
 * map, filled in the private constructor, which is its only shared state. The other methods check
 * whether a change stage has a current approval level, write failure entries into change history,
 * build approval-level queries and rerun a change's workflow after a UI edit. Each method works on
 * its own arguments and database reads, so no call order is required.
 */
package com.calvodex.servicedesk.change.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.HashMap;

public class ChangeOldUIUtil {
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static ChangeOldUIUtil changeOldUIUtil = null;
	private HashMap<String,String> tableToEntity = new HashMap<String,String>();
	private ChangeOldUIUtil()
	{
		tableToEntity.put("ChangeRoles", "change_role");
		tableToEntity.put("Change_StageDefinition", "change_stage");
		tableToEntity.put("RiskDefinition", "risk");
		tableToEntity.put("ReasonForChangeDetails", "reason_for_change");
		tableToEntity.put("Change_ClosureCode", "change_closure_code");
	}
	public static ChangeOldUIUtil getInstance()
	{
		if(changeOldUIUtil == null)
			changeOldUIUtil = new ChangeOldUIUtil();
		return changeOldUIUtil;
	}
	/**
	 * Returns null for any table outside the five mapped names.
	 */
	public String getEntityNameForTable(String table)
	{
		return tableToEntity.get(table);
	}
	/**
	 * True when MultiLevelApprovalUtil reports a current approval level for the change in that
	 * stage, false when it returns null.
	 */
	public boolean approvalClosureRule(Long changeId,Long stageId) throws Exception
	{
		Long currentLevel;
		currentLevel = MultiLevelApprovalUtil.getInstance().getCurrentLevelIdAPI(changeId,"change",stageId,"change_approval_level");
		return currentLevel!=null;
	}
	/**
	 * Writes one ChangeHistory row owned by the system user and stamped with the current time. It
	 * adds one ChangeHistoryDiff row per message, using columns[i] as the column name for
	 * messages[i], so columns must be at least as long as messages. Non-null cause, field and
	 * errorCode each add one more diff row under a fixed column name. Any exception is printed and
	 * swallowed, so the caller never sees a failure.
	 */
	public void addHistoryEntryForFailure(Long changeId, String opetaion, String [] messages, String desc, String [] columns,String errorCode,String cause,String field){
		try{
			Long technicianID = ServiceDeskUtil.getInstance().getSystemUser(); 
			Row historyRow = new Row("ChangeHistory");//No I18N
			historyRow.set("CHANGEID", changeId);//No I18N
			historyRow.set("OPERATIONOWNERID", technicianID);//No I18N
			historyRow.set("OPERATION", opetaion);//No I18N
			historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));//No I18N
			historyRow.set("DESCRIPTION", desc);//No I18N
			DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
			historyDO.addRow(historyRow);
			for(int ind =0; ind<messages.length;ind++){
				Row historyDiffRow = new Row("ChangeHistoryDiff");//No I18N
				// Each diff row copies HISTORYID from the history row in the same DataObject, and
				// the whole object is added in one call at the end.
				historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));//No I18N
				historyDiffRow.set("COLUMNNAME", columns[ind]);//No I18N
				historyDiffRow.set("CURRENT_VALUE", messages[ind]);//No I18N
				historyDO.addRow(historyDiffRow);
			}
			if(cause!=null){//No I18N
				Row historyDiffRow2 = new Row("ChangeHistoryDiff");//No I18N
				historyDiffRow2.set("HISTORYID", historyRow.get("HISTORYID"));//No I18N
				historyDiffRow2.set("COLUMNNAME", "cause");//No  I18N
				historyDiffRow2.set("CURRENT_VALUE", cause);//No I18N
				historyDO.addRow(historyDiffRow2);
			}
			if(field!=null){//No I18N
				Row historyDiffRow3 = new Row("ChangeHistoryDiff");//No I18N
				historyDiffRow3.set("HISTORYID", historyRow.get("HISTORYID"));//No I18N
				historyDiffRow3.set("COLUMNNAME", "field");//No I18N
				historyDiffRow3.set("CURRENT_VALUE", field);//No I18N
				historyDO.addRow(historyDiffRow3);
			}
			if(errorCode!=null){//No I18N
				Row historyDiffRow3 = new Row("ChangeHistoryDiff");//No I18N
				historyDiffRow3.set("HISTORYID", historyRow.get("HISTORYID"));//No I18N
				historyDiffRow3.set("COLUMNNAME", "errorCode");//No I18N
				historyDiffRow3.set("CURRENT_VALUE", errorCode);//No I18N
				historyDO.addRow(historyDiffRow3);
			}
			ResourcesUtil.getInstance().add(historyDO);
		}catch(Exception e){
			e.printStackTrace();
			
		}
		
	}
	/**
	 * Selects all Change_ApprovalLevel columns joined to ApprovalDetails on LevelID equal to
	 * approval_level_id, keeping only approval details not marked deleted. When onlyCAB is true,
	 * the result is narrowed to levels in the stage returned for Approval.
	 */
	public SelectQueryImpl getChangeToApprovalSql(boolean onlyCAB) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_ApprovalLevel"));
		sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel","*"));
		sql.addJoin(new Join("Change_ApprovalLevel","ApprovalDetails",new String[]{"LevelID"},new String[]{"approval_level_id"},2));
		Criteria crit = new Criteria(Column.getColumn("ApprovalDetails","ISDELETED"),false,0);
		if(onlyCAB)
			crit = crit.and(new Criteria(Column.getColumn("Change_ApprovalLevel","StageID"),AccessTheChange.getInstance().getStageId("Approval"),0));
		sql.setCriteria(crit);
		return sql;
	}
	/**
	 * Builds a subquery, exposed as derived column EntityID, that returns the EntityID of every
	 * approval level with a non-deleted approval detail whose approver is userId. The approver and
	 * deleted filters sit in the join condition, not in a where clause.
	 */
	public DerivedColumn getChangeIdsForApproverDC(Long userId)
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("Change_ApprovalLevel"));
		Column col0 = Column.getColumn("Change_ApprovalLevel", "LevelID");
		Column col1 = Column.getColumn("ApprovalDetails", "approval_level_id");
		Criteria crit0 = new Criteria(col0, col1,0);
		
		Column col2 = Column.getColumn("ApprovalDetails","ISDELETED");
		Criteria crit1 = new Criteria(col2,Boolean.FALSE,0);
		
		Column col4 = Column.getColumn("ApprovalDetails","APPROVERID");
		Criteria crit2 = new Criteria(col4,userId,0);
		
		Join join0 = new Join(Table.getTable("Change_ApprovalLevel"),Table.getTable("ApprovalDetails"),crit0.and(crit1).and(crit2),2);
		sql.addJoin(join0);
		
		Column col5 = Column.getColumn("Change_ApprovalLevel", "EntityID");
		sql.addSelectColumn(col5);
		
		return new DerivedColumn("EntityID",sql);
	}
	/**
	 * Reloads the change from ChangeODAPIUtil. When it has no workflow, the fresh bean is returned
	 * as loaded. Otherwise non-null comments are put under comment and the workflow statements are
	 * run on the bean, with the stage and status flags passed along.
	 */
	public EntityBeanObject executeWorkflowFromUI(Long changeId,EntityBeanObject oldBean,boolean isStatusUpdated,boolean isStageOrWorkflowModified, String comments) throws Exception
	{
		EntityBeanObject newBean = (EntityBeanObject)ChangeODAPIUtil.getInstance().getChange(changeId,true,false);
		if(newBean.isNull("workflow")){
			return newBean;
		}
		else{
			if(comments != null){
				newBean.put("comment", comments);
			}
			return WorkflowProcessor.getInstance().exectuteStatements(newBean,isStageOrWorkflowModified, isStatusUpdated,false);
		}
	}
}
