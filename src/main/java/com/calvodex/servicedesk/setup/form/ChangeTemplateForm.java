/*
 * Holds the fields of a change template form as plain properties: name, comments, several text
 * values, an id, and strings for save, update, cancel, delete and the add-task variants. Setters
 * store values as given and getters hand them back, so the string fields are null until set. Two
 * fields differ: isDeleted starts as false rather than null, and the checkbox selection is an
 * array held by reference. Only setFullName has a side effect, which is a log entry.
 */
package com.calvodex.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeTemplateForm extends ActionForm {

    /**
     * Static, so one logger is shared by every instance of this form.
     */
    private static Logger logger = Logger.getLogger(ChangeTemplateForm.class.getName());
    private String tempname = null;
    private String tempcomments = null;
    private String tempstr = null;
    private String tempsave = null;
    private String tempcancel = null;
    private String divToShow = null;
    private String fullName = null;
    private String tempupdate = null;
    private String tempid = null;
    private String deleteTemplate = null;
    private String saveAndAddTask = null;
    private String updateAndAddTask = null;
    /**
     * This is a boxed Boolean that starts at false, so getIsDeleted returns false on a new form.
     * However, setIsDeleted(null) is accepted, and unboxing that null into a boolean later would
     * throw a NullPointerException.
     */
    private Boolean isDeleted = false;
    private String defaultstr = null;
    private String retrostr = null;
    

    public String getFullName()
    {
        return fullName;
    }

    public void setFullName(String fullName)
    {
        // java.util.logging fills the {0} placeholder with fullName only when FINEST is enabled
        // for this logger, so a null name is logged as "null" and does not throw.
        logger.log(Level.FINEST,"setting fullName...{0}",fullName);
        this.fullName = fullName;
    }

    //set the name of the change template
    public void setTempName(String tempname) {
        this.tempname = tempname;
    }

    //get the name of the change template
    public String getTempName() {
        return tempname;
    }

    //set the  comments of the change template
    public void setTempComments(String tempcomments) {
        this.tempcomments = tempcomments;
    }

    //get the  comments of the change template
    public String getTempComments() {
        return tempcomments;
    }

    public void setTempStr(String tempstr) {
        this.tempstr = tempstr;
    }

    public String getTempStr() {
        return tempstr;
    }

    public void setDefaultStr(String defaultstr) {
        this.defaultstr = defaultstr;
    }

    public String getDefaultStr() {
        return defaultstr;
    }

   
    
    public void setRetroStr(String retrostr) {
        this.retrostr = retrostr;
    }
    
   
    
     public String getRetroStr() {
        return retrostr;
    }
        
    public void setTempSave(String tempsave) {
        this.tempsave = tempsave;
    }

    public String getTempSave() {
        return tempsave;
    }

    public void setTempCancel(String tempcancel) {
        this.tempcancel = tempcancel;
    }

    public String getTempCancel() {
        return tempcancel;
    }

    public String getDivToShow() {
        return divToShow;
    }

    public void setDivToShow(String divToShow) {
        this.divToShow = divToShow;
    }

    public void setTempUpdate(String tempupdate) {
        this.tempupdate = tempupdate;
    }

    public String getTempUpdate() {
        return tempupdate;
    }

    public void setTempId(String tempid) {
        this.tempid = tempid;
    }

    public String getTempId() {
        return tempid;
    }

    /**
     * The property name differs from the field: these accessors are called DeleteChangeTemplate
     * while the field is deleteTemplate, so the value is reached only through these method names.
     */
    public void setDeleteChangeTemplate(String delReq) {
        this.deleteTemplate = delReq;
    }

    public String getDeleteChangeTemplate() {
        return this.deleteTemplate;
    }

    private String[] checkbox = null;

    public String[] getCheckbox() {
        return checkbox;
    }

    /**
     * Stores the caller's array itself, not a copy, so later changes to that array show through
     * getCheckbox. A null argument leaves the selection null.
     */
    public void setCheckbox(String[] checkbox) {
        this.checkbox = checkbox;
    }

    public String getSaveAndAddTask() {
        return saveAndAddTask;
    }

    public void setSaveAndAddTask(String saveAndAddTask) {
        this.saveAndAddTask = saveAndAddTask;
    }
	
	public String getUpdateAndAddTask() {
        return updateAndAddTask;
    }

    public void setUpdateAndAddTask(String updateAndAddTask) {
        this.updateAndAddTask = updateAndAddTask;
    }
    
    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
}
