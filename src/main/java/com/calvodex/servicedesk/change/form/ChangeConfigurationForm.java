/*
 * Holds the on/off switches of the change module's configuration as a form bean passed through the
 * MVC layer. Each boolean field has a plain getter and setter, with no checks and no links between
 * fields. Every flag is false until a setter runs, so a flag left out when the form is filled
 * stays off.
 */
package com.calvodex.servicedesk.change.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class ChangeConfigurationForm extends ActionForm
{
	 /**
	  * The first two flags sit apart from the block below, but nothing in this class groups them
	  * differently from it.
	  */
	 private boolean globalEditOnAllStages;
  	 private boolean cabAutoAttachments;

	 private boolean restrictResetLevel;
     private boolean allowUserAsApprover;
	 private boolean autoSendRecommendMail;
	 private boolean deleteWFApprovalLevels;
	 private boolean allowProminentStatus;
	 private boolean roleEditConfig;	
	 private boolean crossedStageTaskEdit;
	 
	 /**
	  * The two MSP flags are read through get-prefixed accessors, unlike the is-prefixed ones
	  * above, so any lookup by accessor name must use that spelling.
	  */
	 private boolean allowMSPCabs;
	 private boolean allowMSPRequestsForChangeAssociation;

	 public boolean isGlobalEditOnAllStages() {
		 return globalEditOnAllStages;
	 }

	 public void setGlobalEditOnAllStages(boolean globalEditOnAllStages) {
		 this.globalEditOnAllStages = globalEditOnAllStages;
	 }

	 public boolean isCabAutoAttachments() {
		 return cabAutoAttachments;
	 }

	 public void setCabAutoAttachments(boolean cabAutoAttachments) {
		 this.cabAutoAttachments = cabAutoAttachments;
	 }

	 public boolean isAllowUserAsApprover() {
		 return allowUserAsApprover;
	 }

	 public void setAllowUserAsApprover(boolean allowUserAsApprover) {
		 this.allowUserAsApprover = allowUserAsApprover;
	 }

	 public boolean isRestrictResetLevel() {
		 return restrictResetLevel;
	 }

	 public void setRestrictResetLevel(boolean restrictResetLevel) {
		 this.restrictResetLevel = restrictResetLevel;
	 }


	 public boolean isDeleteWFApprovalLevels() {
		 return deleteWFApprovalLevels;
	 }

	 public void setDeleteWFApprovalLevels(boolean deleteWFApprovalLevels) {
		 this.deleteWFApprovalLevels = deleteWFApprovalLevels;
	 }
	 
	 public boolean isAutoSendRecommendMail() {
		 return autoSendRecommendMail;
	 }

	 public void setAutoSendRecommendMail(boolean autoSendRecommendMail) {
		 this.autoSendRecommendMail = autoSendRecommendMail;
	 }
	 
	 public boolean isAllowProminentStatus() {
		 return allowProminentStatus;
	 }

	 public void setAllowProminentStatus(boolean allowProminentStatus) {
		 this.allowProminentStatus = allowProminentStatus;
	 }

	 public boolean isRoleEditConfig() {
		return roleEditConfig;
	 }

	 public void setRoleEditConfig(boolean roleEditConfig) {
		 this.roleEditConfig = roleEditConfig;
	 }
	 
	 public boolean isCrossedStageTaskEdit() {
		return crossedStageTaskEdit;
	 }
	
	 /**
	  * The parameter name differs from the field, but the value is stored in crossedStageTaskEdit.
	  */
	 public void setCrossedStageTaskEdit(boolean changeCrossedTaskEdit) {
		crossedStageTaskEdit = changeCrossedTaskEdit;
	 }
	 
	 public boolean getAllowMSPCabs() {
			return allowMSPCabs;
	 }

	 public void setAllowMSPCabs(boolean allowMSPCabs) {
		 this.allowMSPCabs = allowMSPCabs;
	 }
	 
	 public boolean getAllowMSPRequestsForChangeAssociation() {
		 return allowMSPRequestsForChangeAssociation;
	 }

	 public void setAllowMSPRequestsForChangeAssociation(boolean allowMSPRequestsForChangeAssociation) {
		 this.allowMSPRequestsForChangeAssociation = allowMSPRequestsForChangeAssociation;
	 }
}
