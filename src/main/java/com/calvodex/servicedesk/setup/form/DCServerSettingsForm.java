/*
 * Holds DC server connection settings as strings: name, port, protocol and API key, along with
 * save, remove and operation values, two menu flags and two sync flags. The accessors store and
 * return values unchanged, so every field is null until set. clearAllFileds resets only the
 * connection values, and only when the registration is new.
 */
package com.calvodex.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class DCServerSettingsForm extends ActionForm {

    private String serverName = null;
    private String serverPort = null;
    private String serverProtocol = null;
    private String save = null;
    private String remove = null;
    private String operation = null;
    private String showDCMenu = null;
    private String showDCMDMMenu = null;
	private String syncToDC = null;
    private String syncDataToDC = null;
	private String apiKey = null;
	
    public void setShowDCMDMMenu(String showDCMDMMenu) {
        this.showDCMDMMenu = showDCMDMMenu;
    }

    public String getShowDCMDMMenu() {
        return this.showDCMDMMenu;
    }

    public void setShowDCMenu(String showDCMenu) {
        this.showDCMenu = showDCMenu;
    }

    public String getShowDCMenu() {
        return this.showDCMenu;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerName() {
        return this.serverName;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getServerPort() {
        return this.serverPort;
    }

    public void setServerProtocol(String serverProtocol) {
        this.serverProtocol = serverProtocol;
    }

    public String getServerProtocol() {
        return this.serverProtocol;
    }

    /**
     * save and remove are independent fields, and nothing here keeps them exclusive, so both may
     * be non-null at once.
     */
    public String getSave() {
        return save;
    }
	
	public String getApiKey() {
        return apiKey;
    }


    public void setSave(String save) {
        this.save = save;
    }

    public String getOperation() {
        return this.operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
	
	public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getRemove() {
        return remove;
    }

    public void setRemove(String remove) {
        this.remove = remove;
    }

    public void setSyncToDC(String syncToDC) {
        this.syncToDC = syncToDC;
    }

    public String getSyncToDC() {
        return this.syncToDC;
    }

    public void setSyncDataToDC(String syncDataToDC) {
        this.syncDataToDC = syncDataToDC;
    }

    public String getSyncDataToDC() {
        return this.syncDataToDC;
    }
    
    /**
     * Passing true sets name, port, protocol and API key to empty strings, not null, so
     * getServerName() then returns "". The save, remove, operation, menu and sync values are
     * untouched. Passing false does nothing.
     */
    public void clearAllFileds(boolean isNewRegistration) {
        if (isNewRegistration) {
            this.serverName = "";
            this.serverPort = "";
            this.serverProtocol = "";
			this.apiKey="";
        }

    }
}
