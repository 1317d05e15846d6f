/*
 * Receives a request template's posted values through plain setters, each of which stores its
 * value as given, without checking or converting it.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form of a request template: name, comments, owner and whom it is shown to.
 */
public class RequestTemplateForm extends ActionForm {

    /**
     * The ids are kept as text, as posted.
     */
    private String createdByID;
    /**
     * The flags are Boolean wrappers, so each stays null until its setter runs.
     */
    private Boolean forRequester;
    private Boolean isDeleted;
    private Boolean showToRequester;
    private String tempComments;
    private String tempId;
    private String templateName;

    public void setCreatedByID(String createdByID) {
        this.createdByID = createdByID;
    }

    public void setForRequester(Boolean forRequester) {
        this.forRequester = forRequester;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setShowToRequester(Boolean showToRequester) {
        this.showToRequester = showToRequester;
    }

    public void setTempComments(String tempComments) {
        this.tempComments = tempComments;
    }

    public void setTempId(String tempId) {
        this.tempId = tempId;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

}
