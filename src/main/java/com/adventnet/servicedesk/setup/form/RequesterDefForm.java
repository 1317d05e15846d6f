/*
 * Carries a requester's posted values on top of UDFForm, as plain getter and setter pairs that
 * store and return each value unchanged.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.UDFForm;

/**
 * Form of a requester: the user's name, e-mail address, login, site and the module the form
 * came from.
 */
public class RequesterDefForm extends UDFForm {

    /**
     * Every field holds text exactly as posted; none is trimmed, checked or given a default, so
     * each is null until its setter runs.
     */
    private String fromModule;
    private String site;
    private String fullName;
    private String emailId;
    private String loginName;
    /**
     * The password is held as a plain String for as long as the form object lives.
     */
    private String password;
    private String domainName;

    public void setFromModule(String fromModule) {
        this.fromModule = fromModule;
    }

    public String getFromModule() {
        return fromModule;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getSite() {
        return site;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /**
     * The role id is held as text and is not parsed here.
     */
    private String projectRole;

    /** The user's default project role (id). */
    public String getProjectRole() {
        return projectRole;
    }

    public void setProjectRole(String projectRole) {
        this.projectRole = projectRole;
    }
}
