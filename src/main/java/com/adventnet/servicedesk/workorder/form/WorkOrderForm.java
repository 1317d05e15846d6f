/*
 * Holds the values a request screen posts (request id, site, group, technician and two due-by
 * dates, each with a companion changed value) so that later code can read them back through the
 * getters. Every value stays the text it was posted as, and nothing here parses, checks or
 * defaults it.
 */
package com.adventnet.servicedesk.workorder.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form of a request: its id, site, group, technician and due-by dates as the request screens post them.
 */
public class WorkOrderForm extends ActionForm {

    /**
     * Each due-by date is stored beside a separate changed value, and the two are set
     * independently, so nothing here keeps them consistent with each other.
     */
    private String dueByDate;
    private String dueByDateChanged;
    private String frDueByDate;
    private String frDueByDateChanged;
    private String group;
    private String siteID;
    private String technician;
    private String workOrderID;
    /**
     * Only setSpotEdit writes this flag and it starts false, so it stays false until a caller sets
     * it.
     */
    private boolean spotEdit;

    public String getDueByDate() {
        return dueByDate;
    }

    public String getDueByDateChanged() {
        return dueByDateChanged;
    }

    public String getFrDueByDate() {
        return frDueByDate;
    }

    public String getFrDueByDateChanged() {
        return frDueByDateChanged;
    }

    public String getGroup() {
        return group;
    }

    public String getSiteID() {
        return siteID;
    }

    public String getTechnician() {
        return technician;
    }

    public String getWorkOrderID() {
        return workOrderID;
    }

    public void setDueByDate(String dueByDate) {
        this.dueByDate = dueByDate;
    }

    public void setDueByDateChanged(String dueByDateChanged) {
        this.dueByDateChanged = dueByDateChanged;
    }

    public void setFrDueByDate(String frDueByDate) {
        this.frDueByDate = frDueByDate;
    }

    public void setFrDueByDateChanged(String frDueByDateChanged) {
        this.frDueByDateChanged = frDueByDateChanged;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }

    public void setSpotEdit(boolean spotEdit) {
        this.spotEdit = spotEdit;
    }

    public void setTechnician(String technician) {
        this.technician = technician;
    }

    public void setWorkOrderID(String workOrderID) {
        this.workOrderID = workOrderID;
    }

}
