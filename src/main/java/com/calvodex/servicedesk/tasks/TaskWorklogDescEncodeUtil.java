/*
 * Rewrites angle brackets and line breaks in text columns of the tables listed in a JSON progress
 * file, one portal and one batch of rows at a time. clean() runs only when isMigrated() finds the
 * TaskWorklogDescEncode GlobalConfig entry, which also loads the file into allTableDet. Each batch
 * is rewritten by specialHandlings and saved, and its lowest key is stored as the next resume
 * point. updateFile writes the whole JSON back after each table pass, and the run stops after
 * three hours. When every table is marked complete the GlobalConfig entry is deleted; if the entry
 * or the file is missing, the scheduled task is suspended instead.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskWorklogDescEncodeUtil {
	
	private Logger logger;
	/**
	 * Shared instance, created lazily: getInstance builds it on the first call and returns the
	 * same object afterwards.
	 */
	private static TaskWorklogDescEncodeUtil taskWorklogDescEncodeUtil = null;
	
	private TaskWorklogDescEncodeUtil() throws Exception {
		logger = Logger.getLogger(TaskWorklogDescEncodeUtil.class.getName());
	}
	
	public static TaskWorklogDescEncodeUtil getInstance() throws Exception {
		if(taskWorklogDescEncodeUtil == null) {
			taskWorklogDescEncodeUtil = new TaskWorklogDescEncodeUtil();
		}
		return taskWorklogDescEncodeUtil;
	}
	
	/**
	 * Parsed progress file, set by isMigrated() and changed in place by clean(): a "tableDetails"
	 * array whose entries carry "table", "is_table_completed" and a "details" array of per-portal
	 * objects with "helpdesk_id", "is_completed", "last_id" and "column_name".
	 */
	JSONObject allTableDet = null;

	public void clean() throws Exception {
		Long startTime = System.currentTimeMillis();
		Long timeTakenInHrs = -1l;
		// isMigrated() runs first and assigns allTableDet, so the null check sees the freshly
		// loaded file; a missing or unparsable file leaves it null and sends control to the
		// suspend branch.
		if(isMigrated() && allTableDet != null) {
			logger.log(Level.FINE,"Check for migrated build is true");
			populateSystemLog("Starting task worklog DescEncode schedule");
			boolean isScheduleCompleted = true;
			do{
				JSONArray tableDetailsArr = allTableDet.optJSONArray("tableDetails");
				for (int i = 0; i < tableDetailsArr.length(); i++) {
					// Elapsed time is counted in whole hours by integer division and checked
					// before each table. At 2 h 59 min it is 2 and work continues; at 3 h the
					// method returns without deleting the config, so the next run resumes from the
					// last_id values already written by updateFile.
					timeTakenInHrs = (System.currentTimeMillis() - startTime)/(1000*60*60);
					if (timeTakenInHrs >= 3) { // Running for 3 hours
						populateSystemLog("Task worklog Description Encode schedule propogated to next day");
						return;
					}
					JSONObject tableDetail = (JSONObject) tableDetailsArr.get(i);
					String tableName = tableDetail.getString("table");
					if(!tableDetail.getBoolean("is_table_completed")) {
						TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
						// Only the first primary-key column is used, both for paging and as the
						// resume key.
						String pkColumnName = tableObj.getPrimaryKey().getColumnList().get(0);
						JSONArray portalWiseDetails = tableDetail.getJSONArray("details");
						boolean tableCompletionFlag = true;
						for(int j=0; j<portalWiseDetails.length(); j++){
							JSONObject details = (JSONObject) portalWiseDetails.get(j);
							Long helpdeskID = details.getLong("helpdesk_id");
							// The helpdesk id is set on the thread before each portal's query and
							// update.
							MDHThreadLocal.setHelpdeskId(helpdeskID);
							if (!details.getBoolean("is_completed")) {
								Long lastID = details.getLong("last_id");
								SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
								Column pkColumn = Column.getColumn(tableName, pkColumnName);
								sq.addSelectColumn(pkColumn);
								JSONArray colNames = (JSONArray) details.get("column_name");
								// Each listed column adds its own criterion, and these are OR-ed,
								// so a row is fetched if any one of its columns matches.
								Criteria characterCrit = null;
								for(int k=0; k<colNames.length(); k++){
									sq.addSelectColumn(Column.getColumn(tableName, colNames.getString(k)));
									if(characterCrit == null){
										characterCrit = getSpecialCharacterCriteria(tableName, colNames.getString(k));
									} else {
										characterCrit = characterCrit.or(getSpecialCharacterCriteria(tableName, colNames.getString(k)));
									}
								}
								// Together with the descending sort and the last_id update below,
								// this criterion makes each pass continue with keys below those of
								// the previous batch.
								Criteria crit = new Criteria(pkColumn, lastID, 6);
								// For history-diff tables, only entries whose COLUMNNAME is
								// "Description" are touched. ProjectHistoryDiff is narrowed
								// further through ProjectHistory's OPERATION to worklog and task
								// update patterns.
								if (tableName.contains("HistoryDiff")) {
									crit = crit.and(new Criteria(Column.getColumn(tableName, "COLUMNNAME"), "Description", 0));
									if(tableName.equals("ProjectHistoryDiff")){
										Join join = new Join("ProjectHistoryDiff", "ProjectHistory", new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, 1);
										sq.addJoin(join);
										Criteria critOper = new Criteria(Column.getColumn("ProjectHistory", "OPERATION"), "UPDATE_*worklog", 2);
										critOper = critOper.or(new Criteria(Column.getColumn("ProjectHistory", "OPERATION"), "UPDATE_*task", 2));
										crit = crit.and(critOper);
									}
								}
								crit = crit.and(characterCrit);
								sq.setCriteria(crit);
								sq.addSortColumn(new SortColumn(pkColumn, false));
								// Fetches at most 100 rows per portal per pass, highest keys
								// first.
								sq.setRange(new Range(1, 100));
								DataObject dob = DataAccessUtil.getInstance().get(sq);
								// No matching rows left means this portal is finished for this
								// table.
								if(dob.isEmpty()) {
									details.put("is_completed", true);
								} else {
									// Any portal that still returns rows keeps the table open for
									// another pass of the outer loop.
									tableCompletionFlag = false;
									Iterator<Row> itr = dob.getRows(tableName);
									while(itr.hasNext()){
										Row row = itr.next();
										for(int m=0; m<colNames.length(); m++){
											String content = (String) row.get(colNames.getString(m));
											// Null column values are left as they are.
											if(content != null) {
												content = specialHandlings(content);
												row.set(colNames.getString(m), content);
											}
										}
										dob.updateRow(row);
									}
									try{
										ResourcesUtil.getInstance().update(dob);
									} catch(Exception e) {
										populateSystemLog("Exception occured in Task Worklog Description Encode schedule task for table "+tableName+" for portalid "+helpdeskID);
									} finally {
										dob.sortRows(tableName, new SortColumn[] {new SortColumn(pkColumn, true)});
										lastID = (Long) dob.getFirstRow(tableName).get(pkColumnName);
										details.put("last_id", lastID-1);
									}
								}
							}
						}
						if(tableCompletionFlag){
							tableDetail.put("is_table_completed", true);
						} else {
							isScheduleCompleted = false;
						}
						// Progress is written back after each table, which makes the file the
						// resume point for an interrupted run.
						updateFile(allTableDet);
					}
				}
				for (int i = 0; i < tableDetailsArr.length(); i++) {
					JSONObject tableDetail = (JSONObject) tableDetailsArr.get(i);
					// Completion is recomputed from the flags alone: the do-while repeats passes
					// over all tables until every is_table_completed is true.
					isScheduleCompleted = true;
					if(!tableDetail.getBoolean("is_table_completed")) {
						isScheduleCompleted = false;
						break;
					}
				}
			} while (!isScheduleCompleted);
			if(isScheduleCompleted){
				MDHThreadLocal.removeHelpdesk();
				populateSystemLog("Completed task worklog Description Encode schedule task");
				// Once the category's GlobalConfig rows are deleted, isMigrated() finds none on a
				// later run, and that run suspends the task.
				Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "TaskWorklogDescEncode", 0, false);
				ResourcesUtil.getInstance().delete(crit);
			}
		} else {
			// Reached when the config entry or the progress file is absent; after suspending,
			// PARAMVALUE is set to true for the category.
			AdminUtil.getInstance().suspendTask("TaskWorklogDescEncodeTemplate");
			populateSystemLog("Suspending task worklog DescEncode schedule task");
			updateScheduleParameter("PARAMVALUE", true);
		}
	}
	
	private boolean isMigrated() {
	    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("GlobalConfig"));
	    sq.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
	    // Rows of category TaskWorklogDescEncode are also matched on PARAMVALUE. Finding any
	    // counts as migrated, and any exception counts as not migrated.
	    Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMVALUE"), false, 0);
	    crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "TaskWorklogDescEncode", 0));
	    sq.setCriteria(crit);
	    try{
	    	DataObject globalConfigDO = DataAccessUtil.getInstance().get(sq);
	    	if(!globalConfigDO.containsTable("GlobalConfig")){
	    		return false;
	    	} else {
	    		// The check reloads the progress file each time it succeeds.
	    		allTableDet = getDetailsJSON();
	    		return true;
	    	}
        } catch(Exception e){
            e.printStackTrace();
            return false;
        }
	}

	/**
	 * Pairs the column with each of the four strings that specialHandlings rewrites, joined by OR.
	 */
	private Criteria getSpecialCharacterCriteria(String tableName, String columnName) {
	    Criteria crit = new Criteria(Column.getColumn(tableName, columnName), ">", 12);
	    crit = crit.or(new Criteria(Column.getColumn(tableName, columnName), "<", 12));
	    crit = crit.or(new Criteria(Column.getColumn(tableName, columnName), "\r\n", 12));
	    crit = crit.or(new Criteria(Column.getColumn(tableName, columnName), "\n", 12));
		return crit;
	}
	
	private JSONObject getDetailsJSON() {
	    // The same path is used by updateFile. Lines are joined without separators before parsing,
	    // and any read or parse error yields null.
	    String confFile = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "TaskWoklogDescEncode.json";
	    JSONObject detailsJSON = null;
	    try {
	        BufferedReader buffIn = new BufferedReader(new FileReader(confFile));
	        StringBuilder details = new StringBuilder();
	        String line = "";
	        while ((line = buffIn.readLine()) != null) {
	            details.append(line);
	        }
	        detailsJSON = new JSONObject(details.toString());
        } catch (Exception e) {}
	    return detailsJSON;
	}
	
	private void updateFile(JSONObject detailsJSON) {
	    try{
			String confFile = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "TaskWoklogDescEncode.json";
			String detailsStr = detailsJSON.toString();
            // Overwrites the whole file with the current JSON state; write errors are ignored.
            Files.write(Paths.get(confFile), detailsStr.getBytes());
        } catch (Exception e) {}
	}
	
	/**
	 * Applies one column value to every GlobalConfig row of the TaskWorklogDescEncode category;
	 * failures are ignored.
	 */
	private void updateScheduleParameter(String columnName, Object value){
        UpdateQueryImpl upQ = new UpdateQueryImpl("GlobalConfig");
        upQ.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "TaskWorklogDescEncode", 0, false));
        upQ.setUpdateColumn(columnName, value);
        try{
        	ResourcesUtil.getInstance().update(upQ);
        } catch(Exception e){}
	}
	
	/**
	 * Angle brackets are escaped before newlines become "<br />". Reversing the order would escape
	 * the inserted tags too, for example "a\nb" would become "a&lt;br /&gt;b".
	 */
	private String specialHandlings(String content){
		content = content.replaceAll("<", "&lt;");
		content = content.replaceAll(">", "&gt;");
		content = content.replaceAll("(\r\n|\n)", "<br />");
		return content;
	}
	
	/**
	 * Writes a system log entry under a fixed module name; failures are printed and not rethrown.
	 */
	public void populateSystemLog(String message){
		try{
			ServiceDeskUtil.getInstance().populateSystemLog("Task Worklog DescEncode Migration", "", message , "", 2, 4);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
}
