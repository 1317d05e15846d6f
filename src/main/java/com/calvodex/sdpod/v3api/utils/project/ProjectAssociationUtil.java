/*
 * Writes one history row and one diff row per changed field into tables named by the caller. All
 * of them are gathered in a single data object that is added in one call. Callers supply the
 * operation name, extra column values and the table names.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ProjectAssociationUtil
{
	private static ProjectAssociationUtil instance ;
	
	public static ProjectAssociationUtil getInstance()
	{
		if(instance == null){
			instance = new ProjectAssociationUtil();
		}
		return instance;
	}
	
	/**
	 * Builds the history row first so its HISTORYID value can be copied onto each diff row. The
	 * diff rows are added before the history row, and then everything is saved together.
	 */
	public void addHistoryAndDiffInDB(APIRequest apiRequest,List<FieldDiff> historyDiffValues,String operationName,JSONObject additionalInfo,String historyTable,String historyDiffTable) throws Exception
	{
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = fillHistoryRow(historyTable,operationName,apiRequest.userId,null,additionalInfo);
		fillHistoryDiffRows(historyDiffValues,historyDiffTable,historyDO,historyRow.get("HISTORYID"));
		historyDO.addRow(historyRow);
		ResourcesUtil.getInstance().add(historyDO);
	}
	
	/**
	 * Each key in additionalInfo is used directly as a column name, and keys whose value is null
	 * are skipped. The owner and time columns are always set. DESCRIPTION is set only when desc is
	 * non-null, and the only caller shown passes null.
	 */
	private Row fillHistoryRow(String tableName,String operation,Long userId,String desc,JSONObject additionalInfo) throws Exception
	{
		Row r = new Row(tableName);
		r.set("OPERATION", operation);
		r.set("OPERATIONOWNERID", userId);
		r.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
		if(additionalInfo!=null){
		Iterator<?> additionalValues = additionalInfo.keySet().iterator();
		while(additionalValues.hasNext()){
			String key = (String)additionalValues.next();
			Object value = additionalInfo.opt(key);
			if(value != null){
				r.set(key, value);
			}
		}}
		if(desc != null){
			r.set("DESCRIPTION", desc);
		}
		return r;
	}
	
	/**
	 * A null old or new value leaves its column unset rather than storing null. If a
	 * DataAccessException occurs, it is printed, and the rows added before it stay in the data
	 * object, which is then saved anyway.
	 */
	private void fillHistoryDiffRows(List<FieldDiff> differingValues,String hisdiff,DataObject historyDO,Object historyID)
	{
		try {
		for (FieldDiff fieldDiff : differingValues) {
			Row diffRow = new Row(hisdiff);
			Object oldVal = fieldDiff.getOldValue();
			Object newVal = fieldDiff.getNewValue();
			
			diffRow.set("COLUMNNAME",fieldDiff.getFieldOrColName());
			if(oldVal!=null) {
				diffRow.set("PREV_VALUE", oldVal);
			}
			if(newVal!=null)
			{
				diffRow.set("CURRENT_VALUE", newVal);
			}
			diffRow.set("HISTORYID", historyID);
			historyDO.addRow(diffRow);
		}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}
}
