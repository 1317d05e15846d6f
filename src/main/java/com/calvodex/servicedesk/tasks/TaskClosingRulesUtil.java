/*
 * Reads the task closing rules stored as TaskMandatoryFields rows and turns them into what callers
 * need. It yields the field names that must be filled before a task is closed, their localized
 * labels, and whether a given status counts as completed. The close_as_complete row lives in the
 * same table but acts as a switch rather than a field. It is stripped from the mandatory list and
 * read separately through the handler cache by getTaskClosingRulesStatus. Labels come from the
 * task entity's field map, with the dynamic UDF fields expanded, and are translated with a
 * resource bundle for the current user's locale.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.TaskClosingRulesHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.framework.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

public class TaskClosingRulesUtil {
	private static Logger logger;
	private static TaskClosingRulesUtil taskClosingRulesUtil;
	private static MessageUtil messageUtil;
	
	static {
		TaskClosingRulesUtil.logger = Logger.getLogger(TaskClosingRulesUtil.class.getName());
		TaskClosingRulesUtil.taskClosingRulesUtil = null;
		TaskClosingRulesUtil.messageUtil = null;
	}
	
	/**
	 * Synchronized so only one instance is created; messageUtil is assigned at the same moment.
	 */
	public static synchronized TaskClosingRulesUtil getInstance() {
		if (TaskClosingRulesUtil.taskClosingRulesUtil == null) {
			TaskClosingRulesUtil.taskClosingRulesUtil = new TaskClosingRulesUtil();
			TaskClosingRulesUtil.messageUtil = MessageUtil.getInstance();
		}
		return TaskClosingRulesUtil.taskClosingRulesUtil;
	}
	
	/**
	 * With false, the criteria stays null, so no ISENABLED filter is applied.
	 */
	private DataObject getClosingRulesDOB(final boolean isEnabled) throws Exception {
		Criteria crit=null;
		if(isEnabled){
			crit = new Criteria(Column.getColumn("TaskMandatoryFields", "ISENABLED"),(Object)isEnabled, 0);
		}
		final DataObject mandatoryFieldsDOB = DataAccessUtil.getInstance().get("TaskMandatoryFields", crit);
		return mandatoryFieldsDOB;
	}
	
	/**
	 * Maps field names to display keys. The udf_fields entry is not added itself but replaced by
	 * each of its dynamic fields, whose display keys are HTML-encoded.
	 */
	private Map getMandatoryFieldToI18NKeyMap() throws Exception {
		final Map field_I18NMap = new HashMap();
		final Map<String, Field> fieldMap = Entity.getByName("task").getFieldMap();
		for (final String key : fieldMap.keySet()) {
			if(key.equalsIgnoreCase("udf_fields")){
				Map<String, Field> udfMap = UDFValueHandler.getDynamicFields(EntityFields.getFieldByName(Entity.getByName("task"), "udf_fields"));
				for(String udfField : udfMap.keySet()){
					field_I18NMap.put(udfField, IAMEncoder.encodeHTML(udfMap.get(udfField).getDisplayKey()));
				}
			}
			else{
				field_I18NMap.put(key, fieldMap.get(key).getDisplayKey());
			}
		}
		return field_I18NMap;
	}
	
	public List<String> getMandatoryFieldsList() throws Exception {
		final DataObject mandatoryFieldsDOB = this.getClosingRulesDOB(true);
		final List<String> mandatoryFields = new ArrayList<String>();
		if (mandatoryFieldsDOB.containsTable("TaskMandatoryFields")) {
			final Iterator iter = mandatoryFieldsDOB.getRows("TaskMandatoryFields");
			while (iter.hasNext()) {
				final Row row = (Row) iter.next();
				mandatoryFields.add((String) row.get("FIELDNAME"));
			}
		}
		// close_as_complete is a rule switch, not a form field, so it is dropped even when
		// enabled.
		mandatoryFields.remove("close_as_complete");
		return mandatoryFields;
	}
	
	/**
	 * Passing null loads the enabled mandatory fields.
	 */
	public List<String> getMandatoryFieldsI18NedValues(List<String> mandatoryFieldsList, boolean fromProject) throws Exception {
		if(mandatoryFieldsList == null){
			mandatoryFieldsList = this.getMandatoryFieldsList();
		}
		final List<String> i18NMandatoryFieldsList = new ArrayList<String>();
		Map I18NKeysMap = this.getMandatoryFieldToI18NKeyMap();
		if(fromProject){
			// Removal acts on the list passed in, so a caller's own list also loses "group" when
			// fromProject is true.
			mandatoryFieldsList.remove("group");
		}
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		Locale userLocale = ResourcesUtil.getInstance().getLocale(userID);
		SDResourceBundle bnd = new SDResourceBundle(userLocale);
		for (final String fieldID : mandatoryFieldsList) {
			try{
				// If the bundle lookup throws, the untranslated display key is added instead,
				// which keeps output in the same order as the input list.
				i18NMandatoryFieldsList.add(bnd.getString((String)I18NKeysMap.get(fieldID)));
			}
			catch(Exception e){
				i18NMandatoryFieldsList.add((String)I18NKeysMap.get(fieldID));
			}
		}
		return i18NMandatoryFieldsList;
	}
	
	/**
	 * A field counts as filled only when its value is not null, 0L, "", 0.0 or false, and only
	 * then is it removed from fieldsNotFullfilled. The checks are type-specific: an Integer 0 is
	 * not a Long, so it counts as filled.
	 */
	public void validateFormMethodValue(final Object formMethodValue, final String fieldID, final List fieldsNotFullfilled) throws Exception {
		if(formMethodValue == null){
			return;
		}
		if((formMethodValue instanceof Long) && new Long(0L).equals(formMethodValue)){
			return;
		}
		if((formMethodValue instanceof String) && "".equals(formMethodValue)){
			return;
		}
		if((formMethodValue instanceof Double) && new Double(0.0).equals(formMethodValue)){
			return;
		}
		if((formMethodValue instanceof Boolean) && Boolean.FALSE.equals(formMethodValue)){
			return;
		}
		
		fieldsNotFullfilled.remove(fieldID);
	}
	
	/**
	 * A null status is never completed. When the closing rule is enabled, only the "Closed" status
	 * ID counts; for example, a resolved-but-not-closed status returns false. Otherwise any
	 * non-pending status counts.
	 */
	public Boolean isCompletedTask(final Long taskStatus) throws Exception {
		
	    if (taskStatus == null) {
			return false;
		}
		final String closeAsCompleted = this.getTaskClosingRulesStatus();
		if(closeAsCompleted != null && "closed".equals(closeAsCompleted)){
			final Long closedStatusID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
			return closedStatusID.equals(taskStatus);
		}
		return !HdServiceDeskUtil.getInstance().getIsPending(taskStatus);
	}
	
	/**
	 * Same decision as the one-argument form, but it takes the rule value from the caller instead
	 * of reading the handler cache on each call.
	 */
	public Boolean isCompletedTask(final Long taskStatus, final String closeAsCompleted) throws Exception {

	    if (taskStatus == null) {
			return false;
		}
		if(closeAsCompleted != null && "closed".equals(closeAsCompleted)){
			final Long closedStatusID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
			return closedStatusID.equals(taskStatus);
		}
		return !HdServiceDeskUtil.getInstance().getIsPending(taskStatus);
	}

	// Returns "closed" when the close_as_complete rule is enabled, otherwise null
	public String getTaskClosingRulesStatus(){
		String closingRulesStatus = null;
		try{
			// Any exception, such as a missing row or handler, is printed and leaves the result
			// null. Callers then fall back to the non-pending check.
			TaskClosingRulesHandler obj=((TaskClosingRulesHandler) (Entity.getByName("task_closure_field").getHandlerInstance()));
			DataObject taskMandatoryFieldsDO = obj.getFromCache();
			Criteria cri=new Criteria(Column.getColumn("TaskMandatoryFields","FIELDNAME"),"close_as_complete",0);
			Row taskMandatoryFieldsRow=taskMandatoryFieldsDO.getRow("TaskMandatoryFields",cri);
			// ISENABLED is compared with autoboxed Boolean.TRUE, so any other value yields null.
			closingRulesStatus = (taskMandatoryFieldsRow.get("ISENABLED").equals(true) ? "closed" : null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return closingRulesStatus;
	}
	
}
