package com.adventnet.servicedesk.kbase.form;



public class SolutionForm {
public Long getApprovalStatusID() throws Exception { return null; }
}
