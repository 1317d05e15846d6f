/*
 * Turns a scheduled maintenance request into a live request. createReqFromSReq loads the scheduled
 * record with the query from getSReqSelectQuery and runs a series of checks; each failed check can
 * suspend the schedule and throws a coded exception. It then fills a WorkOrder bean only for
 * fields that the request template exposes. Additional fields are copied through
 * copyAdditionalFieldToWorkorderBean, which maps stored column names to udf_ field names using
 * getColumnAliasesDO, getUdfFieldName and getDynamicFieldName. The bean is then submitted through
 * the internal add API as the system user. The two empty protected hooks and getErrorLogMessage do
 * nothing beyond their defaults in this class, so an instance obtained through the registry under
 * "PMTASK_UTIL" can supply its own behaviour.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.RequestMaintenanceUtil;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PMTaskUtil {

	private static Logger logger = Logger.getLogger(PMTaskUtil.class.getName());
	private static int buf_len=1024;

	/**
	 * Lazy holder: the static block runs the first time getInstance touches ObjectHolder, and JVM
	 * class initialisation makes it run once even with concurrent callers. It prefers the instance
	 * registered under "PMTASK_UTIL" and falls back to a plain PMTaskUtil only when the registry
	 * returns null.
	 */
	private static class ObjectHolder {
		public static PMTaskUtil instance = null;

		static {
			try {
				ServiceDeskUtil.getInstance();
                ObjectHolder.instance = (PMTaskUtil) ServiceDeskUtil.getUtilClassInstance("PMTASK_UTIL", null);
				if (ObjectHolder.instance == null) {
					ObjectHolder.instance = new PMTaskUtil();
				}
			} catch (Exception e) {
                // If the lookup throws, the error is only logged and instance keeps whatever value
                // it had, possibly null, for the life of the class.
                logger.log(Level.SEVERE, "Unable to instantiate class for PMTaskUtil:", e);
			}
		}
	}

	/**
	 * Returns the holder's shared instance, which is null if initialisation failed; nothing in the
	 * body itself throws.
	 */
	public static PMTaskUtil getInstance() throws Exception {
		return ObjectHolder.instance;
	}

	/**
	 * Returns the id of the newly added request, or null when the fetched record lacks either
	 * SWorkOrder or SWorkOrderStates rows, because the whole body is then skipped. Validation
	 * failures throw ServiceDeskException with error codes 10001 to 10005. API failures throw
	 * SDPAPIException or a plain Exception.
	 */
	public Long createReqFromSReq(Long sReqID) throws Exception {
        logger.log(Level.INFO, "Creating request from PMTask ID: {0}",sReqID);
		Long woID = null;
        SelectQuery sq = getSReqSelectQuery(sReqID);
        DataObject sReqDO = DataAccessUtil.getInstance().get(sq);
        WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
		if (sReqDO.containsTable("SWorkOrder") && sReqDO.containsTable("SWorkOrderStates")) {
			logger.log(Level.INFO, "Scheduled Request creation started");
			Row sWORow = sReqDO.getFirstRow("SWorkOrder");
			Row sWOSRow = sReqDO.getFirstRow("SWorkOrderStates");
            Long statusID = (Long) sWOSRow.get("STATUSID");
			Long queueID = (Long) sWOSRow.get("QUEUEID");
            Long ownerID = (Long) sWOSRow.get("OWNERID");
			Long siteID = (Long) sWORow.get("SITEID");
            Long serviceID = (Long) sWORow.get("SERVICEID");
			Long reqID = (Long) sWORow.get("REQUESTERID");
            Long sWorkOrderID = (Long) sWORow.get("WORKORDERID");
			boolean isPending = true;
			System.currentTimeMillis();
			Long reqTemplateID = (Long) sWORow.get("TEMPLATEID");

			// A missing or zero template id is replaced by the default template, so every template
			// check and field lookup below works with a concrete id.
			if (reqTemplateID == null || reqTemplateID.equals(0l)) {
                reqTemplateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
			}

			Boolean isCatalog = (Boolean) sWORow.get("IS_CATALOG_TEMPLATE");

			// The catalog licence check differs from the checks after it: instead of suspending
			// this schedule, it calls toggleScheduleServiceRequest before throwing code 10001.
			if (isCatalog) {
                if (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
                    HdServiceDeskUtil.getInstance().toggleScheduleServiceRequest();
                    ServiceDeskException exception = new ServiceDeskException("The Service Catalog module is not enabled due to licensing.");
					logger.log(Level.SEVERE, exception.getMessage());
					exception.setErrorCode(10001);
					throw exception;
				}
			}

            // Each of the following checks first suspends this schedule with a reason text and
            // only then throws. A caller catching the exception therefore finds the schedule
            // already suspended. A null service id skips this check entirely.
            if (serviceID != null && ServiceCatalogUtil.getInstance().getActiveServiceMap().get(serviceID) == null) {
                RequestMaintenanceUtil.getInstance().handleMaintenanceSuspendResume(sReqID, true, "Service Category used is marked as inactive");
                ServiceDeskException exception = new ServiceDeskException("Service Category used is marked as inactive");
				logger.log(Level.SEVERE, exception.getMessage());
				exception.setErrorCode(10002);
				throw exception;
			}

            if (WOTemplateUtil.getInstance().isTemplateDeleted(reqTemplateID)) {
                RequestMaintenanceUtil.getInstance().handleMaintenanceSuspendResume(sReqID, true, "Template used is marked as inactive");
                ServiceDeskException exception = new ServiceDeskException("Template used is marked as inactive");
				logger.log(Level.SEVERE, exception.getMessage());
				exception.setErrorCode(10003);
				throw exception;
			}

            if (WOTemplateUtil.getInstance().isTemplateDisabled(reqTemplateID)) {
                RequestMaintenanceUtil.getInstance().handleMaintenanceSuspendResume(sReqID, true, "Template used is disabled");
                ServiceDeskException exception = new ServiceDeskException("Template used is disabled");
				logger.log(Level.SEVERE, exception.getMessage());
				exception.setErrorCode(10004);
				throw exception;
			}

            // The requester must still be a portal user; otherwise the schedule is suspended and
            // code 10005 is thrown.
            if (!MDHUsers.getInstance().isPortalUser(reqID)) {
                RequestMaintenanceUtil.getInstance().handleMaintenanceSuspendResume(sReqID, true, "Invalid User is selected as a Requester");
                ServiceDeskException exception = new ServiceDeskException("invalid User is selected as a Requester");
				logger.log(Level.SEVERE, exception.getMessage());
				exception.setErrorCode(10005);
				throw exception;
			}

            // Extra schedule validation for MSP or SCP setups goes through an overridable hook,
            // which is empty in this class.
            if (ServiceDeskUtil.isMSPOrSCP()) {
                validateAndHandleMaintenanceSchedule(sReqID, sReqDO);
            }

            // Assets are attached whenever the Assets module is on, whether or not the template
            // lists them. Each id is wrapped as an object, so ids 5 and 9 become
            // [{"id":5},{"id":9}].
            if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) { // Multiple Asset Association
                Long[] newAssets = WorkOrderToAssetUtil.getInstance().getAllAssetsFromSReq(sReqDO);
                JSONArray assetsArray = new JSONArray();
                JSONObject assetJson = new JSONObject();
                for (int i = 0; i < newAssets.length; i++) {
                    assetJson = new JSONObject();
                    assetJson.put("id", newAssets[i]);
                    assetsArray.put(assetJson);
                }

                woBean.setAssets(assetsArray);
            }

            woBean.setRequesterID(reqID);
            woBean.setTemplateID(reqTemplateID);

			// Site is set only when stored; otherwise the bean's site stays unset and is left to
			// validateSGT further down.
			if(siteID!=null)
			{
                woBean.setSiteID(siteID);
			}

            // The template's field set for "add" mode and the "technician" view decides which
            // stored values are copied. A value whose field key is absent from the template is
            // dropped even if the scheduled record holds it.
            JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(reqTemplateID, "add", "technician");
			WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
			Iterator it = templateFields.keys();

			while (it.hasNext()) {
				String key = it.next().toString();
				Long modeID = (Long) sWORow.get("MODEID");
				Long levelID = (Long) sWOSRow.get("LEVELID");
				Long priorityID = (Long) sWOSRow.get("PRIORITYID");
				Long categoryID = (Long) sWOSRow.get("CATEGORYID");
				Long subCategoryID = (Long) sWOSRow.get("SUBCATEGORYID");
				Long itemID = (Long) sWOSRow.get("ITEMID");
                Long requestTypeID = (Long) sWOSRow.get("REQUESTTYPEID");
                Long impactID = (Long) sWOSRow.get("IMPACTID");
                Long urgencyID = (Long) sWOSRow.get("URGENCYID");

				// Most cases check the stored id against the current definition map. An id that no
				// longer exists is silently left unset rather than failing the creation.
				switch (key) {
					case "status":
					// Status is the only field with a fallback: a missing or unknown status id is
					// replaced by the id of the "Open" status.
					if (statusID != null && woUtil.statusDefinition().containsKey(statusID)) {
						woBean.setStatusID(statusID);
					} else {
						statusID = HdServiceDeskUtil.getInstance().getStatusID("Open");
                        woBean.setStatusID(statusID);
					}
					break;
					case "mode":
					if (modeID != null && woUtil.modeDefinition().containsKey(modeID)) {
						woBean.setModeID(modeID);
					}
					break;
					case "level":
					if (levelID != null && woUtil.levelDefinition().containsKey(levelID)) {
						woBean.setLevelID(levelID);
					}
					break;
					case "priority":
					if (priorityID != null && woUtil.priorityDefinition().containsKey(priorityID)) {
						woBean.setPriorityID(priorityID);
					}
					break;
                    case "technician":
					// The technician comes from OWNERID of the states row and is set only if that
					// user is still active.
					if (ownerID != null && UserAdminUtil.getInstance().isActiveUser(ownerID)) {
						woBean.setTechnicianID(ownerID);
					}
					break;
                    // The group comes from the QUEUEID column.
                    case "group":
					if (queueID != null && woUtil.groupDefinition().containsKey(queueID)) {
						woBean.setGroupID(queueID);
					}
					break;
					case "category":
					if (categoryID != null && woUtil.categoryDefinition().containsKey(categoryID)) {
						woBean.setCategoryID(categoryID);
					}
					break;
					case "subcategory":
					if (subCategoryID != null && woUtil.subCategoryDefinition().containsKey(subCategoryID)) {
						woBean.setSubCategoryID(subCategoryID);
					}
					break;
					case "item":
					if (itemID != null && woUtil.itemDefinition().containsKey(itemID)) {
						woBean.setItemID(itemID);
					}
					break;
					case "subject":
                    woBean.setSubject((String) sWORow.get("TITLE"));
					break;
					case "description":
					// Description and resolution pass through appendImageToken, keyed by
					// "request_maintenance" and the schedule id, so inline images stored with the
					// schedule carry over. Null text is set as is.
					String desc = (String) sWORow.get("DESCRIPTION");
					if(desc != null) {
                              desc = InlineImageUtil.getInstance().appendImageToken(desc,"request_maintenance",sReqID);
                            }
                    woBean.setDescription(desc);
					break;
					case "resolution":
					String res = (String) sWORow.get("RESOLUTION");
					if(res != null) {
                              res = InlineImageUtil.getInstance().appendImageToken(res,"request_maintenance",sReqID);
                            }
                    woBean.setResolutionContent(res);
					break;
                    case "email_ids_to_notify":
                    // The stored EMAIL_CC string is converted to a JSON array by WorkOrderAPIUtil
                    // before being set.
                    String emails = (String) sWOSRow.get("EMAIL_CC");
                    woBean.setEmailIdsToNotify(WorkOrderAPIUtil.getInstance().getJSONArrayFromString(emails));
					break;
                    case "request_type":
					if(requestTypeID != null && SDUtil.requestTypeDefinition().containsKey(requestTypeID))
					{
                        woBean.setRequestTypeID(requestTypeID);
					}
					break;
                    case "service_category":
					if(serviceID != null && SDUtil.serviceDefinition().containsKey(serviceID))
					{
                        woBean.setServiceCategoryID(serviceID);
					}
					break;
                    case "impact":
					if (impactID != null && SDUtil.impactDefinition().containsKey(impactID)) {
						woBean.setImpactID(impactID);
					}
					break;
                    case "impact_details":
					woBean.setImpactDetails((String) sWOSRow.get("IMPACTDETAILS"));
					break;
                    case "urgency":
					if (urgencyID != null && SDUtil.urgencyDefinition().containsKey(urgencyID)) {
						woBean.setUrgencyID(urgencyID);
					}
					break;
                    case "space":
                    // Spaces are copied only when the template lists "space", the Space module is
                    // enabled, and the helpdesk portal short name is "facility". Ids are wrapped
                    // the same way as assets.
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Space")
                            && "facility".equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk())) {
                        Long[] newSpaces = SpaceUtil.getAllSpacesFromSReq(sReqDO);
                        JSONArray spacesArray = new JSONArray();
                        JSONObject spaceJson = new JSONObject();
                        for (int j = 0; j < newSpaces.length; j++) {
                            spaceJson = new JSONObject();
                            spaceJson.put("id", newSpaces[j]);
                            spacesArray.put(spaceJson);
                        }
                        woBean.setSpaces(spacesArray);
                    }
                    break;
			    }

			}

            // With a null destination table, both calls take the dynamic-field-name-map branch of
            // copyAdditionalFieldToWorkorderBean.
            copyAdditionalFieldToWorkorderBean(sReqDO, woBean, MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Fields"), null, templateFields);
            copyAdditionalFieldToWorkorderBean(sReqDO, woBean, MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Multi_Fields"), null, templateFields);

			// Catalog schedules also carry the editor, the catalog and per-service additional
			// fields, the service SLA, and resource question answers.
			if (isCatalog) {
                Long editorID = (Long) sWOSRow.get("EDITORID");
				if (editorID != null) {
                    woBean.setEditorID(editorID);
				}

                // Catalog fields are named through the ColumnAliases rows of ServiceCatalog_Fields
                // while values are read from the scheduled SServiceCatalog_Fields table.
                copyAdditionalFieldToWorkorderBean(sReqDO, woBean, MDHSettings.getInstance().getDynamicTableName("SServiceCatalog_Fields"), MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), templateFields);
				String serviceTableName = ServiceCatalogUtil.getInstance().getServiceTable(serviceID);
                // The scheduled copy of a service table is read as "S" plus the service table
                // name, for example "SX" for table "X". If the fetched record holds no table by
                // that name, nothing is copied.
                copyAdditionalFieldToWorkorderBean(sReqDO, woBean, "S" + serviceTableName, serviceTableName, templateFields);

				if (sWORow.get("SERVICESLA_ASSOCIATION") != null) {
                    woBean.setServiceSLAId((Long) sWORow.get("SERVICESLA_ASSOCIATION"));
				}

				// Collects answers as {"res_<resourceId>": {"qstn_<type>_<questionId>": value}},
				// reading the scheduled resource rows joined to their question mappings and
				// question definitions.
				JSONObject resourceObj = new JSONObject();
				SelectQuery sql = new SelectQueryImpl(Table.getTable("SWO_Resources"));
				Join resouceMapping = new Join("SWO_Resources", "SResourcesQAMapping", new String[] {
					"UID"
                }, new String[] {
					"MAPPINGID"
                }, 2);
				sql.addJoin(resouceMapping);
				Join questionMapping = new Join("SResourcesQAMapping", "Questions", new String[] {
					"QUESTIONID"
                }, new String[] {
					"QUESTIONID"
                }, 1);
				sql.addJoin(questionMapping);

				// Resource rows are stored against the schedule id in the WOID column.
				sql.setCriteria(new Criteria(Column.getColumn("SWO_Resources", "WOID"), sReqID, 0));
				sql.addSelectColumn(Column.getColumn("SWO_Resources", "*"));
				sql.addSelectColumn(Column.getColumn("SResourcesQAMapping", "*"));
				sql.addSelectColumn(Column.getColumn("Questions", "*"));
				sql.addSortColumn(new SortColumn(Column.getColumn("SResourcesQAMapping", "MAPPINGID"), false));
				DataObject swo_ResourcesDO = ResourcesUtil.getInstance().get(sql);

				if (!swo_ResourcesDO.isEmpty()) {
					Iterator iter = swo_ResourcesDO.getRows("SWO_Resources");

					while (iter.hasNext()) {
						Long resourceId = null;
						JSONObject resourceDetails = new JSONObject();
						Row swo_Resources_Row = (Row) iter.next();
						resourceId = (Long) swo_Resources_Row.get("RESOURCEID");

						// Only the first row seen for each resource id is used; later rows for a
						// resource already holding answers are skipped.
						if (resourceObj.has("res_" + resourceId.toString())) {
							continue;
						}

                        Long smappingId = (Long) swo_Resources_Row.get("UID");
						// The mapping rows for this resource row are those whose MAPPINGID equals
						// the row's UID, matching the join above.
						Criteria mappingCr = new Criteria(Column.getColumn("SResourcesQAMapping", "MAPPINGID"), smappingId, 0);
						Iterator resourcesMappingIter = swo_ResourcesDO.getRows("SResourcesQAMapping", mappingCr);
                        Long oldMappingID = null;

						while (resourcesMappingIter.hasNext()) {
							Row qaMappingRow = (Row) resourcesMappingIter.next();
							Long questionId = (Long) qaMappingRow.get("QUESTIONID");
                            String answer = (String) qaMappingRow.get("ANSWER");
                            Long newMappingID = (Long) qaMappingRow.get("MAPPINGID");

							// Reading stops at the first row whose MAPPINGID differs from the
							// first one read, so only one mapping's answers are gathered per
							// resource row.
							if (oldMappingID != null && !newMappingID.equals(oldMappingID)) {
								break;
							}

                            oldMappingID = newMappingID;

							// Null, empty and literal "null" answers are skipped and add no key.
							if (answer == null || "".equals(answer) || "null".equals(answer)) {
								continue;
							}

							Row questionsRow = swo_ResourcesDO.getRow("Questions", new Criteria(Column.getColumn("Questions", "QUESTIONID"), questionId, 0));
							String type = (String) questionsRow.get("TYPE");

							JSONObject questionObj = new JSONObject();
							questionObj.put("name", answer);
							String key;

							// Checkbox questions are keyed under "check". Their answers accumulate
							// in an array, so two ticks on question 42 give "qstn_check_42":
							// [{"name":"A"},{"name":"B"}]. Text answers become {"value": answer},
							// and every other type becomes {"name": answer}.
							if ("checkbox".equals(type)) {
								type = "check";
							}

							key = "qstn_" + type + "_" + questionId.toString();

							if ("check".equals(type)) {
								JSONArray questionCheckArr = null;

								if (!resourceDetails.has(key)) {
									questionCheckArr = new JSONArray();
								} else {
									questionCheckArr = (JSONArray) resourceDetails.get(key);
								}

								questionCheckArr.put(questionObj);
								resourceDetails.put(key, questionCheckArr);
							} else if ("text".equals(type)) {
								resourceDetails.put(key, new JSONObject().put("value", answer));
							} else {
								resourceDetails.put(key, questionObj);
							}
						}

						// A resource with no usable answers is left out, and the whole resources
						// value is set only if at least one resource remains.
						if (resourceDetails.length() > 0) {
							resourceObj.put("res_" + resourceId.toString(), resourceDetails);
						}
					}

                    if (resourceObj.length() > 0) {
                        woBean.setResources(resourceObj);
                    }
				}
			}

            // Approver entries ending in "_orgRoleId" are organisation roles, others are users.
            // For example "17_orgRoleId" yields org_roles [{"id":"17"}] and "23" yields users
            // [{"id":"23"}]. The ids are kept as strings.
            List approverList = WorkOrderUtil.getInstance().getApproversForScheduleRequest(sReqID);
            if (approverList != null) {
                JSONArray orgRolesArray = new JSONArray();
                JSONArray usersArray = new JSONArray();
                JSONObject serviceApprovers = new JSONObject();

                for (int i = 0; i < approverList.size(); i++) {
                    String approver = approverList.get(i).toString();

                    if (approver.contains("_orgRoleId")) {
                        approver = approver.replace("_orgRoleId", "");
                        orgRolesArray.put(new JSONObject().put("id", approver));
                    } else {
                        usersArray.put(new JSONObject().put("id", approver));
                    }
                }

                if (orgRolesArray.length() > 0) {
                    serviceApprovers.put("org_roles", orgRolesArray);
                }

                if (usersArray.length() > 0) {
                    serviceApprovers.put("users", usersArray);
                }

                if (serviceApprovers.length() > 0) {
                    woBean.setServiceApprovers(serviceApprovers);
                }
            }

            // Links the new request to its source: the copied-from module is "pm_tasks" with the
            // scheduled WORKORDERID, and the maintenance object holds the schedule id.
            woBean.setCopiedFromModule("pm_tasks");
            woBean.setCopiedFromModuleId(sWorkOrderID);

            JSONObject maintenanceObject = new JSONObject();
            maintenanceObject.put("id", sReqID);

            woBean.setMaintenance(maintenanceObject);

            // Template tasks chosen on the schedule are passed as id objects; with none selected,
            // the bean's task list is left unset.
            ArrayList<Long> selectedTasks = TemplateTaskReqUtils.getInstance().getSelectedScheduleRequestTasks(sReqID, reqTemplateID);

            if (selectedTasks.size() > 0) {
                JSONArray requestTemplateTasks = new JSONArray();

                for (Long taskId : selectedTasks) {
                    JSONObject taskDetails = new JSONObject();
				taskDetails.put("id", taskId);
                    requestTemplateTasks.put(taskDetails);
                }

                woBean.setRequestTemplateTaskIds(requestTemplateTasks);
            }

            // Runs after every field is filled, so the MSP or SCP hook sees the complete bean; it
            // is empty in this class.
            if (ServiceDeskUtil.isMSPOrSCP()) {
                getModifiedBeanForSReq(sReqDO, woBean, templateFields);
            }

            // These transient flags mark the add as coming from a PM task. They skip template
            // mandatory fields, RLC mandatory validation, closing rules and mandatory status
            // change comments. They also allow an invalid RLC transition to be reset and a
            // technician to act as requester.
            WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
            HashMap transientMap = new HashMap();
            woTransObj.setIsFromPMTask(Boolean.TRUE);
            woTransObj.setSkipTemplateMandatoryFieldsCheck(Boolean.TRUE);
            woTransObj.setSkipRLCMandatoryValidation(Boolean.TRUE);
            woTransObj.setSkipCheckForClosingRules(Boolean.TRUE);
            woTransObj.setSkipMandatoryStatusChangeComments(Boolean.TRUE);
            woTransObj.setCanResetRLCForInvalidTransition(Boolean.TRUE);
            woTransObj.setCanIncludeTechnicianAsRequester(Boolean.TRUE);
            transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);

            // validateSGT runs before the add and may adjust site, group and technician; the log
            // line records the values it left.
            WorkOrderAPIUtil.getInstance().validateSGT(woBean);
            logger.log(Level.INFO, "SGT after validation. Site: {0}, Group: {1}, Technician: {2}", new Object[]{woBean.getSiteID(), woBean.getGroupID(), woBean.getTechnicianID()});
            // The add runs as the system user with key tracking on and the transient map carrying
            // the flags above.
            InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request"), woBean).setUserId(ServiceDeskUtil.getInstance().getSystemUser()).setTrackKeys(Boolean.TRUE).setTransientObj(transientMap).buildAndInvoke();
            JSONObject resultJson = internalAPICallResult.getResultJSON();

			// On failure, the detail JSON is the first entry of response_status.messages when
			// present, or an empty object otherwise. A status_code from the failure message
			// becomes the SDPAPIException code; without one, a plain Exception is thrown.
			if (!internalAPICallResult.isAPICallSuccessfull()) {
				JSONObject exceptionJson = new JSONObject();

				if (resultJson != null) {
                    JSONObject failureJson = internalAPICallResult.getResultJSON().getJSONObject("response_status");

					if (failureJson != null) {
						exceptionJson = failureJson.getJSONArray("messages").getJSONObject(0);
					}
				}

                JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(internalAPICallResult.getApiRequest());
                logger.log(Level.SEVERE, "Error while adding request via PM Task. {0}", errMsg);

				if (errMsg.has("status_code") && errMsg.optString("status_code") != null) {
					int errorCode = Integer.parseInt(errMsg.optString("status_code"));
					throw new SDPAPIException(errorCode, exceptionJson);
				} else {
					throw new Exception("Request Addition via PM Task is failed");
				}
			}

			// The new id is read from the "request" object of the add response.
			JSONObject reqResponseJSON = resultJson.optJSONObject("request");
            if (reqResponseJSON != null && reqResponseJSON.has("id")) {
				woID = reqResponseJSON.getLong("id");
			}

            // Records creation history on the schedule, keyed by the new request id.
            RequestMaintenanceUtil.getInstance().addHistoryForMaintenanceCreation(woID.toString(), sReqID);
		}

		return woID;
	}

    /**
     * Does nothing when the source table is absent from the fetched record. Only the first row of
     * the source table is read, and its WORKORDERID column is always skipped. A value is copied
     * only when it is non-null, non-empty and its field name appears in templateFields. Pick-list
     * values that fail checkUDFAllowedValues are dropped with a FINE log instead of aborting the
     * request.
     */
    private void copyAdditionalFieldToWorkorderBean(DataObject sReqDO, WorkOrder woBean, String sourceUDFTable, String destUDFTable, JSONObject templateFields) throws Exception {
        if (sReqDO.containsTable(sourceUDFTable)) {
			if (destUDFTable != null) {
                Row swoUDFRow = sReqDO.getFirstRow(sourceUDFTable);
				List columns = swoUDFRow.getColumns();
				// With a destination table, field names come from that table's ColumnAliases rows,
				// looked up by the source column's name.
				DataObject colAliasesDO = getColumnAliasesDO(destUDFTable);

                for (int i = 0; i < columns.size(); i++) {
					String column = (String) columns.get(i);

					if (column.equals("WORKORDERID")) {
						continue;
					}

					String udfFieldName = getUdfFieldName(colAliasesDO, column);
                    Object value = swoUDFRow.get(column);

					// The empty-string test matches only String values; other types are compared
					// as objects.
					if (value == null || "".equals(value) || !templateFields.has(udfFieldName)) {
						continue;
					}

					Long columnAliasId = WorkOrderAPIUtil.getInstance().getColumnAliasIdFromFieldName(udfFieldName);

					// The "pick" test relies on getDynamicFieldName producing udf_pick_ names for
					// Pick List and Radio fields.
					if (udfFieldName.contains("pick")) {
						try {
							WorkOrderValidationUtil.getInstance().checkUDFAllowedValues(columnAliasId, value.toString());
							woBean.setUDFFieldValue(udfFieldName, value);
						} catch (Exception e) {
							logger.log(Level.FINE, " The value specified in PickList field is not valid", e);
						}
					} else {
						woBean.setUDFFieldValue(udfFieldName, value);
					}
				}
			} else {
                // Without a destination table, names come from the template's dynamic field name
                // map keyed by column name.
                HashMap dynamicFieldNameMap = WOTemplateUtil.getInstance().getDynamicFieldNameMap();
                Row swoUDFRow = sReqDO.getFirstRow(sourceUDFTable);
				List columns = swoUDFRow.getColumns();

                for (int i = 0; i < columns.size(); i++) {
					String column = (String) columns.get(i);

					if (column.equals("WORKORDERID")) {
						continue;
					}

					String dynamicName = (String) dynamicFieldNameMap.get(column);
                    Object udfValue = swoUDFRow.get(column);

                    if (udfValue != null && !"".equals(udfValue.toString()) && templateFields.has(dynamicName)) {
						Long columnAliasId = WorkOrderAPIUtil.getInstance().getColumnAliasIdFromFieldName(dynamicName);

                        // The table-name comparison ignores case. Multi-select values are stored
                        // as one ";"-joined string and are checked option by option. For example
                        // "A;B;C" with B no longer allowed sets ["A","C"].
                        if (MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Multi_Fields").equalsIgnoreCase(sourceUDFTable)) {
							JSONArray udfJsonArray = new JSONArray(Arrays.asList(((String) swoUDFRow.get(column)).split(";")));
							JSONArray selectedOptions = new JSONArray();

							for (int temp = 0; temp < udfJsonArray.length(); temp++) {
								try {
									WorkOrderValidationUtil.getInstance().checkUDFAllowedValues(columnAliasId, new JSONArray().put(udfJsonArray.get(temp)));
									selectedOptions.put(udfJsonArray.get(temp));
								} catch (Exception e) {
									logger.log(Level.FINE, " The value specified in MultiSelectField is not valid", e);
								}
							}

							woBean.setUDFFieldValue(dynamicName, selectedOptions);
						} else if (dynamicName.contains("pick")) {
							try {
								WorkOrderValidationUtil.getInstance().checkUDFAllowedValues(columnAliasId, udfValue.toString());
								woBean.setUDFFieldValue(dynamicName, udfValue);
							} catch (Exception e) {
								logger.log(Level.FINE, " The value specified in PickList field is not valid", e);
							}
						} else {
							woBean.setUDFFieldValue(dynamicName, udfValue);
						}
					}
				}
            }
        }
    }

    /**
     * Builds the query that fetches the scheduled request with its states, additional fields, assets and spaces.
     */
	public SelectQueryImpl getSReqSelectQuery(Long sReqID) throws Exception {
        // A first, narrow query reads only the id, service and catalog flag. The second query
        // needs them to decide whether to join the catalog field table and which per-service table
        // to join.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWorkOrder"));
        sql.addSelectColumn(Column.getColumn("SWorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("SWorkOrder", "SERVICEID"));
        sql.addSelectColumn(Column.getColumn("SWorkOrder", "IS_CATALOG_TEMPLATE"));
         Criteria woCR = new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqID, 0);
		sql.setCriteria(woCR);
		DataObject woDO = ResourcesUtil.getInstance().get(sql);
		Boolean isSCatalogTemplate = (Boolean) woDO.getFirstValue("SWorkOrder", "IS_CATALOG_TEMPLATE");
		// The main query selects every column of the scheduled record plus its states, both
		// additional field tables, asset links and space mappings, all matched on WORKORDERID.
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SWorkOrder"));
		sq.addSelectColumn(Column.getColumn("SWorkOrder", "*"));
		sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Fields"), "*"));
		sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Multi_Fields"), "*"));
		sq.addSelectColumn(Column.getColumn("SWorkOrderToAsset", "*"));
		sq.addSelectColumn(Column.getColumn("SWorkOrderStates", "*"));
        sq.addSelectColumn(Column.getColumn("SpaceToMaintenanceMapping", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqID, 0));
		String[] c1 = {
			"WORKORDERID"
        };
		String[] c2 = {
			"WORKORDERID"
        };
		Join j1 = new Join("SWorkOrder", "SWorkOrderStates", c1, c2, 2);
		sq.addJoin(j1);
		String[] c21 = {
			"WORKORDERID"
        };
		String[] c22 = {
			"WORKORDERID"
        };
		Join j2 = new Join("SWorkOrder", MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Fields"), c21, c22, 1);
		sq.addJoin(j2);
		String[] c51 = {
			"WORKORDERID"
        };
		String[] c52 = {
			"WORKORDERID"
        };
		Join j5 = new Join("SWorkOrder", "SWorkOrderToAsset", c51, c52, 1);
		sq.addJoin(j5);
		String[] c6 = {
			"WORKORDERID"
        };

		Join j6 = new Join("SWorkOrder", MDHSettings.getInstance().getDynamicTableName("SWorkOrder_Multi_Fields"), c51, c6, 1);
		sq.addJoin(j6);

		// Catalog schedules also join the scheduled catalog fields and the service's PM task table
		// named by getServicePMTaskTable.
		if (isSCatalogTemplate) {
			sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("SServiceCatalog_Fields"), "*"));
			Join j8 = new Join("SWorkOrder", MDHSettings.getInstance().getDynamicTableName("SServiceCatalog_Fields"), c51, c6, 1);
			sq.addJoin(j8);

			String serviceFieldTblName = ServiceCatalogUtil.getInstance().getServicePMTaskTable((Long) woDO.getFirstValue("SWorkOrder", "SERVICEID"));
			sq.addSelectColumn(Column.getColumn(serviceFieldTblName, "*"));
			Join j7 = new Join("SWorkOrder", serviceFieldTblName, c1, c1, 1);
			sq.addJoin(j7);
		}
        String[] c91 = {
            "WORKORDERID"
        };
        String[] c92 = {
            "WORKORDERID"
        };
        Join j9 = new Join("SWorkOrder", "SpaceToMaintenanceMapping", c91, c92, 1);
        sq.addJoin(j9);

        // The query is only built and logged here; createReqFromSReq executes it.
        logger.log(Level.FINE, " Scheduled Request SelectQueryImpl :: {0}", sq);
		return sq;
	}

    /**
     * Gets the ColumnAliases rows of the specified table name, or null on failure.
     */
    public DataObject getColumnAliasesDO(String sourceUDFTable) {
		// Returns every ColumnAliases row whose TABLENAME equals the given name. Any failure is
		// logged and returns null to the caller.
		try {
            SelectQuery columnAliasSQL = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			columnAliasSQL.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
            Criteria tableCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), sourceUDFTable, 0);
			columnAliasSQL.setCriteria(tableCrit);
            DataObject columnAliasesDO = DataAccessUtil.getInstance().get(columnAliasSQL);
			return columnAliasesDO;
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in getColumnAliasesDO {0}", ex);
		}

		return null;
	}

    /**
     * Gives the udf_field Name to the given Column Name.
     */
    public String getUdfFieldName(DataObject colAliasesDO, String column) throws Exception {
		// Finds the alias row for the column name and builds the field name from its FIELD_TYPE
		// and COLUMNALIASESID.
		Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), column, 0);
		Row r = colAliasesDO.getRow("ColumnAliases", crit);
		String fieldType = (String) r.get("FIELD_TYPE");
        Long columnAliasesId = (Long) r.get("COLUMNALIASESID");
        return getDynamicFieldName(fieldType, columnAliasesId);
	}

    /**
     * Gives the Dynamic Field Name associated to the given field type
     */
    public String getDynamicFieldName(String fieldType, Long columnAliasesId) throws Exception {
        // Names are matched by type-name prefix, for example a "Pick List" field with id 301
        // becomes "udf_pick_301". An unmatched type keeps the plain "udf_<id>" form.
        String fieldName = "udf_" + columnAliasesId;

        if (fieldType.startsWith("Single Line")) {
            fieldName = "udf_sline_" + columnAliasesId;
        } else if (fieldType.startsWith("Multi Line")) {
            fieldName = "udf_mline_" + columnAliasesId;
        } else if (fieldType.startsWith("Pick List") || fieldType.startsWith("Radio")) {
            fieldName = "udf_pick_" + columnAliasesId;
        } else if (fieldType.startsWith("MultiSelect") || fieldType.startsWith("CheckBox")) {
            fieldName = "udf_multiselect_" + columnAliasesId;
        } else if (fieldType.startsWith("Numeric")) {
            fieldName = "udf_long_" + columnAliasesId;
        } else if (fieldType.startsWith("Date/Time")) {
            fieldName = "udf_date_" + columnAliasesId;
        } else if (fieldType.startsWith("Decimal")) {
            fieldName = "udf_decimal_" + columnAliasesId;
        }

        return fieldName;

    }

    /**
     * Empty in this class; createReqFromSReq calls it only for MSP or SCP setups, after the bean
     * is fully populated.
     */
    protected void getModifiedBeanForSReq(DataObject sReqDO, WorkOrder woBean, JSONObject templateFields) throws Exception {}

    /**
     * Empty in this class; createReqFromSReq calls it only for MSP or SCP setups, before any field
     * is copied.
     */
    protected void validateAndHandleMaintenanceSchedule(Long sReqID, DataObject sReqDO) throws Exception {}

    /**
     * Returns the identified message unchanged; the schedule id and error code have no effect on
     * the result in this class.
     */
    public String getErrorLogMessage(Long sReqID, int errorCode, String identifiedErrorMsg) {
        return identifiedErrorMsg;
    }
}
