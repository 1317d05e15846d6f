/*
 * A form bean for running a script against a work order, holding the script name, its arguments,
 * the install target, the user and workstation names, and the save value. All fields start as
 * null, and reset returns every one of them to null.
 */
package com.calvodex.servicedesk.workorder.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class RunScriptForm extends ActionForm {

    private Long workOrderID = null;

    public Long getWorkOrderID()
    {
        return workOrderID;
    }

    public void setWorkOrderID( Long workOrderID )
    {
        this.workOrderID = workOrderID;
    }

    private String scriptName = null;

    public String getScriptName()
    {
        return scriptName;
    }

    public void setScriptName( String scriptName)
    {
        this.scriptName = scriptName;
    }

    private String scriptArgs = null;

    public String getScriptArgs()
    {
        return scriptArgs;
    }

    public void setScriptArgs( String scriptArgs)
    {
        this.scriptArgs = scriptArgs;
    }

    private String installFor = null;

	public String getInstallFor() {
		return installFor;
	}

	public void setInstallFor(String installFor) {
		this.installFor = installFor;
	}
	
	/**
	 * Holds several names from a single submission; null means none were sent.
	 */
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
	 * Clears all seven fields, so a form instance that is reused does not carry values from one
	 * submission into the next.
	 */
	public void reset()
	{
		this.installFor = null;
		this.scriptName = null;
		this.scriptArgs = null;
		this.save = null;
		this.userNames = null;
		this.workOrderID = null;
		this.workstationNames = null;
	}
}
