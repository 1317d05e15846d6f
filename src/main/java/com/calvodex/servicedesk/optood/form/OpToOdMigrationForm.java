/*
 * Form bean for the migration screen, carrying the user's choices for the target: data center and
 * portal name, OAuth client ID and client secret, the entity selection and a separate rerun
 * selection, a mode, and a start and end time. Every field starts null and is only read or
 * replaced through its getter and setter, with no checks on the values.
 */
package com.calvodex.servicedesk.optood.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class OpToOdMigrationForm extends ActionForm
{	
	private static final long serialVersionUID = 1L;
	private String sdpODDataCenter = null;
	private String oauthClientId = null;
	private String oauthClientSecret = null;
	private String entitySelection = null;
	private String rerunEntitySelection = null;
	/**
	 * Kept as Long objects so they stay null until a time is supplied.
	 */
	private Long startTime = null;
	private Long endTime = null;

	public void setSdpODDataCenter(String sdpODDataCenter) {
		this.sdpODDataCenter = sdpODDataCenter;
	}

	public String getSdpODDataCenter() {
		return this.sdpODDataCenter;
	}

	private String mode = null;
	
	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getMode() {
		return this.mode;
	}
	
	private String sdpODPortalName = null;
	
	public void setSdpODPortalName(String sdpODPortalName) {
		this.sdpODPortalName = sdpODPortalName;
	}
	
	public void setStartTime(Long time) {
		this.startTime = time;
	}
	
	public void setEndTime(Long time) {
		this.endTime = time;
	}
	
	public String getSdpODPortalName() {
		return this.sdpODPortalName;
	}
	
	public Long getStartTime() {
		return this.startTime;
	}
	
	public Long getEndTime() {
		return this.endTime;
	}
	
	/**
	 * The value is stored exactly as given, whatever format the caller uses for the selection.
	 */
	public void setEntitySelection(String EntityName) {
		this.entitySelection = EntityName;
	}
	
	public String getEntitySelection() {
		return this.entitySelection;
	}
	
	public void setRerunEntitySelection(String EntityName) {
		this.rerunEntitySelection = EntityName;
	}
	
	public String getRerunEntitySelection() {
		return this.rerunEntitySelection;
	}
	
	public String getOauthClientId() {
		return this.oauthClientId;
	}

	public void setOauthClientId(String oauthClientId) {
		this.oauthClientId = oauthClientId;
	}

	public String getOauthClientSecret() {
		return this.oauthClientSecret;
	}

	public void setOauthClientSecret(String oauthClientSecret) {
		this.oauthClientSecret = oauthClientSecret;
	}
	
}
