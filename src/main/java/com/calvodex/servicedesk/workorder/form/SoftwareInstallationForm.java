/*
 * A form bean for a software installation tied to a work order, holding the installer and package
 * details, the run-as account and password, the operation, copy and install options, the
 * scheduling, the reboot policy and the target users or workstations. Most fields start as null.
 * The scheduling flag starts as "Off" and the scheduled time starts at 0, and reset restores these
 * same starting values. The scheduling flag is stored as text but read back as a boolean.
 */
package com.calvodex.servicedesk.workorder.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class SoftwareInstallationForm extends ActionForm {

    private Long workOrderID = null;

    public Long getWorkOrderID()
    {
        return workOrderID;
    }

    public void setWorkOrderID( Long workOrderID )
    {
        this.workOrderID = workOrderID;
    }

    private String installerType = null;

    public String getInstallerType()
    {
        return installerType;
    }

    public void setInstallerType( String installerType)
    {
        this.installerType = installerType;
    }

    private String packageName = null;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}	

	private String runAs = null;

	public String getRunAs() {
		return runAs;
	}

	public void setRunAs(String runAs) {
		this.runAs = runAs;
	}
	
	private String password = null;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	private String operationType = null;

	public String getOperationType()
	{
		return operationType;
	}

	public void setOperationType( String operationType )
	{
		this.operationType = operationType;
	}

	private String copyType = null;

	public String getCopyType()
	{
		return copyType;
	}

	public void setCopyType( String copyType )
	{
		this.copyType = copyType;
	}
	
	private String installOption = null;

	public String getInstallOption()
	{
		return installOption;
	}

	public void setInstallOption( String installOption )
	{
		this.installOption = installOption;
	}
	
	/**
	 * Kept as the raw submitted text; only the getter turns it into a boolean.
	 */
	private String isScheduled = "Off";
	
	/**
	 * The comparison ignores case, so "ON" and "on" return true, while any other text, such as
	 * "yes", returns false.
	 */
	public boolean getIsScheduled()
	{
		if(isScheduled.equalsIgnoreCase("On"))
			return true;
		return false;
	}

	/**
	 * Null becomes "Off", so the field is never null and the getter can call equalsIgnoreCase on
	 * it.
	 */
	public void setIsScheduled( String isScheduled )
	{
		if(isScheduled == null)
			this.isScheduled = "Off";
		else
			this.isScheduled = isScheduled;
	}

	/**
	 * Defaults to 0; the setter stores null if null is passed, because it does no check.
	 */
	private Long scheduledTime = 0L;

	public Long getScheduledTime()
	{
		return scheduledTime;
	}

	public void setScheduledTime( Long scheduledTime )
	{
		this.scheduledTime = scheduledTime;
	}
	
	private String rebootPolicy = null;

	public String getRebootPolicy() {
		return rebootPolicy;
	}

	public void setRebootPolicy(String rebootPolicy) {
		this.rebootPolicy = rebootPolicy;
	}
	
	private String installFor = null;

	public String getInstallFor() {
		return installFor;
	}

	public void setInstallFor(String installFor) {
		this.installFor = installFor;
	}
	
	private String[] userNames = null;

	public String[] getUserNames() {
		return userNames;
	}

	public void setUserNames(String[] userNames) {
		this.userNames = userNames;
	}

	private String[] workstationNames = null;
	
	public String[] getWorkstationNames() {
		return workstationNames;
	}

	public void setWorkstationNames(String[] workstationNames) {
		this.workstationNames = workstationNames;
	}
	
	private String save = null;
	
	public String getSave()
	{
		return save;
	}

	public void setSave( String save)
	{
		this.save = save;
	}
	
	/**
	 * Restores the field initializers' defaults of "Off" and 0 for the scheduling fields rather
	 * than null, so getIsScheduled keeps working after a reset.
	 */
	public void reset()
	{
		this.copyType = null;
		this.installFor = null;
		this.installOption = null;
		this.installerType = null;
		this.isScheduled = "Off";
		this.operationType = null;
		this.packageName = null;
		this.password = null;
		this.rebootPolicy = null;
		this.runAs = null;
		this.save = null;
		this.scheduledTime = 0L;
		this.userNames = null;
		this.workOrderID = null;
		this.workstationNames = null;
	}
}
