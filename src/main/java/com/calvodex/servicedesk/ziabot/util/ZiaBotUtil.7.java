package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the SDP bot definition from the ZiaBot tables and writes it out as one JSON file per
 * portal.
 */
public class ZiaBotUtil {

	private static Logger logger = Logger.getLogger(ZiaBotUtil.class.getName());

	/**
	 * Returns null when any step throws, after logging it, so callers must handle a null result.
	 * Only nodes whose IDs are in the set built below are emitted; every other row in
	 * ZiaBot_NodeDetails is skipped.
	 */
	public static JSONObject getSDPBotJSON() {
		try {
			DataObject dobj = SDPBotDO();
			JSONObject jsonObject = new JSONObject();
			HashMap<String, JSONObject> jsonObjectSlashArray = new HashMap<>();
			jsonObject.put("botName", "SDP Bot");
			jsonObject.put("botId", "mainbot");
			// Every emitted node gets this node as its "fallback", whatever conditional fallbacks
			// its sections carry.
			Long conditionalFallbackIdConstant = Long.valueOf(getNodeIdByInternalName("error_assistance"));
			ArrayList<JSONObject> jsonObjectNodesArray = new ArrayList<>();
			// IDs are kept as strings, so the check below compares against nodeId.toString().
			Set<String> workflowStatementIDs = new TreeSet<>();
			workflowStatementIDs.add(getNodeIdByInternalName("error_assistance"));
			workflowStatementIDs.add(getNodeIdByInternalName("unauthorized_action"));
			workflowStatementIDs.add(getNodeIdByInternalName("further_assistance"));
			workflowStatementIDs.add(getNodeIdByInternalName("user_feedback"));
			workflowStatementIDs.add(getNodeIdByInternalName("exit_bot"));
			workflowStatementIDs.add(getNodeIdByInternalName("feedback_followup"));
			workflowStatementIDs.add(getNodeIdByInternalName("select_incident_category"));
			workflowStatementIDs.add(getNodeIdByInternalName("select_incident_template"));
			workflowStatementIDs.add(getNodeIdByInternalName("create_incident_template_request"));
			workflowStatementIDs.add(getNodeIdByInternalName("site_list"));
			workflowStatementIDs.addAll(ZiaBotWorkflowUtil.getWorkflowStatementIDs(dobj));
			Iterator itForNodeDetails = dobj.getRows("ZiaBot_NodeDetails");
			while (itForNodeDetails.hasNext()) {
				Row rowOfNodeDetails = (Row) itForNodeDetails.next();
				Long nodeId = (Long) rowOfNodeDetails.get("ID");
				if (workflowStatementIDs.contains(nodeId.toString())) {
					JSONObject jsonObjectNode = new JSONObject();
					JSONObject optionalParams = new JSONObject((String) rowOfNodeDetails.get("OPTIONAL_PARAMS"));
					boolean isStartNode = false;
					// If several nodes are flagged as start nodes, the one read last sets
					// "startNode".
					if (optionalParams.has("is_start_node") && optionalParams.getBoolean("is_start_node")) {
						jsonObject.put("startNode", nodeId.toString());
						isStartNode = true;
					}
					Criteria criteriaForNodeDetailId = new Criteria(new Column("ZiaBot_NodeDetails", "ID"), nodeId, 0);
					Row rowNodeType = dobj.getRow("ZiaBot_NodeType", criteriaForNodeDetailId);
					String nodeType = (String) rowNodeType.get("NODE_TYPE");
					String nodeName = (String) rowOfNodeDetails.get("INTERNAL_NAME");
					jsonObjectNode.put("name", nodeName);
					jsonObjectNode.put("id", nodeId.toString());
					jsonObjectNode.put("type", nodeType);
					Criteria criteriaForNodeValidationsNodeId = new Criteria(new Column("ZiaBot_NodeValidation", "NODE_ID"), nodeId,
							0);
					Iterator itForNodeValidations = dobj.getRows("ZiaBot_NodeValidation", criteriaForNodeValidationsNodeId);
					ArrayList<JSONObject> nodeValidationsArray = new ArrayList<>();
					while (itForNodeValidations.hasNext()) {
						JSONObject jsonObjectValidation = new JSONObject();
						Row rowOfNodeValidations = (Row) itForNodeValidations.next();
						Long nodeValidationTypeInt = (Long) rowOfNodeValidations.get("TYPE");
						Criteria criteriaForValidationType = new Criteria(new Column("ZiaBot_ValidationType", "ID"),
								nodeValidationTypeInt, 0);
						Row rowOfNodeValidationType = dobj.getRow("ZiaBot_ValidationType", criteriaForValidationType);
						String nodeValidationType = (String) rowOfNodeValidationType.get("VALIDATION_TYPE");
						// A "java" validation maps each input KEY to a next node ID. Duplicate
						// keys overwrite, so the last row read wins.
						if (nodeValidationType.equals("java")) {
							String nodeValidationValue = "sdp";
							String nodeValidationKeyword = (String) rowOfNodeValidations.get("KEYWORD");
							jsonObjectValidation.put("type", nodeValidationType);
							jsonObjectValidation.put("value", nodeValidationValue);
							jsonObjectValidation.put("keyword", nodeValidationKeyword);
							Long nodeValidationsId = (Long) rowOfNodeValidations.get("ID");
							Criteria criteriaForNodeValidationInput = new Criteria(
									new Column("ZiaBot_NodeValidation_ForInput", "VALIDATION_ID"), nodeValidationsId, 0);
							Iterator itForNodeValidationInput = dobj.getRows("ZiaBot_NodeValidation_ForInput",
									criteriaForNodeValidationInput);
							JSONObject jsonObjectNodeValidationNextNode = new JSONObject();
							while (itForNodeValidationInput.hasNext()) {
								Row rowOfNodeValidationInput = (Row) itForNodeValidationInput.next();
								String keyNextNode = (String) rowOfNodeValidationInput.get("KEY");
								Long valueNextNode = (Long) rowOfNodeValidationInput.get("NODE_ID");
								jsonObjectNodeValidationNextNode.put(keyNextNode, valueNextNode.toString());
							}
							jsonObjectValidation.put("nextNode", jsonObjectNodeValidationNextNode);
							nodeValidationsArray.add(jsonObjectValidation);
						} else if (nodeValidationType.equals("nextnode")) {
							Long nodeValidationSuccess = (Long) rowOfNodeValidations.get("SUCCESS_NODE");
							jsonObjectValidation.put("type", nodeValidationType);
							jsonObjectValidation.put("success", nodeValidationSuccess.toString());
							nodeValidationsArray.add(jsonObjectValidation);
						} else {
							Criteria criteriaForNodeSectionVariable = new Criteria(
									new Column("ZiaBot_NodeSection", "NODE_ID"), nodeId, 0);
							Row rowForNodeSectionVariable = dobj.getRow("ZiaBot_NodeSection", criteriaForNodeSectionVariable);
							String nodeValidationsVariable = (String) rowForNodeSectionVariable.get("VARIABLE");
							String nodeValidationsValue = (String) rowOfNodeValidations.get("OPTION_ID");
							Long nodeValidationsSuccessNodeId = (Long) rowOfNodeValidations.get("SUCCESS_NODE");
							jsonObjectValidation.put("variable", nodeValidationsVariable);
							jsonObjectValidation.put("condition", "=");
							jsonObjectValidation.put("value", nodeValidationsValue);
							jsonObjectValidation.put("success", nodeValidationsSuccessNodeId.toString());
							nodeValidationsArray.add(jsonObjectValidation);
						}
						// Re-put on every pass with the same list. The key is absent when the node
						// has no validation rows.
						jsonObjectNode.put("validations", nodeValidationsArray);
					}
					Iterator itForNodeSections = dobj.getRows("ZiaBot_NodeSection", criteriaForNodeDetailId);
					String nodeSectionVariable = "";
					String nodeSectionOptionId = "";
					ArrayList<JSONObject> nodeSectionsArray = new ArrayList<>();
					Long conditionalFallbackId = null;
					while (itForNodeSections.hasNext()) {
						Row rowOfNodeSection = (Row) itForNodeSections.next();
						Long sectionTypeInt = (Long) rowOfNodeSection.get("TYPE");
						Criteria criteriaForNodeSectionType = new Criteria(new Column("ZiaBot_NodeSection", "TYPE"), sectionTypeInt,
								0);
						Row rowSectionType = dobj.getRow("ZiaBot_SectionType", criteriaForNodeSectionType);
						String nodeSectionType = (String) rowSectionType.get("SECTION_TYPE");
						JSONObject jsonObjectSection = new JSONObject();
						if (nodeSectionType.equals("single")) {
							nodeSectionVariable = (String) rowOfNodeSection.get("VARIABLE");
							String nodeSectionTitle = (String) rowOfNodeSection.get("TITLE");
							jsonObjectSection.put("variable", nodeSectionVariable);
							jsonObjectSection.put("type", nodeSectionType);
							jsonObjectSection.put("title", nodeSectionTitle);

							conditionalFallbackId = (Long) rowOfNodeSection.get("CONDITIONAL_FALLBACK");
							if (conditionalFallbackId != null) {
								JSONArray conditionArray = new JSONArray();
								JSONObject conditionArrayObject = new JSONObject();
								conditionArrayObject.put("type", "java");
								conditionArrayObject.put("value", "sdp");
								conditionArrayObject.put("fallback", conditionalFallbackId.toString());
								conditionArray.put(conditionArrayObject);
								jsonObjectSection.put("condition", conditionArray);
							}
							nodeSectionsArray.add(jsonObjectSection);
							Long nodeSectionId = (Long) rowOfNodeSection.get("ID");
							Criteria criteriaForSectionButtonMappingSectionId = new Criteria(
									new Column("ZiaBot_SectionButton_Mapping", "SECTION_ID"), nodeSectionId, 0);
							Iterator itForNodeSectionOptions = dobj.getRows("ZiaBot_SectionButton_Mapping",
									criteriaForSectionButtonMappingSectionId);
							ArrayList<JSONObject> nodeSectionOptionsArray = new ArrayList<>();
							while (itForNodeSectionOptions.hasNext()) {
								JSONObject jsonObjectOptions = new JSONObject();
								Row rowOfNodeSectionOption = (Row) itForNodeSectionOptions.next();
								nodeSectionOptionId = (String) rowOfNodeSectionOption.get("OPTION_ID");
								Long nodeSectionButtonDetailsId = (Long) rowOfNodeSectionOption.get("BUTTON_ID");
								Criteria criteriaForButtonDetailsId = new Criteria(new Column("ZiaBot_ButtonDetails", "ID"),
										nodeSectionButtonDetailsId, 0);
								Row rowOfButtonDetails = dobj.getRow("ZiaBot_ButtonDetails", criteriaForButtonDetailsId);
								String nodeSectionOptionText = (String) rowOfButtonDetails.get("NAME");
								// Buttons tied to a bot command also become slash commands. They
								// are keyed by the command with every "/" removed, so two commands
								// that differ only in slashes collapse into one, and the last one
								// read wins.
								Long botCommandID = rowOfButtonDetails.getLong("BOT_COMMAND_ID");
								if (botCommandID != null) {
									Row botCommandRow = dobj.getRow("BotCommands",
											new Criteria(Column.getColumn("BotCommands", "BOTCOMMANDID"), botCommandID, 0));
									Long id = botCommandRow.getLong("BOTCOMMANDID");
									String name = StringUtils.replace(botCommandRow.getString("COMMAND"), "/", "");
									String help = botCommandRow.getString("DESCRIPTION");
									// The forward target has the form "mainbot:::<NEXT_NODE>", for
									// example "mainbot:::42".
									String forward = "mainbot:::" + rowOfButtonDetails.getLong("NEXT_NODE").toString();
									JSONObject slashObject = new JSONObject();
									slashObject.put("id", "slash" + id.toString());
									slashObject.put("name", name);
									slashObject.put("value", "sdp");
									slashObject.put("type", "java");
									slashObject.put("forward", forward);
									slashObject.put("help", help);
									jsonObjectSlashArray.put(name, slashObject);
								}
								String nodeSectionOptionOther = (String) rowOfButtonDetails.get("PROPERTIES");
								jsonObjectOptions.put("id", nodeSectionOptionId);
								jsonObjectOptions.put("text", nodeSectionOptionText);
								JSONObject otherObj = new JSONObject();
								// With PROPERTIES set, "other" is the nested object parsed from
								// it. Without it, a start node still gets an "other" holding only
								// "startnode".
								if (nodeSectionOptionOther != null){
									JSONObject jsonObjectOptionsOther = new JSONObject(nodeSectionOptionOther);
									otherObj = jsonObjectOptionsOther.getJSONObject("other");
									jsonObjectOptions.put("other", otherObj);
								}
								// Options under the start node are marked, so the flag is added to
								// the same object already put under "other".
								if(isStartNode) {
									otherObj.put("startnode", "true");
									jsonObjectOptions.put("other", otherObj);
								}
								nodeSectionOptionsArray.add(jsonObjectOptions);
							}
							// Option IDs are compared as strings, so "10" sorts before "2".
							Collections.sort(nodeSectionOptionsArray, (it1, it2) -> ((String) it1.get("id")).compareTo(((String) it2.get("id"))));
							jsonObjectSection.put("options", nodeSectionOptionsArray);
						} else if (nodeSectionType.equals("text")) {
							String nodeSectionTitle = (String) rowOfNodeSection.get("TITLE");
							jsonObjectSection.put("type", nodeSectionType);
							jsonObjectSection.put("text", nodeSectionTitle);

							conditionalFallbackId = (Long) rowOfNodeSection.get("CONDITIONAL_FALLBACK");
							if (conditionalFallbackId != null) {
								JSONArray conditionArray = new JSONArray();
								JSONObject conditionArrayObject = new JSONObject();
								conditionArrayObject.put("type", "java");
								conditionArrayObject.put("value", "sdp");
								conditionArrayObject.put("fallback", conditionalFallbackId.toString());
								conditionArray.put(conditionArrayObject);
								jsonObjectSection.put("condition", conditionArray);
							}
							nodeSectionsArray.add(jsonObjectSection);
						} else if (nodeSectionType.equals("dynamic")) {
							nodeSectionVariable = (String) rowOfNodeSection.get("VARIABLE");
							conditionalFallbackId = (Long) rowOfNodeSection.get("CONDITIONAL_FALLBACK");
							if (conditionalFallbackId != null) {
								JSONArray conditionArray = new JSONArray();
								JSONObject conditionArrayObject = new JSONObject();
								conditionArrayObject.put("type", "java");
								conditionArrayObject.put("value", "sdp");
								conditionArrayObject.put("fallback", conditionalFallbackId.toString());
								conditionArray.put(conditionArrayObject);
								jsonObjectSection.put("condition", conditionArray);
							}
							jsonObjectSection.put("type", nodeSectionType);
							jsonObjectSection.put("variable", nodeSectionVariable);
							nodeSectionsArray.add(jsonObjectSection);
						} else {
							nodeSectionVariable = (String) rowOfNodeSection.get("VARIABLE");
							conditionalFallbackId = (Long) rowOfNodeSection.get("CONDITIONAL_FALLBACK");
							if (conditionalFallbackId != null) {
								JSONArray conditionArray = new JSONArray();
								JSONObject conditionArrayObject = new JSONObject();
								conditionArrayObject.put("type", "java");
								conditionArrayObject.put("value", "sdp");
								conditionArrayObject.put("fallback", conditionalFallbackId.toString());
								conditionArray.put(conditionArrayObject);
								jsonObjectSection.put("condition", conditionArray);
							}
							String nodeSectionTitle = (String) rowOfNodeSection.get("TITLE");
							jsonObjectSection.put("type", nodeSectionType);
							jsonObjectSection.put("text", nodeSectionTitle);
							jsonObjectSection.put("variable", nodeSectionVariable);
							nodeSectionsArray.add(jsonObjectSection);
						}
						// Sections are ordered by type: text, dynamic, single, input
						ArrayList<String> orderList = new ArrayList<>();
						orderList.add("text");
						orderList.add("dynamic");
						orderList.add("single");
						orderList.add("input");
						// Collections.sort is stable, so sections of the same type keep the order
						// they were read in. A type missing from orderList gets index -1 and sorts
						// before "text". The sort runs on each pass, and "sections" is absent when
						// the node has no section rows.
						Collections.sort(nodeSectionsArray,
								(it1, it2) -> new Integer(orderList.indexOf(it1.get("type")))
										.compareTo(new Integer(orderList.indexOf(it2.get("type")))));
						jsonObjectNode.put("sections", nodeSectionsArray);
					}
					Long nextNodeId = (Long) rowOfNodeDetails.get("NEXT_NODE");
					if (nextNodeId != null) {
						jsonObjectNode.put("nextNode", nextNodeId.toString());
					}
					// The node is added before its last two keys are set. That works because the
					// list holds the same object.
					jsonObjectNodesArray.add(jsonObjectNode);
					jsonObjectNode.put("fallback", conditionalFallbackIdConstant.toString());
					jsonObjectNode.put("timeout", 0);
				}
			}
			// HashMap values come in no fixed order, so the slash array order can change between
			// runs.
			jsonObject.put("slash", jsonObjectSlashArray.values());
			jsonObject.put("nodes", jsonObjectNodesArray);
			jsonObject.put("retry", 4);
			return jsonObject;
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "Error in getSDPBotJSON", e);
			return null;
		}
	}

	/**
	 * Writes to <root>/ZIA/bot/sdpbot_<helpdesk id>.json, replacing any existing file for this
	 * portal. FileWriter throws if the directory does not exist.
	 */
	public static void saveSDPBotJSON(JSONObject sdpBotJSON) throws Exception {
		String APPHOMENAME = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";
		String FILEPATH = APPHOMENAME + File.separator + "bot";
		// A null helpdesk ID on this thread makes toString() throw before any file is touched.
		Long portalID = MDHThreadLocal.getHelpdesk();
		String fileName = "sdpbot_" + portalID.toString() + ".json";
		File path = new File(FILEPATH + File.separator + fileName);
		// FileWriter uses the platform default charset.
		try (FileWriter wr = new FileWriter(path)) {
			wr.write(sdpBotJSON.toString());
		}
	}

	/**
	 * Returns the name of an enabled button whose NEXT_NODE is a node mapped to this action.
	 * Returns null if no such button exists, if the button is disabled, or on any error.
	 */
	public static String isActionInUse(long id) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_ButtonDetails"));
			selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "ID"));
			selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "IS_ENABLED"));
			selectQuery.addJoin(new Join("ZiaBot_ButtonDetails", "ZiaBot_NodeAction_Mapping",
					new String[] { "NEXT_NODE" }, new String[] { "NODE_ID" },
					1));
			Criteria criteriaForNodeActionMapping = new Criteria(
					new Column("ZiaBot_NodeAction_Mapping", "ACTION_ID"), Long.valueOf(id),
					0);
			selectQuery.setCriteria(criteriaForNodeActionMapping);

			// Only the first matching button row is checked, so another enabled button for the
			// same action can be missed.
			Row buttonRow = ResourcesUtil.getInstance().get(selectQuery).getRow("ZiaBot_ButtonDetails");
			if (buttonRow == null || buttonRow.getBoolean("IS_ENABLED") == false) {
				return null;
			}
			return buttonRow.getString("NAME");

		}

		catch (Exception e) {
			logger.log(Level.SEVERE, "Error in isActionInUse", e);
		}
		return null;
	}

	/**
	 * Reports whether the bot uses a custom function. Only the first action row for the function
	 * is looked up.
	 */
	public static JSONObject getCustomFunctionUsedInBot(long customFunctionid) {
		Long actionId = null;
		boolean isActionInUse = false;
		try {
			Criteria customFunctionCriteria = new Criteria(
					Column.getColumn("ZiaBot_ActionDetails", "CUSTOMFUNCTION_ID"),
					Long.valueOf(customFunctionid), 0);
			DataObject actionDetailsDO = ResourcesUtil.getInstance().get("ZiaBot_ActionDetails",
					customFunctionCriteria);
			if (!actionDetailsDO.isEmpty()) {
				actionId = (Long) actionDetailsDO.getValue("ZiaBot_ActionDetails", "ID",
						(Criteria) null);
				isActionInUse = isActionInUse(actionId) != null;

			}
		} catch (Exception ex) {
			// On error the function is reported as in use, so a caller relying on this flag will
			// not treat it as free.
			isActionInUse = true;
			logger.log(Level.SEVERE, "Error in getCustomFunctionUsedInBot", ex);
		}
		JSONObject customAction = new JSONObject();
		// org.json drops a key put with null, so "action_id" is absent when no action row exists
		// or the lookup failed before the ID was read.
		customAction.put("action_id", actionId);
		customAction.put("is_action_in_use", isActionInUse);
		return customAction;
	}
}
