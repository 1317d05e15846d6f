/*
 * Carries the state of one work-order operation from step to step: change flags, skip switches,
 * old beans and DataObjects, accumulated history, list-query pieces and mail context. Callers fill
 * it through setters and read it back through getters. Only populateChangesFromBean,
 * mergeToOperationSpecificHistoryDO and the add methods derive or combine values themselves.
 * populateChangesFromBean needs both the old and the new WorkOrder bean, and it overwrites the
 * change flags it covers, so those flags should not be set by hand before it runs. Lists, maps and
 * DataObjects are stored and handed out by reference, so every holder of this object, or of a
 * clone of it, shares them.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.workflow.lifecycle.RequestLifeCycleExecutor;
import com.calvodex.servicedesk.mail.bean.RequestMail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Cloneable so that super.clone() in clone() returns a copy instead of throwing
 * CloneNotSupportedException.
 */
public class WorkOrderTransientObject implements Cloneable {
	/**
	 * Static, yet getDeclaredFields in toMap still returns it, so the map gets a "logger" key that
	 * toString has to strip.
	 */
	private static Logger logger = Logger.getLogger(WorkOrderTransientObject.class.getName());
	
	/**
	 * Starts empty, so readers must check isPresent before applying it. The Function is raw, so
	 * its argument and result types are not checked by the compiler.
	 */
	public Optional<Function> transactionFailureFunction = Optional.empty();

	/**
	 * Object.clone makes a shallow copy. Primitive flags are copied, and Boolean, Long and String
	 * references are copied too, but lists, maps, JSONArrays and DataObjects are shared with the
	 * original. For example, adding a table to the clone's joinTables also adds it to the
	 * original's.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * Builds on toMap, then drops the logger and the old DataObject before printing. Every other
	 * field, including nested DataObjects and lists, is rendered through its own toString.
	 */
	@Override
	public String toString() {
		HashMap transMap = this.toMap();
		transMap.remove("logger");
		transMap.remove("oldDataObject");
		return transMap.toString();
	}

	/**
	 * Keys are field names, not accessor names, so add_resolution_to_linked_requests and is_export
	 * appear under those spellings. Only fields declared directly on WorkOrderTransientObject are
	 * read, because the class is named explicitly rather than taken from getClass(); fields a
	 * subclass adds are left out. Private fields are readable without setAccessible because the
	 * reflective access comes from this same class.
	 */
	public HashMap toMap() {
		HashMap transMap = new HashMap();
		try {
			for (Field field : WorkOrderTransientObject.class.getDeclaredFields()) {
				// For the static logger, field.get(this) returns the shared Logger. Instance
				// fields return their current value, which may be null.
				transMap.put(field.getName(), field.get(this));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while converting WorkOrderTransientObject to HashMap");
			e.printStackTrace();
		}
		return transMap;
	}

	/**
	 * Null until a caller sets it; nothing here sets it on its own.
	 */
	private WOConvenienceOperations currentConvenienceOperation = null;

	public void setCurrentConvenienceOperation(WOConvenienceOperations reqConvenienceOperation) {
		this.currentConvenienceOperation = reqConvenienceOperation;
	}

	public WOConvenienceOperations getCurrentConvenienceOperation() {
		return this.currentConvenienceOperation;
	}
	
	private EntityMessages responseMessage = null;
	
	public EntityMessages getResponseMessage() {
		return this.responseMessage;
	}
	public void setResponseMessage(EntityMessages responseMessage) {
		this.responseMessage = responseMessage;
	}

	/**
	 * The only field besides the logger that toString leaves out.
	 */
	private DataObject oldDataObject = null;

	public DataObject getOldDataObject() {
		return this.oldDataObject;
	}

	public void setOldDataObject(DataObject oldDataObject) {
		this.oldDataObject = oldDataObject;
	}

	private WorkOrder oldWOBean = null;

	public WorkOrder getOldWOBean() {
		return this.oldWOBean;
	}

	public void setOldWOBean(WorkOrder oldWOBean) {
		this.oldWOBean = oldWOBean;
	}

	/**
	 * A separate reference from oldWOBean: setting one never changes the other, so both may hold
	 * different beans.
	 */
	private WorkOrder oldWOBeanForValidation = null;

	public WorkOrder getOldWOBeanForValidation() {
		return this.oldWOBeanForValidation;
	}

	public void setOldWOBeanForValidation(WorkOrder originalOldWOBean) {
		this.oldWOBeanForValidation = originalOldWOBean;
	}

	/**
	 * populateChangesFromBean overwrites this from the two beans' template IDs and then reads it
	 * back to decide templateChangeType.
	 */
	private boolean isTemplateChanged = false;

	public boolean getIsTemplateChanged() {
		return this.isTemplateChanged;
	}

	public void setIsTemplateChanged(boolean isTemplateChanged) {
		this.isTemplateChanged = isTemplateChanged;
	}

	/**
	 * Starts at NONE. populateChangesFromBean writes it only when the template IDs differ, so when
	 * they match, any earlier value, including one set by hand, is left as it was.
	 */
	private WorkOrderUtil.TemplateChangeType templateChangeType = WorkOrderUtil.TemplateChangeType.NONE;

	public WorkOrderUtil.TemplateChangeType getTemplateChangeType() {
		return this.templateChangeType;
	}

	public void setTemplateChangeType(WorkOrderUtil.TemplateChangeType templateChangeType) {
		this.templateChangeType = templateChangeType;
	}

	private boolean isSiteChanged = false;

	public boolean getIsSiteChanged() {
		return this.isSiteChanged;
	}

	public void setIsSiteChanged(boolean isSiteChanged) {
		this.isSiteChanged = isSiteChanged;
	}

	private boolean isGroupChanged = false;

	public boolean getIsGroupChanged() {
		return this.isGroupChanged;
	}

	public void setIsGroupChanged(boolean isGroupChanged) {
		this.isGroupChanged = isGroupChanged;
	}
	
	private boolean isForNotification = false;
	
	public boolean getIsForNotification() {
		return this.isForNotification;
	}
	
	public void setIsForNotification(boolean isForNotification) {
		this.isForNotification = isForNotification;
	}
	
	private boolean isInternalScheduleDirectDelete = false;

	public boolean getIsInternalScheduleDirectDelete() {
		return this.isInternalScheduleDirectDelete;
	}

	public void setIsInternalScheduleDirectDelete(boolean isInternalScheduleDirectDelete) {
		this.isInternalScheduleDirectDelete = isInternalScheduleDirectDelete;
	}

	private boolean isTechnicianChanged = false;

	public boolean getIsTechnicianChanged() {
		return this.isTechnicianChanged;
	}

	public void setIsTechnicianChanged(boolean isTechnicianChanged) {
		this.isTechnicianChanged = isTechnicianChanged;
	}
	
	private boolean isRequesterChanged = false;

	public boolean getIsRequesterChanged() {
		return this.isRequesterChanged;
	}

	public void setIsRequesterChanged(boolean isRequesterChanged) {
		this.isRequesterChanged = isRequesterChanged;
	}

	private boolean isResourcesChanged = false;

	public boolean getIsResourcesChanged() {
		return this.isResourcesChanged;
	}

	public void setIsResourcesChanged(boolean isResourcesChanged) {
		this.isResourcesChanged = isResourcesChanged;
	}

	private boolean moveDescriptionAsAttachment = false;

	public boolean getMoveDescriptionAsAttachment() {
		return this.moveDescriptionAsAttachment;
	}

	public void setMoveDescriptionAsAttachment(boolean moveDescriptionAsAttachment) {
		this.moveDescriptionAsAttachment = moveDescriptionAsAttachment;
	}

	private boolean moveResolutionAsAttachment = false;

	public boolean getMoveResolutionAsAttachment() {
		return this.moveResolutionAsAttachment;
	}

	public void setMoveResolutionAsAttachment(boolean moveResolutionAsAttachment) {
		this.moveResolutionAsAttachment = moveResolutionAsAttachment;
	}

	private boolean isTechAssignedByTAA = false;

	public boolean getIsTechAssignedByTAA() {
		return this.isTechAssignedByTAA;
	}

	public void setIsTechAssignedByTAA(boolean isTechAssignedByTAA) {
		this.isTechAssignedByTAA = isTechAssignedByTAA;
	}

	private boolean isTimerStoppedBySystem = false;

	public boolean getIsTimerStoppedBySystem() {
		return this.isTimerStoppedBySystem;
	}

	public void setIsTimerStoppedBySystem(boolean isTimerStoppedBySystem) {
		this.isTimerStoppedBySystem = isTimerStoppedBySystem;
	}

	private boolean isStatusChangedInBR = false;

	public void setIsStatusChangedInBR(boolean isStatusChangedInBR) {
		this.isStatusChangedInBR = isStatusChangedInBR;
	}

	public boolean getIsStatusChangedInBR() {
		return this.isStatusChangedInBR;
	}

	/**
	 * Null unless a caller records the status; as a boxed Long it can be told apart from any real
	 * status ID.
	 */
	private Long statusBeforeBR = null; // if status change is triggered from a BR

	public void setStatusBeforeBR(Long statusID) {
		this.statusBeforeBR = statusID;
	}

	public Long getStatusBeforeBR() {
		return this.statusBeforeBR;
	}

	/**
	 * populateChangesFromBean replaces this value with the result of comparing the two beans'
	 * status IDs.
	 */
	private boolean isStatusChanged = false; // all kinds of status change

	public void setIsStatusChanged(boolean isStatusChanged) {
		this.isStatusChanged = isStatusChanged;
	}

	public boolean getIsStatusChanged() {
		return this.isStatusChanged;
	}

	private boolean isTemplateChangedInBR = false;

	public void setIsTemplateChangedInBR(boolean isTemplateChangedInBR) {
		this.isTemplateChangedInBR = isTemplateChangedInBR;
	}

	public boolean getIsTemplateChangedInBR() {
		return this.isTemplateChangedInBR;
	}

	/**
	 * No initializer, so it starts as null like the other Long fields.
	 */
	private Long techBeforeApplyingBR;

	public Long getTechBeforeApplyingBR() {
		return techBeforeApplyingBR;
	}

	public void setTechBeforeApplyingBR(Long technicianID) {
		this.techBeforeApplyingBR = technicianID;
	}

	private boolean isResolutionChanged = false;

	public void setIsResolutionChanged(boolean isResolutionChanged) {
		this.isResolutionChanged = isResolutionChanged;
	}

	public boolean getIsResolutionChanged() {
		return this.isResolutionChanged;
	}

	private boolean canDissociateAllSolutions = false;

	public void setCanDissociateAllSolutions(boolean canDissociateAllSolutions) {
		this.canDissociateAllSolutions = canDissociateAllSolutions;
	}

	public boolean getCanDissociateAllSolutions() {
		return this.canDissociateAllSolutions;
	}

	private boolean isAssetChanged = false;

	public void setIsAssetChanged(boolean isAssetChanged) {
		this.isAssetChanged = isAssetChanged;
	}

	public boolean getIsAssetChanged() {
		return this.isAssetChanged;
	}

	private boolean isLoggedInUserAnEditor = false;

	public void setIsLoggedInUserAnEditor(boolean isLoggedInUserAnEditor) {
		this.isLoggedInUserAnEditor = isLoggedInUserAnEditor;
	}

	public boolean getIsLoggedInUserAnEditor() {
		return this.isLoggedInUserAnEditor;
	}
	
	private boolean skipTransformForInternalGET = false;

	public boolean getSkipTransformForInternalGET() {
		return this.skipTransformForInternalGET;
	}

	public void setSkipTransformForInternalGET(boolean skipTransformForInternalGET) {
		this.skipTransformForInternalGET = skipTransformForInternalGET;
	}
	
	/**
	 * Stays null until a non-null DataObject is merged, so getOperationSpecificHistoryDO can
	 * return null.
	 */
	private DataObject operationSpecificHistoryDO = null;

	/* Merges the given history into the accumulated one, or takes it as the first */
	public void mergeToOperationSpecificHistoryDO(DataObject historyDO) throws Exception {
		// A null history is ignored and leaves the accumulated value unchanged.
		if(historyDO != null) {
			if(this.operationSpecificHistoryDO != null) {
				this.operationSpecificHistoryDO.merge(historyDO);
			} else {
				// The first non-null DataObject is stored by reference, not copied, so each later
				// merge call is made on the very instance the first caller passed in.
				this.operationSpecificHistoryDO = historyDO;
			}
		}
	}

	public DataObject getOperationSpecificHistoryDO() {
		return this.operationSpecificHistoryDO;
	}

	/**
	 * Raw list of Long role IDs; addOrgRoleList keeps it free of duplicates.
	 */
	private ArrayList orgRoleList = new ArrayList();
	
	/**
	 * Appends only when no equal Long is already present, keeping insertion order. The check is a
	 * linear scan. Example: adding 5, 7 and then 5 again leaves [5, 7]. A null ID passes the check
	 * once and is stored.
	 */
	public void addOrgRoleList(Long orgRoleId) {
		if (!orgRoleList.contains(orgRoleId)) {
			orgRoleList.add(orgRoleId);
		}
	}
	
	/**
	 * Returns the live list, so anything a caller adds through it bypasses the duplicate check.
	 */
	public ArrayList getOrgRoleList() {
		return orgRoleList;
	}
	
	/**
	 * Holds user IDs as strings, not Longs.
	 */
	private ArrayList<String> approveUserList = new ArrayList<String>();
	
	/**
	 * Stores the decimal string of the ID, so 42L becomes "42", and skips it if that string is
	 * already present. userId must not be null, because toString is called on it.
	 */
	public void addApproveUserList(Long userId) {
		if (!approveUserList.contains(userId.toString())) {
			approveUserList.add(userId.toString());
		}
	}
	
	/**
	 * Returns the live list under a raw type. Its elements are Strings, not the Longs passed to
	 * addApproveUserList.
	 */
	public ArrayList getApproveUserList() {
		return approveUserList;
	}

	/**
	 * Does nothing unless both beans are non-null. Each check compares String.valueOf of the old
	 * and the new value: two nulls count as unchanged, a null against a value counts as changed,
	 * and IDs compare by their printed digits rather than by reference. Example: old status 3 and
	 * new status 3 give "3" equals "3", so isStatusChanged becomes false; old technician null and
	 * new 12 give "null" against "12", so isTechnicianChanged becomes true. Assets are compared
	 * through the string form of whatever getAssets returns. isResourcesChanged and the BR flags
	 * are not touched.
	 */
	public void populateChangesFromBean(WorkOrder woOldBean,WorkOrder woNewBean) throws Exception {
		if (woOldBean != null && woNewBean != null) {
			/* Status change */
			setIsStatusChanged(!String.valueOf(woOldBean.getStatusID()).equals(String.valueOf(woNewBean.getStatusID())));
			/* Site change */
			setIsSiteChanged(!String.valueOf(woOldBean.getSiteID()).equals(String.valueOf(woNewBean.getSiteID())));
			/* Group change */
			setIsGroupChanged(!String.valueOf(woOldBean.getGroupID()).equals(String.valueOf(woNewBean.getGroupID())));
			/* Technician change */
			setIsTechnicianChanged(!String.valueOf(woOldBean.getTechnicianID()).equals(String.valueOf(woNewBean.getTechnicianID())));
			/* Template change */
			setIsTemplateChanged(!String.valueOf(woOldBean.getTemplateID()).equals(String.valueOf(woNewBean.getTemplateID())));
			// Reads the template flag written just above, so that write must come first. The type
			// follows from the two service-request flags: old service and new service give
			// SERVICE_TO_SERVICE, old service and new not give SERVICE_TO_INCIDENT, old not and
			// new service give INCIDENT_TO_SERVICE, and neither gives INCIDENT_TO_INCIDENT.
			if (getIsTemplateChanged()) {
				if (woOldBean.getIsServiceRequest()) {
					setTemplateChangeType(woNewBean.getIsServiceRequest() ? WorkOrderUtil.TemplateChangeType.SERVICE_TO_SERVICE : WorkOrderUtil.TemplateChangeType.SERVICE_TO_INCIDENT);
				} else {
					setTemplateChangeType(woNewBean.getIsServiceRequest() ? WorkOrderUtil.TemplateChangeType.INCIDENT_TO_SERVICE : WorkOrderUtil.TemplateChangeType.INCIDENT_TO_INCIDENT);
				}
			}
			/* Requester Change */
			setIsRequesterChanged(!String.valueOf(woOldBean.getRequesterID()).equals(String.valueOf(woNewBean.getRequesterID())));
			/* Resolution Change */
			setIsResolutionChanged(!String.valueOf(woOldBean.getResolution()).equals(String.valueOf(woNewBean.getResolution())));
			/* Asset Change */
			setIsAssetChanged(!String.valueOf(woOldBean.getAssets()).equals(String.valueOf(woNewBean.getAssets())));
		}
	}

	/**
	 * Separate from operationSpecificHistoryDO: setHistoryDO replaces the whole reference, while
	 * the other field accumulates through merge.
	 */
	private DataObject historyDO = null;
	public void setHistoryDO(DataObject historyDO) {
		this.historyDO = historyDO;
	}
	
	public DataObject getHistoryDO() {
		return this.historyDO;
	}
	
	private boolean removeOnHoldScheduler = false;
	
	public void setRemoveOnHoldScheduler(boolean removeOnHoldScheduler) {
		this.removeOnHoldScheduler = removeOnHoldScheduler;
	}
	
	public boolean getRemoveOnHoldScheduler() {
		return this.removeOnHoldScheduler;
	}
	
	/**
	 * Null until set. Setting it does not update isTemplateTaskListModified or
	 * isRequestTemplateTaskListPresent, which callers must keep in step themselves.
	 */
	private ArrayList templateTaskList = null;
	
	public void setTemplateTaskList(ArrayList templateTaskList) {
		this.templateTaskList = templateTaskList;
	}
	
	public ArrayList getTemplateTaskList() {
		return this.templateTaskList;
	}
	
	private boolean isTemplateTaskListModified = false;
	
	public void setIsTemplateTaskListModified(boolean isTemplateTaskListModified) {
		this.isTemplateTaskListModified = isTemplateTaskListModified;
	}
	
	public boolean isTemplateTaskListModified() {
		return this.isTemplateTaskListModified;
	}
	
	/**
	 * Stored as a typed list but returned through a raw ArrayList getter, so readers must cast
	 * elements to Long.
	 */
	private ArrayList<Long> mandatoryTaskIds = null;
	
	public void setMandatoryTaskIds(ArrayList<Long> mandatoryTaskIds) {
		this.mandatoryTaskIds = mandatoryTaskIds;
	}
	
	public ArrayList getMandatoryTaskIds() {
		return this.mandatoryTaskIds;
	}
	
	private ArrayList<Long> mandatoryChecklistIds = null;
	
	public void setMandatoryChecklistIds(ArrayList<Long> mandatoryChecklistIds) {
		this.mandatoryChecklistIds = mandatoryChecklistIds;
	}
	
	public ArrayList getMandatoryChecklistIds() {
		return this.mandatoryChecklistIds;
	}
	
	private boolean isCancelEditing = false;
	
	public void setIsCancelEditing(boolean isCancelEditing) {
		this.isCancelEditing = isCancelEditing;
	}
	
	public boolean getIsCancelEditing() {
		return this.isCancelEditing;
	}
	
	private Long requestTemplateId = null;
	
	public Long getRequestTemplateId() {
		return requestTemplateId;
	}
	
	public void setRequestTemplateId(Long requestTemplateId) {
		this.requestTemplateId = requestTemplateId;
	}
	
	private Long oldRequestTemplateId = null;

	public Long getOldRequestTemplateId() {
		return oldRequestTemplateId;
	}

	public void setOldRequestTemplateId(Long oldRequestTemplateId) {
		this.oldRequestTemplateId = oldRequestTemplateId;
	}

	/**
	 * A boxed Boolean that starts at FALSE rather than null, so a caller unboxing it gets false
	 * until a setter stores null.
	 */
	private Boolean isTrimmedDescription = Boolean.FALSE;
	public Boolean getIsTrimmedDescription() {
		return this.isTrimmedDescription;
	}
	
	public void setIsTrimmedDescription(Boolean isTrimmedDescription) {
		this.isTrimmedDescription = isTrimmedDescription;
	}
	
	private HashSet templateFields = null;
	
	public void setTemplateFields(HashSet templateFields) {
		this.templateFields = templateFields;
	}
	
	public HashSet getTemplateFields() {
		return this.templateFields;
	}
	
	/**
	 * Field and accessor names differ (rlcExecutor against set/getLifeCycleExecutor), so toMap
	 * lists it as "rlcExecutor".
	 */
	private RequestLifeCycleExecutor rlcExecutor = null;

	public void setLifeCycleExecutor(RequestLifeCycleExecutor rlcExecutor) {
		this.rlcExecutor = rlcExecutor;
	}

	public RequestLifeCycleExecutor getLifeCycleExecutor() {
		return this.rlcExecutor;
	}

	/**
	 * The lower-case "f" in the field name is what toMap uses as the key; the accessors spell it
	 * FromCloseOnDenial.
	 */
	private boolean isfromCloseOnDenial = false;
	public void setIsFromCloseOnDenial(boolean fromCloseOnDenial) {
		this.isfromCloseOnDenial = fromCloseOnDenial;
	}
	public boolean getIsFromCloseOnDenial() {
		return this.isfromCloseOnDenial;
	}

	/**
	 * Like the other skip switches that follow, it is false on a fresh object, so each one stays
	 * off until a caller turns it on.
	 */
	private boolean skipBusinessRules = false;
	public void setSkipBusinessRules(boolean skipBusinessRules) {
		this.skipBusinessRules = skipBusinessRules;
	}
	public boolean getSkipBusinessRules() {
		return this.skipBusinessRules;
	}

	private boolean skipCustomTrigger = false;
	public void setSkipCustomTrigger ( boolean skipCustomTrigger) {
		this.skipCustomTrigger = skipCustomTrigger;
	}
	public boolean getSkipCustomTrigger () {
		return this.skipCustomTrigger;
	}

	private boolean skipRequestSimpleTimer = false;
	public void setSkipRequestSimpleTimer(boolean skipRequestSimpleTimer) {
		this.skipRequestSimpleTimer = skipRequestSimpleTimer;
	}
	public boolean getSkipRequestSimpleTimer() {
			return this.skipRequestSimpleTimer;
	}

	private boolean skipCheckForClosingRules = false;
	public void setSkipCheckForClosingRules(boolean skipCheckForClosingRules) {
		this.skipCheckForClosingRules = skipCheckForClosingRules;
	}

	public boolean getSkipCheckForClosingRules() {
		return this.skipCheckForClosingRules;
	}

	private boolean skipLifeCycleCriteria = false;

	public void setSkipLifeCycleCriteria(boolean skipLifeCycleCriteria) {
		this.skipLifeCycleCriteria = skipLifeCycleCriteria;
	}

	public boolean getSkipLifeCycleCriteria() {
		return this.skipLifeCycleCriteria;
	}

	private boolean canResetRLCForInvalidTransition = false;

	public void setCanResetRLCForInvalidTransition(boolean canResetRLCForInvalidTransition) {
		this.canResetRLCForInvalidTransition = canResetRLCForInvalidTransition;
	}

	public boolean getCanResetRLCForInvalidTransition() {
		return this.canResetRLCForInvalidTransition;
	}

	private boolean ignoreNewValueForInvalidTransition = false;

	public void setIgnoreNewValueForInvalidTransition(boolean ignoreNewValueForInvalidTransition) {
		this.ignoreNewValueForInvalidTransition = ignoreNewValueForInvalidTransition;
	}

	public boolean getIgnoreNewValueForInvalidTransition() {
		return this.ignoreNewValueForInvalidTransition;
	}

	private boolean resetLifeCycle = false;

	public void setResetLifeCycle(boolean resetLifeCycle) {
		this.resetLifeCycle = resetLifeCycle;
	}

	public boolean getResetLifeCycle() {
		return this.resetLifeCycle;
	}

	private boolean skipRLCMandatoryValidation = false;

	public void setSkipRLCMandatoryValidation(boolean skipRLCMandatoryValidation) {
		this.skipRLCMandatoryValidation = skipRLCMandatoryValidation;
	}

	public boolean getSkipRLCMandatoryValidation() {
		return this.skipRLCMandatoryValidation;
	}

	private boolean skipRLCDuringRulesValidation = false;

	public void setSkipRLCDuringRulesValidation(boolean skipRLCDuringRulesValidation) {
		this.skipRLCDuringRulesValidation = skipRLCDuringRulesValidation;
	}

	public boolean getSkipRLCDuringRulesValidation() {
		return this.skipRLCDuringRulesValidation;
	}

	private boolean skipRLCBeforeRoleValidation = false;

	public void setSkipRLCBeforeRoleValidation(boolean skipRLCBeforeRoleValidation) {
		this.skipRLCBeforeRoleValidation = skipRLCBeforeRoleValidation;
	}

	public boolean getSkipRLCBeforeRoleValidation() {
		return this.skipRLCBeforeRoleValidation;
	}

	private boolean skipRLCBeforeRulesValidation = false;

	/**
	 * The setter is spelled with Rule while the getter uses Rules; both act on
	 * skipRLCBeforeRulesValidation.
	 */
	public void setSkipRLCBeforeRuleValidation(boolean skipRLCBeforeRulesValidation) {
		this.skipRLCBeforeRulesValidation = skipRLCBeforeRulesValidation;
	}

	public boolean getSkipRLCBeforeRulesValidation() {
		return this.skipRLCBeforeRulesValidation;
	}

	private boolean skipRequestLifeCycle = false;

	public void setSkipRequestLifeCycle(boolean skipRequestLifeCycle) {
		this.skipRequestLifeCycle = skipRequestLifeCycle;
	}

	public boolean getSkipRequestLifeCycle() {
		return this.skipRequestLifeCycle;
	}

	private boolean returnI18NValuesForRLCMandatoryException = false;

	public void setReturnI18NValuesForRLCMandatoryException(boolean returnI18NValuesForRLCMandatoryException) {
		this.returnI18NValuesForRLCMandatoryException = returnI18NValuesForRLCMandatoryException;
	}

	public boolean getReturnI18NValuesForRLCMandatoryException() {
		return this.returnI18NValuesForRLCMandatoryException;
	}

	private DataObject associatedSolutionsDO = null;

	public DataObject getAssociatedSolutionsDO() {
		return this.associatedSolutionsDO;
	}

	public void setAssociatedSolutionsDO(DataObject associatedSolutionsDO) {
		this.associatedSolutionsDO = associatedSolutionsDO;
	}
	/**
	 * toMap lists this under its underscore field name, while the accessors use
	 * AddResolutionToLinkedRequests.
	 */
	private Boolean add_resolution_to_linked_requests = Boolean.FALSE;
	public Boolean getAddResolutionToLinkedRequests() {
		return add_resolution_to_linked_requests;
	}
	public void setAddResolutionToLinkedRequests(Boolean add_resolution_to_linked_requests) {
		this.add_resolution_to_linked_requests = add_resolution_to_linked_requests;
	}

	/**
	 * Reached through getReturnI18NValuesForCloseMandatory and
	 * setReturnI18NValuesForCloseMandatory, but keyed in toMap as i18NValuesForCloseMandatory.
	 */
	private Boolean i18NValuesForCloseMandatory = Boolean.FALSE;
	public Boolean getReturnI18NValuesForCloseMandatory(){
		return this.i18NValuesForCloseMandatory;
	}
	public void setReturnI18NValuesForCloseMandatory(Boolean i18NValuesForCloseMandatory) {
		this.i18NValuesForCloseMandatory = i18NValuesForCloseMandatory;
	}

	private Boolean fromApproval = Boolean.FALSE;
	public Boolean getFromApproval() {
		return this.fromApproval;
	}
	public void setFromApproval(Boolean fromApproval) {
		this.fromApproval = fromApproval;
	}

	private Boolean skipTemplateMandatoryForListView = Boolean.FALSE;
	public Boolean getSkipTemplateMandatoryForListView() {
		return this.skipTemplateMandatoryForListView;
	}
	/**
	 * The parameter name differs from the field; the value always lands in
	 * skipTemplateMandatoryForListView.
	 */
	public void setSkipTemplateMandatoryForListView(Boolean skipTemplateMandatoryValidation) {
		this.skipTemplateMandatoryForListView = skipTemplateMandatoryValidation;
	}

	private Boolean skipValidTemplateCheck = Boolean.FALSE;

	public void setSkipValidTemplateCheck(Boolean skipValidTemplateCheck) {
		this.skipValidTemplateCheck = skipValidTemplateCheck;
	}

	public Boolean getSkipValidTemplateCheck() {
		return this.skipValidTemplateCheck;
	}
	
	private Boolean isAddRecentItemsEnabled = Boolean.FALSE;

	public Boolean getIsAddRecentItemsEnabled() {
		return isAddRecentItemsEnabled;
	}

	public void setIsAddRecentItemsEnabled(Boolean isAddRecentItemsEnabled) {
		this.isAddRecentItemsEnabled = isAddRecentItemsEnabled;
	}

	private Boolean skipTemplateMandatoryFieldsCheck = Boolean.FALSE;

	public Boolean getSkipTemplateMandatoryFieldsCheck() {
		return skipTemplateMandatoryFieldsCheck;
	}

	public void setSkipTemplateMandatoryFieldsCheck(Boolean skipTemplateMandatoryFieldsCheck) {
		this.skipTemplateMandatoryFieldsCheck = skipTemplateMandatoryFieldsCheck;
	}
	
	/**
	 * Starts as an empty list, so callers can add to it directly. The setter may replace it with
	 * null, and then getWoIdsSelectedInGetAll returns null.
	 */
	private List<Long> woIdsSelectedInGetAll = new ArrayList<>();
	
	public List<Long> getWoIdsSelectedInGetAll() {
		return this.woIdsSelectedInGetAll;
	}
	
	public void setWoIdsSelectedInGetAll(List<Long> woIdsSelectedInGetAll) {
		this.woIdsSelectedInGetAll = woIdsSelectedInGetAll;
	}

	/**
	 * Starts empty. setJoinTables can store null, which addJoinTables repairs before adding.
	 */
	private List<String> joinTables = new ArrayList<String>();

	public List<String> getJoinTables() {
		return this.joinTables;
	}
	public void setJoinTables(List<String> joinTables) {
		this.joinTables = joinTables;
	}
	/**
	 * Recreates the list if it is null, then appends the name only when it is non-null and not
	 * already present. Example: adding "A", then null, then "A" leaves ["A"].
	 */
	public void addJoinTables(String tableName) {
		if (joinTables == null) {
			this.joinTables = new ArrayList<String>();
		}
		if (!this.joinTables.contains(tableName) && tableName != null) {
			this.joinTables.add(tableName);
		}
	}

	/**
	 * Starts as an empty JSONArray rather than null; the setter replaces the reference and may
	 * store null.
	 */
	private JSONArray filterFields = new JSONArray();

	public JSONArray getFilterFields() {
		return this.filterFields;
	}
	public void setFilterFields(JSONArray fields) {
		this.filterFields = fields;
	}

	/**
	 * Both the query and the criteria start null and are only ever assigned whole through their
	 * setters.
	 */
	private SelectQuery listApiNewQuery = null;
	public SelectQuery getListApiNewQuery() {
		return listApiNewQuery;
	}
	public void setListApiNewQuery(SelectQuery listApiNewQuery) {
		this.listApiNewQuery = listApiNewQuery;
	}
	private Criteria listviewApiCriteria = null;

	public Criteria getListviewApiCriteria() {
		return listviewApiCriteria;
	}
	public void setListviewApiCriteria(Criteria listviewApiCriteria) {
		this.listviewApiCriteria = listviewApiCriteria;
	}

	/**
	 * Only forMoveTicket has a starting value; the ID, module name, maps and copiedFromId stay
	 * null until their setters run.
	 */
	private Boolean forMoveTicket = Boolean.FALSE;
	private Long moveTicketId;
	private String fromModule;
	private HashMap<Long,Long>  woprojects;
	private HashMap<Long,Boolean>  requestdependency;
	private HashMap<String,JSONObject> worklogDetails;
	private Long copiedFromId;
	public Boolean getForMoveTicket() {
		return forMoveTicket;
	}
	public void setForMoveTicket(Boolean forMoveTicket) {
		this.forMoveTicket = forMoveTicket;
	}
	public Long getMoveTicketId() {
		return moveTicketId;
	}
	public void setMoveTicketId(Long moveTicketId) {
		this.moveTicketId = moveTicketId;
	}
	public String getFromModule() {
		return fromModule;
	}

	public void setFromModule(String fromModule) {
		this.fromModule = fromModule;
	}
	/**
	 * Returns the typed map through a raw HashMap, so readers must cast keys and values to Long.
	 */
	public HashMap getWoProjects() {
		return woprojects;
	}
	public void setWoProjects(HashMap<Long, Long> woprojects) {
		this.woprojects = woprojects;
	}
	public HashMap getRequestDependency() {
		return requestdependency;
	}
	public void setRequestDependency(HashMap<Long, Boolean> requestdependency) {
		this.requestdependency = requestdependency;
	}

		/**
		 * The getter uses a lower-case "w" (getworklogDetails) while the setter is
		 * setWorklogDetails; both use the same field.
		 */
		public HashMap getworklogDetails() {
			return worklogDetails;
		}
	
		public void setWorklogDetails(HashMap<String, JSONObject> worklogDetails) {
			this.worklogDetails = worklogDetails;
		}

	public Long getCopiedFromId() {
		return copiedFromId;
	}
	/**
	 * A boxed flag starting at FALSE; a null stored through the setter comes back as null, not
	 * false.
	 */
	private Boolean isFromImportRequest = Boolean.FALSE;

	public Boolean getIsFromImportRequest() {
		return isFromImportRequest;
	}

	public void setIsFromImportRequest(Boolean isFromImportRequest) {
		this.isFromImportRequest = isFromImportRequest;
	}
	
	private Boolean skipMandatoryStatusChangeComments = Boolean.FALSE;

	public Boolean getSkipMandatoryStatusChangeComments() {
		return this.skipMandatoryStatusChangeComments;
	}

	public void setSkipMandatoryStatusChangeComments(Boolean skipMandatoryStatusChangeComments) {
		this.skipMandatoryStatusChangeComments = skipMandatoryStatusChangeComments;
	}
	
	private Boolean isFromReqReply = Boolean.FALSE;
	
	public Boolean getIsFromReqReply() {
		return this.isFromReqReply;
	}
	
	public void setIsFromReqReply(Boolean isFromReqReply) {
		this.isFromReqReply = isFromReqReply;
	}
	
    private Boolean skipTechAutoAssign = Boolean.FALSE;
	
	public Boolean getSkipTechAutoAssign() {
		return this.skipTechAutoAssign;
	}
	
	public void setSkipTechAutoAssign(Boolean skipTechAutoAssign) {
		this.skipTechAutoAssign = skipTechAutoAssign;
	}
	
	private Boolean skipLastUpdatedTime = Boolean.FALSE;
	
	public Boolean getSkipLastUpdatedTime() {
		return this.skipLastUpdatedTime;
	}
	
	public void setSkipLastUpdatedTime (Boolean skipLastUpdatedTime) {
		this.skipLastUpdatedTime = skipLastUpdatedTime;
	}

	private DataObject siteDetailsDO = null;

	public DataObject getSiteDetailsDO() {
		return this.siteDetailsDO;
	}

	public void setSiteDetailsDO(DataObject siteDetailsDO) {
		this.siteDetailsDO = siteDetailsDO;
	}
	private DataObject approvalDO = null;
	public DataObject getApprovalDO() {
		return this.approvalDO;
	}
	public void setApprovalDO(DataObject approvalLevelDO) {
		this.approvalDO = approvalLevelDO;
	}
	/**
	 * Public primitive field with boxed accessors. The getter autoboxes it, and the setter unboxes
	 * its argument, so passing null throws NullPointerException. Code can also write the field
	 * directly, bypassing the setter.
	 */
	public boolean isFromSplitRequest = false;
	public Boolean getIsFromSplitRequest(){
		return isFromSplitRequest;
	}
	public void setIsFromSplitRequest(Boolean isFromSplitRequest) {
		this.isFromSplitRequest = isFromSplitRequest;
	}

	private Boolean ignoreInvalidFieldsForRequester = Boolean.FALSE;

	public void setIgnoreInvalidFieldsForRequester(Boolean ignoreInvalidFieldsForRequester) {
		this.ignoreInvalidFieldsForRequester = ignoreInvalidFieldsForRequester;
	}
	public Boolean getIgnoreInvalidFieldsForRequester() {
		return this.ignoreInvalidFieldsForRequester;
	}

	private Boolean canIncludeTechnicianAsRequester = Boolean.FALSE;

	public void setCanIncludeTechnicianAsRequester(Boolean canIncludeTechnicianAsRequester) {
		this.canIncludeTechnicianAsRequester = canIncludeTechnicianAsRequester;
	}
	public Boolean getCanIncludeTechnicianAsRequester() {
		return this.canIncludeTechnicianAsRequester;
	}

	private Boolean isFromMail = Boolean.FALSE;

    public void setIsFromMail(Boolean isFromMail) {
        this.isFromMail = isFromMail;
    }

    public Boolean getIsFromMail() {
        return this.isFromMail;
    }
	public void setCopiedFromId(Long copiedFromId){
		this.copiedFromId = copiedFromId ;
	}

	private Boolean isCreatedFromBouncedMail = Boolean.FALSE;

	public void setIsCreatedFromBouncedMail(Boolean isCreatedFromBouncedMail) {
		this.isCreatedFromBouncedMail = isCreatedFromBouncedMail;
	}

	public Boolean getIsCreatedFromBouncedMail() {
		return this.isCreatedFromBouncedMail;
	}

	/**
	 * Starts as an empty map, so getRequestMailProperties returns a live, non-null map until a
	 * setter stores null.
	 */
	private HashMap requestMailProperties = new HashMap();
	public HashMap getRequestMailProperties(){
		return this.requestMailProperties;
	}
	public void setRequestMailProperties(HashMap requestMailProperties){
		this.requestMailProperties = requestMailProperties;
	}

	/**
	 * Null until setRequestMail is called further down.
	 */
	private RequestMail requestMail = null;
	public RequestMail getRequestMail(){
		return this.requestMail;
	}

	private Boolean isFromPMTask = Boolean.FALSE;
	public void setIsFromPMTask(Boolean isFromPMTask){
		this.isFromPMTask = isFromPMTask;
	}
	public Boolean getIsFromPMTask(){
		return this.isFromPMTask;
	}

	private Boolean isFromQuickCreate = Boolean.FALSE;
	public void setIsFromQuickCreate(Boolean isFromQuickCreate){
		this.isFromQuickCreate = isFromQuickCreate;
	}
	public Boolean getIsFromQuickCreate(){
		return this.isFromQuickCreate;
	}

	public void setRequestMail(RequestMail requestMail) {
		this.requestMail = requestMail;
	}

	private Boolean isSystemUserAsRequester = Boolean.FALSE;
	public void setIsSystemUserAsRequester(Boolean isSystemUserAsRequester){
		this.isSystemUserAsRequester = isSystemUserAsRequester;
	}
	public Boolean getIsSystemUserAsRequester(){
		return this.isSystemUserAsRequester;
	}

	private Boolean isInternalAPICall = Boolean.FALSE;
	public void setIsInternalAPICall(Boolean isInternalAPICall) {
		this.isInternalAPICall = isInternalAPICall;
	}
	public Boolean getIsInternalAPICall(){
		return this.isInternalAPICall;
	}

	/**
	 * The only String field here with a starting value: it reads "incident" until a caller changes
	 * it, while fromModule starts null.
	 */
	private String loadUdfFor = "incident";

	public String getLoadUdfFor(){
		return this.loadUdfFor;
	}

	public void setLoadUdfFor(String loadUdfFor){
		this.loadUdfFor = loadUdfFor;
	}

	private DataObject dataObjectOfEntity = null;

	public DataObject getDataObjectOfEntity(){
		return this.dataObjectOfEntity;
	}

	public void setDataObjectOfEntity(DataObject dataObjectOfEntity){
		this.dataObjectOfEntity = dataObjectOfEntity;
	}


	/**
	 * Keyed in toMap under this underscore name, while the accessors are setIsExport and
	 * getIsExport.
	 */
	private boolean is_export = false;

	/**
	 * Public and null until set, so code may read or replace it directly as well as through its
	 * accessors.
	 */
	public ArrayList invalidFieldsBasedOnModule;

	/**
	 * Null until set, unlike filterFields, which starts as an empty JSONArray.
	 */
	private JSONArray attachmentDetails;
	public void setIsExport(boolean is_export) {
		this.is_export = is_export;
	}

	public boolean getIsExport(){
		return is_export;
	}

	public JSONArray getAttachmentDetails() {
		return attachmentDetails;
	}
	public void setAttachmentDetails(JSONArray attachmentDetails) {
		this.attachmentDetails = attachmentDetails;
	}


	public ArrayList getInvalidFieldsBasedOnModule() {
		return invalidFieldsBasedOnModule;
	}

	public void setInvalidFieldsBasedOnModule(ArrayList invalidFieldsBasedOnModule) {
		this.invalidFieldsBasedOnModule = invalidFieldsBasedOnModule;
	}

	/**
	 * The getter shares the field's name isBccMail, and the setter is setBccMail.
	 */
	private boolean isBccMail = false;

	public boolean isBccMail() {
		return isBccMail;
	}

	public void setBccMail(boolean bccMail) {
		isBccMail = bccMail;
	}

	private boolean skipServiceModuleEnabledCheck = false;

	public boolean isSkipServiceModuleEnabledCheck() {
		return skipServiceModuleEnabledCheck;
	}

	public void setSkipServiceModuleEnabledCheck(boolean skipServiceModuleEnabledCheck) {
		this.skipServiceModuleEnabledCheck = skipServiceModuleEnabledCheck;
	}

	/**
	 * Set independently of templateTaskList, so it can be true while that list is still null, or
	 * the other way round.
	 */
	private boolean isRequestTemplateTaskListPresent = false;

	public boolean isRequestTemplateTaskListPresent() {
		return isRequestTemplateTaskListPresent;
	}

	public void setRequestTemplateTaskListPresent(boolean requestTemplateTaskListPresent) {
		isRequestTemplateTaskListPresent = requestTemplateTaskListPresent;
	}

	/**
	 * A primitive flag, false until setNMIPreview changes it.
	 */
	private boolean isNMIPreview = false;

	public boolean isNMIPreview(){
		return isNMIPreview;
	}

	public void setNMIPreview(boolean isNMIPreview){
		this.isNMIPreview = isNMIPreview;
	}

	/**
	 * False on a fresh object and changed only through setSkipAttachmentHistory.
	 */
	private boolean skipAttachmentHistory = false;

	public boolean getSkipAttachmentHistory(){
		return this.skipAttachmentHistory;
	}

	public void setSkipAttachmentHistory(boolean skipAttachmentHistory){
		this.skipAttachmentHistory = skipAttachmentHistory;
	}
}
