/*
 * Holds the state of one request template while it is added or edited. Settings, JSON layout and
 * default values, selected group ids and the old form's DataObject are plain get/set pairs with no
 * checks or copies, so whatever one caller stores is exactly what every later caller reads. The
 * outcome of the operation is kept apart as a StatusMessageForm, which is rebuilt on every
 * setResponseObj call and created on first read, so getResponseObj never returns null.
 */
package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request template being added or edited: its settings, layout and default values, and the result of the operation.
 */
public class RequestTemplateForm extends SDPBaseForm
{
    /**
     * This is null until a setter gives it a value, like every other object field here except the
     * Boolean flags and responseObj.
     */
    private Long templateId;
    /**
     * tempName and oldTempName are stored independently, and neither setter touches the other
     * field.
     */
    private String tempName;
    private String oldTempName;
    private String tempComments;
    /**
     * Every Boolean flag from here through triggerTaskOnCreate starts as FALSE, so its getter
     * returns a non-null value unless a setter was given null.
     */
    private Boolean templateType = Boolean.FALSE;
    private Boolean showToRequester = Boolean.FALSE;
    private Boolean defaultTemplate = Boolean.FALSE;
    private Boolean incidenttoService = Boolean.FALSE;
    private Boolean inactiveResourcesState = Boolean.FALSE;
    private Boolean allShouldApprove = Boolean.FALSE;
    private Boolean anyCanApprove = Boolean.FALSE;
    private Boolean canRequesterViewTasks = Boolean.FALSE;
    private Boolean createTaskOnApprove = Boolean.FALSE;
    private Boolean triggerTaskOnApprove = Boolean.FALSE;
    private Boolean triggerTaskOnCreate = Boolean.FALSE;
    /**
     * createdBy and userId are separate ids, and the form never fills one from the other.
     */
    private Long createdBy;
    private Long userId;
    private Long serviceCategoryId;
    private Long templateIconID;
    private String helpText;
    private String technicianHelpText;
    /**
     * The JSON fields hold the objects passed in, not copies, so changes a caller makes to them
     * later are seen through the getters.
     */
    private JSONObject defaultValues;
    private JSONObject styleProperties;
    private JSONArray layoutDetails;
    /**
     * selectedGroupsId and selectedUserGroupsId are separate arrays, each replaced as a whole by
     * its setter.
     */
    private JSONArray selectedGroupsId;
    private JSONArray selectedUserGroupsId;
    /**
     * This is declared as ArrayList rather than List, so the setter accepts only an ArrayList.
     */
    private ArrayList<String> moduleSpecificUDFFields;
    /**
     * The DataObject is kept as given; the form neither reads nor changes it.
     */
    private DataObject oldFormDO;
    private String realPath;
    private String resQnIdForRuleRemoval;

    public Long getTemplateId()
    {
        return templateId;
    }

    public void setTemplateId(Long templateId)
    {
        this.templateId = templateId;
    }

    public String getTempName()
    {
        return tempName;
    }

    public void setTempName(String tempName)
    {
        this.tempName = tempName;
    }

    public String getOldTempName()
    {
        return oldTempName;
    }

    public void setOldTempName(String oldTempName)
    {
        this.oldTempName = oldTempName;
    }

    public String getTempComments()
    {
        return tempComments;
    }

    public void setTempComments(String tempComments)
    {
        this.tempComments = tempComments;
    }

    public Boolean getTemplateType()
    {
        return templateType;
    }

    /**
     * A null passed to any Boolean setter replaces the FALSE default, and unboxing that getter's
     * result to boolean then throws NullPointerException.
     */
    public void setTemplateType(Boolean templateType)
    {
        this.templateType = templateType;
    }

    public Boolean getShowToRequester()
    {
        return showToRequester;
    }

    public void setShowToRequester(Boolean showToRequester)
    {
        this.showToRequester = showToRequester;
    }

    public Boolean getDefaultTemplate()
    {
        return defaultTemplate;
    }

    public void setDefaultTemplate(Boolean defaultTemplate)
    {
        this.defaultTemplate = defaultTemplate;
    }

    public Boolean getIncidenttoService()
    {
        return incidenttoService;
    }

    public void setIncidenttoService(Boolean incidenttoService)
    {
        this.incidenttoService = incidenttoService;
    }

    public Boolean getInactiveResourcesState()
    {
        return inactiveResourcesState;
    }

    public void setInactiveResourcesState(Boolean inactiveResourcesState)
    {
        this.inactiveResourcesState = inactiveResourcesState;
    }

    public Boolean getAllShouldApprove()
    {
        return allShouldApprove;
    }

    public void setAllShouldApprove(Boolean allShouldApprove)
    {
        this.allShouldApprove = allShouldApprove;
    }

    public Boolean getAnyCanApprove()
    {
        return anyCanApprove;
    }

    public void setAnyCanApprove(Boolean anyCanApprove)
    {
        this.anyCanApprove = anyCanApprove;
    }

    public Boolean getCanRequesterViewTasks()
    {
        return canRequesterViewTasks;
    }

    public void setCanRequesterViewTasks(Boolean canRequesterViewTasks)
    {
        this.canRequesterViewTasks = canRequesterViewTasks;
    }

    public Boolean getCreateTaskOnApprove()
    {
        return createTaskOnApprove;
    }

    public void setCreateTaskOnApprove(Boolean createTaskOnApprove)
    {
        this.createTaskOnApprove = createTaskOnApprove;
    }

    public Boolean getTriggerTaskOnApprove()
    {
        return triggerTaskOnApprove;
    }

    public void setTriggerTaskOnApprove(Boolean triggerTaskOnApprove)
    {
        this.triggerTaskOnApprove = triggerTaskOnApprove;
    }

    public Boolean getTriggerTaskOnCreate()
    {
        return triggerTaskOnCreate;
    }

    public void setTriggerTaskOnCreate(Boolean triggerTaskOnCreate)
    {
        this.triggerTaskOnCreate = triggerTaskOnCreate;
    }

    public Long getCreatedBy()
    {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy)
    {
        this.createdBy = createdBy;
    }

    public Long getUserId()
    {
        return userId;
    }

    public void setUserId(Long userId)
    {
        this.userId = userId;
    }

    public Long getServiceCategoryId()
    {
        return serviceCategoryId;
    }

    public void setServiceCategoryId(Long serviceCategoryId)
    {
        this.serviceCategoryId = serviceCategoryId;
    }

    public Long getTemplateIconID()
    {
        return templateIconID;
    }

    public void setTemplateIconID(Long templateIconID)
    {
        this.templateIconID = templateIconID;
    }

    public String getHelpText()
    {
        return helpText;
    }

    public void setHelpText(String helpText)
    {
        this.helpText = helpText;
    }

    public String getTechnicianHelpText()
    {
        return technicianHelpText;
    }

    public void setTechnicianHelpText(String technicianHelpText)
    {
        this.technicianHelpText = technicianHelpText;
    }

    public JSONObject getDefaultValues()
    {
        return defaultValues;
    }

    public void setDefaultValues(JSONObject defaultValues)
    {
        this.defaultValues = defaultValues;
    }

    public JSONObject getStyleProperties()
    {
        return styleProperties;
    }

    public void setStyleProperties(JSONObject styleProperties)
    {
        this.styleProperties = styleProperties;
    }

    public JSONArray getLayoutDetails()
    {
        return layoutDetails;
    }

    public void setLayoutDetails(JSONArray layoutDetails)
    {
        this.layoutDetails = layoutDetails;
    }

    public JSONArray getSelectedGroupsId()
    {
        return selectedGroupsId;
    }

    public void setSelectedGroupsId(JSONArray selectedGroupsId)
    {
        this.selectedGroupsId = selectedGroupsId;
    }

    public JSONArray getSelectedUserGroupsId()
    {
        return selectedUserGroupsId;
    }

    public void setSelectedUserGroupsId(JSONArray selectedUserGroupsId)
    {
        this.selectedUserGroupsId = selectedUserGroupsId;
    }

    public ArrayList<String> getModuleSpecificUDFFields()
    {
        return moduleSpecificUDFFields;
    }

    public void setModuleSpecificUDFFields(ArrayList<String> moduleSpecificUDFFields)
    {
        this.moduleSpecificUDFFields = moduleSpecificUDFFields;
    }

    public DataObject getOldFormDO()
    {
        return oldFormDO;
    }

    public void setOldFormDO(DataObject oldFormDO)
    {
        this.oldFormDO = oldFormDO;
    }

    public String getRealPath()
    {
        return realPath;
    }

    public void setRealPath(String realPath)
    {
        this.realPath = realPath;
    }

    public String getResQnIdForRuleRemoval()
    {
        return resQnIdForRuleRemoval;
    }

    public void setResQnIdForRuleRemoval(String resQnIdForRuleRemoval)
    {
        this.resQnIdForRuleRemoval = resQnIdForRuleRemoval;
    }

    /**
     * This stays null until initResponseObj, setResponseObj or getResponseObj creates it.
     */
    private StatusMessageForm responseObj;

    /** Starts a fresh (empty) response. */
    public void initResponseObj()
    {
        // This replaces any earlier response with an empty one, dropping its key, status,
        // parameters and message.
        responseObj = new StatusMessageForm();
    }

    /** The result of the operation: message key, status (success, error...), parameters and message text. */
    public void setResponseObj(String messageKey, String statusType, List params, String message)
    {
        // A new StatusMessageForm is built every time, so one handed out earlier by getResponseObj
        // keeps its old values.
        responseObj = new StatusMessageForm();
        responseObj.setMessageKey(messageKey);
        responseObj.setStatusType(statusType);
        responseObj.setParamsList(params);
        responseObj.setMessage(message);
    }

    public StatusMessageForm getResponseObj()
    {
        // The response is created lazily, so callers never receive null even if no result was ever
        // set.
        if (responseObj == null) {
            initResponseObj();
        }
        return responseObj;
    }

}
