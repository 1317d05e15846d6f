package com.calvodex.servicedesk.template.request_templates;

import java.util.HashMap;

/**
 * A service template (catalog template): a request template with approvals, cost and the resources view.
 */
public class ServiceTemplateForm extends RequestTemplateForm
{
    private Boolean approvalNotification = Boolean.FALSE;
    private Boolean assignTechIfApproved = Boolean.FALSE;
    private Boolean isCostEnabled = Boolean.FALSE;
    private Double templateCost = Double.valueOf(0);
    private String costInfo;
    private int resourceView;
    private HashMap selectedApproversList;
    private HashMap<Integer, String> approvalLevelDisplayNames;

    public Boolean getApprovalNotification()
    {
        return approvalNotification;
    }

    public void setApprovalNotification(Boolean approvalNotification)
    {
        this.approvalNotification = approvalNotification;
    }

    public Boolean getAssignTechIfApproved()
    {
        return assignTechIfApproved;
    }

    public void setAssignTechIfApproved(Boolean assignTechIfApproved)
    {
        this.assignTechIfApproved = assignTechIfApproved;
    }

    public Boolean getIsCostEnabled()
    {
        return isCostEnabled;
    }

    public void setIsCostEnabled(Boolean isCostEnabled)
    {
        this.isCostEnabled = isCostEnabled;
    }

    public Double getTemplateCost()
    {
        return templateCost;
    }

    public void setTemplateCost(Double templateCost)
    {
        this.templateCost = templateCost;
    }

    public String getCostInfo()
    {
        return costInfo;
    }

    public void setCostInfo(String costInfo)
    {
        this.costInfo = costInfo;
    }

    public int getResourceView()
    {
        return resourceView;
    }

    public void setResourceView(int resourceView)
    {
        this.resourceView = resourceView;
    }

    public HashMap getSelectedApproversList()
    {
        return selectedApproversList;
    }

    public void setSelectedApproversList(HashMap selectedApproversList)
    {
        this.selectedApproversList = selectedApproversList;
    }

    public HashMap<Integer, String> getApprovalLevelDisplayNames()
    {
        return approvalLevelDisplayNames;
    }

    public void setApprovalLevelDisplayNames(HashMap<Integer, String> approvalLevelDisplayNames)
    {
        this.approvalLevelDisplayNames = approvalLevelDisplayNames;
    }

}
