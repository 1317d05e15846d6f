/*
 * Holds the settings entered for linking an associated application as string properties: server
 * name, port, protocol, API key, application name, several menu flags, two sync flags, and save,
 * remove and operation values. Each setter stores its argument as given, with no checks or
 * conversion, and each getter returns it unchanged, so every value stays null until it is set. The
 * only method with logic is clearAllFileds, which blanks the four connection values and does so
 * only when told the registration is new.
 */
package com.calvodex.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class AssociatedApplicationsForm extends ActionForm {

    private String serverName = null;
    /**
     * Port is held as text like every other field here, so nothing in this class checks that it is
     * numeric.
     */
    private String serverPort = null;
    private String serverProtocol = null;
    private String save = null;
    private String remove = null;
    private String operation = null;
    private String showDCMenu = null;
    private String showDCMDMMenu = null;
    private String showMDMPMenu = null;
    private String applicationName = null;
    private String showADSSP_TECHMenu = null;
    private String showADSSP_REQMenu = null;
    private String syncToDC = null;
    private String syncDataToDC = null;
    private String apiKey = null;

    public void setShowDCMDMMenu(String showDCMDMMenu) {
        this.showDCMDMMenu = showDCMDMMenu;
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

    public String getShowDCMDMMenu() {
        return this.showDCMDMMenu;
    }

    /**
     * These accessors are spelled with a lowercase "show", unlike the other menu flags, so callers
     * must use setshowMDMPMenu and getshowMDMPMenu exactly.
     */
    public void setshowMDMPMenu(String showMDMPMenu) {
        this.showMDMPMenu = showMDMPMenu;
    }

    public String getshowMDMPMenu() {
        return this.showMDMPMenu;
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

    public String getSave() {
        return save;
    }

    public void setSave(String save) {
        this.save = save;
    }

    public String getOperation() {
        return this.operation;
    }

    public String getApiKey() {
        return this.apiKey;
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

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationName() {
        return this.applicationName;
    }

    public void setShowADSSP_TECHMenu(String showADSSP_TECHMenu) {
        this.showADSSP_TECHMenu = showADSSP_TECHMenu;
    }

    public String getShowADSSP_TECHMenu() {
        return this.showADSSP_TECHMenu;
    }

    public void setShowADSSP_REQMenu(String showADSSP_REQMenu) {
        this.showADSSP_REQMenu = showADSSP_REQMenu;
    }

    public String getShowADSSP_REQMenu() {
        return this.showADSSP_REQMenu;

    }
    
     /**
      * With true, the server name, port, protocol and API key become empty strings rather than
      * null, so getServerPort then returns "" instead of null. The menu, sync, application name,
      * save, remove and operation fields keep their values. With false, nothing changes.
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
