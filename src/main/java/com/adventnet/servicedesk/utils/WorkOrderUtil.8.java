package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers that build request history rows from pending data changes.
 */
public class WorkOrderUtil 
{
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
	/**
	 * Turns the pending operations in input into WorkOrderHistoryDiff rows in output, one per
	 * changed column worth recording. It may rewrite the DESC_HTML_FILE_MISSING entry of
	 * extraDetails.
	 */
	public void getUpdatedData(DataObject input,DataObject output, Map<String,Object> extraDetails)throws Exception
	{
		logger.log(Level.FINE,"Input DO : {0}",input);
		List actionList=input.getOperations();
		int length=actionList.size();
		ActionInfo ai=null;
		
		Boolean descUpdated = false, resUpdated = false;
		boolean check=false;
		// A queue removal is detected from the text form of each action. The scan stops at the
		// first action starting with "<DELETE><WorkOrder_Queue_PK".
		for(int i=0;i<length;i++)
		{
		    String listvalue=actionList.get(i).toString();
		    check=listvalue.startsWith("<DELETE><WorkOrder_Queue_PK");
		    if(check)
		    {
		     break;
		    }
		}
		if(check == true)
		{
		  //make an entry in WorkOrderHistoryDiff Table with CURRENT_VALUE==null
			Long qID = null;
			 if(extraDetails != null)
			 {
			   qID = (Long)extraDetails.get("group");
			 }
			 // The queue removal is recorded with a null current value. The previous value comes
			 // from the "group" entry when the caller supplies it. Otherwise it is read back from
			 // history, which needs a WorkOrderHistory row already in output.
			 if(qID != null) {
				 Row updatedRow=new Row("WorkOrderHistoryDiff");
				 updatedRow.set("COLUMNNAME","QUEUEID");
				 updatedRow.set("PREV_VALUE",qID.toString());
				 updatedRow.set("CURRENT_VALUE",null);
				 output.addRow(updatedRow);
			 }
			 else {
				 Row row = output.getRow("WorkOrderHistory");
				 Long woID = (Long)(row.get("WORKORDERID"));
				 
				 //latest QUEUEID history diff entry of this request
				 String join1 = "WorkOrderHistory";
				 String join2 = "WorkOrderHistoryDiff";
				 SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(join1));
				 Join joinn = new Join(join1, join2, new String[] { "HISTORYID" }, new String[] { "HISTORYID" }, 2);
				 sql.addJoin(joinn);
				 Column col1 = Column.getColumn(join2,"HISTORYDIFFID");
				 // The highest HISTORYDIFFID among this work order's QUEUEID diffs is the most
				 // recent queue change. The loop below keeps the last value returned.
				 col1 = col1.maximum();
				 col1.setColumnName("HISTORYDIFFID");
				 col1.setColumnAlias("HISTORYDIFFID");
				 col1.setTableAlias("WORKORDERHISTORYDIFF");
				 sql.addSelectColumn(col1);
				 sql.setCriteria((new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"),woID,0)).and(new Criteria(Column.getColumn("WorkOrderHistoryDiff", "COLUMNNAME"), "QUEUEID", 0)));
				 
				 RelationalAPI relapi = RelationalAPI.getInstance();
				 Connection conn = null;
				 Statement stmt = null;
				 ResultSet rs = null;
				 String query = "";
				 String tmp = null;			
				 try
				 {
				     conn = DBUtilities.getInstance().getConnection("Update Workorder");
				     MDHSettings.getInstance().updateHelpdeskCriteria(sql);
				     stmt = conn.createStatement();
				     query = relapi.getSelectSQL(sql);
				     rs = stmt.executeQuery(query);
				     while(rs.next())
				     {
				         tmp = rs.getString(1);
				     }
				 } 
				 catch(Exception e)
				 {
				     e.printStackTrace();
				 }
				 finally
				 {
				     DBUtilities.closeQuietly(rs);
				     DBUtilities.closeQuietly(stmt);
				     DBUtilities.closeQuietly(conn);
				 }
				//set PrevValue CurrentValue Entry
		 		String currentV = (String)DBUtilities.getInstance().getResultObject("WorkOrderHistoryDiff", new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYDIFFID"), tmp, 0), "CURRENT_VALUE");
				Row updatedRow=new Row("WorkOrderHistoryDiff");		 		
		 		updatedRow.set("COLUMNNAME","QUEUEID");
		 		updatedRow.set("PREV_VALUE",currentV);
		 		updatedRow.set("CURRENT_VALUE",null);
		 		output.addRow(updatedRow);
		 	}
		}
		for(int i=0;i<length;i++)
		{
			ai=(ActionInfo)actionList.get(i);
			Row row=ai.getValue();
			Row updatedRow=null;
			List changedIndices=row.getChangedColumnIndices();
			List columnList=row.getColumns();
			// WorkOrder_Queue rows with operation code 3 get no per-column diffs here.
			if((3!=ai.getOperation())||(!row.getTableName().equals("WorkOrder_Queue")))
			{
				if(changedIndices!=null)
				{
					Integer changedColumn=null;
					int length1=changedIndices.size();
					for(int j=0;j<length1;j++)
					{
						Object currentValue=null;
						Object oldValue=null;
						changedColumn =(Integer)changedIndices.get(j);
						currentValue=row.get(changedColumn.intValue());
						oldValue = row.getOriginalValue(changedColumn.intValue());
						updatedRow=new Row("WorkOrderHistoryDiff");
						// Changed column indices are 1-based but the column list is 0-based, so
						// one is subtracted before the lookup.
						String colName=(String)columnList.get(changedColumn.intValue()-1);
						if((row.getTableName().equals("WorkOrder")&&colName.equals("DESCRIPTION")))
						{
							continue;
						}
						else if((row.getTableName().equals("WorkOrder_Queue")&&colName.equals("CREATEDTIME")))
						{
							continue;
						}
						else if (row.getTableName().equals("WorkOrderStates")&& colName.equals("LAST_TECH_UPDATE"))
						{
							continue;
						}
						else if (row.getTableName().equals("ONHOLDSCHEDULER") || colName.equals("WORKORDERID")){
							continue;
						}
						else if(colName.equals("CANCEL_REQUESTED_BY") || colName.equals("CANCEL_REQUESTED_TIME")){
							continue;
						}
						else if(row.getTableName().equals("WorkOrderToDescription")&& colName.equals("FULLDESCRIPTION"))
						{
							// The description lives in attachment files. When an attachment id is
							// present, the file contents replace the column values for comparison.
							// If the read fails, the column value is kept.
							Long newAttachmentId=(Long)row.getLong("ATTACHMENTID");
							Long oldAttachmentId=(Long)row.getOriginalValue("ATTACHMENTID");
							if(oldAttachmentId!=null)
							{
								try{
									oldValue=AttachmentUtil.getInstance().readDescriptionAsAttachment(oldAttachmentId);
								}catch(IOException e){logger.log(Level.SEVERE, "Old Description file not found");}
							}
							if(newAttachmentId!=null)
							{
								try{
									currentValue=AttachmentUtil.getInstance().readDescriptionAsAttachment(newAttachmentId);
									
								}catch(IOException e){logger.log(Level.SEVERE, "New Description file not found");}
							}
							// String.valueOf turns null into "null", so two nulls compare equal
							// and produce no entry. When the text differs, both sides are stored
							// as a marker and descUpdated is set.
							if(String.valueOf(oldValue).equals(String.valueOf(currentValue)))
							{
								continue;
							}
							else
							{
								(descUpdated) = true;
								currentValue="#History_In_File#";
								oldValue="#History_In_File#";
							}
						}
						
						if(row.getTableName().equals("RequestResolution") && colName.equals("RESOLUTION"))
						{
							// Nulls become "" so the toString comparison below cannot fail on a
							// missing resolution.
							if(oldValue == null)
							{
								oldValue="";
							}
							if(currentValue == null)
							{
								currentValue = "";
							}
							Long newAttachmentId=(Long)row.getLong("ATTACHMENTID");
							Long oldAttachmentId=(Long)row.getOriginalValue("ATTACHMENTID");
							
							if(oldAttachmentId!=null)
							{
								try{
									oldValue=AttachmentUtil.getInstance().readDescriptionAsAttachment(oldAttachmentId);

								}catch(IOException e){logger.log(Level.SEVERE, "Old Resolution file not found");}
							}
							if(newAttachmentId!=null)
							{
								try{
									currentValue=AttachmentUtil.getInstance().readDescriptionAsAttachment(newAttachmentId);
								}catch(Exception e){logger.log(Level.SEVERE, "New Resolution file not found");}
							}						
							if(oldValue.toString().equals(currentValue.toString()))
							{
								continue;
							}
							else 
							{
								(resUpdated) = true;
								currentValue="#History_In_File#";
								oldValue="#History_In_File#";
							}	
						}
						
						// Attachment ids are not recorded separately, since their content change
						// was handled above.
						if((row.getTableName().equals("WorkOrderToDescription")&&colName.equals("ATTACHMENTID")))
						{
							continue;
						}
						else if((row.getTableName().equals("RequestResolution") && (colName.equals("ATTACHMENTID")||colName.equals("LASTUPDATEDTIME"))))
						{
							continue;
						}
						
						else if(row.getTableName().equals("WorkOrderToAsset"))
						{
							continue;
						}
						else if((row.getTableName().equals("WorkOrder")) && colName.equals("ASSETID"))
						{
							continue;
						}
						else if(row.getTableName().equals("SpaceToWorkOrderMapping")){
							continue;
						}
						else if((row.getTableName().equals("WorkOrder")) && colName.equals("SPACEID"))
						{
							continue;
						}
						else if(row.getTableName().equals("WO_Resources")) {
							continue;
						}
						else if (row.getTableName().equals("ResourcesQAMapping")) {
							continue;
						}
						else if (row.getTableName().equals("WO_MarkTechnician") && colName.equals("TECHID"))
						{
							continue;
						}
						else if((row.getTableName().equals("RequestResolver")) && (colName.equals("TECHNICIANID")||"REQUESTID".equals(colName)))
						{
							continue;
						}
						else if(row.getTableName().equals("RequestResolution") && ( colName.equals("LASTUPDATEDTIME")||"REQUESTID".equals(colName)||colName.equals("ATTACHMENTID")))
						{
							continue;
						}
						else if(row.getTableName().equals("WorkOrder") && (colName.equals("COMPLETEDTIME")||colName.equals("RESOLVEDTIME")||colName.equals("TIMESPENTONREQ")))
						{
							continue;
						}
						else if(row.getTableName().equals("WorkOrderStates") && colName.equals("CLOSEACCEPTED"))
						{
							continue;
						}
						else if(row.getTableName().equals("WorkOrderStates") && (colName.equals("SLAVIOLATEDTECHNICIAN")||colName.equals("SLAVIOLATEDGROUP")))
						{
							continue;
						}
						else if(row.getTableName().equals("WorkOrderStates") && (colName.equals("FRSLAVIOLATEDTECHNICIAN")||colName.equals("FRSLAVIOLATEDGROUP")))
						{
							continue;
						}
						else if(row.getTableName().equals("WorkOrderStates") && (colName.equals("CLOSE_COMMENTS")))
						{
							continue;
						}
						else if(row.getTableName().equals("WorkOrder") && (colName.equals("AUTOCLOSETIME")))
						{
							continue;
						}
						else if(row.getTableName().equals("WorkOrderToLifecycle") && (colName.equals("CURRENT_TRANSITION_ID")))
						{
							continue;
						}
						// On-hold changes are not recorded when the same operation sets the status
						// to Resolved.
						if(row.getTableName().equals("RequestOnHold") && input.containsTable("WorkOrderStates")){
							Long statusID = (Long)input.getFirstValue("WorkOrderStates", "STATUSID");
							
							if( HdServiceDeskUtil.getInstance().getStatusID("Resolved").equals(statusID)){
								continue;
							}
							
						}
						if((row.getTableName().equals("WorkOrder")&&colName.equals("HASRESOLUTIONATTACHMENT")))
						{
							continue;
						}
						else if((row.getTableName().equals("WorkOrderStates")&&colName.equals("EDITORID")))
						{
							continue;
						}
						else if(row.getTableName().equals("WorkOrderToLifecycle") && colName.equals("LIFECYCLEID"))
						{
							// Lifecycle ids are recorded as names. An id with no name maps to
							// null.
							HashMap<Long,String> nameIdMap = RequestLifeCycleUtil.getInstance().getLifeCycleNames(new Long[] {(Long)oldValue,(Long)currentValue});
							oldValue = nameIdMap.get(oldValue);
							currentValue = nameIdMap.get(currentValue);
						}
						else if(row.getTableName().equals("WorkOrder") && colName.equals("RECOMMEND_TEMPLATEID"))
						{
							continue;
						}
						if(colName.equals("SERVICESLA_ASSOCIATION"))
						{
							continue;
						}
						else if(row.getTableName().equals("WO_Group_OLA_Info"))
						{
							continue;
						}
						else if(row.getTableName().equals("WorkOrder") && (colName.equals("OLAID")||colName.equals("REOPENEDTIME")||colName.equals("ACTUAL_SLA_RESOLUTION_TIME")||colName.equals("ACTUAL_SLA_RESPONSE_TIME")||colName.equals("TOTALUNASSIGNEDTIME")||colName.equals("AGEAFTERVIOLATION")||colName.equals("ONHOLDTIME")||colName.equals("AGEAFTERSLARESPONSEVIOLATION")))
						{
							continue;
						}
						else
						{
							boolean isEncrypted = false;
							// For UDF columns, values are converted to display form and the column
							// name is replaced by its alias. UDF_DATE values are epoch
							// milliseconds. UDF_DOUBLE values follow the global number format.
							if(colName.indexOf("UDF")>=0)
							{
								String tableName=row.getOriginalTableName();
								DataObject udfDO=ServiceDeskUtil.getInstance().getUDFDO(tableName);
								Criteria crit=new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"),colName,0);
								if(colName.indexOf("UDF_DATE")>=0) //convert to the time format shown in history
								{
									if(oldValue!=null)
									{
										oldValue=ServiceDeskUtil.getTimeAsString(null,new Long(oldValue.toString()),"-","EEE, MMM d HH:mm:ss z yyyy");
									}
									if(currentValue!=null)
									{
										currentValue=ServiceDeskUtil.getTimeAsString(null,new Long(currentValue.toString()),"-","EEE, MMM d HH:mm:ss z yyyy");
									}
								}
								if(colName.indexOf("UDF_DOUBLE")>=0) //convert to the configured number format
								{
									if(oldValue!=null)
									{
										oldValue=CommonUtil.getDoubleAsStringBasedOnGlobalConfig(Double.valueOf(oldValue.toString()));
									}
									if(currentValue!=null)
									{
										currentValue=CommonUtil.getDoubleAsStringBasedOnGlobalConfig(Double.valueOf(currentValue.toString()));
									}
								}
								// The alias lookup must stay after the UDF_DATE and UDF_DOUBLE
								// checks, because those checks test the raw column name that this
								// line replaces.
								colName=(String)udfDO.getValue("ColumnAliases","ALIASNAME",crit);
								isEncrypted = (Boolean)udfDO.getValue("ColumnAliases","IS_ENCRYPTED",crit);
							}

							APIRequest apiRequest = APIContext.getAPIRequest();
							WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);

							// The ISFCR flag change is not recorded when the API request comes
							// from a request reply.
							if(row.getTableName().equals("WorkOrderStates") && colName.equals("ISFCR") && woTransObj.getIsFromReqReply()){
								continue;
							}
							else if(colName.equals("APPR_STATUSID") || ((oldValue == null || oldValue == "") && (currentValue == null || currentValue == ""))){
								continue;
							}

							updatedRow.set("COLUMNNAME",colName);

							// Encrypted UDFs and EMAIL_CC go to the encrypted value columns
							// instead of the plain ones.
							if(isEncrypted || colName.equals("EMAIL_CC"))
							{
								updatedRow.set("PREV_ENCRYPTED_VALUE",oldValue==null?null:oldValue.toString());
								updatedRow.set("CURRENT_ENCRYPTED_VALUE",currentValue==null?null:currentValue.toString());
							}
							else {
								updatedRow.set("PREV_VALUE",oldValue==null?null:oldValue.toString());
								updatedRow.set("CURRENT_VALUE",currentValue==null?null:currentValue.toString());
							}
							output.addRow(updatedRow);
							// The SLA update comment is added as its own diff row right after the
							// SLAID diff.
							if(colName.equals("SLAID") && extraDetails != null && extraDetails.containsKey("sla_update_comments")){
								String slaUpdateComments=(String)extraDetails.get("sla_update_comments");
								Row woHistoryDiffRow=new Row("WorkOrderHistoryDiff");					
								woHistoryDiffRow.set("COLUMNNAME","sla_update_comments");
								woHistoryDiffRow.set("CURRENT_VALUE",slaUpdateComments);
								output.addRow(woHistoryDiffRow);
							}
						}
					}
				}
			}
		}
		// On input this key holds a HashSet of field names such as "description" and "content".
		// When a matching file was missing for an updated field, it is replaced by a String:
		// DESCRIPTION_RESOLUTION, DESCRIPTION or RESOLUTION. If nothing matches, the set is left
		// as it was.
		if(extraDetails != null && extraDetails.containsKey("DESC_HTML_FILE_MISSING") && (descUpdated || resUpdated))
		{
			HashSet<String> fields = (HashSet<String>)extraDetails.get("DESC_HTML_FILE_MISSING");
			Boolean isDescFileMissed = fields.contains("description");
			Boolean isResFileMissed =  fields.contains("content");

			if(descUpdated && resUpdated && isDescFileMissed && isResFileMissed){
				extraDetails.put("DESC_HTML_FILE_MISSING", "DESCRIPTION_RESOLUTION");
			}
			else if(descUpdated && isDescFileMissed)
			{
				extraDetails.put("DESC_HTML_FILE_MISSING","DESCRIPTION");
			}
			else if(resUpdated && isResFileMissed)
			{
				extraDetails.put("DESC_HTML_FILE_MISSING", "RESOLUTION");
			}
		}
	}
	/**
	 * Writes space association history for a work order. Null arrays count as empty. If every
	 * space was removed, only a SPACE_SET_TO_NULL history row is written, with no diff. Otherwise
	 * at most two history rows are written, each with a SPACEID diff. For example, old {1,2} and
	 * new {2,3} give SPACE_ASSOCIATED "3" and SPACE_DETACHED "1". When both lists are empty,
	 * nothing is written.
	 */
	public void updateHistory4WOToSpace(Long[] newSpaces, Long[] oldSpaces, Long woID, Long userID, DataObject historyDO) throws Exception {
		ArrayList<Long> newList = new ArrayList<Long>();
		ArrayList<Long> oldList = new ArrayList<Long>();
		if (newSpaces != null) {
			for (Long nl : newSpaces) {
				newList.add(nl);
			}
		} else {newSpaces = new Long[]{};}
		if (oldSpaces != null) {
			for (Long ol : oldSpaces) {
				oldList.add(ol);
			}
		} else {oldSpaces = new Long[]{};}

		// One timestamp is shared by every history row written in this call.
		Long timeStamp = new Long(System.currentTimeMillis());

		if (oldSpaces.length > 0 && newSpaces.length == 0) {
			Row history4None = new Row("WorkOrderHistory");
			history4None.set("WORKORDERID", woID);
			history4None.set("OPERATIONOWNERID", userID);
			history4None.set("OPERATIONTIME", timeStamp);
			history4None.set("OPERATION", "SPACE_SET_TO_NULL");
			historyDO.addRow(history4None);
		} else {
			Row history4Add, history4Del;
			Row updatedRow;
			String addedSpaces = "", deletedSpaces = "";
			for (Long term : newList) {
				if (!oldList.contains(term)) {addedSpaces += term.toString() + ",";}
			}
			if (addedSpaces.length() > 0) {
				// Drops the trailing comma, so "3,4," becomes "3,4".
				addedSpaces = addedSpaces.substring(0, addedSpaces.length() - 1);
				history4Add = new Row("WorkOrderHistory");
				history4Add.set("WORKORDERID", woID);
				history4Add.set("OPERATIONOWNERID", userID);
				history4Add.set("OPERATIONTIME", timeStamp);
				history4Add.set("OPERATION", "SPACE_ASSOCIATED");
				historyDO.addRow(history4Add);
				updatedRow = new Row("WorkOrderHistoryDiff");
				// The diff takes its HISTORYID from the history row just added, which ties the two
				// rows together.
				updatedRow.set("HISTORYID", history4Add.get("HISTORYID"));
				updatedRow.set("COLUMNNAME", "SPACEID");
				updatedRow.set("CURRENT_VALUE", addedSpaces);
				historyDO.addRow(updatedRow);
			}
			for (Long term : oldList) {
				if (!newList.contains(term)) {deletedSpaces += term.toString() + ",";}
			}
			if (deletedSpaces.length() > 0) {
				deletedSpaces = deletedSpaces.substring(0, deletedSpaces.length() - 1);
				history4Del = new Row("WorkOrderHistory");
				history4Del.set("WORKORDERID", woID);
				history4Del.set("OPERATIONOWNERID", userID);
				history4Del.set("OPERATIONTIME", timeStamp);
				history4Del.set("OPERATION", "SPACE_DETACHED");
				historyDO.addRow(history4Del);
				updatedRow = new Row("WorkOrderHistoryDiff");
				updatedRow.set("HISTORYID", history4Del.get("HISTORYID"));
				updatedRow.set("COLUMNNAME", "SPACEID");
				updatedRow.set("CURRENT_VALUE", deletedSpaces);
				historyDO.addRow(updatedRow);
			}
		}
	}
	/**
	 * Delegates to the overload with null as the leading argument.
	 */
	public boolean requestHoldOperation(DataObject woDO, String operation, HttpServletRequest request, String stat) throws Exception {
		return requestHoldOperation(null, woDO, operation, request, stat);
	}
}
