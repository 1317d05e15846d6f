/*
 * Carries one service level agreement as bound from the SLA screens: name and id, comments, due-by
 * times split into days, hours and minutes, five numbered sets of escalation fields, override
 * flags and criteria values. Values stay as posted text except where a setter converts them. The
 * notifyList and selected setters turn any object into its String.valueOf text, and the override
 * setters box a primitive boolean. Criteria and date values are stored as Object, exactly as the
 * binder passes them.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form of a service level agreement: name, due-by times, escalations and criteria as the SLA screens post them.
 */
public class SLADefForm extends ActionForm {

    /**
     * The fields of each numbered kind (checkbox, the escalateAfter parts, escalateBefore,
     * notifyList, selected) run from 0 to 4, and fields that share a digit form one numbered set.
     */
    private String checkbox0;
    private String checkbox1;
    private String checkbox2;
    private String checkbox3;
    private String checkbox4;
    private String comments;
    /**
     * The due-by days, hours and minutes are three separate texts; nothing here adds them up or
     * checks that they are numbers.
     */
    private String dueByDays;
    private String dueByHours;
    private String dueByMinutes;
    /**
     * Escalation delays for sets 0 to 4, each split into days, hours and minutes as separate text.
     */
    private String escalateAfterDays0;
    private String escalateAfterDays1;
    private String escalateAfterDays2;
    private String escalateAfterDays3;
    private String escalateAfterDays4;
    private String escalateAfterHours0;
    private String escalateAfterHours1;
    private String escalateAfterHours2;
    private String escalateAfterHours3;
    private String escalateAfterHours4;
    private String escalateAfterMinutes0;
    private String escalateAfterMinutes1;
    private String escalateAfterMinutes2;
    private String escalateAfterMinutes3;
    private String escalateAfterMinutes4;
    /**
     * escalateBefore0 to escalateBefore4 hold posted text, one for each numbered set.
     */
    private String escalateBefore0;
    private String escalateBefore1;
    private String escalateBefore2;
    private String escalateBefore3;
    private String escalateBefore4;
    /**
     * The fr-prefixed due-by fields follow the same days, hours and minutes split as the dueBy
     * fields.
     */
    private String frDueByDays;
    private String frDueByHours;
    private String frDueByMinutes;
    /**
     * isDeleted is text here rather than a Boolean, so any posted value is kept as it is.
     */
    private String isDeleted;
    /**
     * The notifyList and selected fields are String, yet their setters take Object; the setters do
     * the conversion.
     */
    private String notifyList0;
    private String notifyList1;
    private String notifyList2;
    private String notifyList3;
    private String notifyList4;
    /**
     * overrideHolidays and overrideWeekends are Boolean wrappers filled by primitive setters, so
     * each is null until it is set and never null afterwards.
     */
    private Boolean overrideHolidays;
    /**
     * overrideOperatingHours, unlike its two neighbours, stays plain text.
     */
    private String overrideOperatingHours;
    private Boolean overrideWeekends;
    private String selected0;
    private String selected1;
    private String selected2;
    private String selected3;
    private String selected4;
    /**
     * The SLA's id is text, and an empty value is kept as empty rather than turned into null.
     */
    private String slaID;
    private String slaName;
    /**
     * The criteria ids and dates are Object, so whatever type the binder produces is stored
     * without conversion.
     */
    private Object accountID;
    private Object assetID;
    private Object cancel;
    private Object categoryID;
    private Object departmentID;
    /**
     * frEnabled is text, stored like the other fields and not converted to a flag.
     */
    private String frEnabled;
    private Object fromDate;
    private Object levelID;
    private Object priorityID;
    private Object supportPlanID;
    private Object toDate;
    private Object userID;

    /**
     * The getters return the stored text unchanged, or null when nothing was set.
     */
    public String getCheckbox0() {
        return checkbox0;
    }

    public String getCheckbox1() {
        return checkbox1;
    }

    public String getCheckbox2() {
        return checkbox2;
    }

    public String getCheckbox3() {
        return checkbox3;
    }

    public String getCheckbox4() {
        return checkbox4;
    }

    public String getComments() {
        return comments;
    }

    /**
     * The three due-by parts come back separately, so a caller that combines them has to parse
     * each one.
     */
    public String getDueByDays() {
        return dueByDays;
    }

    public String getDueByHours() {
        return dueByHours;
    }

    public String getDueByMinutes() {
        return dueByMinutes;
    }

    /**
     * Each escalation getter returns only its own numbered field; a null in one set never falls
     * back to another set.
     */
    public String getEscalateAfterDays0() {
        return escalateAfterDays0;
    }

    public String getEscalateAfterDays1() {
        return escalateAfterDays1;
    }

    public String getEscalateAfterDays2() {
        return escalateAfterDays2;
    }

    public String getEscalateAfterDays3() {
        return escalateAfterDays3;
    }

    public String getEscalateAfterDays4() {
        return escalateAfterDays4;
    }

    public String getEscalateAfterHours0() {
        return escalateAfterHours0;
    }

    public String getEscalateAfterHours1() {
        return escalateAfterHours1;
    }

    public String getEscalateAfterHours2() {
        return escalateAfterHours2;
    }

    public String getEscalateAfterHours3() {
        return escalateAfterHours3;
    }

    public String getEscalateAfterHours4() {
        return escalateAfterHours4;
    }

    public String getEscalateAfterMinutes0() {
        return escalateAfterMinutes0;
    }

    public String getEscalateAfterMinutes1() {
        return escalateAfterMinutes1;
    }

    public String getEscalateAfterMinutes2() {
        return escalateAfterMinutes2;
    }

    public String getEscalateAfterMinutes3() {
        return escalateAfterMinutes3;
    }

    public String getEscalateAfterMinutes4() {
        return escalateAfterMinutes4;
    }

    public String getEscalateBefore0() {
        return escalateBefore0;
    }

    public String getEscalateBefore1() {
        return escalateBefore1;
    }

    public String getEscalateBefore2() {
        return escalateBefore2;
    }

    public String getEscalateBefore3() {
        return escalateBefore3;
    }

    public String getEscalateBefore4() {
        return escalateBefore4;
    }

    /**
     * These return the fr-prefixed due-by parts as the separate texts that were stored.
     */
    public String getFrDueByDays() {
        return frDueByDays;
    }

    public String getFrDueByHours() {
        return frDueByHours;
    }

    public String getFrDueByMinutes() {
        return frDueByMinutes;
    }

    /**
     * Returns the deletion flag as text, not as a Boolean.
     */
    public String getIsDeleted() {
        return isDeleted;
    }

    /**
     * Returns the String.valueOf text stored by the Object setter, or null.
     */
    public String getNotifyList0() {
        return notifyList0;
    }

    public String getNotifyList1() {
        return notifyList1;
    }

    public String getNotifyList2() {
        return notifyList2;
    }

    public String getNotifyList3() {
        return notifyList3;
    }

    public String getNotifyList4() {
        return notifyList4;
    }

    /**
     * Returns the boxed value: null before setOverrideHolidays runs, then the primitive that was
     * passed in.
     */
    public Boolean getOverrideHolidays() {
        return overrideHolidays;
    }

    public String getOverrideOperatingHours() {
        return overrideOperatingHours;
    }

    /**
     * Behaves like getOverrideHolidays: null until the setter runs.
     */
    public Boolean getOverrideWeekends() {
        return overrideWeekends;
    }

    /**
     * The selected getters return the text made by their setters, for example 7 for an Integer 7.
     */
    public String getSelected0() {
        return selected0;
    }

    public String getSelected1() {
        return selected1;
    }

    public String getSelected2() {
        return selected2;
    }

    public String getSelected3() {
        return selected3;
    }

    public String getSelected4() {
        return selected4;
    }

    /**
     * The id and name are returned as stored, without trimming.
     */
    public String getSlaID() {
        return slaID;
    }

    public String getSlaName() {
        return slaName;
    }

    /**
     * The criteria setters store the object itself and keep its runtime type.
     */
    public void setAccountID(Object accountID) {
        this.accountID = accountID;
    }

    public void setAssetID(Object assetID) {
        this.assetID = assetID;
    }

    public void setCancel(Object cancel) {
        this.cancel = cancel;
    }

    public void setCategoryID(Object categoryID) {
        this.categoryID = categoryID;
    }

    /**
     * Checkbox values are kept as the posted text and are not read as on or off.
     */
    public void setCheckbox0(String checkbox0) {
        this.checkbox0 = checkbox0;
    }

    public void setCheckbox1(String checkbox1) {
        this.checkbox1 = checkbox1;
    }

    public void setCheckbox2(String checkbox2) {
        this.checkbox2 = checkbox2;
    }

    public void setCheckbox3(String checkbox3) {
        this.checkbox3 = checkbox3;
    }

    public void setCheckbox4(String checkbox4) {
        this.checkbox4 = checkbox4;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setDepartmentID(Object departmentID) {
        this.departmentID = departmentID;
    }

    /**
     * Each due-by part is stored as given, and empty text stays empty.
     */
    public void setDueByDays(String dueByDays) {
        this.dueByDays = dueByDays;
    }

    public void setDueByHours(String dueByHours) {
        this.dueByHours = dueByHours;
    }

    public void setDueByMinutes(String dueByMinutes) {
        this.dueByMinutes = dueByMinutes;
    }

    /**
     * The escalation setters for days, hours and minutes in sets 0 to 4 each write only their own
     * field.
     */
    public void setEscalateAfterDays0(String escalateAfterDays0) {
        this.escalateAfterDays0 = escalateAfterDays0;
    }

    public void setEscalateAfterDays1(String escalateAfterDays1) {
        this.escalateAfterDays1 = escalateAfterDays1;
    }

    public void setEscalateAfterDays2(String escalateAfterDays2) {
        this.escalateAfterDays2 = escalateAfterDays2;
    }

    public void setEscalateAfterDays3(String escalateAfterDays3) {
        this.escalateAfterDays3 = escalateAfterDays3;
    }

    public void setEscalateAfterDays4(String escalateAfterDays4) {
        this.escalateAfterDays4 = escalateAfterDays4;
    }

    public void setEscalateAfterHours0(String escalateAfterHours0) {
        this.escalateAfterHours0 = escalateAfterHours0;
    }

    public void setEscalateAfterHours1(String escalateAfterHours1) {
        this.escalateAfterHours1 = escalateAfterHours1;
    }

    public void setEscalateAfterHours2(String escalateAfterHours2) {
        this.escalateAfterHours2 = escalateAfterHours2;
    }

    public void setEscalateAfterHours3(String escalateAfterHours3) {
        this.escalateAfterHours3 = escalateAfterHours3;
    }

    public void setEscalateAfterHours4(String escalateAfterHours4) {
        this.escalateAfterHours4 = escalateAfterHours4;
    }

    public void setEscalateAfterMinutes0(String escalateAfterMinutes0) {
        this.escalateAfterMinutes0 = escalateAfterMinutes0;
    }

    public void setEscalateAfterMinutes1(String escalateAfterMinutes1) {
        this.escalateAfterMinutes1 = escalateAfterMinutes1;
    }

    public void setEscalateAfterMinutes2(String escalateAfterMinutes2) {
        this.escalateAfterMinutes2 = escalateAfterMinutes2;
    }

    public void setEscalateAfterMinutes3(String escalateAfterMinutes3) {
        this.escalateAfterMinutes3 = escalateAfterMinutes3;
    }

    public void setEscalateAfterMinutes4(String escalateAfterMinutes4) {
        this.escalateAfterMinutes4 = escalateAfterMinutes4;
    }

    public void setEscalateBefore0(String escalateBefore0) {
        this.escalateBefore0 = escalateBefore0;
    }

    public void setEscalateBefore1(String escalateBefore1) {
        this.escalateBefore1 = escalateBefore1;
    }

    public void setEscalateBefore2(String escalateBefore2) {
        this.escalateBefore2 = escalateBefore2;
    }

    public void setEscalateBefore3(String escalateBefore3) {
        this.escalateBefore3 = escalateBefore3;
    }

    public void setEscalateBefore4(String escalateBefore4) {
        this.escalateBefore4 = escalateBefore4;
    }

    public void setFrDueByDays(String frDueByDays) {
        this.frDueByDays = frDueByDays;
    }

    public void setFrDueByHours(String frDueByHours) {
        this.frDueByHours = frDueByHours;
    }

    public void setFrDueByMinutes(String frDueByMinutes) {
        this.frDueByMinutes = frDueByMinutes;
    }

    /**
     * The text is stored as it is; no Boolean is derived from it.
     */
    public void setFrEnabled(String frEnabled) {
        this.frEnabled = frEnabled;
    }

    /**
     * fromDate and toDate keep the object passed in rather than a parsed date.
     */
    public void setFromDate(Object fromDate) {
        this.fromDate = fromDate;
    }

    public void setIsDeleted(String isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setLevelID(Object levelID) {
        this.levelID = levelID;
    }

    /**
     * The null check keeps null as null, because String.valueOf on a null object would store the
     * four-letter text null. Any other object is stored as its text, so a Long 12 becomes 12.
     */
    public void setNotifyList0(Object notifyList0) {
        this.notifyList0 = notifyList0 == null ? null : String.valueOf(notifyList0);
    }

    public void setNotifyList1(Object notifyList1) {
        this.notifyList1 = notifyList1 == null ? null : String.valueOf(notifyList1);
    }

    public void setNotifyList2(Object notifyList2) {
        this.notifyList2 = notifyList2 == null ? null : String.valueOf(notifyList2);
    }

    public void setNotifyList3(Object notifyList3) {
        this.notifyList3 = notifyList3 == null ? null : String.valueOf(notifyList3);
    }

    public void setNotifyList4(Object notifyList4) {
        this.notifyList4 = notifyList4 == null ? null : String.valueOf(notifyList4);
    }

    /**
     * The primitive is boxed into the Boolean field, so after any call the getter returns
     * non-null.
     */
    public void setOverrideHolidays(boolean overrideHolidays) {
        this.overrideHolidays = overrideHolidays;
    }

    public void setOverrideOperatingHours(String overrideOperatingHours) {
        this.overrideOperatingHours = overrideOperatingHours;
    }

    public void setOverrideWeekends(boolean overrideWeekends) {
        this.overrideWeekends = overrideWeekends;
    }

    public void setPriorityID(Object priorityID) {
        this.priorityID = priorityID;
    }

    /**
     * The same conversion as the notifyList setters: null stays null, and any other object becomes
     * its String.valueOf text.
     */
    public void setSelected0(Object selected0) {
        this.selected0 = selected0 == null ? null : String.valueOf(selected0);
    }

    public void setSelected1(Object selected1) {
        this.selected1 = selected1 == null ? null : String.valueOf(selected1);
    }

    public void setSelected2(Object selected2) {
        this.selected2 = selected2 == null ? null : String.valueOf(selected2);
    }

    public void setSelected3(Object selected3) {
        this.selected3 = selected3 == null ? null : String.valueOf(selected3);
    }

    public void setSelected4(Object selected4) {
        this.selected4 = selected4 == null ? null : String.valueOf(selected4);
    }

    /**
     * The id and name are stored untrimmed.
     */
    public void setSlaID(String slaID) {
        this.slaID = slaID;
    }

    public void setSlaName(String slaName) {
        this.slaName = slaName;
    }

    /**
     * Support plan, user and the other criteria objects are stored as passed.
     */
    public void setSupportPlanID(Object supportPlanID) {
        this.supportPlanID = supportPlanID;
    }

    public void setToDate(Object toDate) {
        this.toDate = toDate;
    }

    public void setUserID(Object userID) {
        this.userID = userID;
    }

}
