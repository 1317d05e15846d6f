/*
 * Customises notes handling under a problem, covering ownership checks, how history is written and
 * how user mentions appear in it. isAuthorized adds an author check on top of the base class
 * result. The history overrides work as a chain. Descriptions are rewritten through the problem
 * notes mention parser before they reach history. Operation names get a notes_ prefix, and
 * addHistoryForOperation then deletes those notes rows from the new DataObject. Attachment history
 * rows get an extra diff row that points back to the note.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemNotesHandler extends NotesHandler {

	private static Logger logger = Logger.getLogger(ProblemNotesHandler.class.getName());
	
	public ProblemNotesHandler(Entity entity) {
		super(entity);
	}
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{
		// Set before the base check runs, so the base authorization already sees this request as
		// coming from notes.
		apiRequest.setTransientValue("fromNotes", true);
		boolean isAuthorised = super.isAuthorized(info, definedRoles, eob, apiRequest);
		EntityOperation oper=info.originalEntityOperation;
		// For these two operations, an ownership failure returns false whatever the base check
		// decided; otherwise the base result is returned unchanged.
		if (oper.equals(EntityOperation.DELETE) || oper.equals(EntityOperation.UPDATE) ) {
			//Editing or deleting notes and attachments is allowed only for the user who added them
			String convOpr = apiRequest.convenienceOperationName;
			// For the "upload" convenience operation the incoming bean holds added_by, so it is
			// checked; for any other update or delete the stored old bean is checked.
			EntityBeanObject beanObject = convOpr !=null && convOpr.equals("upload") ? eob : info.oldBean;
			// The id from the bean is compared with the current user id as a string, so a type
			// mismatch counts as a different user.
			if(!beanObject.getJSONObject("added_by").get("id").equals(apiRequest.userId.toString())){
				return false;
			}
		}
		return isAuthorised;
	}
	 
	@Override
	protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> entityIDMap) {
		if(childEntityName.equals("attachment")) {
			// Attachment history under a problem note uses the problem sub-module attachment
			// mapping instead of the generic one.
			return ProblemAPIUtil.getInstance().fillFKMappingsForProblemSubModuleAttachment(entityIDMap);
		}
		return super.fillFKMappingsForChildHistory(operation, childEntityName, entityIDMap);
	}
	
	@Override
	protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception {
		EntityBeanObject partialObj = super.getPartialFieldsForParentHistory(newdo);
		if(partialObj.has("description")) {
			// The stored description is replaced by the output of the problem mention parser, so
			// parent history shows the parsed form.
			partialObj.put("description", NotesAPIUtil.getInstance("problem").parseAndValidateUserMentions((String) partialObj.get("description")));
		}
		return partialObj;
	}
	
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// History is recorded against the parent id from the navigation info, not the note id
		// passed in.
		List<FieldDiff> differingValues = super.addHistoryForOperation(info.getParentId(), operation, desc, newdo, olddo, info, oldBean, newBean);
		// Removes from newdo the ProblemHistory rows whose OPERATION is one of the three notes
		// names that getOperationNameForHistory produces; for example an operation "add" maps to
		// "notes_add".
		newdo.deleteRows("ProblemHistory", new Criteria(Column.getColumn("ProblemHistory", "OPERATION"), new String[]{"notes_add","notes_edit","notes_delete"}, 8));
		return differingValues;
	}

	@Override
	protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject oldDo, EntityBeanObject newBean, DataObject newDo, List<FieldDiff> diffForHistory) throws Exception {
		super.getDiffForHtmlField(oldBean, oldDo, newBean, newDo, diffForHistory);
		// The list is copied and cleared so it can be refilled in its original order while
		// description entries are swapped.
		List<FieldDiff> diffForHistoryCopy = new ArrayList<FieldDiff>(diffForHistory);
		diffForHistory.clear();
		diffForHistoryCopy.forEach(fieldDiff -> {
			if(fieldDiff.getFieldOrColName().equals("description")) {
				try {
					diffForHistory.add(new FieldDiff(fieldDiff.getFieldOrColName(), fieldDiff.getOldValue(), NotesAPIUtil.getInstance("problem").parseAndValidateUserMentions((String) fieldDiff.getNewValue())));
				} catch (Exception e) {
					// On a parse failure that description diff is logged and left out of the
					// rebuilt list, while the other diffs are kept.
					logger.severe("Error while parsing user mentions in notes description in history diff");
				}
			} else {
				diffForHistory.add(fieldDiff);
			}
		});
	}
	
	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
		return "notes_"+operation;
	}
	
	protected boolean isHistoryDiffRowNeededForAddDeleteOper() {
		return false;
	}
	
	@Override
	protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception {
		if(fieldOrColName.equals("last_updated_by")) {
			// Returning null here means last_updated_by gets no diff row from this handler.
			return null;
		}
		return super.getJSONForDiffRow(fieldOrColName, curVal, prevVal);
	}
	
	@Override
	protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
		if(entityObj.getName().equals("attachment")) {
			return super.getNameFieldValueForEntity(entityObj, dataObject, historyDiffValues);
		}
		// For notes, the history name is the raw description column read from the row of that
		// field's table in the DataObject.
		Field field = EntityFields.getFieldByName(entityObj, "description");
		Row newRow  = dataObject.getRow(field.getTableName());
		return (String) newRow.get(field.getColumnName());
	}
	
	@Override
	protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		super.fillHistoryRow(r, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
		// Any operation whose name contains "attachment" also gets a ProblemHistoryDiff row with
		// COLUMNNAME note_id and the note id taken from entityIDMap under this handler's entity
		// name.
		if(operation.contains("attachment")) {
			Row notesHistoryDiffRow = new Row("ProblemHistoryDiff");
			notesHistoryDiffRow.set("COLUMNNAME", "note_id");
			notesHistoryDiffRow.set("CURRENT_VALUE", entityIDMap.get(entity.getName())); 
			// HISTORYID is read after the base fill has populated r, so the diff row joins the
			// history row just filled.
			notesHistoryDiffRow.set("HISTORYID", r.get("HISTORYID"));
			currentOrChildEntityDO.addRow(notesHistoryDiffRow);
		}
	}
}
