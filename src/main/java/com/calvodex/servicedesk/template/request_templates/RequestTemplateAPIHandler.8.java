package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTemplateAPIHandler {

	private static Logger logger = Logger.getLogger(RequestTemplateAPIHandler.class.getName());

	private static Map<String, String> systemFieldToTableMap = null;
	private static Map<String, String> tableToSystemFieldMap = null;
	private static ArrayList<String> mandatoryFields = null;
	private static HashMap<String,String> formCustomizerFieldMap = null;

	public void updateLayoutAfterUDFFieldRemoval(RequestTemplateForm reqTempForm, JSONArray all_layouts) {
		try {
			Long tempId = reqTempForm.getTemplateId();

			SelectQuery reqTempSql = new SelectQueryImpl(Table.getTable("Template_Customization"));
			reqTempSql.addSelectColumn(Column.getColumn("Template_Customization", "*"));

			// Expects a customization row for this template. Any failure is printed and not
			// rethrown, so callers never learn the update did not happen.
			Criteria crit = new Criteria(Column.getColumn("Template_Customization", "TEMPLATEID"), tempId, 0);
			reqTempSql.setCriteria(crit);

			DataObject tempDO = ResourcesUtil.getInstance().get(reqTempSql);

			Row tempRow = tempDO.getRow("Template_Customization");
			// Replaces the stored JSON with the full layouts array, so both layouts have to be in
			// it.
			tempRow.set("CUSTOM_JSON", all_layouts.toString());
			tempDO.updateRow(tempRow);

			ResourcesUtil.getInstance().update(tempDO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ArrayList<String> getTemplateUDFFields(ArrayList<String> tableList) throws Exception {
		ArrayList<String> udf_fields = new ArrayList<String>();

		DataObject udfFieldDO = RequestTemplateCacheUtil.getInstance().getAllUDFDOFromCache();
		// Matches any field whose table is in tableList, plus every field flagged common, whatever
		// its table.
		Criteria tableCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),
				tableList.toArray(new String[] {}), 8);
		Criteria commonAddFieldCrit = new Criteria(Column.getColumn("ColumnAliases","IS_COMMON"),true,0);
		tableCrit = tableCrit.or(commonAddFieldCrit);

		Iterator itr = udfFieldDO.getRows("ColumnAliases", tableCrit);
		while (itr.hasNext()) {
			Row columnAliasRow = (Row) itr.next();
			String field = (String) columnAliasRow.get("ALIASNAME");
			Long columnAliasId = (Long) columnAliasRow.get("COLUMNALIASESID");
			String fieldType = (String) columnAliasRow.get("FIELD_TYPE");
			udf_fields.add(WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, columnAliasId));
		}

		return udf_fields;
	}

	public ArrayList<String> getUDFTableList(RequestTemplateForm reqTempForm) throws Exception {
		ArrayList<String> tableList = new ArrayList<String>();
		// When this is true the form must be a ServiceTemplateForm, or the cast throws. A null
		// value throws when it is unboxed.
		Boolean isCatalog = reqTempForm.getTemplateType();

		if (isCatalog) {
			ServiceTemplateForm servTempForm = (ServiceTemplateForm) reqTempForm;
			Long servCatId = servTempForm.getServiceCategoryId();

			// The category's own table is added only when a category is set. The shared catalog
			// field table is always added.
			if (servCatId != null) {
				String servCategoryName = ServiceCatalogUtil.getInstance().getServiceTable(servCatId);
				tableList.add(servCategoryName);
			}

			tableList.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
		} else {

			tableList.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
			tableList.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
		}

		return tableList;

	}

	public JSONArray getApproverDetails(Long tempId) {
		JSONArray approverLevels = new JSONArray();
		try {
			Map rev_orgRolesMap = RoleUtils.getInstance().getAllRolesMap();
			Map orgRolesMap = ServiceDeskUtil.getInstance().reverseMap(rev_orgRolesMap);
			// Ids 1 and 2 are reserved for the department head and reporting-to placeholders. They
			// overwrite any role that has the same id.
			orgRolesMap.put(1l, "$DEPT_HEAD$");
			orgRolesMap.put(2l, "$REPORTING_TO$");
			// The loop below builds one entry per level up to this configured maximum.
			int maxStages = GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("MaxAllowedApprovalLevels", "ApprovalRestriction");

			HashMap<Integer, String> approvalLevelNamesMap = getApprovalLevelDisplayName(tempId, null);
			HashMap<Integer, String> defaultApprovalLevelNamesMap = getDefaultLevelNamesMap();

			// Handle the condition for empty approval levels
			List<JSONObject> approvalLevelsList = new ArrayList<>();
			// Starts at 1 rather than 0 so the sublist cut below always leaves the first level in
			// place.
			int lastNonEmptyLevel = 1; // Track the last non-empty level
			for (int stageNo = 1; stageNo <= maxStages; stageNo++) {
				JSONObject per_approval_level = new JSONObject();
				JSONObject approvers = new JSONObject();
				JSONArray org_roles = new JSONArray();
				JSONArray users = new JSONArray();
				List approversList = ServiceTemplateUtil.getInstance().getApproversForService(tempId, stageNo);
				for (int k = 0; k < approversList.size(); k++) {
					JSONObject per_approver = new JSONObject();
					String approverId = (String) approversList.get(k);
					String approverName = null;
					String[] arr = approverId.split("_");
					// A role approver has the form "<roleId>_orgRoleId..." and its leading number
					// is looked up among the roles. Any other entry must be a bare numeric user
					// id, or Long.valueOf throws and the whole result stays empty.
					if (approverId.indexOf("orgRoleId") > 0) {
						Long apprv_id = Long.valueOf(arr[0]);
						approverName = (String) orgRolesMap.get(apprv_id);
						per_approver.put("id", apprv_id);
						per_approver.put("name", approverName);
						org_roles.put(per_approver);
					} else {
						approverName = ServiceDeskUtil.getInstance().getUserName(Long.valueOf(approverId));
						String emailId = ServiceDeskUtil.getInstance().getUserEMailID(Long.valueOf(approverId));
						per_approver.put("id", approverId);
						per_approver.put("name", approverName);
						per_approver.put("email_id", emailId);
						users.put(per_approver);
					}
				}

				if (org_roles.length() > 0 || users.length() > 0) {
					lastNonEmptyLevel = stageNo;
				}
				approvers.put("org_roles", org_roles);
				approvers.put("users", users);

				per_approval_level.put("level", stageNo);
				per_approval_level.put("display_name", approvalLevelNamesMap.get(stageNo));
				per_approval_level.put("internal_name", defaultApprovalLevelNamesMap.get(stageNo));
				per_approval_level.put("approvers", approvers);
				approvalLevelsList.add(per_approval_level);
			}

			// Remove the empty levels after the last non-empty one
			approvalLevelsList.subList(lastNonEmptyLevel, maxStages).clear();

			if (!approvalLevelsList.isEmpty()) {
				approverLevels = new JSONArray(approvalLevelsList);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return approverLevels;
	}

	public JSONArray getFieldIndexPositions(RequestTemplateForm reqTempForm, DataObject tempDO, Long tempId,
			JSONObject udfFields) throws Exception {
		Boolean isUDFDeleted = false;
		JSONArray reqFields = null;
		Row temp_index_row = tempDO.getRow("Template_Customization");
		JSONArray all_layouts = new JSONArray((String) temp_index_row.get("CUSTOM_JSON"));
		// The technician layout is processed first; only that pass adds default values to
		// udfFields. Both layouts are changed in place inside all_layouts, and that object is
		// returned.
		int tech_index = this.getLayoutIndex(all_layouts, "technician_layout");
		JSONArray techFields = all_layouts.getJSONObject(tech_index).getJSONArray("sections");
		getFieldPermissions(reqTempForm, isUDFDeleted, true, tempId, techFields, udfFields);

		int req_index = this.getLayoutIndex(all_layouts, "requester_layout");
		reqFields = all_layouts.getJSONObject(req_index).getJSONArray("sections");
		getFieldPermissions(reqTempForm, isUDFDeleted, false, tempId, reqFields, udfFields);
		if (isUDFDeleted) {
			updateLayoutAfterUDFFieldRemoval(reqTempForm, all_layouts);
		}
		// Runs after both layouts so it sees every default collected.
		this.replaceEmptyUDFValues(udfFields);
		return all_layouts;
	}

	public JSONObject getSystemDefaultValues(DataObject tempDO, Long userId) {
		JSONObject systemDefValues = new JSONObject();
		try {
			SDResourceBundle bnd = new SDResourceBundle(userId);

			Row fieldRow = tempDO.getRow("RequestTemplate_Fields");
			if (fieldRow != null) {
				List columnList = fieldRow.getColumns();

				for (int i = 0; i < columnList.size(); i++) {
					String columnName = (String) columnList.get(i);
					Object columnValue = fieldRow.get(columnName);
					if(!columnName.equals("TEMPLATEID")) {
						// A mobile-client request whose form includes a mode field gets the
						// "Mobile App" mode instead of the template's own mode. The normal mode
						// check below still applies to it.
						if (columnName.equals("MODEID")) {
							Hashtable hash = WorkOrderUtil.getInstance().modeDefinition((Long) columnValue, false, "internal_name");
							APIRequest apiRequest = APIContext.getAPIRequest();
							String templateName = fieldRow.get("TEMPLATEID") != null ? WOTemplateUtil.getInstance().getTemplateName(fieldRow.getLong("TEMPLATEID")) : null;
							DataObject formCustimizerDO = templateName != null ? WOTemplateUtil.getInstance().getCustomizerDataForTemplate(templateName) : null;
							Row formCustomizerRow = formCustimizerDO != null ? formCustimizerDO.getRow("Form_Customizer", new Criteria(Column.getColumn("Form_Customizer",
									"FIELD_NAME"), "mode", 0, false)) : null;
							Boolean isModePresent = formCustomizerRow != null ? true : false;
							Boolean isFromMobileApp = apiRequest != null ? apiRequest.isFromMobileClient() : false;
							if (isModePresent && isFromMobileApp) {
								Long modeID = (Long) SDUtil.getInstance().getKeyForValue(hash, "Mobile App");
								if (modeID != null) {
									columnValue = modeID;
								}
							}
						}
						// Null and empty-string columns produce no default.
						if (columnValue != null && !(columnValue instanceof String && ((String) columnValue).equals(""))) {
							if (columnName.equals("TITLE")) {
								systemDefValues.put("subject", columnValue);
							} else if (columnName.equals("DESCRIPTION")) {
								JSONObject contentObj = new JSONObject();
								contentObj.put("content", columnValue);
								systemDefValues.put("description", contentObj);
							}else if(columnName.equals("RESOLUTION")) {
								JSONObject resObj = new JSONObject();
								resObj.put("content", columnValue);
								systemDefValues.put("resolution",resObj);
							}else if(columnName.equals("IMPACTDETAILS")){
								systemDefValues.put("impact_details",columnValue);
							}
							else {

								if (columnName.equals("STATUSID")) {
									// An unknown status falls back to the id of "Open", stored as
									// a String.
									if (!WorkOrderUtil.getInstance().statusDefinition().containsKey(columnValue)) {
										columnValue = HdServiceDeskUtil.getInstance().getStatusID("Open").toString();
									}
								} else if (columnName.equals("MODEID")
										? !WorkOrderUtil.getInstance().modeDefinition().containsKey(columnValue)
										: columnName.equals("LEVELID")
												? !WorkOrderUtil.getInstance().levelDefinition().containsKey(columnValue)
												: columnName.equals("GROUPID")
														? !WorkOrderUtil.getInstance().groupDefinition().containsKey(columnValue)
														: columnName.equals("CATEGORYID")
																? !WorkOrderUtil.getInstance().categoryDefinition().containsKey(columnValue)
																: columnName.equals("SUBCATEGORYID")
																		? !WorkOrderUtil.getInstance()
																				.subCategoryDefinition().containsKey(columnValue)
																		: columnName.equals("ITEMID")
																				? !WorkOrderUtil.getInstance()
																						.itemDefinition().containsKey(columnValue)
																				: columnName.equals("PRIORITYID")
																						? !WorkOrderUtil.getInstance()
																								.priorityDefinition()
																								.containsKey(columnValue)
																						: columnName
																								.equals("IMPACTID")
																										? !SDUtil
																												.impactDefinition()
																												.containsKey(columnValue)
																										: columnName
																												.equals("URGENCYID")
																														? !SDUtil
																																.urgencyDefinition()
																																.containsKey(columnValue)
																														: columnName
																																.equals("REQUESTTYPEID")
																																		? !SDUtil
																																				.requestTypeDefinition()
																																				.containsKey(columnValue)
																																		: columnName
																																				.equals("SERVICEID") ? !SDUtil
																																						.serviceDefinition()
																																						.containsKey(columnValue)
																																						: false) {
									// For the listed id columns, a value missing from its current
									// definitions (for example a deleted category) is skipped. Any
									// other column gets false here and goes on.
									continue;
								}

								String name = WorkOrderUtil.getInstance().resolveColumnValue(bnd, columnName, columnValue.toString(), null);
								JSONObject obj = new JSONObject();
								obj.put("id", columnValue);
								obj.put("name", name);
								// Only columns present in tableToSystemFieldMap appear in the
								// result. The map must be populated before this runs; otherwise
								// the exception is printed and only the values gathered so far are
								// returned.
								String jsonAttrName = tableToSystemFieldMap.get(columnName);
								if (jsonAttrName != null) {
									systemDefValues.put(jsonAttrName, obj);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return systemDefValues;
	}

	public void getFieldPermissions(RequestTemplateForm reqTempForm, Boolean isUDFDeleted, Boolean is_tech_layout,
			Long tempId, JSONArray segments, JSONObject udfFields) throws Exception {
		JSONArray seg_fields = new JSONArray();
		String db_field_name = null;
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		DataObject tempDO = WOTemplateUtil.getInstance().getCustomizerDataForTemplate(reqTempForm.getTempName());
		DataObject allUdfDo = RequestTemplateCacheUtil.getInstance().getAllUDFDOFromCache();
		Criteria udfcrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), 0);
		udfcrit = udfcrit.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), 0));
		DataObject udfDo = null;
		if(allUdfDo != null && allUdfDo.containsTable("ColumnAliases")) {
			udfDo = allUdfDo.getDataObject("ColumnAliases", udfcrit);
		}
		for (int segIndex = 0; segIndex < segments.length(); segIndex++) {
			JSONObject segment = segments.getJSONObject(segIndex);
			int col_count = segment.getInt("column_count");
			// A one-column section gives a field the full width (2). A two-column section gives it
			// half (1).
			int col_size = col_count == 1 ? 2 : 1;
			JSONArray sec_fields = segment.getJSONArray("fields");
			// A section with no fields is removed here. The inner loop then does nothing for it,
			// and segIndex-- keeps the next section from being skipped.
			if (sec_fields.length() <= 0) {
				segments.remove(segIndex);
				segIndex--;
			}
			for (int k = 0; k < sec_fields.length(); k++) {
				Boolean isExceptionField = false;
				Boolean fieldNotAllowed = false;
				JSONObject per_field = sec_fields.getJSONObject(k);
				String fieldName = per_field.get("name").toString();
				db_field_name = fieldName;
				try {
					if(reqTempForm.getTemplateType() && fieldName.startsWith("udf_")) {
						// The third underscore token is read as the ColumnAliases id; for example
						// "udf_a_301" gives 301. A catalog template drops a work-order field
						// unless it is flagged common. If parsing fails, the error is logged and
						// the field stays.
						String[] udfFieldSplitArr = fieldName.split("_");
						Long udfFieldId = Long.valueOf(udfFieldSplitArr[2]);
						Criteria field_crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfFieldId, 0);
						if(udfDo != null && udfDo.containsTable("ColumnAliases")) {
							Row udfRow = udfDo.getRow("ColumnAliases", field_crit);
							if(udfRow != null) {
								boolean is_common = (Boolean) udfRow.get("IS_COMMON");
								if(!is_common) {
									fieldNotAllowed = true;
								}
							}
						}
					}
				}
				catch(Exception e) {
					logger.log(Level.SEVERE, "Exception while removing incident additional field from layout",e);
				}
				// Outside MSP/SCP, the asset field is removed from Standard license layouts.
				if(!ServiceDeskUtil.isMSPOrSCP() && fieldName.equals("asset") && ServiceDeskUtil.getInstance().getLicenseType().equals("Standard")) {
					sec_fields.remove(k);
					k--;
				}
				fieldNotAllowed = this.fieldNotAllowedCheck(fieldName,fieldNotAllowed);
				if(!fieldNotAllowed) {
					// Form_Customizer may store a field under a different name than the API uses,
					// so the lookup goes by the mapped name.
					if(formCustomizerFieldMap.containsKey(fieldName)) {
						db_field_name = formCustomizerFieldMap.get(fieldName);
					}
					// These fields have customizer rows but never get a UDF default value.
					if (reqTempForm.getTemplateType() && (fieldName.equals("editor") || fieldName.equals("approvers"))) {
						isExceptionField = true;
					}
					if (fieldName.equals("email_ids_to_notify"))
					{
						isExceptionField = true;
					}
					if (fieldName.equals("space") && HdServiceDeskUtil.getInstance().isModuleEnabled("Space") && ("facility").equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk())) {
						isExceptionField = true;
					}
					Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), db_field_name,
							0, false);
					Row fieldRow = tempDO.getRow("Form_Customizer", crit);
					if (fieldRow != null) {
						// Form_Customizer flags are copied to the field as they are stored, so a
						// null flag shows up as a missing key in the JSON.
						Boolean mandatory = (Boolean) (fieldRow.get("MANDATORY"));
						Boolean is_editable = (Boolean) (fieldRow.get("EDIT"));
						Boolean is_viewable = (Boolean) (fieldRow.get("VIEWABLE"));
						Object default_value = (String) (fieldRow.get("DEFAULT_VALUE"));
						String help_text = (String) (fieldRow.get("HELP_TEXT"));
						if (help_text != null && !help_text.equals("")) {
							per_field.put("help_text", help_text);
						}
						// Subject and requester name are always mandatory, whatever the customizer
						// row says.
						mandatory = (fieldName.equals("subject") || fieldName.equals("requester_name")) ? true : mandatory;
						per_field.put("mandatory", mandatory);
						per_field.put("requester_can_edit", is_editable);
						// udfFields is filled only during the technician pass. Only fields that
						// are not system, mandatory, mapped or exception fields count as
						// additional fields here.
						if (is_tech_layout) {
							per_field.put("requester_can_view", is_viewable);
							if (!systemFieldToTableMap.containsKey(fieldName) && !mandatoryFields.contains(fieldName)
									&& !formCustomizerFieldMap.containsKey(fieldName) && !isExceptionField)
							{
								if (fieldName.contains("date") && default_value != null) {
									JSONObject defValue = new JSONObject();
									defValue.put("value", default_value);
									// A date default must be numeric epoch milliseconds in text
									// form, or new Long throws.
									defValue.put("display_value", ServiceDeskUtil.getTimeAsString(userId,
											new Long(default_value.toString()), "-"));
									udfFields.put(fieldName, defValue);
								} else {
									if (fieldName.contains("pick") && default_value != null) {
										Long columnAliasId = WorkOrderAPIUtil.getInstance()
												.getColumnAliasIdFromFieldName(fieldName);
										try {
											// A pick-list default that is no longer an allowed
											// value is dropped rather than returned.
											WorkOrderValidationUtil.getInstance().checkUDFAllowedValues(columnAliasId,
													default_value);
										} catch (Exception e) {
											default_value = null;
											e.printStackTrace();
										}
									}
									udfFields.put(fieldName, default_value);
								}

							}
						}
						JSONObject position = per_field.getJSONObject("position");
						// Size keys already in the layout are kept; only missing ones get
						// defaults.
						if (!position.has("row_size")) {
							position.put("row_size", 1);
						}

						if (!position.has("col_size")) {
							if (fieldName.equals("description") || fieldName.equals("subject")) {
								col_size = 2;
							}
							position.put("col_size", col_size);
						}
					} else {
						// With no customizer row, subject and status become mandatory and
						// description optional, and all three are editable. Asset and requester
						// name are kept as they are. Every other field is removed from the layout.
						if (fieldName.equals("subject") || fieldName.equals("description")
								|| fieldName.equals("status")) {
							boolean mandatory = (fieldName.equals("description")) ? false : true;
							per_field.put("mandatory", mandatory);
							per_field.put("requester_can_edit", true);
							if (is_tech_layout) {
								per_field.put("requester_can_view", true);
							}
						} else if (fieldName.equals("asset") || fieldName.equals("requester_name")) {
							// Kept in the layout even without a form customizer row
						} else {
							fieldNotAllowed = true;
							isUDFDeleted = true;
						}
					}
				}

				if (fieldNotAllowed) {
					sec_fields.remove(k);
					// Emptying the last field also removes its section, and segIndex-- keeps the
					// section loop in step.
					k--; // Need to decrease the index to avoid index mismatch in next iteration
					if (sec_fields.length() <= 0) {
						segments.remove(segIndex);
						segIndex--;
					}
				}
			}
		}

	}
}
