/*
 * Admin action that shows and saves the change management flags stored as rows of
 * ChangeConfigurations, and forwards to an AuthError page when the change module is disabled. Each
 * row's category.parameter key selects one form property. In save mode a form value that differs
 * from the stored one is written into the row and the row's id is recorded; in both modes the form
 * is then set to the resulting value. Changed rows are saved in one update, each is audited
 * against a copy taken before any edit, and one system log entry is written.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.form.ChangeConfigurationForm;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChangeConfiguration {
	private static final Logger LOGGER = Logger.getLogger(ChangeConfiguration.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		ResourcesUtil resourcesUtil = ResourcesUtil.getInstance();
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		ResourceBundle bnd = resourcesUtil.getResourceBundle(request);

		if (!sdUtil.isModuleEnabled("ChangeModule")) {
			LOGGER.log(Level.WARNING, "Change Module check failed");
			request.setAttribute("ErrorMsg", bnd.getString("sdp.change.license.error"));
			request.setAttribute("module", "");
			return mapping.findForward("AuthError");
		}

		ChangeConfigurationForm configForm = (ChangeConfigurationForm) form;
		request.setAttribute("tabName", bnd.getString("sdp.header.admin"));
		// Update mode depends only on whether the save parameter is present; its value is never
		// read.
		boolean saveParam = request.getParameter("save") != null;
		DataObject configDO = resourcesUtil.get("ChangeConfigurations", (Row) null);
		// The clone must be taken before the loop changes any row, because the audit below
		// compares each saved row with this copy.
		DataObject oldDo = (DataObject) configDO.clone();
		List<Long> updatedIds = new ArrayList<>();
		LOGGER.log(Level.INFO, "Mode is: {0}", (saveParam ? "Update" : "View"));
		Iterator<Row> iter = configDO.getRows("ChangeConfigurations");
		while (iter.hasNext()) {
			Row row = iter.next();
			Long id = row.getLong("CONFIG_ID");
			String category = row.getString("CATEGORY");
			String parameter = row.getString("PARAMETER");
			// PARAMVALUE is compared with the string "true", so any other stored value reads as
			// false.
			boolean value = row.get("PARAMVALUE").equals("true");
			// Rows whose category.parameter key matches no case are neither shown on the form nor
			// changed.
			switch (category + "." + parameter) {
			// Every case follows the same steps. For example, with the row storing false and the
			// form checkbox ticked in save mode, the row is set to true, its id is recorded and
			// the form shows true. In view mode the form simply shows the stored false.
			case "GlobaEditOnAllStages.IsCOAllowed":
				if (saveParam) {
					boolean globalEdit = configForm.isGlobalEditOnAllStages();
					if (value != globalEdit) {
						row.set("PARAMVALUE", globalEdit);
						configDO.updateRow(row);
						value = globalEdit;
						updatedIds.add(id);
					}
				}
				// Called in both modes, so view mode shows the stored value and save mode shows
				// the value just saved.
				configForm.setGlobalEditOnAllStages(value);
				break;
			case "CABAttachments.AutoAttach":
				if (saveParam) {
					boolean autoAttach = configForm.isCabAutoAttachments();
					if (value != autoAttach) {
						row.set("PARAMVALUE", autoAttach);
						configDO.updateRow(row);
						value = autoAttach;
						updatedIds.add(id);
					}
				}
				configForm.setCabAutoAttachments(value);
				break;
			case "ChangeApprovals.AllowUserAsApprover":
				if (saveParam) {
					boolean allowUserAsApprover = configForm.isAllowUserAsApprover();
					if (value != allowUserAsApprover) {
						row.set("PARAMVALUE", allowUserAsApprover);
						configDO.updateRow(row);
						value = allowUserAsApprover;
						updatedIds.add(id);
					}
				}
				configForm.setAllowUserAsApprover(value);
				break;
			case "ChangeApprovals.RestrictResetLevels":
				if (saveParam) {
					boolean restrictResetLevel = configForm.isRestrictResetLevel();
					if (value != restrictResetLevel) {
						row.set("PARAMVALUE", restrictResetLevel);
						configDO.updateRow(row);
						value = restrictResetLevel;
						updatedIds.add(id);
					}
				}
				configForm.setRestrictResetLevel(value);
				break;
			case "ChangeApprovals.DeleteWorkflowApprovalLevels":
				if (saveParam) {
					boolean deleteWFApprovalLevels = configForm.isDeleteWFApprovalLevels();
					if (value != deleteWFApprovalLevels) {
						row.set("PARAMVALUE", deleteWFApprovalLevels);
						configDO.updateRow(row);
						value = deleteWFApprovalLevels;
						updatedIds.add(id);
					}
				}
				configForm.setDeleteWFApprovalLevels(value);
				break;
			case "ChangeApprovals.SendRecomailAutomatically":
				if (saveParam) {
					boolean autoSendRecommendMail = configForm.isAutoSendRecommendMail();
					if (value != autoSendRecommendMail) {
						row.set("PARAMVALUE", autoSendRecommendMail);
						configDO.updateRow(row);
						value = autoSendRecommendMail;
						updatedIds.add(id);
					}
				}
				configForm.setAutoSendRecommendMail(value);
				break;
			case "ChangeCreation.ToAllowProminentStatus":
				if (saveParam) {
					boolean allowProminentStatus = configForm.isAllowProminentStatus();
					if (value != allowProminentStatus) {
						row.set("PARAMVALUE", allowProminentStatus);
						configDO.updateRow(row);
						value = allowProminentStatus;
						updatedIds.add(id);
					}
				}
				configForm.setAllowProminentStatus(value);
				break;
			case "RoleEditConfig.AllowOnlySuperUsersToEditChangeRoles":
				if (saveParam) {
					boolean changeRolesEdit = configForm.isRoleEditConfig();
					if (value != changeRolesEdit) {
						row.set("PARAMVALUE", changeRolesEdit);
						configDO.updateRow(row);
						value = changeRolesEdit;
						updatedIds.add(id);
					}
				}
				configForm.setRoleEditConfig(value);
				break;
			case "CrossedStageTaskEdit.AllowSuperUsersToEditCrossedTask":
				if (saveParam) {
					boolean changeCrossedTaskEdit = configForm.isCrossedStageTaskEdit();
					if (value != changeCrossedTaskEdit) {
						row.set("PARAMVALUE", changeCrossedTaskEdit);
						configDO.updateRow(row);
						value = changeCrossedTaskEdit;
						updatedIds.add(id);
					}
				}
				configForm.setCrossedStageTaskEdit(value);
				break;
			}
		}
		
		// Receives the same data object and id list before the save below, so anything it records
		// in them is saved and audited along with the rows changed here.
		if(ServiceDeskUtil.isMSPLicense())
			ChangeManagementUtil.getInstance().handleChangeMSPConfigurations(saveParam, configForm, configDO, updatedIds);

		// Nothing is saved, audited or logged when no value changed, even in save mode.
		if (saveParam && !updatedIds.isEmpty()) {
			resourcesUtil.update(configDO);
			for (Long confId : updatedIds) {
				// Each changed id is audited on its own. For example, with ids [3, 5], the
				// single-row data objects for 3 and then 5 are each compared with their copies
				// taken before the edits.
				Criteria idCrit = new Criteria(Column.getColumn("ChangeConfigurations", "CONFIG_ID"), confId, 0);
				DataObject newRowDO = configDO.getDataObject("ChangeConfigurations", idCrit);
				DataObject oldRowDO = oldDo.getDataObject("ChangeConfigurations", idCrit);
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(newRowDO, oldRowDO,
						AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "change_config", confId, null));
			}
			String logMsg = "Configurations Updated Successfully. Updated Ids: " + updatedIds;
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change Configurations", logMsg, "", 2, 2);
		}

		// View and save both return to the general forward with ?task=changeconfiguration appended
		// to its path.
		ActionForward af = mapping.findForward("general");
		String path = af.getPath();
		path = path + "?task=changeconfiguration";
		return new ActionForward(path);
	}

}
