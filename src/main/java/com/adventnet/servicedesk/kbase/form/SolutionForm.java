/*
 * Carries one solution's id, title, topic and approval status between the database and the
 * notification code. SolutionUtil.getSolutionDetails fills it from a Solution row, and the
 * notification code reads it back.
 */
package com.adventnet.servicedesk.kbase.form;

import com.calvodex.servicedesk.framework.form.SDPBaseForm;

/**
 * Form of a solution (knowledge base article): its id, title, topic and approval status.
 */
public class SolutionForm extends SDPBaseForm {

    private Long solutionID;
    private String title;
    private Long topicID;
    /**
     * Holds the Solution row's STATUSID; SolutionUtil.notifyOwners turns it into a status name
     * through ApprovalStatusDefinition.
     */
    private Long approvalStatusID;

    public Long getSolutionID() {
        return solutionID;
    }

    public void setSolutionID(Long solutionID) {
        this.solutionID = solutionID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getTopicID() {
        return topicID;
    }

    public void setTopicID(Long topicID) {
        this.topicID = topicID;
    }

    public Long getApprovalStatusID() {
        return approvalStatusID;
    }

    public void setApprovalStatusID(Long approvalStatusID) {
        this.approvalStatusID = approvalStatusID;
    }
}
