/*
 * Carries per-call notification settings as plain getter and setter properties.
 * NotificationV3APIUtil.getNotificationTransientObject stores one instance per API request, so
 * every step of that request reads and writes the same object. The class has no logic: values
 * change only through the setters, and until then the defaults set at construction decide
 * behaviour. For example, skipSendNotification starts as FALSE, so sendMailNotification sends the
 * mail unless some step sets the flag to TRUE.
 */
package com.calvodex.sdpod.v3api.notification;

import java.util.HashMap;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * Values that the parts of one notification call (handler, listener, mail sending) hand to each other.
 */
public class NotificationTransientObject
{
    private String dbDescription;
    private Long fromUserId;
    /**
     * The Boolean flags start with explicit values rather than null, so Boolean.TRUE.equals checks
     * on an untouched object see the default. A setter can still store null.
     */
    private Boolean isFromConversationMail = Boolean.FALSE;
    private Boolean isFromMergeRequest = Boolean.FALSE;
    /**
     * Unlike the other flags, this one and isTriggerCanBeInvoked start as TRUE.
     */
    private Boolean isModuleHistoryNeeded = Boolean.TRUE;
    private Boolean isSystemNotification = Boolean.FALSE;
    /**
     * This is the only primitive flag: it starts false and can never be null, unlike the Boolean
     * ones.
     */
    private boolean isSystemUserForSender;
    private Boolean isTriggerCanBeInvoked = Boolean.TRUE;
    private Long moduleId;
    private Long oldDraftId;
    private String originalNotificationType;
    /**
     * The setter stores the given reference itself, so changes made through it also reach the
     * caller's bean.
     */
    private EntityBeanObject parentBean;
    private Long queueId;
    private Boolean reOpenFlag = Boolean.FALSE;
    /**
     * A raw HashMap is created empty for each object, so getRequestMailProperties returns null
     * only if a caller has set null.
     */
    private HashMap requestMailProperties = new HashMap();
    /**
     * sendMailNotification reads this flag: when it is TRUE the method returns at once, before the
     * to address is checked.
     */
    private Boolean skipSendNotification = Boolean.FALSE;
    /**
     * Starts as an empty string rather than null.
     */
    private String threaded_reason = "";
    private Boolean canSkipNotifyBaseValidation = Boolean.FALSE;
    private String inReplyTo;
    /**
     * Unlike requestMailProperties, this map starts as null, so readers must check it before use.
     */
    private HashMap inlineAttachments;
    private String module;
    private Boolean skipAddRecipientDetails = Boolean.FALSE;
    private Boolean skipReplaceNotificationTypes = Boolean.FALSE;
    private Boolean skipSetVisibilityMode = Boolean.FALSE;

    public String getDbDescription()
    {
        return dbDescription;
    }

    public void setDbDescription(String dbDescription)
    {
        this.dbDescription = dbDescription;
    }

    public Long getFromUserId()
    {
        return fromUserId;
    }

    public void setFromUserId(Long fromUserId)
    {
        this.fromUserId = fromUserId;
    }

    public Boolean getIsFromConversationMail()
    {
        return isFromConversationMail;
    }

    public void setIsFromConversationMail(Boolean isFromConversationMail)
    {
        this.isFromConversationMail = isFromConversationMail;
    }

    public Boolean getIsFromMergeRequest()
    {
        return isFromMergeRequest;
    }

    public void setIsFromMergeRequest(Boolean isFromMergeRequest)
    {
        this.isFromMergeRequest = isFromMergeRequest;
    }

    public Boolean getIsModuleHistoryNeeded()
    {
        return isModuleHistoryNeeded;
    }

    public void setIsModuleHistoryNeeded(Boolean isModuleHistoryNeeded)
    {
        this.isModuleHistoryNeeded = isModuleHistoryNeeded;
    }

    public Boolean getIsSystemNotification()
    {
        return isSystemNotification;
    }

    public void setIsSystemNotification(Boolean isSystemNotification)
    {
        this.isSystemNotification = isSystemNotification;
    }

    /**
     * Returns the primitive, so callers never need a null check here.
     */
    public boolean getIsSystemUserForSender()
    {
        return isSystemUserForSender;
    }

    public void setIsSystemUserForSender(boolean isSystemUserForSender)
    {
        this.isSystemUserForSender = isSystemUserForSender;
    }

    public Boolean getIsTriggerCanBeInvoked()
    {
        return isTriggerCanBeInvoked;
    }

    public void setIsTriggerCanBeInvoked(Boolean isTriggerCanBeInvoked)
    {
        this.isTriggerCanBeInvoked = isTriggerCanBeInvoked;
    }

    public Long getModuleId()
    {
        return moduleId;
    }

    public void setModuleId(Long moduleId)
    {
        this.moduleId = moduleId;
    }

    public Long getOldDraftId()
    {
        return oldDraftId;
    }

    public void setOldDraftId(Long oldDraftId)
    {
        this.oldDraftId = oldDraftId;
    }

    public String getOriginalNotificationType()
    {
        return originalNotificationType;
    }

    public void setOriginalNotificationType(String originalNotificationType)
    {
        this.originalNotificationType = originalNotificationType;
    }

    public EntityBeanObject getParentBean()
    {
        return parentBean;
    }

    public void setParentBean(EntityBeanObject parentBean)
    {
        this.parentBean = parentBean;
    }

    public Long getQueueId()
    {
        return queueId;
    }

    public void setQueueId(Long queueId)
    {
        this.queueId = queueId;
    }

    public Boolean getReOpenFlag()
    {
        return reOpenFlag;
    }

    public void setReOpenFlag(Boolean reOpenFlag)
    {
        this.reOpenFlag = reOpenFlag;
    }

    /**
     * Returns the stored map itself, so entries put into it are seen by every other reader of this
     * object.
     */
    public HashMap getRequestMailProperties()
    {
        return requestMailProperties;
    }

    public void setRequestMailProperties(HashMap requestMailProperties)
    {
        this.requestMailProperties = requestMailProperties;
    }

    public Boolean getSkipSendNotification()
    {
        return skipSendNotification;
    }

    public void setSkipSendNotification(Boolean skipSendNotification)
    {
        this.skipSendNotification = skipSendNotification;
    }

    public String getThreaded_reason()
    {
        return threaded_reason;
    }

    public void setThreaded_reason(String threaded_reason)
    {
        this.threaded_reason = threaded_reason;
    }

    public Boolean getCanSkipNotifyBaseValidation()
    {
        return canSkipNotifyBaseValidation;
    }

    public void setCanSkipNotifyBaseValidation(Boolean canSkipNotifyBaseValidation)
    {
        this.canSkipNotifyBaseValidation = canSkipNotifyBaseValidation;
    }

    public String getInReplyTo()
    {
        return inReplyTo;
    }

    public void setInReplyTo(String inReplyTo)
    {
        this.inReplyTo = inReplyTo;
    }

    public HashMap getInlineAttachments()
    {
        return inlineAttachments;
    }

    public void setInlineAttachments(HashMap inlineAttachments)
    {
        // The given map is stored by reference.
        this.inlineAttachments = inlineAttachments;
    }

    public String getModule()
    {
        return module;
    }

    public void setModule(String module)
    {
        this.module = module;
    }

    public Boolean getSkipAddRecipientDetails()
    {
        return skipAddRecipientDetails;
    }

    public void setSkipAddRecipientDetails(Boolean skipAddRecipientDetails)
    {
        this.skipAddRecipientDetails = skipAddRecipientDetails;
    }

    public Boolean getSkipReplaceNotificationTypes()
    {
        return skipReplaceNotificationTypes;
    }

    public void setSkipReplaceNotificationTypes(Boolean skipReplaceNotificationTypes)
    {
        this.skipReplaceNotificationTypes = skipReplaceNotificationTypes;
    }

    public Boolean getSkipSetVisibilityMode()
    {
        return skipSetVisibilityMode;
    }

    public void setSkipSetVisibilityMode(Boolean skipSetVisibilityMode)
    {
        this.skipSetVisibilityMode = skipSetVisibilityMode;
    }
}
