package com.adventnet.servicedesk.kbase.form;

import com.calvodex.servicedesk.framework.form.SDPBaseForm;

/**
 * Form of a solution (knowledge base article) and its approval status.
 */
public class SolutionForm extends SDPBaseForm {

    private Long approvalStatusID;

    public Long getApprovalStatusID() {
        return approvalStatusID;
    }

}
