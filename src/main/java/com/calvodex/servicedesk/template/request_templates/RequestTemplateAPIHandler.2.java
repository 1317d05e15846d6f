package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API-side operations on request and service templates: delete, status changes, update, and
 * building resource rows.
 */
public class RequestTemplateAPIHandler {

    private static Logger logger = Logger.getLogger(RequestTemplateAPIHandler.class.getName());

    public void deleteTemplate(RequestTemplateForm reqTempForm, List templateIds) throws Exception {
        ArrayList<String> paramList = new ArrayList<String>();
        ArrayList failedList = new ArrayList();
        ArrayList tempIdsUsedInOtherModule = new ArrayList();
        DataObject rtDO = null;
        String templateName = null;
        Boolean isService = false;
        String module = null;
        DataObject tempDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
        // When the cached template DO is empty, nothing is deleted and the final branch still
        // reports success.
        if (!tempDO.isEmpty()) {
            for (int i = 0; i < templateIds.size(); i++)
            {
                Long delTempId = (Long) templateIds.get(i);
                // The default template is skipped silently. It lands in neither result list, so a
                // request naming only it is answered with success.
                if (!(WOTemplateUtil.getInstance().getDefaultTemplateID()).equals(delTempId)) {
                    try {
                        Criteria tempCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), delTempId, 0);
                        //fetch the template along with its images
                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
                        selectQuery.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
                        selectQuery.addSelectColumn(Column.getColumn("RequestTemplateImages", "*"));
                        selectQuery.setCriteria(tempCriteria);

                        // The image rows are read together with the template, before it is
                        // deleted, so their MEDIAID values are still available for the update
                        // below.
                        Join tempJoin = new Join("RequestTemplate_List", "RequestTemplateImages",
                                new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);

                        selectQuery.addJoin(tempJoin);
                        rtDO = DataAccessUtil.getInstance().get(selectQuery);

                        if (!rtDO.isEmpty()) {
                            templateName = (String) rtDO.getFirstValue("RequestTemplate_List", "TEMPLATENAME");
                            isService = (Boolean) rtDO.getFirstValue("RequestTemplate_List", "IS_CATALOG_TEMPLATE");
                            module = isService ? "SERVICE" : "INCIDENT";

                            // Form customizations are keyed by the template name with a
                            // "WorkOrder_" prefix, e.g. "Laptop" becomes "WorkOrder_Laptop".
                            templateName = "WorkOrder_" + templateName;
                            Criteria delRTCustomizations = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), templateName, 0);

                            // Reordering runs first, while the template and its PARENT_SERVICE
                            // value are still present.
                            if (ServiceCatalogUtil.getInstance().isReorderEnabled()) {
                                Long parentService = (Long) rtDO.getFirstValue("RequestTemplate_List", "PARENT_SERVICE");
                                ServiceCatalogUtil.getInstance().moveTemplateToLastIndex(delTempId, parentService, null, isService, false);
                            }

                            TaskDependencyUtil.getInstance().deleteTaskTemplateDependencies("request_template", new Long[]{delTempId});
                            ResourcesUtil.getInstance().delete(tempCriteria);
                            //mark the template images as deleted
                            if (rtDO.containsTable("RequestTemplateImages")) {
                                ArrayList<Long> mediaIds = new ArrayList<Long>();
                                Iterator it = rtDO.getRows("RequestTemplateImages");
                                while (it.hasNext()) {
                                    Row r = (Row) it.next();
                                    mediaIds.add(r.getLong("MEDIAID"));
                                }

                                // Criteria for updating ISDELETED column
                                Criteria markImagesAsDeleted = new Criteria(Column.getColumn("MediaDetails", "MEDIAID"),
                                        mediaIds.toArray(),
                                        8);

                                // Update query for setting ISDELETED as true
                                UpdateQuery updateQuery = new UpdateQueryImpl("MediaDetails");
                                updateQuery.setUpdateColumn("ISDELETED", true);
                                updateQuery.setCriteria(markImagesAsDeleted);

                                // Updating ISDELETED as true
                                ResourcesUtil.getInstance().update(updateQuery);
                            }
                            ResourcesUtil.getInstance().delete(delRTCustomizations);
                            WOTemplateUtil.getInstance().deleteTemplateRules(templateIds.get(i).toString(), module);
                            logger.log(Level.FINE, "Template rules are deleted successfully for template Id::::{0}", templateIds.get(i));
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", "Id: \"" + templateIds.get(i) + "\" has deleted.", "", 2, 3);

                            rtDO = CommonUtil.getInstance().addDetailsToAdminAuditHistory(null, rtDO, "delete", "request_template", "RequestTemplate_List", "TEMPLATEID", module.toLowerCase());
                            rtDO = CommonUtil.getInstance().addDiffToAdminAuditHistoryDiff(rtDO, "delete", "RequestTemplate_List", "TEMPLATENAME", false);
                            // The template row is dropped from rtDO before add(), so add() writes
                            // the audit history rows gathered above and not the template that was
                            // just deleted.
                            rtDO.deleteRow(rtDO.getRow("RequestTemplate_List"));
                            ResourcesUtil.getInstance().add(rtDO);
                        } else {
                            failedList.add(templateIds.get(i));
                        }
                    } catch (DataAccessException dae) {
                        // A DataAccessException here is treated as the template still being
                        // referenced. The row is not removed. It is flagged ISDELETED, audited as
                        // an edit, and its id is reported through tempIdsUsedInOtherModule.
                        // makeTemplateActive clears that flag again.
                        logger.log(java.util.logging.Level.INFO, "DAE while deleting template {0}. Setting it to DELETED state", templateName);
                        Row rtlRow = rtDO.getRow("RequestTemplate_List");
                        if (rtlRow != null) {
                            rtlRow.set("ISDELETED", true);
                            rtDO.updateRow(rtlRow);
                            rtDO = CommonUtil.getInstance().addDetailsToAdminAuditHistory(null, rtDO, "edit", "request_template", "RequestTemplate_List", "TEMPLATEID", module.toLowerCase());
                            rtDO = CommonUtil.getInstance().addDiffToAdminAuditHistoryDiff(rtDO, "edit", "RequestTemplate_List", "TEMPLATENAME", false);
                            ResourcesUtil.getInstance().update(rtDO);
                            tempIdsUsedInOtherModule.add(delTempId);
                        } else {
                            logger.log(java.util.logging.Level.SEVERE, "No REQUESTTEMPLATE_LIST row found for template {0}{1} \n Exception while deleting and setting ISDELETED status", new Object[]{templateName, delTempId});
                        }
                    }
                }
            }
        }

        // Only one message is returned, in this priority: missing ids, then ids kept as deleted,
        // then success. Brackets are stripped from the list text, so [12, 15] becomes "12, 15".
        if (failedList.size() > 0) {
            String failedTempID = failedList.toString();
            failedTempID = failedTempID.replaceAll("[\\[\\]]", "");
            paramList.add(failedTempID);
            reqTempForm.setResponseObj("template.id.not.exist.msg", "error", paramList, null);

        } else if (tempIdsUsedInOtherModule.size() > 0) { //at least one catalog template used in other modules
            String tempIDs = tempIdsUsedInOtherModule.toString();
            tempIDs = tempIDs.replaceAll("[\\[\\]]", "");
            paramList.add(tempIDs);
            reqTempForm.setResponseObj("marked.for.further.use.deleted.templateIds", "error", paramList, null);

        } else {
            paramList.add("common.request.templates");
            reqTempForm.setResponseObj("api.deleted.success", "success", paramList, null);
        }

    }

    /**
     * Returns true when the name is usable: no template has it, or the template that has it is
     * tempId itself. Returns false only when a different template holds the name. With a null
     * tempId, any existing name gives false.
     */
    public Boolean checkTemplateNameExists(Long tempId, String tempName) throws Exception {

        Long fromdb_tempId = WOTemplateUtil.getInstance().getTemplateId(tempName);
        if (fromdb_tempId == null) {
            return true;
        } else if (tempId != null && fromdb_tempId.longValue() == tempId.longValue()) {
            return true;
        }
        return false;
    }

    public void enableOrdisableTemplate(RequestTemplateForm reqTempForm, Long templateId, String statusValue) {

        try {
            ArrayList paramList = new ArrayList();
            // The default template can never change status here.
            if ((WOTemplateUtil.getInstance().getDefaultTemplateID()).equals(templateId)) {
                logger.log(java.util.logging.Level.INFO, "Default template cannot be disabled. ");
                reqTempForm.setResponseObj("Default template cannot be disabled.", "error", null, null);
                return;
            }
            // Any status other than "ACTIVE" is reported as disabled.
            String msg = statusValue.equals("ACTIVE") ? "common.enabled.success.msg" : "common.disabled.success.msg";
            Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
            DBUtilities.getInstance().updateColumnStatus("RequestTemplate_List", "STATUS", statusValue, crit);
            paramList.add("common.templates");
            reqTempForm.setResponseObj(msg, "success", paramList, null);
            String msg2 = statusValue.equals("ACTIVE") ? "Activated the template : " + WOTemplateUtil.getInstance().getTemplateName(templateId) : "Deactivated the template : " + WOTemplateUtil.getInstance().getTemplateName(templateId);
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", msg2, " ", 2, 2);

        } catch (Exception e) {
            // Failures are only logged, and the form gets no response.
            logger.log(java.util.logging.Level.SEVERE, "Exception while enabling template Id" + templateId, e);
        }

    }

    public void makeTemplateActive(RequestTemplateForm reqTempForm, Long templateId) {
        try {
            ArrayList paramList = new ArrayList();
            DataObject reqTempDO = WOTemplateUtil.getInstance().getRequestTemplateListDO();
            Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
            Row row = null;
            if (!reqTempDO.isEmpty()) {
                row = reqTempDO.getRow("RequestTemplate_List", crit);
            }
            // Existence is checked against the DO from getRequestTemplateListDO, not by a fresh
            // query.
            if (reqTempDO.isEmpty() || row == null) {
                paramList.add(templateId);
                reqTempForm.setResponseObj("template.id.not.exist.msg", "error", paramList, null);
                return;
            }
            // Clears the ISDELETED flag that deleteTemplate sets when a template could not be
            // removed.
            DBUtilities.getInstance().updateColumnStatus("RequestTemplate_List", "ISDELETED", Boolean.FALSE, crit);
            reqTempForm.setResponseObj("template.activate.success.msg", "success", null, null);
        } catch (Exception e) {
            logger.log(java.util.logging.Level.SEVERE, "Exception while enabling template for further Use" + templateId, e);
        }
    }

    public void setOldDO(DataObject oldDO, RequestTemplateForm reqTempForm, Boolean isServTemplate) throws Exception {
        Row reqTempRow = oldDO.getRow("RequestTemplate_List");

        Boolean triggerTaskOnApprove = (Boolean) reqTempRow.get("TRIGGERTASKONAPPROVE");
        Boolean triggerTaskOnCreate = (Boolean) reqTempRow.get("TRIGGERTASKONCREATE");
        Boolean allApprove = (Boolean) reqTempRow.get("ALLSHOULDAPPROVE");
        Boolean anyCanApprove = (Boolean) reqTempRow.get("FIRSTRESPONSE");
        Boolean canRequesterViewTasks = (Boolean) reqTempRow.get("CAN_REQUESTER_VIEW_TASKS");
        Boolean createTaskOnApprove = (Boolean) reqTempRow.get("CREATE_AFTER_APPROVAL");

        reqTempForm.setTriggerTaskOnCreate(triggerTaskOnCreate);
        reqTempForm.setTriggerTaskOnApprove(triggerTaskOnApprove);
        reqTempForm.setCreateTaskOnApprove(createTaskOnApprove);
        reqTempForm.setCanRequesterViewTasks(canRequesterViewTasks);
        reqTempForm.setAllShouldApprove(allApprove);
        reqTempForm.setAnyCanApprove(anyCanApprove);
        // reqTempForm must be a ServiceTemplateForm when isServTemplate is true, otherwise the
        // cast throws ClassCastException.
        if (isServTemplate) {
            ServiceTemplateForm servTempForm = (ServiceTemplateForm) reqTempForm;
            Boolean apprNotification = (Boolean) reqTempRow.get("AUTOAPPROVAL");
            Boolean assignTech = (Boolean) reqTempRow.get("ASSIGNTECHIFAPPROVED");
            servTempForm.setApprovalNotification(apprNotification);
            servTempForm.setAssignTechIfApproved(assignTech);
        }
    }

    public void checkForUniqueQuestions(JSONArray resLayout, RequestTemplateForm reqTempForm) {
        try {
            ApiInterface apiImpl = ApiInterfaceUtil.getApiInterfaceImpl();
            String duplicateQnsList = null;
            ArrayList<Long> resQnsList = new ArrayList<Long>();
            for (int i = 0; i < resLayout.length(); i++) {
                JSONObject resSec = resLayout.getJSONObject(i);
                String resKey = (String) resSec.getString("name");
                // The resource id is the text after the last underscore of the section name, e.g.
                // "resource_15" gives 15. A non-numeric suffix throws; the exception is printed
                // and the form gets no error.
                Long resId = new Long(resKey.substring(resKey.lastIndexOf("_") + 1));
                DataObject resQuesDO = ServiceCatalogUtil.getInstance().getResourceQuestionsDO(resId);
                // Only questions not marked deleted are compared, with QUESTION_COLUMN and
                // QUESTION_ORDER both filtered against -1.
                Criteria cri = new Criteria(Column.getColumn("Resource_Question", "QUESTION_COLUMN"), Long.valueOf(-1L), 1, false);
                cri = cri.and(new Criteria(Column.getColumn("Resource_Question", "QUESTION_ORDER"), Long.valueOf(-1L), 1, false));
                cri = cri.and(new Criteria(Column.getColumn("Resource_Question", "IS_DELETED"), Boolean.valueOf(false), 0, false));
                Iterator iter = resQuesDO.getRows("Resource_Question", cri);
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    Long qnId = (Long) row.getLong("QUESTIONID");
                    JSONObject qnDetails = ResourceQuestionUtil.getInstance().getQuestionDetails(qnId);
                    String qnTitle = qnDetails.getString("question");
                    // Ids are compared across all sections, so the same question under two
                    // resources counts as a duplicate. Each extra occurrence appends the title
                    // again, so a question used three times is listed twice.
                    if (!resQnsList.contains(qnId)) {
                        resQnsList.add(qnId);
                    } else {
                        duplicateQnsList = duplicateQnsList == null ? qnTitle : duplicateQnsList + "," + qnTitle;
                    }
                }
            }
            if (duplicateQnsList != null && duplicateQnsList.length() > 0) {
                String msg = apiImpl.getI18nMsg("res.questions.added.multiple.times.in.template");
                msg = msg + "</br>" + duplicateQnsList;

                ArrayList<String> params = new ArrayList<String>();
                params.add(duplicateQnsList);
                reqTempForm.setResponseObj("res.questions.added.multiple.times.in.template", "error", params, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateTemplate(RequestTemplateForm reqTempForm, JSONObject inputData, Long templateId, Long userId) {
        try {
            JSONObject reqTemplates = inputData.getJSONObject("request_templates");
            String templateName = reqTemplates.get("name").toString();
            String realPath = inputData.get("realPath").toString();

            if (!checkTemplateNameExists(templateId, templateName)) {
                reqTempForm.setResponseObj("temp.name.already.exists.msg", "error", null, null);
                return;
            }
            // Rejects names made up only of digits, dots and spaces, e.g. "2.1 0". The whole name
            // must match, so "v2.1" passes.
            if (templateName.matches("[\\d. ]+")) { //No I18N
                reqTempForm.setResponseObj("sdp.admin.request.template.save.err.nonnumeric", "error", null, null);
                return;
            }

            // An unknown templateId sets no response here.
            DataObject tempDO = getReqTemplateDO(templateId);
            if (!tempDO.isEmpty()) {
                Row tempRow = tempDO.getRow("RequestTemplate_List");
                String tempName = (String) tempRow.get("TEMPLATENAME");
                Boolean is_service_template = (Boolean) tempRow.get("IS_CATALOG_TEMPLATE");
                // Captured before any update so updateTemplateSortOrder can compare it with the
                // parent read after the form values are applied.
                Long old_parent_service = (Long) tempRow.get("PARENT_SERVICE");
                Long new_parent_service = null;
                // "Default Request" may be edited but not renamed. "Default Service Item" cannot
                // be updated at all.
                if (tempName.equals("Default Request")) {
                    reqTempForm.setDefaultTemplate(true);    // Mark template type as default
                    reqTempForm.setTempName(tempName);
                }
                if (tempName.equals("Default Service Item")) {
                    reqTempForm.setResponseObj("sdp.admin.service.template.default.update.error", "error", null, null);
                    return;
                }
                if (tempName.equals("Default Request") && !templateName.equals("Default Request")) {
                    reqTempForm.setResponseObj("sdp.admin.request.template.save.default.error", "error", null, null);
                    return;
                }
                reqTempForm.setOldTempName(tempName); //Set old as we need to update same instead of creating
                reqTempForm.setTemplateId(templateId);
                reqTempForm.setTemplateType(is_service_template);
                reqTempForm.setUserId(userId);
                reqTempForm.setRealPath(realPath);
                if (is_service_template) {
                    ServiceTemplateForm servTempForm = (ServiceTemplateForm) reqTempForm;
                    // A cost-enabled service needs a cost above zero unless resource cost is
                    // enabled for the template.
                    if (servTempForm.getIsCostEnabled() && servTempForm.getTemplateCost() <= 0.0 && !ServiceCatalogUtil.getInstance().isResourceCostEnabled(templateId)) {
                        reqTempForm.setResponseObj("sdp.scatalog.cost.enable.error", "error", null, null);
                        return;
                    }
                }
                // The stored approval and task flags are copied into the form before setFormValues
                // reads the input.
                setOldDO(tempDO, reqTempForm, is_service_template);
                setFormValues(false, reqTemplates, reqTempForm, templateName);
                if (isOperationSuccess(reqTempForm)) {
                    //Find the service view and check for the unique questions added inside the service template
                    if (is_service_template) {
                        JSONArray layoutObj = reqTempForm.getLayoutDetails();
                        int resIndex = getLayoutIndex(layoutObj, "resource_layout");
                        if (resIndex != -1) {
                            JSONObject resLayout = layoutObj.getJSONObject(resIndex);
                            Integer res_view = resLayout.getInt("resource_view");
                            ((ServiceTemplateForm) reqTempForm).setResourceView(res_view);
                            // No return follows this check. The transaction below still starts,
                            // and a duplicate-question error is caught by the isOperationSuccess
                            // check after saveTemplateDefaultValues, which rolls back.
                            checkForUniqueQuestions(resLayout.getJSONArray("sections"), reqTempForm);
                        }
                    }
                    try {
                        ResourcesUtil.getInstance().getUserTransaction().begin();
                        if (saveorUpdateTemplateDetails(reqTempForm, tempDO, is_service_template)) {
                            updateLayoutDetails(reqTempForm, tempDO);
                            updateGroups(reqTempForm, tempDO, true);
                            updateGroups(reqTempForm, tempDO, false);

                            if (is_service_template) {
                                DataObject resDO = updateResources(reqTempForm, tempDO);
                                ResourcesUtil.getInstance().update(resDO);
                            }
                            saveTemplateDefaultValues(reqTempForm, tempDO);
                            if (!isOperationSuccess(reqTempForm)) {
                                ResourcesUtil.getInstance().getUserTransaction().rollback();
                                return;
                            }
                            saveDescriptionVal(reqTempForm, tempDO);
                            logger.log(java.util.logging.Level.FINE, "UpdateRequestTemplate >> Updated DO {0}", tempDO);
                            Object oldImage = tempRow.get("IMAGE_MEDIAID");
                            Long newImage = reqTempForm.getTemplateIconID();
                            // Image handling runs only when the icon changed. A template without a
                            // stored image always takes this path.
                            if (oldImage == null || !oldImage.equals(newImage)) {
                                handleTemplateImages(reqTempForm, tempRow, true);
                            }
                            new_parent_service = (Long) tempDO.getFirstValue("RequestTemplate_List", "PARENT_SERVICE");

                            if (!is_service_template && ServiceCatalogUtil.getInstance().isReorderEnabled()) {
                                updateTemplateSortOrder(old_parent_service, new_parent_service, templateId);
                            }

                            DataObject updated_DO = ResourcesUtil.getInstance().update(tempDO);
                            updated_DO.getRow("RequestTemplate_List");
                            String templateInfo = this.getTemplateInfoForErrorLogEntry(reqTempForm, updated_DO, oldImage);
                            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", templateInfo, "", 2, 2);
                        }
                        // When saveorUpdateTemplateDetails returns false, the transaction is
                        // committed with no further changes.
                        ResourcesUtil.getInstance().getUserTransaction().commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ResourcesUtil.getInstance().getUserTransaction().rollback();
                        reqTempForm.setResponseObj("req.templates.updation.failure.msg", "error", null, null);
                    }
                }
            }
            // Rule cleanup runs after commit, outside the transaction, and only when no error was
            // set. A rollback or a failed update therefore skips it.
            if (isOperationSuccess(reqTempForm)) {
                //delete rule details
                removeRulesForRemovedFields(reqTempForm.getTemplateType(), reqTempForm.getTemplateId(), reqTempForm.getOldFormDO(), tempDO);
                if (reqTempForm.getTemplateType()) {
                    WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedField(templateId.toString(), "SERVICE", reqTempForm.getResQnIdForRuleRemoval(), false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reqTempForm.setResponseObj("req.templates.updation.failure.msg", "error", null, null);
        }
    }

    /**
     * Rows are only added to templateDao. Writing them is left to the caller. Once a
     * resource_layout exists, templateBean must be a ServiceTemplateForm.
     */
    public void createResources(RequestTemplateForm templateBean, DataObject templateDao)
            throws Exception {
        Object templateId = templateDao.getFirstValue("RequestTemplate_List", "TEMPLATEID");
        JSONArray layouts = templateBean.getLayoutDetails();
        int resLayoutIndex = getLayoutIndex(layouts, "resource_layout");
        if (resLayoutIndex != -1) {
            JSONObject resLayout = layouts.getJSONObject(resLayoutIndex);
            JSONArray sections = resLayout.optJSONArray("sections");
            int resource_view = ((ServiceTemplateForm) templateBean).getResourceView();
            // resource_view 1 means relative view; any other value stores false.
            Boolean relative_view = resource_view == 1 ? true : false;
            // A missing "sections" array creates no rows. Each section's index i is passed to
            // setResourceRow.
            for (int i = 0; sections != null && i < sections.length(); i++) {
                JSONObject resSection = sections.getJSONObject(i);
                Row templateMapRow = new Row("ResourceTemplateMapping");
                Long resId = setResourceRow(resSection, templateMapRow, templateId, relative_view, i);
                templateDao.addRow(templateMapRow);

                // Every section must carry a "fields" array, since getJSONArray throws otherwise.
                JSONArray fields = resSection.getJSONArray("fields");
                for (int j = 0; j < fields.length(); j++) {
                    JSONObject qnField = fields.getJSONObject(j);
                    Row resQnRow = new Row("Resource_Question");
                    setResourceQuestionRow(qnField, resQnRow, resId);
                    templateDao.addRow(resQnRow);
                }
            }
        }
    }
}
