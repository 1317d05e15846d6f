/*
 * Turns the bot's node, connector, section and button tables into the JSON graph a workflow editor
 * draws, and writes the editor's changes back. Reading starts at getClientJSON: connectors are
 * grouped by source node and statements are keyed by node id. constructWorkFlow then walks them
 * from the start node, a button or an action into id-ordered TreeMaps, and addStaticStartNode
 * appends a synthetic start statement. saveWorkflow applies additions, updates, button changes and
 * removals, in that order, to a cloned data object inside one user transaction, patching
 * references to client-side temporary node ids once real ids exist. Three lazily filled static
 * maps cache type-name-to-id lookups.
 */
package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaBotWorkflowUtil {

	private static Logger logger = Logger.getLogger(ZiaBotWorkflowUtil.class.getName());
	/**
	 * Caches each STATEMENT_TYPE name of the node type table against its id. It stays null until
	 * getNodeTypeBasedOnStatement first runs, and nothing in this class resets it afterwards, so
	 * type rows added later are not seen.
	 */
	private static HashMap<String, Long> nodeTypeMap = null;
	/**
	 * Same lazy cache for section type names such as "single", "input" and "dynamic", filled by
	 * getNodeSectionType.
	 */
	private static HashMap<String, Long> nodeSectionTypeMap = null;
	/**
	 * Same lazy cache for validation type names such as "options" and "nextnode", filled by
	 * getNodeValidationType.
	 */
	private static HashMap<String, Long> nodeValidationTypeMap = null;

	/**
	 * Full workflow from the start node, with no button or action focus. With isCollapsed true,
	 * only the first option of each options menu is followed until an action is reached. With
	 * false, every option is followed and every connector's candelete_target is forced to false.
	 */
	public static JSONObject getWorkFlowJSON(boolean isCollapsed) {
		return getClientJSON(isCollapsed, null, null, false);
	}

	/**
	 * Focuses on one action: the path back from the start node to the action, plus the chain after
	 * it. When isActionsListRequired is set, the response also carries every action, sorted by
	 * name, under "options".
	 */
	public static JSONObject getActionFlowJSON(String actionId, boolean isActionsListRequired) {
		return getClientJSON(true, actionId, null, isActionsListRequired);
	}

	/**
	 * Focuses on one button, drawn as a synthetic "button_<id>" statement; because buttonId is
	 * non-null, getClientJSON does not add the static start node for this view.
	 */
	public static JSONObject getButtonFlowJSON(String buttonId, boolean isButtonsListRequired) {
		return getClientJSON(true, null, buttonId, isButtonsListRequired);
	}

	/**
	 * Order matters here: constructWorkFlow reads both detail maps, and addStaticStartNode reads
	 * the connectors and statements arrays that constructWorkFlow adds. Any exception in these
	 * steps is logged and null is returned, so every public caller may receive null.
	 */
	private static JSONObject getClientJSON(boolean isCollapsed, String actionId, String buttonId, boolean isOptionsRequired) {
		try {
			JSONObject jsonObject = new JSONObject();
			DataObject dobj = ZiaBotUtil.SDPBotDO();

			jsonObject.put("connectors_details", getClientConnectorsJSONObject(dobj));
			JSONObject statementsDetails = getClientStatementJSONObject(dobj);
			jsonObject.put("statements_details", statementsDetails);
			// constructWorkFlow returns the same object it was given, now holding "connectors" and
			// "statements" and, for button or action views, "default_option" and the optional
			// "options" list.
			jsonObject = constructWorkFlow(jsonObject, isCollapsed, buttonId, actionId, dobj, isOptionsRequired);
			// Because setNodeCounters also sits inside this check, the response for an unused
			// action carries none of the count and limit fields.
			if(!jsonObject.has("isActionNotUsedInWorkflow")) { // Skip Start Node for Unused Actions
				if(buttonId == null) {
					addStaticStartNode(jsonObject, dobj, isCollapsed);
				}
				// statementsDetails is the very object already stored under "statements_details",
				// so the counters appear in the response without putting it again.
				setNodeCounters(statementsDetails);
			}
			// The display name comes from the resource bundle of the current user, so it follows
			// that user's language.
			jsonObject.put("name", new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("zia.bot.workflow"));
			return jsonObject;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getClientJSON", e);
		}
		return null;
	}

	/**
	 * Groups enabled connector rows by source node id into an object the other builders look up by
	 * node. A plain connector puts "target" and "connector" directly on the source's entry, while
	 * a connector leaving through a button is nested under that button's id. For a node 10 whose
	 * buttons 5 and 6 lead to nodes 20 and 30, the result is {"10": {"type": <statement type>,
	 * "5": {"target": "20", "connector": …}, "6": {"target": "30", …}}}. Any failure is logged and
	 * null is returned.
	 */
	private static JSONObject getClientConnectorsJSONObject(DataObject dobj) {
		try {
			JSONObject connectorsDetailsObj = new JSONObject();
			// Only enabled connectors are read here, while getClientStatementJSONObject checks
			// whether a node is connected against all connector rows.
			Iterator itForNodeConnectors = dobj.getRows("ZiaBot_NodeConnectors", new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "IS_ENABLED"), true, QueryConstants.EQUAL));
			while (itForNodeConnectors.hasNext()) {
				JSONObject jsonObjectNodeConnector = new JSONObject();
				Row rowOfNodeConnectors = (Row) itForNodeConnectors.next();
				Long nodeConnectorIdL = rowOfNodeConnectors.getLong("ID");
				String nodeConnectorId = nodeConnectorIdL.toString();
				JSONObject jsonObjectNodeConnectorSource = new JSONObject();

				// The source port is "output" for a plain connector and "output_" plus the
				// button's NAME when the connector leaves through a button, so a button named
				// "Yes" gives "output_Yes".
				String nodeConnectorSourcePort = "output";
				Long nodeConnectorSourceOutputButtonId = (Long) rowOfNodeConnectors.get("SOURCE_OUTPUT_BUTTON_ID");
				if(nodeConnectorSourceOutputButtonId != null) {
					Criteria criteriaForButtonDetails = new Criteria(new Column("ZiaBot_ButtonDetails", "ID"), (Object) nodeConnectorSourceOutputButtonId, QueryConstants.EQUAL);
					String translatedName = dobj.getRow("ZiaBot_ButtonDetails", criteriaForButtonDetails).get("NAME").toString();
					nodeConnectorSourcePort = nodeConnectorSourcePort + "_" + translatedName;
				}

				JSONObject jsonObjectNodeConnectorSourceStatement = new JSONObject();

				// Source and target node rows are looked up by id in this data object. Their TYPE
				// is resolved to the STATEMENT_TYPE text, which becomes the "key" that the client
				// and getSuccessorStatements branch on.
				Long nodeConnectorSourceNodeId = (Long) rowOfNodeConnectors.get("SOURCE_NODE_ID");
				Criteria criteriaForSourceNode = new Criteria(new Column("ZiaBot_NodeDetails", "ID"), (Object) nodeConnectorSourceNodeId, QueryConstants.EQUAL);
				Row rowOfSourceNodeId = dobj.getRow("ZiaBot_NodeDetails", criteriaForSourceNode);
				String nodeConnectorSourceStatementId = rowOfSourceNodeId.get("ID").toString();
				String nodeConnectorSourceStatementName = rowOfSourceNodeId.get("NAME").toString();
				Long nodeConnectorSourceStatementKeyId = (Long) rowOfSourceNodeId.get("TYPE");
				Criteria criteriaForNodeTypeSource = new Criteria(new Column("ZiaBot_NodeType", "ID"), (Object) nodeConnectorSourceStatementKeyId, QueryConstants.EQUAL);
				String nodeConnectorSourceStatementKey = dobj.getRow("ZiaBot_NodeType", criteriaForNodeTypeSource).get("STATEMENT_TYPE").toString();
				jsonObjectNodeConnectorSourceStatement.put("name", (Object) nodeConnectorSourceStatementName);
				jsonObjectNodeConnectorSourceStatement.put("description", (Object) "");
				jsonObjectNodeConnectorSourceStatement.put("id", (Object) nodeConnectorSourceStatementId);
				jsonObjectNodeConnectorSourceStatement.put("key", (Object) nodeConnectorSourceStatementKey);

				jsonObjectNodeConnectorSource.put("source_port", (Object) nodeConnectorSourcePort);
				jsonObjectNodeConnectorSource.put("source_statement", (Object) jsonObjectNodeConnectorSourceStatement);


				JSONObject jsonObjectNodeConnectorTarget = new JSONObject();
				String nodeConnectorTargetPort = "input";
				JSONObject jsonObjectNodeConnectorTargetStatement = new JSONObject();

				Long nodeConnectorTargetNodeId = (Long) rowOfNodeConnectors.get("TARGET_NODE_ID");
				Criteria criteriaForTargetNode = new Criteria(new Column("ZiaBot_NodeDetails", "ID"), (Object) nodeConnectorTargetNodeId, QueryConstants.EQUAL);
				Row rowOfTargetNodeId = dobj.getRow("ZiaBot_NodeDetails", criteriaForTargetNode);
				String nodeConnectorTargetStatementId = rowOfTargetNodeId.get("ID").toString();
				String nodeConnectorTargetStatementName = rowOfTargetNodeId.get("NAME").toString();

				// The target node's CAN_DELETE becomes the connector's candelete_target;
				// constructWorkFlow later forces it to false in the expanded view.
				Boolean nodeConnectorTargetCanDelete = rowOfTargetNodeId.getBoolean("CAN_DELETE");
				Long nodeConnectorTargetStatementKeyId = (Long) rowOfTargetNodeId.get("TYPE");
				Criteria criteriaForNodeTypeTarget = new Criteria(new Column("ZiaBot_NodeType", "ID"), (Object) nodeConnectorTargetStatementKeyId, QueryConstants.EQUAL);
				String nodeConnectorTargetStatementKey = dobj.getRow("ZiaBot_NodeType", criteriaForNodeTypeTarget).get("STATEMENT_TYPE").toString();
				jsonObjectNodeConnectorTargetStatement.put("name", (Object) nodeConnectorTargetStatementName);
				jsonObjectNodeConnectorTargetStatement.put("description", (Object) "");
				jsonObjectNodeConnectorTargetStatement.put("id", (Object) nodeConnectorTargetStatementId);
				jsonObjectNodeConnectorTargetStatement.put("key", (Object) nodeConnectorTargetStatementKey);

				jsonObjectNodeConnectorTarget.put("target_port", (Object) nodeConnectorTargetPort);
				jsonObjectNodeConnectorTarget.put("target_statement", (Object) jsonObjectNodeConnectorTargetStatement);

				JSONObject jsonObjectNodeConnectorAttributes = new JSONObject();
				jsonObjectNodeConnectorAttributes.put("connector_id", (Object) nodeConnectorId);
				jsonObjectNodeConnectorAttributes.put("candelete_target", (Object) nodeConnectorTargetCanDelete);

				// Connector ids are the row id prefixed with "c_", so row 42 gives "c_42". The
				// synthetic connectors built elsewhere use "c_button_<id>", "c_start" and
				// "c_yes_start", so they cannot collide with these numeric ones.
				jsonObjectNodeConnector.put("id", (Object) ("c_" + nodeConnectorId));
				jsonObjectNodeConnector.put("attributes", (Object) jsonObjectNodeConnectorAttributes);
				jsonObjectNodeConnector.put("source", (Object) jsonObjectNodeConnectorSource);
				jsonObjectNodeConnector.put("target", (Object) jsonObjectNodeConnectorTarget);

				//setting values in connectorDetailObj
				JSONObject connectorDetail;
				// An entry for the source node may already exist from an earlier connector row, so
				// it is reused, and only the row that creates it sets "type".
				if(connectorsDetailsObj.has(nodeConnectorSourceStatementId)) {
					connectorDetail = connectorsDetailsObj.getJSONObject(nodeConnectorSourceStatementId);
				} else {
					connectorDetail = new JSONObject();
					connectorDetail.put("type", nodeConnectorSourceStatementKey);
				}
				// A button connector is stored under the button id, so each option of an options
				// menu keeps its own target. A plain connector writes straight into the entry, and
				// a second plain connector from the same source replaces the first.
				if(nodeConnectorSourceOutputButtonId!= null) {
					JSONObject nodeConnectorTarget = new JSONObject();
					nodeConnectorTarget.put("target", nodeConnectorTargetStatementId);
					nodeConnectorTarget.put("connector", jsonObjectNodeConnector);
					connectorDetail.put(nodeConnectorSourceOutputButtonId.toString(), nodeConnectorTarget);
				} else {
					connectorDetail.put("target", nodeConnectorTargetStatementId);
					connectorDetail.put("connector", jsonObjectNodeConnector);
				}
				connectorsDetailsObj.put(nodeConnectorSourceStatementId, connectorDetail);
			}
			return connectorsDetailsObj;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getClientConnectorsJSONObject", e);
		}
		return null;
	}

	/**
	 * Copies workflow limits from the bot properties into the statements details for the client.
	 * Each property is stored as text and parsed with Long.valueOf, so a missing or non-numeric
	 * value throws and getClientJSON returns null. current_button_count is the row count of the
	 * button data object, not of the bot data object.
	 */
	private static void setNodeCounters(JSONObject statementsDetails) throws Exception {
		JSONObject botProperties = ZiaBotUtil.getZiaBotProperties();

		statementsDetails.put("multiSelectNode_count", Long.valueOf(botProperties.getString("workflow_multiselect_node_count")));
		statementsDetails.put("actionNode_count", Long.valueOf(botProperties.getString("workflow_action_node_count")));
		statementsDetails.put("max_option_count", Long.valueOf(botProperties.getString("options_count")));
		statementsDetails.put("max_options_menu_count", Long.valueOf(botProperties.getString("workflow_max_options_menu_count")));
		statementsDetails.put("max_action_count", Long.valueOf(botProperties.getString("workflow_max_action_count")));
		statementsDetails.put("max_button_count", Long.valueOf(botProperties.getString("workflow_max_options_count")));

		statementsDetails.put("current_button_count", ZiaBotUtil.getButtonDO().size("ZiaBot_ButtonDetails"));
	}
	
	/**
	 * Writes client-sent counters back to the properties table, one update query per key, executed
	 * straight away rather than through the data object that saveWorkflow writes at the end. The
	 * key "multiSelectNode_count" maps to the options menu counter property, and any other key
	 * maps to the action node counter. So {"multiSelectNode_count": 3, "actionNode_count": 5}
	 * issues two updates setting those two properties.
	 */
	private static void updateNodeCounters(JSONObject counterObj) throws Exception {
		for(String key : counterObj.keySet()) {
			
			UpdateQuery updateQuery = new UpdateQueryImpl("ZiaBot_Properties");
			updateQuery.setUpdateColumn("VALUE", counterObj.get(key));
			String propertyName = key.equals("multiSelectNode_count") ? "workflow_multiselect_node_count" : "workflow_action_node_count";
		    updateQuery.setCriteria(new Criteria(Column.getColumn("ZiaBot_Properties", "NAME"), propertyName, QueryConstants.EQUAL));

		    ResourcesUtil.getInstance().update(updateQuery);
		}	    
	}
	
	/**
	 * Returns the OPTION_ID letter under which a button sits in a given section; this is the sort
	 * key for a menu's options. Both the button and the section must match. If no mapping row
	 * matches, the resulting exception is logged and null is returned.
	 */
	public static String sortLogicForClient(Long id, Long sectionId,DataObject dobj) {
		
		try {
			Criteria criteria = new Criteria(new Column("ZiaBot_SectionButton_Mapping", "BUTTON_ID"), (Object) id, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ZiaBot_SectionButton_Mapping","SECTION_ID"), (Object) sectionId , QueryConstants.EQUAL));
			String option_id = (String) dobj.getRow("ZiaBot_SectionButton_Mapping",criteria).get("OPTION_ID");
			
			return option_id;
		} 
		catch(Exception e) {
			logger.log(Level.SEVERE, "Error in sortLogicForClient", e);
		}
		
		return null;
	}
	/**
	 * Builds the per-node statement objects the client draws, keyed by node id string, and adds
	 * "start_node_id", "further_assistance_node_id", "feedback_node_id" and the current options
	 * menu and action node counts. Only nodes touched by at least one connector row are included.
	 * A statement's name, options and extra fields depend on its type key: menu-like nodes list
	 * their buttons, action nodes their action, and input and output nodes their buttons or a
	 * single label option.
	 */
	private static JSONObject getClientStatementJSONObject(DataObject dobj) { 
		try {
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			JSONObject statementDetailsObj = new JSONObject();

			Iterator itForNodeDetails = dobj.getRows("ZiaBot_NodeDetails");
			// Set when a node's OPTIONAL_PARAMS carries is_start_node true; if several nodes are
			// flagged, the one iterated last is reported.
			String startNodeId = null;
			// Counters for the two node kinds that have configured limits; nodes skipped by the
			// connector check below are not counted.
			int current_options_menu_node_count = 0;
			int current_action_node_count = 0;
			while(itForNodeDetails.hasNext()) {
				JSONObject jsonObjectStatement = new JSONObject();
				Row rowOfNodeDetails = (Row) itForNodeDetails.next();
				Long statementIdL = rowOfNodeDetails.getLong("ID");
				String statementId = statementIdL.toString();

				String statementInternalName = rowOfNodeDetails.getString("INTERNAL_NAME");
				Boolean canDeleteNode = rowOfNodeDetails.getBoolean("CAN_DELETE");
				// A node is kept only when some connector row, enabled or not, has it as source or
				// target, so unconnected nodes are left out of the client view.
				Criteria criteria = new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "SOURCE_NODE_ID"), (Object) statementId, QueryConstants.EQUAL);
				criteria = criteria.or(Column.getColumn("ZiaBot_NodeConnectors", "TARGET_NODE_ID"), (Object) statementId, QueryConstants.EQUAL);
				if(dobj.getRow("ZiaBot_NodeConnectors", criteria) != null) {
					Long statementTypeId = (Long) rowOfNodeDetails.get("TYPE");
					Criteria criteriaForNodeType = new Criteria(new Column("ZiaBot_NodeType", "ID"), (Object) statementTypeId, QueryConstants.EQUAL);
					String statementKey = (String) dobj.getRow("ZiaBot_NodeType", criteriaForNodeType).get("STATEMENT_TYPE");

					JSONObject jsonObjectStatementType = new JSONObject();
					jsonObjectStatementType.put("name", (Object) statementKey);

					JSONObject jsonObjectStatementPosition = new JSONObject();
					String optionalParams = (String) rowOfNodeDetails.get("OPTIONAL_PARAMS");

					// Without OPTIONAL_PARAMS, the position is two blank strings. When
					// OPTIONAL_PARAMS is present, it must hold a "position" object; otherwise the
					// exception aborts the whole build and null is returned.
					if(optionalParams == null) {
						jsonObjectStatementPosition.put("x", " ");
						jsonObjectStatementPosition.put("y", " ");
					} else {
						jsonObjectStatementPosition = new JSONObject(optionalParams).getJSONObject("position");
						// A missing is_start_node key makes getBoolean throw; the exception is
						// swallowed here and means the node is not the start.
						try {
							Boolean is_start_node = new JSONObject(optionalParams).getBoolean("is_start_node");
							if(is_start_node) {
								jsonObjectStatement.put("is_start_node", true);
								startNodeId = statementId;
							}
						} catch(Exception exception) {
							// not start node
						}
					}

					String statementName = "";

					// Options menu, further assistance and feedback nodes take their name from the
					// first section with a non-empty title, translated for the current user; if no
					// section has a title, the name stays empty.
					if(statementKey.equalsIgnoreCase("multiselectnode") || statementKey.equalsIgnoreCase("furtherAssistance") || statementKey.equalsIgnoreCase("feedback")) {
						Criteria criteriaForNodeSection = new Criteria(new Column("ZiaBot_NodeSection", "NODE_ID"), (Object) statementId, QueryConstants.EQUAL);
						Iterator itForNodeSection = dobj.getRows("ZiaBot_NodeSection", criteriaForNodeSection);
						while(itForNodeSection.hasNext()) {
							Row rowOfNodeSection = (Row) itForNodeSection.next();
							String title = (String) rowOfNodeSection.get("TITLE");
							if(title != null && !title.equals("")) {
								statementName = ZiaBotUtil.translate(title, bnd);
								break;
							}
						}
						
						if(statementKey.equalsIgnoreCase("multiselectnode")) {
							current_options_menu_node_count++;
						}
					} else if(statementKey.equalsIgnoreCase("action")) {
						Criteria criteriaForNodeActionMapping = new Criteria(new Column("ZiaBot_NodeAction_Mapping","NODE_ID"), (Object) statementId, QueryConstants.EQUAL);
						Long actionId = (Long) dobj.getRow("ZiaBot_NodeAction_Mapping", criteriaForNodeActionMapping).get("ACTION_ID");

						Criteria criteriaForActionDetails = new Criteria(new Column("ZiaBot_ActionDetails", "ID"), (Object) actionId, QueryConstants.EQUAL);
						Row actionRow = dobj.getRow("ZiaBot_ActionDetails", criteriaForActionDetails);
						statementName = actionRow.get("ACTION_NAME").toString();

						String statementDescription = actionRow.getString("DESCRIPTION");
						jsonObjectStatement.put("description", (Object) statementDescription);

						Long customFunctionId = actionRow.getLong("CUSTOMFUNCTION_ID");
						jsonObjectStatement.put("is_default", true);
						if(customFunctionId != null) {
							jsonObjectStatement.put("is_default", false);
							jsonObjectStatement.put("custom_function_id", customFunctionId);
							String viewDetailsStr = actionRow.getString("VIEWDETAILS");
							JSONObject viewDetails = new JSONObject(viewDetailsStr);
							jsonObjectStatement.put("view_details", viewDetails);
						}
						jsonObjectStatement.put("action", new JSONObject().put("id", actionRow.getLong("ID")));
						current_action_node_count++;
					} else if(statementKey.equalsIgnoreCase("furtherAssistanceButton")) {
						statementName = bnd.getString("zia.bot.workflow.furtherassistance.label");
					} else if(statementKey.equalsIgnoreCase("userInput")) {
						Criteria criteriaForNodeSection = new Criteria(new Column("ZiaBot_NodeSection", "NODE_ID"), (Object) statementId, QueryConstants.EQUAL);
						Iterator itForNodeSection = dobj.getRows("ZiaBot_NodeSection", criteriaForNodeSection);
						while(itForNodeSection.hasNext()) {
							Row rowOfNodeSection = (Row) itForNodeSection.next();
							String title = (String) rowOfNodeSection.get("TITLE");
							if(title != null && !title.equals("")) {
								statementName = ZiaBotUtil.translate(title, bnd);
								break;
							}
						}
						// Walks backwards along incoming connectors until it meets an action node,
						// so an input inherits is_default as the negation of that action node's
						// CAN_DELETE. For action A → input I1 → input I2, the walk from I2 visits
						// I1 and then A. The loop expects such a chain to exist; a node with no
						// incoming connector ends the build with an exception.
						boolean isActionRow = false;
						boolean isDefaultAction = false;
						Long targetNodeId = statementIdL;
						while(!isActionRow) {
							Criteria sourceNodeCriteria = new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "TARGET_NODE_ID"), (Object)targetNodeId, QueryConstants.EQUAL);
							Long sourceNodeId = dobj.getRow("ZiaBot_NodeConnectors", sourceNodeCriteria).getLong("SOURCE_NODE_ID");
							Criteria actionNodeCriteria = new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), (Object)sourceNodeId, QueryConstants.EQUAL);
							Row actionRow = dobj.getRow("ZiaBot_NodeDetails", actionNodeCriteria);
							isActionRow = actionRow.getLong("TYPE").equals(getNodeTypeBasedOnStatement("action"));
							if(isActionRow) {
								isDefaultAction = !actionRow.getBoolean("CAN_DELETE");
							}
							else {
								targetNodeId = sourceNodeId;
							}
						}
						jsonObjectStatement.put("is_default", isDefaultAction);
					} else {
						statementName = bnd.getString("dre.output");
					}


					jsonObjectStatement.put("id", (Object) statementId);
					jsonObjectStatement.put("name", (Object) statementName);
					jsonObjectStatement.put("internal_name", (Object) statementInternalName);
					jsonObjectStatement.put("key", (Object) statementKey);
					jsonObjectStatement.put("position", (Object) jsonObjectStatementPosition);
					jsonObjectStatement.put("type", (Object) jsonObjectStatementType);
					jsonObjectStatement.put("can_delete_node", canDeleteNode);

					// Options come from the node's "single" section. Each mapped button becomes an
					// option carrying its id, name, isCollapsed true and next_node; a null
					// NEXT_NODE becomes the text "null" through String.valueOf.
					if(statementKey.equalsIgnoreCase("multiselectnode") || statementKey.equalsIgnoreCase("furtherAssistance") || statementKey.equalsIgnoreCase("feedback")) {
						Criteria criteriaForNodeSection = new Criteria(new Column("ZiaBot_NodeSection", "NODE_ID"), (Object) statementId, QueryConstants.EQUAL);
						criteriaForNodeSection = criteriaForNodeSection.and(Column.getColumn("ZiaBot_NodeSection","TYPE"), (Object) getNodeSectionType("single"), QueryConstants.EQUAL);
						Row rowOfNodeSection = dobj.getRow("ZiaBot_NodeSection", criteriaForNodeSection);
						Long sectionId = (Long) rowOfNodeSection.get("ID");

						Criteria criteriaForSectionButtonMapping = new Criteria(new Column("ZiaBot_SectionButton_Mapping", "SECTION_ID"), (Object) sectionId, QueryConstants.EQUAL);
						Iterator itForSectionButtonMapping = dobj.getRows("ZiaBot_SectionButton_Mapping", criteriaForSectionButtonMapping);

						ArrayList<JSONObject> optionsArray = new ArrayList<JSONObject>();
						while(itForSectionButtonMapping.hasNext()) {
							Row rowOfSectionButtonMapping = (Row) itForSectionButtonMapping.next();

							Long buttonDetailsId = (Long) rowOfSectionButtonMapping.get("BUTTON_ID");

							JSONObject option = new JSONObject();
							Criteria criteriaForButtonDetails = new Criteria(new Column("ZiaBot_ButtonDetails", "ID"), (Object) buttonDetailsId, QueryConstants.EQUAL);
							Row rowOfButtonDetails = dobj.getRow("ZiaBot_ButtonDetails", criteriaForButtonDetails);

							String statementOptionsId = rowOfButtonDetails.get("ID").toString();
							String statementOptionsName = rowOfButtonDetails.getString("NAME");
							String next_node = String.valueOf(rowOfButtonDetails.get("NEXT_NODE"));

							option.put("name", (Object) statementOptionsName);
							option.put("id", (Object) statementOptionsId);
							option.put("isCollapsed", true);
							option.put("next_node", next_node);

							optionsArray.add(option);
						}

						// Options are ordered by their OPTION_ID letter in this section, so
						// buttons mapped as "a", "c" and "b" appear in the order a, b, c. Each
						// comparison queries the data object twice through sortLogicForClient.
						Collections.sort(optionsArray, (it1, it2) -> sortLogicForClient(new Long((String) it1.get("id")),sectionId,dobj)
								.compareTo(sortLogicForClient(new Long((String) it2.get("id")),sectionId,dobj)));

						jsonObjectStatement.put("options", optionsArray);

					} else if(statementKey.equalsIgnoreCase("action")) {
						Criteria criteriaForNodeSection = new Criteria(new Column("ZiaBot_NodeSection", "NODE_ID"), (Object) statementId, QueryConstants.EQUAL);
						dobj.getRow("ZiaBot_NodeSection", criteriaForNodeSection);

						Criteria cricteriaForNodeActionMapping = new Criteria(new Column("ZiaBot_NodeAction_Mapping", "NODE_ID"), (Object) statementId, QueryConstants.EQUAL);
						Row rowOfNodeActionMapping = dobj.getRow("ZiaBot_NodeAction_Mapping", cricteriaForNodeActionMapping);
						Long actionId = (Long) rowOfNodeActionMapping.get("ACTION_ID");

						Criteria criteriaForActionDetails = new Criteria(new Column("ZiaBot_ActionDetails", "ID"), (Object) actionId, QueryConstants.EQUAL);
						Row rowOfActionDetails = dobj.getRow("ZiaBot_ActionDetails", criteriaForActionDetails);
						String actionName = (String) rowOfActionDetails.get("ACTION_NAME");

						// An action node shows a single option named after its action.
						ArrayList<JSONObject> optionsArray = new ArrayList<JSONObject>();
						JSONObject option = new JSONObject();
						option.put("name", (Object) actionName);
						optionsArray.add(option);
						jsonObjectStatement.put("options", (Object) optionsArray);
					} else if(statementKey.equalsIgnoreCase("userInput")) {
							Criteria criteriaForNodeSection = new Criteria(new Column("ZiaBot_NodeSection", "NODE_ID"), (Object) statementId, QueryConstants.EQUAL);
							Row rowOfNodeSection = dobj.getRow("ZiaBot_NodeSection", criteriaForNodeSection);
							ArrayList<JSONObject> optionsArray = new ArrayList<JSONObject>();
							if(rowOfNodeSection == null) {
								JSONObject option = new JSONObject();
								option.put("name", (Object) statementName);
								optionsArray.add(option);

								jsonObjectStatement.put("options", (Object) optionsArray);
							} else {
								Long sectionId = (Long) rowOfNodeSection.get("ID");
								Criteria criteriaForSectionButtonMapping = new Criteria(new Column("ZiaBot_SectionButton_Mapping", "SECTION_ID"), (Object) sectionId, QueryConstants.EQUAL);
								Iterator itForSectionButtonMapping = dobj.getRows("ZiaBot_SectionButton_Mapping", criteriaForSectionButtonMapping);
								if(!itForSectionButtonMapping.hasNext()) {
									JSONObject option = new JSONObject();
									option.put("name", (Object) statementName);
									optionsArray.add(option);

									jsonObjectStatement.put("options", (Object) optionsArray);
								} else {
									while(itForSectionButtonMapping.hasNext()) {
										Row rowOfSectionButtonMapping = (Row) itForSectionButtonMapping.next();
										Long buttonDetailsId = (Long) rowOfSectionButtonMapping.get("BUTTON_ID");

										JSONObject option = new JSONObject();
										Criteria criteriaForButtonDetails = new Criteria(new Column("ZiaBot_ButtonDetails", "ID"), (Object) buttonDetailsId, QueryConstants.EQUAL);
										Row rowOfButtonDetails = dobj.getRow("ZiaBot_ButtonDetails", criteriaForButtonDetails);
										String statementOptionsId = rowOfButtonDetails.get("ID").toString();
										String statementOptionsName = rowOfButtonDetails.get("NAME").toString();

										option.put("name", (Object) statementOptionsName);
										option.put("id", (Object) statementOptionsId);
										optionsArray.add(option);
										jsonObjectStatement.put("options", (Object) optionsArray);
									}
								}
							}
					} else if(statementKey.equalsIgnoreCase("output")) {
						Criteria criteriaForNodeSection = new Criteria(new Column("ZiaBot_NodeSection", "NODE_ID"), (Object) statementId, QueryConstants.EQUAL);
						Row rowOfNodeSection = dobj.getRow("ZiaBot_NodeSection", criteriaForNodeSection);
						ArrayList<JSONObject> optionsArray = new ArrayList<JSONObject>();
						if(rowOfNodeSection == null) {
							JSONObject option = new JSONObject();
							option.put("name", (Object) bnd.getString("dre.output"));
							optionsArray.add(option);

							jsonObjectStatement.put("options", (Object) optionsArray);
						} else {
							Long sectionId = (Long) rowOfNodeSection.get("ID");
							Criteria criteriaForSectionButtonMapping = new Criteria(new Column("ZiaBot_SectionButton_Mapping", "SECTION_ID"), (Object) sectionId, QueryConstants.EQUAL);
							Iterator itForSectionButtonMapping = dobj.getRows("ZiaBot_SectionButton_Mapping", criteriaForSectionButtonMapping);
							if(!itForSectionButtonMapping.hasNext()) {
								JSONObject option = new JSONObject();
								option.put("name", (Object) bnd.getString("dre.output"));
								optionsArray.add(option);

								jsonObjectStatement.put("options", (Object) optionsArray);
							} else {
								while(itForSectionButtonMapping.hasNext()) {
									Row rowOfSectionButtonMapping = (Row) itForSectionButtonMapping.next();
									Long buttonDetailsId = (Long) rowOfSectionButtonMapping.get("BUTTON_ID");

									JSONObject option = new JSONObject();
									Criteria criteriaForButtonDetails = new Criteria(new Column("ZiaBot_ButtonDetails", "ID"), (Object) buttonDetailsId, QueryConstants.EQUAL);
									Row rowOfButtonDetails = dobj.getRow("ZiaBot_ButtonDetails", criteriaForButtonDetails);
									String statementOptionsId = rowOfButtonDetails.get("ID").toString();
									String statementOptionsName = rowOfButtonDetails.get("NAME").toString();

									option.put("name", (Object) statementOptionsName);
									option.put("id", (Object) statementOptionsId);
									optionsArray.add(option);
									jsonObjectStatement.put("options", (Object) optionsArray);
								}
							}
						}
					} else if(statementKey.equalsIgnoreCase("furtherAssistanceButton")) {
						JSONObject furtherAssistanceObj = new JSONObject();
						furtherAssistanceObj.put("next_node", rowOfNodeDetails.getLong("NEXT_NODE").toString());
						furtherAssistanceObj.put("isCollapsed", true);
						jsonObjectStatement.put("furtherAssistance", furtherAssistanceObj);
					}

					statementDetailsObj.put(statementId, (Object) jsonObjectStatement);

					// start_node_id is rewritten after every node once a start has been seen,
					// which keeps it equal to the last flagged node.
					if(startNodeId != null) {
						statementDetailsObj.put("start_node_id", (Object) startNodeId);
					}
					// The further assistance and feedback node ids are recorded for the client; if
					// several nodes share a key, the last one wins.
					if(statementKey.equalsIgnoreCase("furtherAssistance")) {
						statementDetailsObj.put("further_assistance_node_id", (Object) statementId);
					}
					if(statementKey.equalsIgnoreCase("feedback")) {
						statementDetailsObj.put("feedback_node_id", (Object) statementId);
					}
				}
			}
			
			statementDetailsObj.put("current_options_menu_node_count", (Object) current_options_menu_node_count);
			statementDetailsObj.put("current_action_node_count", (Object) current_action_node_count);

			return statementDetailsObj;

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getClientStatementJSONObject", e);
		}
		return null;
	}

	/**
	 * Fills the workflow object with the "connectors" and "statements" arrays for one of three
	 * views. With a button id, it shows the button as a statement plus its target. With an action
	 * id, it shows the path from the start node to the action and the chain after it. Otherwise it
	 * shows the flow reachable from the start node. "start_node_id" must be present in the
	 * statement details, or getString throws before any view is built.
	 */
	private static JSONObject constructWorkFlow(JSONObject workflowObject, boolean isCollapsedFlow, String buttonID, String actionID, DataObject dataObject, boolean isOptionsRequired) throws Exception {

		JSONObject statementDetails = workflowObject.getJSONObject("statements_details");
		JSONObject connectorDetails = workflowObject.getJSONObject("connectors_details");
		String startNodeID = statementDetails.getString("start_node_id");

		// Passed by value to getSuccessorStatements, so it stays false here; only the expanded
		// view passes true.
		boolean isActionNodeConstructed = false;

		// TreeMaps keyed by id hold each statement and connector once, and make the output order
		// follow the string order of the ids.
		TreeMap<String, JSONObject> statementsMap = new TreeMap<>();
		TreeMap<String, JSONObject> connectorsMap = new TreeMap<>();

		JSONObject defaultOptionObj = new JSONObject();
		JSONArray options = new JSONArray();

		if(buttonID != null) {
			// The owning statement is the node whose section maps this button; the button must be
			// mapped in a section for the connector lookup below to find it.
			Long sectionId = (Long) dataObject.getValue("ZiaBot_SectionButton_Mapping", "SECTION_ID", new Criteria(Column.getColumn("ZiaBot_SectionButton_Mapping", "BUTTON_ID"), (Object) buttonID, QueryConstants.EQUAL));
			String statementID = String.valueOf(dataObject.getValue("ZiaBot_NodeSection", "NODE_ID", new Criteria(Column.getColumn("ZiaBot_NodeSection", "ID"), (Object) sectionId, QueryConstants.EQUAL)));
			Row buttonRow = dataObject.getRow("ZiaBot_ButtonDetails", new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "ID"), (Object) buttonID, QueryConstants.EQUAL));
			Row botCommandRow = null;
			// A button missing from the bot data object is read from the separate button data
			// object, and its bot command, if any, is fetched from the bot commands table with its
			// own query.
			if(buttonRow == null) {
				buttonRow = getButtonRow(buttonID);
				Long botCommandId = buttonRow.getLong("BOT_COMMAND_ID");
				if(botCommandId != null) {
					Criteria botCommandCriteria = new Criteria(Column.getColumn("BotCommands", "BOTCOMMANDID"), (Object) botCommandId, QueryConstants.EQUAL);
					DataObject botCommandObj = ResourcesUtil.getInstance().get("BotCommands",botCommandCriteria);
					botCommandRow = botCommandObj.getRow("BotCommands");
				}
			} else {
				botCommandRow = dataObject.getRow("BotCommands", new Criteria(Column.getColumn("BotCommands", "BOTCOMMANDID"), (Object) buttonRow.getLong("BOT_COMMAND_ID"), QueryConstants.EQUAL));
			}
			String buttonName = buttonRow.getString("NAME");
			JSONObject buttonObject = new JSONObject();
			buttonObject.put("id", (Object) buttonID);
			buttonObject.put("name", (Object) buttonName);
			Object buttonsNextNode = buttonRow.get("NEXT_NODE");
			if(buttonsNextNode != null) {
				buttonObject.put("next_node", buttonsNextNode.toString());
			}
			if(botCommandRow != null) {
				buttonObject.put("bot_command", new JSONObject()
						.put("id", botCommandRow.getLong("BOTCOMMANDID"))
						.put("name", botCommandRow.getString("COMMAND"))
						.put("internal_name", botCommandRow.getString("INTERNALNAME")));
			}
			buttonObject.put("usertype", "All"); // default for all old buttons
			buttonObject.put("is_default", buttonRow.getBoolean("IS_DEFAULT"));
			// usertype is replaced only when PROPERTIES holds an "other" object with a "scope"
			// key; PROPERTIES without "other" makes getJSONObject throw.
			if(buttonRow.get("PROPERTIES") != null) {
				JSONObject properties = new JSONObject(buttonRow.getString("PROPERTIES"));
				if(properties.getJSONObject("other").has("scope")) {
					buttonObject.put("usertype", properties.getJSONObject("other").getString("scope"));
				}
			}

			// The button itself becomes a statement with id "button_<id>" and an empty options
			// array, so the client can draw it like any node.
			JSONObject statementObj = new JSONObject();
			statementObj.put("type", new JSONObject().put("name", "button"));
			statementObj.put("key", "button");
			statementObj.put("options", new JSONArray());
			statementObj.put("name", (Object) buttonName);
			statementObj.put("button", (Object) buttonObject);
			statementObj.put("id", "button_"+buttonID);
			statementsMap.put(statementObj.getString("id"), statementObj);
			// The button is drawn with a connector when its owning node has a connector for this
			// button, or when its NEXT_NODE is itself a source in the connector map. Otherwise
			// only the lone button statement is returned.
			if((connectorDetails.has(statementID) && connectorDetails.getJSONObject(statementID).has(buttonID)) || (buttonsNextNode != null && connectorDetails.has(buttonsNextNode.toString()))) {
				String targetStatementId;
				JSONObject connectorObj;
				if(connectorDetails.has(statementID) && connectorDetails.getJSONObject(statementID).has(buttonID)) {
					JSONObject connectorDetail = connectorDetails.getJSONObject(statementID).getJSONObject(buttonID);
					targetStatementId = connectorDetail.getString("target");
					connectorObj = connectorDetail.getJSONObject("connector");
					// This edits the connector object held inside connectors_details, so that
					// entry now also names the button statement as its source.
					connectorObj.getJSONObject("source").getJSONObject("source_statement").put("id", "button_"+buttonID);
					// The button statement is already in statementsMap, so statementObj is reused
					// for the target statement from here on.
					statementObj = statementDetails.getJSONObject(targetStatementId);
				} else {
					targetStatementId = buttonsNextNode.toString();
					statementObj = statementDetails.getJSONObject(targetStatementId);
					connectorObj = new JSONObject();
					JSONObject target = new JSONObject();
					JSONObject targetStatement = new JSONObject().put("name", (Object) buttonName).put("description", "").put("id", targetStatementId).put("key", statementObj.get("key"));
					target.put("target_port", "input").put("target_statement", targetStatement);
					JSONObject source = new JSONObject();
					JSONObject sourceStatement = new JSONObject().put("name", (Object) buttonName).put("description", "").put("id", "button_"+buttonID).put("key", "button");
					source.put("source_port", "output").put("source_statement", sourceStatement);
					connectorObj.put("id", "c_button_"+buttonID).put("attributes", new JSONObject().put("connector_id", "c_button_"+buttonID).put("candelete_target", statementObj.optBoolean("can_delete_node"))).put("target", target).put("source", source);
				}
				String statementType = statementObj.getString("key");

				// An options menu target is shown alone, without anything after it.
				if(statementType.equalsIgnoreCase("multiSelectNode")) {
					connectorsMap.put(connectorObj.getString("id"), connectorObj);
					statementsMap.put(statementObj.getString("id"), statementObj);
				} else if(statementType.equalsIgnoreCase("action")) {
					connectorsMap.put(connectorObj.getString("id"), connectorObj);
					getSuccessorStatements(connectorDetails, statementDetails, connectorsMap, statementsMap, targetStatementId, isActionNodeConstructed, false);
					boolean isButtonUsed = getPredecessorStatements(connectorDetails, statementDetails, new TreeMap<>(), new TreeMap<>(), dataObject, targetStatementId, startNodeID);
					//to check unused button
					workflowObject.put("isButtonNotUsedInWorkflow", !isButtonUsed);
				}
			}
			// The option list holds every button of the button data object, sorted by name, as
			// {id, text} pairs for a chooser.
			if(isOptionsRequired) {
	            DataObject buttonDataObject = ZiaBotUtil.getButtonDO();
	            buttonDataObject.sortRows("ZiaBot_ButtonDetails", new SortColumn[] {
	                    new SortColumn(Column.getColumn("ZiaBot_ButtonDetails", "NAME"), true) });
	            Iterator buttonRows = buttonDataObject.getRows("ZiaBot_ButtonDetails");
	            while (buttonRows.hasNext()) {
	            	buttonRow = (Row) buttonRows.next();
	                JSONObject button = new JSONObject();
	                Long id = buttonRow.getLong("ID");
	                String name = buttonRow.getString("NAME");
	                button.put("id",id);
	                button.put("text",name);
	                options.put(button);
	            }
	            workflowObject.put("options", options);
			}
			// default_option names the button the view was opened for.
			defaultOptionObj.put("id", buttonID);
			defaultOptionObj.put("text", buttonName);
			workflowObject.put("default_option", defaultOptionObj);
		} else if (actionID!= null) {
			// Both the action row and the node mapped to this action must exist; the node id is
			// turned into a string for lookups in the detail maps.
			Criteria actionCriteria = new Criteria(Column.getColumn("ZiaBot_ActionDetails", "ID"), (Object) actionID, QueryConstants.EQUAL);
			Row actionDetailsRow = dataObject.getRow("ZiaBot_ActionDetails", actionCriteria);
			String actionName = actionDetailsRow.getString("ACTION_NAME");
			String actionStatementId = String.valueOf(dataObject.getValue("ZiaBot_NodeAction_Mapping", "NODE_ID", new Criteria(Column.getColumn("ZiaBot_NodeAction_Mapping", "ACTION_ID"), (Object) actionID, QueryConstants.EQUAL)));
			// Fills the maps with every statement and connector on a path from the start node to
			// the action, excluding the action node itself, which getSuccessorStatements adds
			// next.
			boolean isActionUsed = getPredecessorStatements(connectorDetails, statementDetails, connectorsMap, statementsMap, dataObject, actionStatementId, startNodeID);
			// An action with no path to the start loses any partial path collected before the
			// failure. The response instead carries the allowed custom function modules, the
			// module parameters and the view types, so the action can be edited on its own.
			if(!isActionUsed){
				connectorsMap = new TreeMap<>();
				statementsMap = new TreeMap<>();
				//getting all available cf modules
				JSONObject modulesObject = ZiaBotUtil.getAllowedCFModules(ServiceDeskUtil.getInstance().getUserId());
				JSONArray modulesArray = modulesObject.getJSONArray("allowedCFModules");
				JSONObject moduleParameter = modulesObject.getJSONObject("moduleParameter");
				workflowObject.put("view_modules", modulesArray).put("module_parameter", moduleParameter);
				//getting all available cf types
				workflowObject.put("view_types", ZiaBotUtil.getAllowedViewTypes());
				//to check unused action
				workflowObject.put("isActionNotUsedInWorkflow", true);
			}
			// Runs in both cases, so even an unused action is shown with its own input, output and
			// further assistance chain.
			getSuccessorStatements(connectorDetails, statementDetails, connectorsMap, statementsMap, actionStatementId, isActionNodeConstructed, false);
			// Sorts the action rows of this data object itself by ACTION_NAME before listing them
			// as {id, text} pairs.
			if(isOptionsRequired) {
	            dataObject.sortRows("ZiaBot_ActionDetails", new SortColumn[] {
	                    new SortColumn(Column.getColumn("ZiaBot_ActionDetails", "ACTION_NAME"), true) });
	            Iterator actionRows = dataObject.getRows("ZiaBot_ActionDetails");
	            while (actionRows.hasNext()) {
	                Row actionRow = (Row) actionRows.next();
	                JSONObject action = new JSONObject();
	                Long id = actionRow.getLong("ID");
	                String name = actionRow.getString("ACTION_NAME");
	                action.put("id",id);
	                action.put("text",name);
	                options.put(action);
	            }
	            workflowObject.put("options", options);
			}
			defaultOptionObj.put("id", actionID);
			defaultOptionObj.put("text", actionName);
			workflowObject.put("default_option", defaultOptionObj);
		} 
		else {
			// Both branches start from the start node; they differ only in how many options of
			// each menu are followed.
			String statementID;
			if(isCollapsedFlow) {
				statementID = startNodeID;
				getSuccessorStatements(connectorDetails, statementDetails, connectorsMap, statementsMap, statementID, isActionNodeConstructed, false);		
			}
			else {
				statementID = startNodeID;
				getSuccessorStatements(connectorDetails, statementDetails, connectorsMap, statementsMap, statementID, true, false);
				// In the expanded view no connector target may be deleted, so candelete_target is
				// forced to false on every collected connector, including objects shared with
				// connectors_details.
				connectorsMap.values().forEach(connector -> {
					JSONObject attributeObj = connector.getJSONObject("attributes");
					attributeObj.put("candelete_target", false);
				});
			}
		}
		
		// The arrays follow TreeMap key order, which compares ids as strings, so "c_10" comes
		// before "c_9".
		workflowObject.put("connectors",connectorsMap.isEmpty() ? new JSONArray() : new JSONArray(connectorsMap.values()));
		workflowObject.put("statements", statementsMap.isEmpty() ? new JSONArray() : new JSONArray(statementsMap.values()));

		return workflowObject;

	}

	/**
	 * Returns the node id strings reachable from the start node with every menu option followed.
	 * They come as the key set of a fresh TreeMap, so they are in string order. Both detail maps
	 * are rebuilt from the given data object on each call.
	 */
	public static Set<String> getWorkflowStatementIDs(DataObject dobj) {
		JSONObject statementDetails = getClientStatementJSONObject(dobj);
		TreeMap<String, JSONObject> statementsMap = new TreeMap<>();
		String statementID = statementDetails.getString("start_node_id");
		getSuccessorStatements(getClientConnectorsJSONObject(dobj), statementDetails, new TreeMap<>(), statementsMap, statementID, true, false);
		return statementsMap.keySet();
	}

	/**
	 * Appends a synthetic "start" statement and a "c_start" connector to the built arrays,
	 * pointing at the real start node; the connector's candelete_target equals isCollapsed. It
	 * also links the further assistance node back to start: when that node has connector details,
	 * the button mapped as its option "a" gets an entry targeting "start". Only connectors_details
	 * gains that entry, not the connectors array. A furtherAssistance-type node must exist, since
	 * its id is used without a null check.
	 */
	private static void addStaticStartNode(JSONObject workflowObject, DataObject botDataObject, boolean isCollapsed) throws Exception {
		String startStatementId = "start";
		JSONArray connectors = workflowObject.getJSONArray("connectors");
		JSONArray statements = workflowObject.getJSONArray("statements");
		JSONObject statementDetails = workflowObject.getJSONObject("statements_details");
		JSONObject connectorDetails =  workflowObject.getJSONObject("connectors_details");

		String startNodeID = statementDetails.getString("start_node_id");
		JSONObject startStatement = statementDetails.getJSONObject(startNodeID);
		JSONObject source = new JSONObject();
		JSONObject target = new JSONObject();
		JSONObject connector = new JSONObject();
		JSONObject statement = new JSONObject();
		// The connector targets the real start node and copies its name and key, so the edge
		// carries the same labels as the statement it points at.
		JSONObject targetStatement = new JSONObject().put("name", (Object) startStatement.getString("name")).put("description", "").put("id", startNodeID).put("key", (Object) startStatement.getString("key"));
		target.put("target_port","input").put("target_statement",targetStatement);
		JSONObject sourceStatement = new JSONObject().put("name", "Start").put("description", "").put("id", startStatementId).put("key", "start");
		source.put("source_port","output").put("source_statement",sourceStatement);
		connector.put("attributes",new JSONObject().put("connector_id", "c_"+startStatementId).put("candelete_target", isCollapsed)).put("id", "c_"+startStatementId).put("target",target).put("source", source);
		connectors.put(connector);
		// next_node and initial_start_node both hold the current start id; on save,
		// updateStartNode compares them to detect that the start was moved.
		statement.put("name", "Start").put("id", startStatementId).put("position", new JSONObject().put("x", "").put("y","")).put("type", new JSONObject().put("name","start")).put("key", "start").put("start", new JSONObject().put("next_node", startNodeID).put("initial_start_node", startNodeID));
		statements.put(statement);

		Criteria furtherAssistanceNodeCriteria = new Criteria(Column.getColumn("ZiaBot_NodeDetails", "TYPE"), (Object) getNodeTypeBasedOnStatement("furtherAssistance"), QueryConstants.EQUAL);
		Long furtherAssistanceNodeId = (Long) botDataObject.getValue("ZiaBot_NodeDetails", "ID", furtherAssistanceNodeCriteria);

		// The extra entry is added only when the further assistance node has outgoing connectors.
		if(connectorDetails.has(furtherAssistanceNodeId.toString())) {

			JSONObject connectorDetailsObj = connectorDetails.getJSONObject(furtherAssistanceNodeId.toString());
			Long sectionID = (Long) botDataObject.getValue("ZiaBot_NodeSection", "ID", new Criteria(Column.getColumn("ZiaBot_NodeSection", "NODE_ID"), (Object) furtherAssistanceNodeId, QueryConstants.EQUAL));
			Criteria buttonCriteria = new Criteria(Column.getColumn("ZiaBot_SectionButton_Mapping", "SECTION_ID"), (Object) sectionID, QueryConstants.EQUAL);
			// "a" is the first letter of the (char)(97 + index) scheme used when menus are saved,
			// so this selects the first button of that node's section.
			buttonCriteria = buttonCriteria.and(new Criteria(Column.getColumn("ZiaBot_SectionButton_Mapping", "OPTION_ID"), (Object) "a", QueryConstants.EQUAL));
			Long yesButtonId = (Long) botDataObject.getValue("ZiaBot_SectionButton_Mapping", "BUTTON_ID", buttonCriteria);
			String yesButtonName = (String) botDataObject.getValue("ZiaBot_ButtonDetails", "NAME",new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "ID"), (Object) yesButtonId, QueryConstants.EQUAL));

			String furtherAssistanceStartConnectorId = "yes_"+startStatementId;
			JSONObject furtherAssistanceStartConnector = new JSONObject(); 

			JSONObject FASConnectorSourceStatement = new JSONObject();
			JSONObject furtherAssistanceStatement = statementDetails.getJSONObject(furtherAssistanceNodeId.toString());

			FASConnectorSourceStatement.put("name", furtherAssistanceStatement.getString("name"));
			FASConnectorSourceStatement.put("description", ""); 
			FASConnectorSourceStatement.put("id", furtherAssistanceNodeId.toString()); 
			FASConnectorSourceStatement.put("key", furtherAssistanceStatement.getString("key")); 


			JSONObject FASConnectorTargetStatement = new JSONObject();
			FASConnectorTargetStatement.put("name", "Start");
			FASConnectorTargetStatement.put("description", ""); 
			FASConnectorTargetStatement.put("id", startStatementId); 
			FASConnectorTargetStatement.put("key","start"); 

			furtherAssistanceStartConnector.put("id","c_"+furtherAssistanceStartConnectorId);
			furtherAssistanceStartConnector.put("attributes", new JSONObject().put("connector_id", furtherAssistanceStartConnectorId).put("candelete_target", false));

			JSONObject furtherAssistanceStartConnectorSource = new JSONObject();
			// The source port names the button, e.g. "output_Yes" for a button named "Yes",
			// matching the port format of getClientConnectorsJSONObject.
			furtherAssistanceStartConnectorSource.put("source_port","output_"+yesButtonName);
			furtherAssistanceStartConnectorSource.put("source_statement",FASConnectorSourceStatement);

			furtherAssistanceStartConnector.put("source",furtherAssistanceStartConnectorSource);

			JSONObject furtherAssistanceStartConnectorTarget = new JSONObject();
			furtherAssistanceStartConnectorTarget.put("target_port","input");
			furtherAssistanceStartConnectorTarget.put("target_statement",FASConnectorTargetStatement);

			furtherAssistanceStartConnector.put("target", furtherAssistanceStartConnectorTarget);

			JSONObject buttonConnector = new JSONObject();
			buttonConnector.put("target", startStatementId);
			buttonConnector.put("connector", furtherAssistanceStartConnector);
			// The entry is keyed by button id, the same shape getClientConnectorsJSONObject uses
			// for button connectors, with "start" as its target.
			connectorDetailsObj.put(yesButtonId.toString(), buttonConnector);
		}
	}

	/**
	 * Walks backwards from targetStatementId to the start node one connector at a time, adding
	 * each source statement and the connector leading out of it to the maps. It returns true on
	 * reaching the start, and false as soon as no usable incoming connector exists, leaving the
	 * maps partly filled. For start S → menu M (button 7) → action A, the walk from A adds M with
	 * connector [M][7], then S with its plain connector, then stops. The target itself is never
	 * added.
	 */
	private static boolean getPredecessorStatements(JSONObject connectorDetails, JSONObject statementDetails, TreeMap<String, JSONObject> connectorsMap, TreeMap<String, JSONObject> statementsMap, DataObject dataObject, String targetStatementId, String startNodeID) throws Exception {

		// Every node visited on this walk, so getValidConnectorRow does not lead back into the
		// path already taken.
		ArrayList<String> targetStatementIdList = new ArrayList<>();

		while(!targetStatementId.equals(startNodeID)) {
			targetStatementIdList.add(targetStatementId);
			// A clone is passed so that ids the helper records while probing branches do not enter
			// this path list.
			Row connectorRow = getValidConnectorRow(dataObject, targetStatementId, startNodeID, (ArrayList<String>) targetStatementIdList.clone());
			if(connectorRow == null) {
				return false;
			}
			String sourceStatementId = String.valueOf(connectorRow.get("SOURCE_NODE_ID"));
			JSONObject statementObj = statementDetails.getJSONObject(sourceStatementId);
			String StatementType = statementObj.getString("key");
			JSONObject connectorDetail = connectorDetails.getJSONObject(sourceStatementId);
			JSONObject connectorObj;

			// A menu has one connector per button, so the button id stored on the chosen row picks
			// which one; other nodes have a single connector.
			if(StatementType.equalsIgnoreCase("multiSelectNode")) {
				String sourceStatementOptionId = String.valueOf(connectorRow.get("SOURCE_OUTPUT_BUTTON_ID"));
				connectorObj = connectorDetail.getJSONObject(sourceStatementOptionId).getJSONObject("connector");
			} else {
				connectorObj = connectorDetail.getJSONObject("connector");
			}
			connectorsMap.put(connectorObj.getString("id"), connectorObj);				
			statementsMap.put(statementObj.getString("id"), statementObj);

			targetStatementId = sourceStatementId;
		}
		return true;
	}

	/**
	 * Picks an incoming connector of targetStatementId whose source can lead back to the start
	 * node without revisiting a listed node; self-loops are ignored. No incoming rows gives null.
	 * A single row is returned unless its source was already visited. Among several rows, the
	 * first whose source is the start wins at once; otherwise the first whose unvisited source
	 * itself has a valid incoming connector, checked recursively. Rows are tried in data object
	 * order, so a reachable non-start source listed before the start's connector is chosen first.
	 */
	private static Row getValidConnectorRow(DataObject dataObject, String targetStatementId, String startNodeID, ArrayList<String> targetStatementIDList) throws Exception {

		Criteria connectorCriteria =  new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "TARGET_NODE_ID"), (Object) targetStatementId, QueryConstants.EQUAL);
		connectorCriteria = connectorCriteria.and(new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "SOURCE_NODE_ID"), (Object) targetStatementId, QueryConstants.NOT_EQUAL));
		DataObject connectorDO = dataObject.getDataObject("ZiaBot_NodeConnectors", connectorCriteria);
		int connectorDOSize = connectorDO.size("ZiaBot_NodeConnectors");
		if(connectorDOSize <= 0) {
			return null;
		}
		else if(connectorDOSize == 1) {
			Row connectorRow = connectorDO.getRow("ZiaBot_NodeConnectors");
			String tempTargetStatementId = String.valueOf(connectorRow.get("SOURCE_NODE_ID"));
			// With one incoming row there is no choice to make, so checking that its source can
			// reach the start is left to the caller's next step.
			if(!targetStatementIDList.contains(tempTargetStatementId)) {
				return connectorRow;
			}
			else {
				return null;
			}
		}
		else {
			Iterator connectorRows = connectorDO.getRows("ZiaBot_NodeConnectors");
			while(connectorRows.hasNext()) {
				Row connectorRow = (Row) connectorRows.next();
				String tempTargetStatementId = String.valueOf(connectorRow.get("SOURCE_NODE_ID"));
				if(tempTargetStatementId.equals(startNodeID)) {
					return connectorRow;
				}
				else if(!targetStatementIDList.contains(tempTargetStatementId)) {
					// The source is recorded before recursing, and the list is shared across
					// sibling rows in this loop, so a node explored for an earlier row is not
					// explored again for a later one.
					targetStatementIDList.add(tempTargetStatementId);
					Row tempConnectorRow = getValidConnectorRow(dataObject, tempTargetStatementId, startNodeID, (ArrayList<String>) targetStatementIDList.clone());
					if(tempConnectorRow != null) {
						return connectorRow;
					}
				}
			}
			return null;
		}
	}


	/**
	 * Depth-first walk forward from statementID, adding each reached statement and the connectors
	 * used to the two maps. A statement already collected ends that branch, which also stops
	 * cycles. Options menus follow only their first option while isActionNodeConstructed is false,
	 * and every option once it is true; passing an action node sets it to true for the rest of
	 * that path. Reaching a further assistance button stops the walk, so its outgoing connector
	 * and its target are left out.
	 */
	private static void getSuccessorStatements(JSONObject connectorDetails, JSONObject statementDetails, TreeMap<String, JSONObject> connectorsArrayObject, TreeMap<String, JSONObject> statementsArrayObject, String statementID, boolean isActionNodeConstructed, boolean isRecursionToBeStopped) {
		// These two lookups run even when the walk is stopping, so every target id must exist in
		// statementDetails.
		JSONObject statementObj = statementDetails.getJSONObject(statementID);
		String statementType = statementObj.getString("key");
		if(!isRecursionToBeStopped && !(statementsArrayObject.containsKey(statementID))) {
			statementsArrayObject.put(statementObj.getString("id"), statementObj);
			JSONObject connectorDetail = connectorDetails.getJSONObject(statementID);
			// Each followed option is marked isCollapsed false on the shared statement object, so
			// the response shows which options are expanded.
			if(statementType.equalsIgnoreCase("multiSelectNode")) {
				if(!isActionNodeConstructed) {
					// The collapsed view follows only option 0, the first in OPTION_ID order after
					// the sort in getClientStatementJSONObject; a menu with no options makes
					// getJSONObject(0) throw.
					JSONObject optionObject = statementObj.getJSONArray("options").getJSONObject(0);
					optionObject.put("isCollapsed", false);
					JSONObject buttonConnectorObj = connectorDetail.getJSONObject(optionObject.getString("id"));
					JSONObject connectorObj = buttonConnectorObj.getJSONObject("connector");
					connectorsArrayObject.put(connectorObj.getString("id"), connectorObj);
					statementID = buttonConnectorObj.getString("target");
					getSuccessorStatements(connectorDetails, statementDetails, connectorsArrayObject, statementsArrayObject, statementID, isActionNodeConstructed, isRecursionToBeStopped);
				} else {

					JSONArray options = statementObj.getJSONArray("options");
					for(int i=0; i<options.length(); i++) {

						JSONObject optionObject = options.getJSONObject(i);
						optionObject.put("isCollapsed", false);
						JSONObject buttonConnectorObj = connectorDetail.getJSONObject(optionObject.getString("id"));
						JSONObject connectorObj = buttonConnectorObj.getJSONObject("connector");
						connectorsArrayObject.put(connectorObj.getString("id"), connectorObj);
						statementID = buttonConnectorObj.getString("target");
						getSuccessorStatements(connectorDetails, statementDetails, connectorsArrayObject, statementsArrayObject, statementID, isActionNodeConstructed, isRecursionToBeStopped);
					}
				}
			} else {
				// Every non-menu node must have a plain "target" and "connector" in its connector
				// entry, otherwise getString throws.
				statementID = connectorDetail.getString("target");
				JSONObject connectorObj = connectorDetail.getJSONObject("connector");

				// The flags are local copies, so a change affects only the calls further down this
				// path, not sibling branches.
				if(statementType.equalsIgnoreCase("action")) {
					isActionNodeConstructed = true;
				}
				if(statementType.equalsIgnoreCase("furtherAssistanceButton")) {
					isRecursionToBeStopped = true;
				} else {
					connectorsArrayObject.put(connectorObj.getString("id"), connectorObj);
				}
				getSuccessorStatements(connectorDetails, statementDetails, connectorsArrayObject, statementsArrayObject, statementID, isActionNodeConstructed, isRecursionToBeStopped);
			}
		}
	}

	/**
	 * Applies the editor's changes in one user transaction and returns {"status": "success"} or
	 * {"status": "failure"}. modified_workflow lists ids under nodes_added, nodes_updated,
	 * buttons_updated and nodes_removed, plus an optional counter object; statements carries the
	 * full client statements. Nodes the client created have non-numeric temporary ids, and rows
	 * pointing at them are patched with generated ids after all additions. Limits are checked once
	 * at the end; then rows, audit history and counters are written, the bot is reloaded and the
	 * transaction committed.
	 */
	public static JSONObject saveWorkflow(JSONObject workflow) throws Exception {
		JSONObject response = new JSONObject();
		try {
			// The transaction begins before any read, and the commit or rollback below closes it
			// on every path out of the try block.
			ResourcesUtil.getInstance().getUserTransaction().begin();
			Long botId = ZiaBotUtil.getBotId();

			JSONObject modified_workflow = workflow.getJSONObject("modified_workflow");
			JSONArray statements = workflow.getJSONArray("statements");
			HashMap<String, JSONObject> statementsMap = new HashMap<>();
			// Statements are indexed by their client id, which is a node id, a temporary id,
			// "start" or "button_<id>".
			statements.forEach(statement -> {
				JSONObject statementObj = (JSONObject) statement;
				statementsMap.put(statementObj.getString("id"), statementObj);
			});

			HashMap<String, Object> addedNodeIdMap = new HashMap<String, Object>(); // map to hold old node Id of the newly added nodes
			HashMap<String, ArrayList<Row>> validationSuccessNodeMap = new HashMap<String, ArrayList<Row>>(); //map to hold the success nodes of the node validation row and the rows that need to be update once new node's id is known
			// Button rows whose NEXT_NODE is a temporary node id, keyed by that id and set once
			// the new node's id is known.
			HashMap<String, Row> buttonNextNodeMap = new HashMap<String, Row>();
			// Connector rows whose TARGET_NODE_ID is a temporary node id, keyed by that id, for
			// the same late patching.
			HashMap<String, ArrayList<Row>> connectorTargetNodeMap = new HashMap<String, ArrayList<Row>>();
			// Audit entries are only collected while the changes are made, and are written after
			// the data object is saved.
			ArrayList<HashMap<String, Object>> workflowModificationHistory = new ArrayList<HashMap<String, Object>>();
			String newStartNodeToBeUpdated = null;
			String initialStartNode = null;


			DataObject sdpBotDO = ZiaBotUtil.SDPBotDO();
			// All edits go to a clone of the bot data object, which ResourcesUtil.update writes at
			// the end.
			DataObject dobj = (DataObject) sdpBotDO.clone();
			// Sorting by OPTION_ID makes section-button rows iterate a, b, c, which
			// updateMultiSelectNode relies on when it compares old and new options by position.
			dobj.sortRows("ZiaBot_SectionButton_Mapping", new SortColumn[] {
					new SortColumn(Column.getColumn("ZiaBot_SectionButton_Mapping", "OPTION_ID"), true), });
			JSONObject botProperties = ZiaBotUtil.getZiaBotProperties();
			
			Criteria criteria = new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "SOURCE_NODE_ID"), null, QueryConstants.NOT_EQUAL);
			criteria = criteria.or(new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "TARGET_NODE_ID"), null, QueryConstants.NOT_EQUAL));
			// The current action and options menu counts come from node rows selected with this
			// connector criteria, cloned so that the edits below do not change them.
			DataObject nodeDobj = (DataObject) dobj.getDataObject("ZiaBot_NodeDetails", criteria).clone();
			criteria = new Criteria(Column.getColumn("ZiaBot_NodeDetails", "TYPE"), getNodeTypeBasedOnStatement("action"), QueryConstants.EQUAL);
			int currentActionNodeCount = nodeDobj.getDataObject("ZiaBot_NodeDetails",criteria).size("ZiaBot_NodeDetails");
			int maxActionNodeCount = Integer.parseInt(botProperties.getString("workflow_max_action_count"));
			criteria = new Criteria(Column.getColumn("ZiaBot_NodeDetails", "TYPE"), getNodeTypeBasedOnStatement("multiSelectNode"), QueryConstants.EQUAL);
			int currentOptionsMenuNodeCount = nodeDobj.getDataObject("ZiaBot_NodeDetails",criteria).size("ZiaBot_NodeDetails");
			int maxOptionsMenuCount = Integer.parseInt(botProperties.getString("workflow_max_options_menu_count"));
			// The options count is the number of all button rows, and it grows as menus create new
			// buttons.
			int currentOptionsCount = ZiaBotUtil.getButtonDO().size("ZiaBot_ButtonDetails");
			int maxOptionsCount = Integer.parseInt(botProperties.getString("workflow_max_options_count"));

			// Additions run first, so the updates, button changes and removals below can find the
			// new rows and their ids through addedNodeIdMap.
			if(modified_workflow.has("nodes_added")) {
				JSONArray nodesAdded = modified_workflow.getJSONArray("nodes_added");
				for(Object nodeAdded : nodesAdded) {
					String tempNodeId = nodeAdded.toString();
					JSONObject statement = statementsMap.get(tempNodeId);
					String statementType = statement.getString("key");
					if(statementType.equalsIgnoreCase("action")) {
						// Only a newly created action counts; choosing a custom function that
						// already has an action reuses that node and returns false.
						boolean isAdded = addActionNode(tempNodeId, statement, botId, dobj, addedNodeIdMap, workflowModificationHistory);
						if(isAdded) {
							currentActionNodeCount++;
						}
					}
					else if(statementType.equalsIgnoreCase("multiselectnode")) {
						currentOptionsCount = addMultiSelectNode(tempNodeId, statement, botId, dobj, addedNodeIdMap, validationSuccessNodeMap, buttonNextNodeMap, connectorTargetNodeMap, statementsMap, currentOptionsCount, workflowModificationHistory);
						currentOptionsMenuNodeCount++;
					}
				}
			}

			JSONArray nodesUpdated = new JSONArray();
			if(modified_workflow.has("nodes_updated")) { // don't move this to button update
				nodesUpdated = modified_workflow.getJSONArray("nodes_updated");
				for(Object nodeUpdated : nodesUpdated) {
					String nodeId = nodeUpdated.toString();
					JSONObject statement = statementsMap.get(nodeId);
					String statementType = statement.getString("key");
					// The synthetic start statement is not a stored node. Its new target may be a
					// temporary id, which updateStartNode returns for resolution after all
					// additions.
					if(nodeId.equals("start")) {
						newStartNodeToBeUpdated = updateStartNode(statement, dobj);
						initialStartNode = statement.getJSONObject("start").getString("initial_start_node");
					}
					else {
						Row nodeRow = dobj.getRow("ZiaBot_NodeDetails", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), (Object)nodeId, QueryConstants.EQUAL));
						if(statementType.equalsIgnoreCase("action")) {
							updateActionNode(nodeId, statement, dobj, botId, workflowModificationHistory);
						}
						else if(statementType.equalsIgnoreCase("multiselectnode")) {
							currentOptionsCount = updateMultiSelectNode(nodeId, statement, botId, dobj, nodeRow, validationSuccessNodeMap, buttonNextNodeMap, connectorTargetNodeMap, statementsMap, currentOptionsCount, workflowModificationHistory);
						}
						else if(statementType.equalsIgnoreCase("furtherassistance") || statementType.equalsIgnoreCase("feedback")) {
							updateNodeTitle(nodeId, statement, dobj, workflowModificationHistory);
						}
					}
				}
			}

			if(modified_workflow.has("buttons_updated")) {
				JSONArray buttonsUpdated = modified_workflow.getJSONArray("buttons_updated");
				for(Object buttonUpdated : buttonsUpdated) {
					// Buttons are matched by the raw id from the request. A button absent from the
					// bot data object is taken from the button data object and marked with
					// updateBlindly, so its changes are written.
					Criteria buttonCriteria = new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "ID"),buttonUpdated, QueryConstants.EQUAL);
					Row buttonRow = dobj.getRow("ZiaBot_ButtonDetails",buttonCriteria);
					if(buttonRow == null) {
						buttonRow  = getButtonRow(buttonUpdated);
					}
					if(buttonRow != null) {
						dobj.updateBlindly(buttonRow);
						updateButton(buttonUpdated.toString(), dobj, buttonRow, validationSuccessNodeMap, buttonNextNodeMap, connectorTargetNodeMap, statementsMap, workflowModificationHistory);
					}
				}
			}

			if(modified_workflow.has("nodes_removed")) {
				JSONArray nodesRemoved = modified_workflow.getJSONArray("nodes_removed");
				ArrayList<Object> addedNodeIds = new ArrayList<Object>(addedNodeIdMap.values());
				for(Object nodeRemoved : nodesRemoved) {
					if(!addedNodeIds.contains(Long.valueOf((String)nodeRemoved))) { //node addition and deletion at same time
						Criteria nodeCriteria = new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), nodeRemoved, QueryConstants.EQUAL);
						Row nodeRow = dobj.getRow("ZiaBot_NodeDetails", nodeCriteria);
						// Nodes already gone from the data object are ignored, and only action and
						// options menu types are removed; other types listed here are skipped.
						if(nodeRow != null) {
							String nodeId = nodeRemoved.toString();
							Long nodeType = nodeRow.getLong("TYPE");
							if(nodeType.equals(getNodeTypeBasedOnStatement("action"))) {
								boolean isDeleted = deleteActionNode(nodeId, dobj, nodeRow, workflowModificationHistory);
								// deleteActionNode keeps default actions, so the count falls only
								// for actions actually deleted.
								if(isDeleted) {
									currentActionNodeCount--;
								}
							}
							else if(nodeType.equals(getNodeTypeBasedOnStatement("multiSelectNode"))) {
								deleteMultiSelectNode(dobj, nodeRow, workflowModificationHistory);
								currentOptionsMenuNodeCount--;
							}
						}
					}
				}
			}
			
			// Limits are checked after all changes, so a save that adds one action and removes
			// another passes even when the count was already at a maximum of, say, 10.
			if(currentActionNodeCount > maxActionNodeCount) {
				throw new Exception("Exception while saving the workflow when trying to add more action node than the configured limit. Maximum Action Node Count : "+maxActionNodeCount+" Current Action Node Count : "+currentActionNodeCount);
			}
			if(currentOptionsMenuNodeCount > maxOptionsMenuCount) {
				throw new Exception("Exception while saving the workflow when trying to add more Options Menu node than the configured limit. Maximum Options Menu Node Count : "+maxOptionsMenuCount+" Current Options Menu Node Count : "+currentOptionsMenuNodeCount);
			}
			if(currentOptionsCount > maxOptionsCount) {
				throw new Exception("Exception while saving the workflow when trying to add more Options than the configured limit. Maximum options Count : "+maxOptionsCount+" Current Options Count : "+currentOptionsCount);
			}
			
			// For each temporary id, the generated node id replaces the placeholder in every
			// parked row; a temporary id with no entry in addedNodeIdMap yields null.
			for(String tempNextNodeId: validationSuccessNodeMap.keySet()) {
				Object nextNodeId = addedNodeIdMap.get(tempNextNodeId);
				ArrayList<Row> nodeValidationRowList = validationSuccessNodeMap.get(tempNextNodeId);
				for(Row nodeValidationRow : nodeValidationRowList) {
					nodeValidationRow.set("SUCCESS_NODE", nextNodeId);
				}
			}

			for(String tempNextNodeId: buttonNextNodeMap.keySet()) {
				Object nextNodeId = addedNodeIdMap.get(tempNextNodeId);
				Row buttonRow = buttonNextNodeMap.get(tempNextNodeId);
				buttonRow.set("NEXT_NODE", nextNodeId);
				Criteria buttonCriteria = new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "ID"), buttonRow.get("ID"), QueryConstants.EQUAL);
				// Button rows loaded from the button data object are not part of dobj, so
				// updateBlindly is needed for their NEXT_NODE to be saved.
				if(dobj.getRow("ZiaBot_ButtonDetails", buttonCriteria) == null) {
					dobj.updateBlindly(buttonRow);
				}
			}

			for(String tempNextNodeId: connectorTargetNodeMap.keySet()) {
				Object nextNodeId = addedNodeIdMap.get(tempNextNodeId);
				ArrayList<Row> connectorRowList = connectorTargetNodeMap.get(tempNextNodeId);
				for(Row connectorRow : connectorRowList) {
					connectorRow.set("TARGET_NODE_ID", nextNodeId);
				}
			}

			// A start moved onto a node added in this request can only be flagged now that the
			// node's generated id exists.
			if(newStartNodeToBeUpdated != null) {
				Object newStartNodeId = addedNodeIdMap.get(newStartNodeToBeUpdated);
				addStartNodeProperty(initialStartNode, newStartNodeId, dobj);
			}
			
			JSONObject counterObj = modified_workflow.optJSONObject("counter");
			if(counterObj != null) {
				updateNodeCounters(counterObj);
			}
			
			// One write of all row changes. Audit history and the bot reload follow, and both run
			// before the commit, so a failure in either also ends in rollback.
			ResourcesUtil.getInstance().update(dobj);
			logger.log(Level.INFO, "Zia Bot Workflow customization saved successfully");
			populateWorkflowHistory(workflowModificationHistory);
			logger.log(Level.INFO, "Zia Bot Workflow customization History populated");
			ZiaBotUtil.loadZiaBotAndNotifyUser(MDHThreadLocal.getHelpdesk());
			logger.log(Level.INFO, "Zia Bot loaded successfully");
			ResourcesUtil.getInstance().getUserTransaction().commit();
		} catch (Exception e) {
			// The exception is logged, not rethrown, and the caller sees only the failure status.
			ResourcesUtil.getInstance().getUserTransaction().rollback();
			logger.log(Level.SEVERE, "Problem in saving the Zia Bot workflow", e);
			return response.put("status", "failure");
		}

		return response.put("status", "success");

	}

	/**
	 * Creates or reuses the action behind an action statement the client added. A default action
	 * creates nothing and leaves tempNodeId unmapped. For a custom function that already has an
	 * action, the existing node id is mapped and false is returned. Otherwise it builds a new
	 * action row, node row, node-to-action mapping, audit entry, and the input, output and further
	 * assistance chain, and returns true.
	 */
	private static boolean addActionNode(String tempNodeId, JSONObject statement, Long botId, DataObject botDataObject, HashMap<String, Object> addedNodeIdMap, ArrayList<HashMap<String, Object>> workflowModificationHistory) throws Exception {
		boolean isAdded = false;
		String statementName = statement.getString("name");
		String statementInternalName = statement.getString("internal_name");
		JSONObject statementPosition = new JSONObject().put("position",statement.getJSONObject("position"));
		boolean is_default = statement.getBoolean("is_default");
		// A missing description and a JSON null description both store null.
		String statementDesc = statement.has("description") && !JSONObject.NULL.equals(statement.get("description")) ? statement.getString("description") : null;
		if(!is_default) {

			String customFunctionId = statement.getString("custom_function_id");
			Criteria actionCustomFunctionCriteria = new Criteria(Column.getColumn("ZiaBot_ActionDetails", "CUSTOMFUNCTION_ID"), (Object)customFunctionId, QueryConstants.EQUAL);
			Row actionRow = botDataObject.getRow("ZiaBot_ActionDetails", actionCustomFunctionCriteria);
			Object actionNodeId;
			if(actionRow != null) {
				Criteria actionMappingCriteria = new Criteria(Column.getColumn("ZiaBot_NodeAction_Mapping", "ACTION_ID"), (Object)actionRow.getLong("ID"), QueryConstants.EQUAL);
				Row actionMappingRow = botDataObject.getRow("ZiaBot_NodeAction_Mapping", actionMappingCriteria);
				actionNodeId = actionMappingRow.getLong("NODE_ID");
			}
			else {
				JSONObject viewDetails = statement.getJSONObject("view_details");
				ArrayList<Row> rowsToBeAdded = new ArrayList<Row>();
				
				actionRow = new Row("ZiaBot_ActionDetails");
				actionRow.set("ACTION_NAME", statementName);
				actionRow.set("DESCRIPTION", statementDesc);
				// The internal name is the display name plus "_action", e.g. "Reset
				// Password_action".
				actionRow.set("INTERNAL_NAME", statementName+"_action");
				actionRow.set("BOT_ID", botId);
				actionRow.set("ISDEFAULT", false);
				actionRow.set("CUSTOMFUNCTION_ID", Long.valueOf(customFunctionId));
				actionRow.set("VIEWDETAILS", viewDetails.toString());
				rowsToBeAdded.add(actionRow);
				// The ID read from a new row before it is stored is the value used to link related
				// rows; the node, mapping and chain rows below are linked the same way.
				Object actionId = actionRow.get("ID");

				Row actionNodeRow = new Row("ZiaBot_NodeDetails");
				actionNodeRow.set("BOT_ID", botId);
				actionNodeRow.set("NAME", statementName);
				actionNodeRow.set("INTERNAL_NAME", statementInternalName);
				actionNodeRow.set("TYPE", getNodeTypeBasedOnStatement("action"));
				actionNodeRow.set("OPTIONAL_PARAMS",statementPosition.toString());
				rowsToBeAdded.add(actionNodeRow);
				actionNodeId = actionNodeRow.get("ID");

				Row nodeActionMappingRow = new Row("ZiaBot_NodeAction_Mapping");
				nodeActionMappingRow.set("ACTION_ID",actionId);
				nodeActionMappingRow.set("NODE_ID",actionNodeId);
				rowsToBeAdded.add(nodeActionMappingRow);
				
				SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
				JSONArray fieldList = new JSONArray();
				fieldList.put(new JSONObject().put("node_type", "Action"));
				fieldList.put(new JSONObject().put("name", statementInternalName));
				fieldList.put(new JSONObject().put("custom_function", statementName));
				fieldList.put(new JSONObject().put("view_module", ZiaBotUtil.getModuleI18N(viewDetails.getString("module"), bnd)));
				fieldList.put(new JSONObject().put("view_type", ZiaBotUtil.getViewTypeI18N(viewDetails.getString("type"), bnd)));
				String currentValue = fieldList.toString();
				HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("add", "zia_bot_workflow", 1L, currentValue);
				HashMap<String, Object> historyObject = new HashMap<>();
				historyObject.put("paramMap", paramMap);
				historyObject.put("fieldDiff", new ArrayList<FieldDiff>());
				workflowModificationHistory.add(historyObject);
				
				JSONObject customFunction = CustomFunctionUtil.getCustomFunctionByID(Long.valueOf(customFunctionId));
				// The three rows collected above are added to the data object only inside
				// constructInputOutputNodeRows, together with the chain rows it appends.
				constructInputOutputNodeRows(statement, actionNodeRow, customFunction, botDataObject, rowsToBeAdded, botId, workflowModificationHistory);
				isAdded = true;
			}
			addedNodeIdMap.put(tempNodeId, actionNodeId); // mapping old node Id to new node Id
		}
		return isAdded;
	}

	/**
	 * Creates an options menu node the client added: a node row and one "single" section titled
	 * with the name. For each option, up to the options_count property, it adds a validation row,
	 * a button, a connector and a section-button mapping under the letters a, b, c and so on.
	 * Options past the limit are dropped: with a limit of 3 and five options, only a to c are
	 * saved. Returns the options count, raised by one for each new button.
	 */
	private static int addMultiSelectNode(String tempNodeId, JSONObject statement, Long botId, DataObject botDataObject, HashMap<String, Object> addedNodeIdMap, HashMap<String, ArrayList<Row>> validationSuccessNodeMap, HashMap<String, Row> buttonNextNodeMap, HashMap<String, ArrayList<Row>> connectorTargetNodeMap, HashMap<String, JSONObject> statementsMap, int currentOptionsCount, ArrayList<HashMap<String, Object>> workflowModificationHistory) throws Exception {
		String statementName = statement.getString("name");
		String statementInternalName = statement.getString("internal_name");
		JSONObject statementPosition = new JSONObject().put("position",statement.getJSONObject("position"));
		
		Row multiSelectNodeRow = new Row("ZiaBot_NodeDetails");
		multiSelectNodeRow.set("BOT_ID", botId);
		multiSelectNodeRow.set("NAME", statementName);
		multiSelectNodeRow.set("INTERNAL_NAME", statementInternalName);
		multiSelectNodeRow.set("TYPE", getNodeTypeBasedOnStatement("multiSelectNode"));
		multiSelectNodeRow.set("OPTIONAL_PARAMS", statementPosition.toString());
		botDataObject.addRow(multiSelectNodeRow);
		Object multiSelectNodeId = multiSelectNodeRow.get("ID");

		Row sectionRow = new Row("ZiaBot_NodeSection");
		sectionRow.set("NODE_ID", multiSelectNodeId);
		// Spaces in the name become underscores, so "Main Menu" gives the variable "Main_Menu".
		sectionRow.set("VARIABLE",RegExUtils.replaceAll(statementName," ","_"));
		sectionRow.set("TYPE", getNodeSectionType("single"));
		sectionRow.set("TITLE", statementName);
		botDataObject.addRow(sectionRow);
		Object sectionId = sectionRow.get("ID");

		JSONArray options = statement.getJSONArray("options");
		List<String> buttons = new ArrayList<String>();
		ArrayList<HashMap<String, Object>> connectorHistory = new ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> otherMultiSelectNodeConnectorHistory = new ArrayList<HashMap<String, Object>>();
		Long max_option_count = Long.valueOf(ZiaBotUtil.getZiaBotProperties().getString("options_count"));
		for(int i=0; i<options.length(); i++) {
			if(i < max_option_count) {
				Character option_id = (char)(97+i); // to display alphabet for option id
				JSONObject option = options.getJSONObject(i);
				String optionId = option.getString("id");
				String optionName = option.getString("name");
				String buttonNextNode = option.getString("next_node");
				buttons.add(optionName);

				Row nodeValidationRow = new Row("ZiaBot_NodeValidation");
				nodeValidationRow.set("NODE_ID", multiSelectNodeId);
				nodeValidationRow.set("TYPE", getNodeValidationType("options"));
				nodeValidationRow.set("OPTION_ID", option_id);
				botDataObject.addRow(nodeValidationRow);

				String oldButtonNextNode = null;
				Row buttonRow;
				Object buttonId;

				if(!StringUtils.isNumeric(optionId)) { // newly added button
					buttonRow = new Row("ZiaBot_ButtonDetails");
					buttonRow.set("BOT_ID", botId);
					buttonRow.set("NAME", optionName);
					buttonRow.set("IS_DEFAULT", false);
					botDataObject.addRow(buttonRow);
					currentOptionsCount++;
					buttonId = buttonRow.get("ID");
				}
				else {
					// Numeric ids are existing buttons. A button missing from this data object is
					// loaded from the button data object and written blindly.
					buttonId = Long.valueOf(optionId);
					buttonRow = botDataObject.getRow("ZiaBot_ButtonDetails", new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "ID"), buttonId, QueryConstants.EQUAL));
					if(buttonRow == null) { // to support imported bot
						buttonRow = getButtonRow(buttonId);
						botDataObject.updateBlindly(buttonRow);
					}
					else {
						botDataObject.updateRow(buttonRow);
					}
					// The old target is read before NEXT_NODE is overwritten below, for the update
					// of other menus.
					oldButtonNextNode = buttonRow.get("NEXT_NODE") != null ? buttonRow.get("NEXT_NODE").toString() : null;
				}

				// The connector starts with the raw next_node; when that is a temporary id, its
				// target is patched later in saveWorkflow.
				Row connectorRow = constructConnectorRow(multiSelectNodeId, buttonNextNode, buttonId);
				botDataObject.addRow(connectorRow);

				String targetNodeName;
				// A numeric next_node is an existing node and is written at once. Otherwise the
				// target is a node added in this request, and the rows are parked under its
				// temporary id.
				if(StringUtils.isNumeric(buttonNextNode)) {
					targetNodeName = (String)botDataObject.getValue("ZiaBot_NodeDetails", "INTERNAL_NAME", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), (Object)buttonNextNode, QueryConstants.EQUAL));
					buttonRow.set("NEXT_NODE", buttonNextNode);
					nodeValidationRow.set("SUCCESS_NODE", buttonNextNode);
				}
				else {
					targetNodeName = statementsMap.get(buttonNextNode).getString("internal_name");
					buttonNextNodeMap.put(buttonNextNode, buttonRow);
					populateValueInMap(validationSuccessNodeMap, buttonNextNode, nodeValidationRow);
					populateValueInMap(connectorTargetNodeMap, buttonNextNode, connectorRow);
				}

				// The mapping row for this menu is added only after this call, so the call
				// re-targets the button in the other menus that already use it, not in this one.
				if(oldButtonNextNode != null && !oldButtonNextNode.equals(buttonNextNode)) {// to support button connected to other multiselect nodes in buttons import
					updateButtonFlowInMultiSelectNodes(buttonRow, botDataObject, buttonNextNode, oldButtonNextNode, targetNodeName, validationSuccessNodeMap, connectorTargetNodeMap, otherMultiSelectNodeConnectorHistory);
				}

				// The history names its source as internal name and option, e.g. "main_menu ::
				// Yes".
				constructConnectorHistory("add", statementInternalName, optionName, targetNodeName, connectorHistory);

				Row sectionButtonMapping = new Row("ZiaBot_SectionButton_Mapping");
				sectionButtonMapping.set("SECTION_ID",sectionId);
				sectionButtonMapping.set("OPTION_ID",option_id);
				sectionButtonMapping.set("BUTTON_ID",buttonId);
				botDataObject.addRow(sectionButtonMapping);
			}
			else {
				break;
			}
		}
		addedNodeIdMap.put(tempNodeId, multiSelectNodeId); // mapping old node Id to new node Id

		JSONArray fieldList = new JSONArray();
		fieldList.put(new JSONObject().put("node_type", "Options Menu"));
		fieldList.put(new JSONObject().put("name", statementInternalName));
		fieldList.put(new JSONObject().put("title", statementName));
		// Button names are joined with a comma and a space, e.g. "Yes, No".
		fieldList.put(new JSONObject().put("buttons", String.join(", ", buttons)));
		String currentValue = fieldList.toString();
		HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("add", "zia_bot_workflow", 1L, currentValue);
		HashMap<String, Object> historyObject = new HashMap<>();
		historyObject.put("paramMap", paramMap);
		historyObject.put("fieldDiff", new ArrayList<FieldDiff>());
		workflowModificationHistory.add(historyObject);
		// The history order is the node addition, then its connectors, then the changes to other
		// menus.
		workflowModificationHistory.addAll(connectorHistory);
		workflowModificationHistory.addAll(otherMultiSelectNodeConnectorHistory);
		return currentOptionsCount;
	}

	/**
	 * Routes an edited action statement. A default action only changes its name and description. A
	 * custom action with the same function is edited in place. A different function replaces the
	 * action row and rebuilds the chain after the node. The node-to-action mapping row must exist
	 * for this node.
	 */
	private static void updateActionNode(String nodeId, JSONObject statement, DataObject botDataObject, Long botId, ArrayList<HashMap<String, Object>> workflowModificationHistory) throws Exception {
		Row nodeRow = botDataObject.getRow("ZiaBot_NodeDetails", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), (Object)nodeId, QueryConstants.EQUAL));
		boolean is_default = statement.getBoolean("is_default");
		Criteria criteriaForNodeActionMapping = new Criteria(Column.getColumn("ZiaBot_NodeAction_Mapping", "NODE_ID"), (Object)nodeId, QueryConstants.EQUAL);
		Row nodeActionMappingRow = botDataObject.getRow("ZiaBot_NodeAction_Mapping", criteriaForNodeActionMapping);
		Long oldActionId = nodeActionMappingRow.getLong("ACTION_ID");
		Criteria actionCriteria = new Criteria(Column.getColumn("ZiaBot_ActionDetails", "ID"), (Object)oldActionId, QueryConstants.EQUAL);
		Row oldActionRow = botDataObject.getRow("ZiaBot_ActionDetails", actionCriteria);
		if(!is_default) {
			Long customFunctionId = statement.getLong("custom_function_id");
			Long oldCustomFunctionId = oldActionRow.getLong("CUSTOMFUNCTION_ID");
			JSONObject customFunction = CustomFunctionUtil.getCustomFunctionByID(customFunctionId);
			if(customFunctionId.equals(oldCustomFunctionId)) {
				updateActionNode(nodeId, statement, botDataObject, botId , nodeRow, oldActionRow, customFunction, workflowModificationHistory);
			}
			else {
				updateActionNode(nodeId, statement, botDataObject, botId , nodeRow, nodeActionMappingRow, oldActionRow, customFunctionId, customFunction, workflowModificationHistory);
			}
		}
		else {
			updateActionNode(statement, botDataObject, oldActionRow, workflowModificationHistory);
		}
	}

	/**
	 * In-place edit when the custom function is unchanged. Name, description and view module or
	 * type changes are saved and audited together. Then the input nodes after the action are
	 * matched to the function's parameters in order. Matched inputs get their variable and prompt
	 * updated, extra parameters get new input nodes inserted before the output node, and surplus
	 * inputs are removed by deleteInputNode.
	 */
	private static void updateActionNode(String nodeId, JSONObject statement, DataObject botDataObject, Long botId, Row nodeRow, Row oldActionRow, JSONObject customFunction, ArrayList<HashMap<String, Object>> workflowModificationHistory) throws Exception {
		String statementName = statement.getString("name");
		String statementDesc = statement.has("description") && !JSONObject.NULL.equals(statement.get("description")) ? statement.getString("description") : null;
		String statementInternalName = nodeRow.getString("INTERNAL_NAME");
		JSONObject viewDetails = statement.getJSONObject("view_details");
		ArrayList<FieldDiff> fieldDiff = new ArrayList<FieldDiff>();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		
		String oldStatementName = oldActionRow.getString("ACTION_NAME");
		if(!statementName.equals(oldStatementName)) {
			oldActionRow.set("ACTION_NAME", statementName);
			botDataObject.updateRow(oldActionRow);
			fieldDiff.add(new FieldDiff("title", oldStatementName, statementName));
		}

		String oldstatementDesc = oldActionRow.getString("DESCRIPTION");
		// The description is compared in both directions, so null to text, text to null, and text
		// to other text all count as a change; a null side shows as "-" in the audit.
		if((statementDesc != null && !statementDesc.equals(oldstatementDesc)) || (oldstatementDesc != null && !oldstatementDesc.equals(statementDesc))) {
			oldActionRow.set("DESCRIPTION", statementDesc);
			botDataObject.updateRow(oldActionRow);
			oldstatementDesc = (oldstatementDesc == null) ? "-" : oldstatementDesc;
			statementDesc = (statementDesc == null) ? "-" : statementDesc;
			fieldDiff.add(new FieldDiff("description", oldstatementDesc, statementDesc));
		}
		
		JSONObject oldViewDetails = new JSONObject(oldActionRow.getString("VIEWDETAILS"));
		boolean isViewDetailsToBeUpdated = false;
		String oldViewModule = oldViewDetails.getString("module");
		String viewModule = viewDetails.getString("module");
		if(!oldViewModule.equals(viewModule)) {
			isViewDetailsToBeUpdated = true;
			fieldDiff.add(new FieldDiff("view_module", ZiaBotUtil.getModuleI18N(oldViewModule, bnd), ZiaBotUtil.getModuleI18N(viewModule, bnd)));
		}
		String oldViewType = oldViewDetails.getString("type");
		String viewType = viewDetails.getString("type");
		if(!oldViewType.equals(viewType)) {
			isViewDetailsToBeUpdated = true;
			fieldDiff.add(new FieldDiff("view_type", ZiaBotUtil.getViewTypeI18N(oldViewType, bnd), ZiaBotUtil.getViewTypeI18N(viewType, bnd)));
		}
		if(isViewDetailsToBeUpdated) {
			oldActionRow.set("VIEWDETAILS", viewDetails.toString());
			botDataObject.updateRow(oldActionRow);
		}
		if(!fieldDiff.isEmpty()) {
			fieldDiff.add(0, new FieldDiff("name",null, statementInternalName));
			fieldDiff.add(0, new FieldDiff("node_type",null, getNodeTypeBasedOnStatementType("action")));
			HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "zia_bot_workflow", 1L, null);
			HashMap<String, Object> historyObject = new HashMap<>();
			historyObject.put("paramMap", paramMap);
			historyObject.put("fieldDiff", fieldDiff);
			workflowModificationHistory.add(historyObject);
		}
		
		fieldDiff = new ArrayList<FieldDiff>();
		String customFunctionScript = customFunction.getString("function_content");
		JSONObject customFunctionParamDetails = new JSONObject(customFunction.getString("param_details"));
		// Parameters are the text between the first "(" and the first ")" of the function content,
		// split on commas. The first is skipped, and each other one takes the token after its
		// first space, so "f(map context,string email,int count)" gives the parameters "email" and
		// "count".
		String customFunctionParameters = customFunctionScript.substring(customFunctionScript.indexOf("(")+1, customFunctionScript.indexOf(")")).trim();
		Long outputNodeId = null;
		Row connectorRow = null;
		Row previousInputValidationRow = null;
		ArrayList<Row> rowsToBeAdded = new ArrayList<Row>();
		Long nextNodeId = Long.valueOf(nodeId);
		if(!customFunctionParameters.isEmpty()) {
			String[] customFunctionParams = customFunctionParameters.split(",");
			for(int i=1; i<customFunctionParams.length; i++) {
				String parameter = customFunctionParams[i];
				parameter = parameter.split(" ")[1];
				JSONObject inputParameter = customFunctionParamDetails.getJSONObject(parameter);
				String dataMessage = inputParameter.getString("dataMessage");
				String dataType = inputParameter.getString("dataType");
				// Until the output node is found, the walk follows the single outgoing connector
				// of the previous node; afterwards nextNodeId stays at the output, so every
				// remaining parameter becomes a new input.
				if(outputNodeId == null) {// input nodes are above output node
					connectorRow = botDataObject.getRow("ZiaBot_NodeConnectors", new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "SOURCE_NODE_ID"), (Object)nextNodeId, QueryConstants.EQUAL));
					nextNodeId = connectorRow.getLong("TARGET_NODE_ID");
				}
				Row nextNodeRow = botDataObject.getRow("ZiaBot_NodeDetails", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), (Object)nextNodeId, QueryConstants.EQUAL));
				if(nextNodeRow.getLong("TYPE").equals(getNodeTypeBasedOnStatement("userInput"))) {
					//update parameter details 
					Row nextNodeSectionRow = botDataObject.getRow("ZiaBot_NodeSection", new Criteria(Column.getColumn("ZiaBot_NodeSection", "NODE_ID"), (Object)nextNodeId, QueryConstants.EQUAL));
					previousInputValidationRow = botDataObject.getRow("ZiaBot_NodeValidation", new Criteria(Column.getColumn("ZiaBot_NodeValidation", "NODE_ID"), (Object)nextNodeId, QueryConstants.EQUAL));
					String oldParameter = nextNodeSectionRow.getString("VARIABLE");
					if(!oldParameter.equals(parameter)) {
						nextNodeSectionRow.set("VARIABLE",parameter);
						botDataObject.updateRow(nextNodeSectionRow);
						fieldDiff.add(new FieldDiff("Parameter", oldParameter, parameter));
					}
					
					String oldDataMessage = nextNodeSectionRow.getString("TITLE");
					if(!oldDataMessage.equals(dataMessage)) {
						nextNodeSectionRow.set("TITLE",dataMessage);
						botDataObject.updateRow(nextNodeSectionRow);
						fieldDiff.add(new FieldDiff("prompt_message", oldDataMessage, dataMessage));
					}
					if(!fieldDiff.isEmpty()) {
						fieldDiff.add(new FieldDiff("action",null, statementInternalName));
						fieldDiff.add(new FieldDiff("node_type",null, getNodeTypeBasedOnStatementType("userInput")));
						HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "zia_bot_workflow", 1L, null);
						HashMap<String, Object> historyObject = new HashMap<>();
						historyObject.put("paramMap", paramMap);
						historyObject.put("fieldDiff", fieldDiff);
						workflowModificationHistory.add(historyObject);
					}
				}
				else {
					// Reaching a non-input node means the parameters outgrew the existing inputs.
					// The connector into that node is deleted, new inputs are chained from the
					// last matched one, and the node is remembered as the output that closes the
					// chain.
					botDataObject.deleteRow(connectorRow);
					outputNodeId = nextNodeId;
					previousInputValidationRow = addInputNode(statement, parameter, dataMessage, dataType, botId, previousInputValidationRow, nodeRow, rowsToBeAdded, workflowModificationHistory);
				}
			}
		}
		// No new inputs means the parameter list fits the existing inputs, and deleteInputNode
		// removes those left after the last matched one. When there is no parameter beyond the
		// first, every input after the action is removed and the action links straight to the
		// following node.
		if(rowsToBeAdded.isEmpty()) {
			deleteInputNode(botDataObject, nextNodeId, nodeRow, previousInputValidationRow, statementInternalName, workflowModificationHistory);
		}
		else {
			// The last new input leads to the output node, and the rows are added last-created
			// first, as in constructInputOutputNodeRows.
			previousInputValidationRow.set("SUCCESS_NODE",outputNodeId);
			rowsToBeAdded.add(constructConnectorRow(previousInputValidationRow.get("NODE_ID"), outputNodeId));
			for(int i=rowsToBeAdded.size()-1; i>=0; i--) {
				botDataObject.addRow(rowsToBeAdded.get(i));
			}
		}
	}
	
	/**
	 * Replaces a custom action whose function changed. It audits the switch and deletes every node
	 * between the action node and the further assistance node. It then creates a new action row,
	 * points the existing mapping at it, builds a fresh input, output and further assistance chain
	 * on the same node row, and deletes the old action row. The walk expects the chain to reach
	 * the further assistance node.
	 */
	private static void updateActionNode(String nodeId, JSONObject statement, DataObject botDataObject, Long botId, Row nodeRow, Row nodeActionMappingRow, Row oldActionRow, Long customFunctionId, JSONObject customFunction, ArrayList<HashMap<String, Object>> workflowModificationHistory) throws Exception {
		String statementName = statement.getString("name");
		String statementDesc = statement.has("description") && !JSONObject.NULL.equals(statement.get("description")) ? statement.getString("description") : null;
		String statementInternalName = statement.getString("internal_name");
		JSONObject viewDetails = statement.getJSONObject("view_details");
		ArrayList<FieldDiff> fieldDiff = new ArrayList<FieldDiff>();
		fieldDiff.add(new FieldDiff("node_type",null, getNodeTypeBasedOnStatementType("action")));
		fieldDiff.add(new FieldDiff("name",null, statementInternalName));
		fieldDiff.add(new FieldDiff("custom_function",oldActionRow.getString("ACTION_NAME"), statementName));
		fieldDiff.add(new FieldDiff("View as Module",null, viewDetails.getString("module")));
		fieldDiff.add(new FieldDiff("View as Type",null, viewDetails.getString("type")));
		HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "zia_bot_workflow", 1L, null);
		HashMap<String, Object> historyObject = new HashMap<>();
		historyObject.put("paramMap", paramMap);
		historyObject.put("fieldDiff", fieldDiff);
		workflowModificationHistory.add(historyObject);
		//delete input and output nodes
		ArrayList<Long> inputOutputNodes = new ArrayList<Long>();
		ArrayList<Row> rowsToBeAdded = new ArrayList<Row>();
		Long furtherAssistanceNodeId = (Long) botDataObject.getValue("ZiaBot_NodeDetails", "ID", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "TYPE"), (Object) getNodeTypeBasedOnStatement("furtherAssistance"), QueryConstants.EQUAL));
		Long nextNodeId = (Long) botDataObject.getValue("ZiaBot_NodeConnectors", "TARGET_NODE_ID", new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "SOURCE_NODE_ID"), (Object)nodeId, QueryConstants.EQUAL));
		// Follows one outgoing connector at a time, e.g. action → input → output → further
		// assistance button → further assistance, collecting the three middle nodes.
		while(!nextNodeId.equals(furtherAssistanceNodeId)) {
			inputOutputNodes.add(nextNodeId);
			nextNodeId = (Long) botDataObject.getValue("ZiaBot_NodeConnectors", "TARGET_NODE_ID", new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "SOURCE_NODE_ID"), (Object)nextNodeId, QueryConstants.EQUAL));
		}
		if(!inputOutputNodes.isEmpty()) { //batch deletion
			botDataObject.deleteRows("ZiaBot_NodeDetails", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), inputOutputNodes.toArray(), QueryConstants.IN));
		}
		// add new action node with input and output nodes
		Row actionRow = new Row("ZiaBot_ActionDetails");
		actionRow.set("ACTION_NAME", statementName);
		actionRow.set("DESCRIPTION", statementDesc);
		actionRow.set("INTERNAL_NAME", statementName+"_action");
		actionRow.set("BOT_ID", botId);
		actionRow.set("ISDEFAULT", false);
		actionRow.set("CUSTOMFUNCTION_ID", Long.valueOf(customFunctionId));
		actionRow.set("VIEWDETAILS", viewDetails.toString());
		rowsToBeAdded.add(actionRow);
		Object actionId = actionRow.get("ID");
		// The mapping keeps its own row and is pointed at the new action id, so the action node
		// keeps its id.
		nodeActionMappingRow.set("ACTION_ID", actionId);
		botDataObject.updateRow(nodeActionMappingRow);
		constructInputOutputNodeRows(statement, nodeRow, customFunction, botDataObject, rowsToBeAdded, botId, workflowModificationHistory);
		botDataObject.deleteRow(oldActionRow);
	}
	
	/**
	 * Default actions have no custom function chain, so only the name and description are
	 * compared, saved and audited.
	 */
	private static void updateActionNode(JSONObject statement, DataObject botDataObject, Row oldActionRow, ArrayList<HashMap<String, Object>> workflowModificationHistory) throws Exception {
		String statementName = statement.getString("name");
		String statementDesc = statement.has("description") && !JSONObject.NULL.equals(statement.get("description")) ? statement.getString("description") : null;
		String statementInternalName = statement.getString("internal_name");
		ArrayList<FieldDiff> fieldDiff = new ArrayList<FieldDiff>();
		String oldStatementName = oldActionRow.getString("ACTION_NAME");
		if(!statementName.equals(oldStatementName)) {
			oldActionRow.set("ACTION_NAME", statementName);
			botDataObject.updateRow(oldActionRow);
			fieldDiff.add(new FieldDiff("title", oldStatementName, statementName));
		}

		String oldstatementDesc = (String) oldActionRow.get("DESCRIPTION");
		if((statementDesc != null && !statementDesc.equals(oldstatementDesc)) || (oldstatementDesc != null && !oldstatementDesc.equals(statementDesc))) {
			oldActionRow.set("DESCRIPTION", statementDesc);
			botDataObject.updateRow(oldActionRow);
			oldstatementDesc = (oldstatementDesc == null) ? "-" : oldstatementDesc;
			statementDesc = (statementDesc == null) ? "-" : statementDesc;
			fieldDiff.add(new FieldDiff("description", oldstatementDesc, statementDesc));
		}
		if(!fieldDiff.isEmpty()) {
			fieldDiff.add(0, new FieldDiff("name",null, statementInternalName));
			fieldDiff.add(0, new FieldDiff("node_type",null, getNodeTypeBasedOnStatementType("action")));
			HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "zia_bot_workflow", 1L, null);
			HashMap<String, Object> historyObject = new HashMap<>();
			historyObject.put("paramMap", paramMap);
			historyObject.put("fieldDiff", fieldDiff);
			workflowModificationHistory.add(historyObject);
		}
	}

	/**
	 * Applies an edited options menu. A changed, non-blank title is saved; a stored title that is
	 * in nodeSectionTitleSet is a resource key and is translated before the comparison. Buttons
	 * are edited only when can_delete_node is missing or true. New options are then compared by
	 * position with the old mappings, which come in OPTION_ID order, and each slot is kept,
	 * re-targeted, replaced, added or removed. Returns the options count after new buttons.
	 */
	private static int updateMultiSelectNode(String nodeId, JSONObject statement, Long botId, DataObject botDataObject, Row nodeRow, HashMap<String, ArrayList<Row>> validationSuccessNodeMap, HashMap<String, Row> buttonNextNodeMap, HashMap<String, ArrayList<Row>> connectorTargetNodeMap, HashMap<String, JSONObject> statementsMap, int currentOptionsCount, ArrayList<HashMap<String, Object>> workflowModificationHistory) throws Exception {
		String statementName = statement.getString("name");
		String statementInternalName = statement.getString("internal_name");
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		ArrayList<FieldDiff> fieldDiff = new ArrayList<FieldDiff>();
		ArrayList<HashMap<String, Object>> connectorHistory = new ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> otherMultiSelectNodeConnectorHistory = new ArrayList<HashMap<String, Object>>();
		JSONArray options = statement.getJSONArray("options");
		
		Criteria nodeSectionCriteria = new Criteria(Column.getColumn("ZiaBot_NodeSection", "NODE_ID"), (Object) nodeId, QueryConstants.EQUAL);
		Row nodeSectionRow = botDataObject.getRow("ZiaBot_NodeSection", nodeSectionCriteria);
		Long sectionId = nodeSectionRow.getLong("ID");
		String oldStatementName = nodeSectionRow.getString("TITLE");
		oldStatementName = ZiaBotUtil.nodeSectionTitleSet.contains(oldStatementName) ? bnd.getString(oldStatementName) : oldStatementName;
		if(!statementName.trim().isEmpty() && !oldStatementName.equals(statementName)) { // Title Change
			nodeSectionRow.set("TITLE", statementName);
			botDataObject.updateRow(nodeSectionRow);
			fieldDiff.add(new FieldDiff("title", oldStatementName, statementName));
		}
		
		if(!statement.has("can_delete_node") || statement.getBoolean("can_delete_node")) { // Buttons Changes
			Criteria sectionButtonMappingCriteria = new Criteria(Column.getColumn("ZiaBot_SectionButton_Mapping", "SECTION_ID"), (Object) sectionId, QueryConstants.EQUAL);
			Iterator sectionButtonRows = botDataObject.getRows("ZiaBot_SectionButton_Mapping", sectionButtonMappingCriteria);
			ArrayList<Row> oldOptions = new ArrayList<Row>();
			HashMap<Long, Row> oldButtonIdNameMap = new HashMap<Long, Row>();
			while(sectionButtonRows.hasNext()) {
				Row sectionButton = (Row)sectionButtonRows.next();
				oldOptions.add(sectionButton);
				Long buttonId = sectionButton.getLong("BUTTON_ID");
				// Old button rows come from the button data object; their NAME and NEXT_NODE later
				// feed the removal history.
				Row buttonRow = getButtonRow(buttonId);
				oldButtonIdNameMap.put(buttonId,buttonRow);
			}
			ArrayList<String> addedButtons = new ArrayList<String>();
			ArrayList<String> removedButtons = new ArrayList<String>();
			HashMap<Long, String> buttonIdNameMap = new HashMap<Long, String>();
			Long max_option_count = Long.valueOf(ZiaBotUtil.getZiaBotProperties().getString("options_count"));
			int optionIndex = 0;
			// Only the first options_count options are considered. The index survives the loop, so
			// the next loop knows where the surplus old options begin.
			for(optionIndex=0; optionIndex<options.length() && optionIndex < max_option_count; optionIndex++) {
				
				Character option_id = (char)(97+optionIndex); // to display alphabet for option id
				JSONObject option = options.getJSONObject(optionIndex);
				String optionId = option.getString("id");
				String optionName = option.getString("name");
				String buttonNextNode = option.getString("next_node");
				String oldButtonNextNode = null;

				boolean isNewButtonConnectorAdded = false;
				Row buttonRow;
				Object buttonId;

				if(!StringUtils.isNumeric(optionId)) { // newly added button
					buttonRow = new Row("ZiaBot_ButtonDetails");
					buttonRow.set("BOT_ID", botId);
					buttonRow.set("NAME", optionName);
					buttonRow.set("IS_DEFAULT", false);
					buttonId = buttonRow.get("ID");
					botDataObject.addRow(buttonRow);
					currentOptionsCount++;
					addedButtons.add(optionName);
					isNewButtonConnectorAdded = true;
				}
				else {
					buttonId = Long.valueOf(optionId);
					buttonRow = botDataObject.getRow("ZiaBot_ButtonDetails", new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "ID"), buttonId, QueryConstants.EQUAL));
					if(buttonRow == null) {
						buttonRow = getButtonRow(buttonId);
					}
					botDataObject.updateBlindly(buttonRow);
					oldButtonNextNode = buttonRow.get("NEXT_NODE") != null ? buttonRow.get("NEXT_NODE").toString() : null;
					if(!oldButtonIdNameMap.containsKey(buttonId)) { // newly added old button(button could be removed from other multiselect node)
						addedButtons.add(optionName);
						isNewButtonConnectorAdded = true;
					}
					else { // to remove old button if its present both in old buttons and new buttons array
						buttonIdNameMap.put(Long.valueOf(optionId), optionName);
					}
				}
				String targetNodeName;
				if(StringUtils.isNumeric(buttonNextNode)) {
					targetNodeName = (String)botDataObject.getValue("ZiaBot_NodeDetails", "INTERNAL_NAME", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), (Object)buttonNextNode, QueryConstants.EQUAL));
					buttonRow.set("NEXT_NODE", buttonNextNode);
				}
				else {
					targetNodeName = statementsMap.get(buttonNextNode).getString("internal_name");
					buttonNextNodeMap.put(buttonNextNode, buttonRow);
				}

				if(optionIndex < oldOptions.size()) { // checking if buttons are common between old and new options
					Row sectionButtonMapping = oldOptions.get(optionIndex);
					Long oldButtonId = sectionButtonMapping.getLong("BUTTON_ID");
					boolean isButtonToBeUpdated = false;
					// A new button's id is not a Long here, so a new button always replaces the
					// old one in its slot.
					if(buttonId instanceof Long) {
						if(!oldButtonId.equals((Long)buttonId)) {
							isButtonToBeUpdated = true;
						}
					}
					else {
						isButtonToBeUpdated = true;
					}
					// When an existing button's target changed, the same button is re-targeted in
					// every other menu that uses it; this node is left to the code below.
					if(oldButtonNextNode != null && !oldButtonNextNode.equals(buttonNextNode)) {
						updateButtonFlowInMultiSelectNodes(buttonRow, botDataObject, buttonNextNode, oldButtonNextNode, targetNodeName, validationSuccessNodeMap, connectorTargetNodeMap, otherMultiSelectNodeConnectorHistory, Long.valueOf(nodeId)); // next_node and connector target for other multiselectnodes connected to the same button 
					}
					if(isButtonToBeUpdated) {
						// The old mapping is deleted at once through ResourcesUtil rather than
						// through botDataObject, and a new mapping with the same letter takes its
						// place; the slot's connector and validation row are reused.
						ResourcesUtil.getInstance().delete(sectionButtonMapping);
						Criteria connectorCriteria = new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "SOURCE_OUTPUT_BUTTON_ID"), (Object)oldButtonId, QueryConstants.EQUAL);
						connectorCriteria = connectorCriteria.and(new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "SOURCE_NODE_ID"), (Object)nodeId,QueryConstants.EQUAL));
						Row connectorRow = botDataObject.getRow("ZiaBot_NodeConnectors",connectorCriteria);
						connectorRow.set("SOURCE_OUTPUT_BUTTON_ID", buttonId);
						botDataObject.updateRow(connectorRow);
						
						sectionButtonMapping = new Row("ZiaBot_SectionButton_Mapping");
						sectionButtonMapping.set("BUTTON_ID",buttonId);
						sectionButtonMapping.set("OPTION_ID",option_id);
						sectionButtonMapping.set("SECTION_ID",sectionId);
						botDataObject.addRow(sectionButtonMapping);
						
						Criteria nodeValidationCriteria = new Criteria(Column.getColumn("ZiaBot_NodeValidation", "NODE_ID"), (Object)nodeId, QueryConstants.EQUAL);
						nodeValidationCriteria = nodeValidationCriteria.and(new Criteria(Column.getColumn("ZiaBot_NodeValidation", "OPTION_ID"), (Object)option_id, QueryConstants.EQUAL));
						Row nodeValidationRow = botDataObject.getRow("ZiaBot_NodeValidation", nodeValidationCriteria);
						botDataObject.updateRow(nodeValidationRow);
						if(StringUtils.isNumeric(buttonNextNode)) {
							nodeValidationRow.set("SUCCESS_NODE", buttonNextNode);
							connectorRow.set("TARGET_NODE_ID", buttonNextNode);
						}
						else {
							populateValueInMap(validationSuccessNodeMap, buttonNextNode, nodeValidationRow);
							populateValueInMap(connectorTargetNodeMap, buttonNextNode, connectorRow);
						}
					}
					else if(!(buttonNextNode).equals(oldButtonNextNode)) { // if button is same, but its next_node is changed
						// Same button with a new target: the connector and validation row are
						// re-pointed, and the history records the old connector as deleted and the
						// new one as added.
						Criteria connectorCriteria = new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "SOURCE_OUTPUT_BUTTON_ID"), buttonId, QueryConstants.EQUAL);
						connectorCriteria = connectorCriteria.and(new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "SOURCE_NODE_ID"), (Object)nodeId,QueryConstants.EQUAL));
						Row connectorRow = botDataObject.getRow("ZiaBot_NodeConnectors",connectorCriteria);
						botDataObject.updateRow(connectorRow);
						Long oldOptionNextNode = connectorRow.getLong("TARGET_NODE_ID");
						String oldTargetNodeName = (String)botDataObject.getValue("ZiaBot_NodeDetails", "INTERNAL_NAME", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), (Object)oldOptionNextNode, QueryConstants.EQUAL));
						constructConnectorHistory("delete", statementInternalName, optionName, oldTargetNodeName, connectorHistory);
						
						Criteria nodeValidationCriteria = new Criteria(Column.getColumn("ZiaBot_NodeValidation", "NODE_ID"), (Object)nodeId, QueryConstants.EQUAL);
						nodeValidationCriteria = nodeValidationCriteria.and(new Criteria(Column.getColumn("ZiaBot_NodeValidation", "OPTION_ID"), (Object)option_id, QueryConstants.EQUAL));
						Row nodeValidationRow = botDataObject.getRow("ZiaBot_NodeValidation", nodeValidationCriteria);
						if(StringUtils.isNumeric(buttonNextNode)) {
							nodeValidationRow.set("SUCCESS_NODE", buttonNextNode);
							connectorRow.set("TARGET_NODE_ID", buttonNextNode);
						}
						else {
							populateValueInMap(validationSuccessNodeMap, buttonNextNode, nodeValidationRow);
							populateValueInMap(connectorTargetNodeMap, buttonNextNode, connectorRow);
						}
						botDataObject.updateRow(nodeValidationRow);
						isNewButtonConnectorAdded = true;
					}
				}
				else { // adding newly added buttons at the last of available option count
					// New slots need their own mapping, validation row and connector, in the same
					// way addMultiSelectNode creates them for each option.
					Row sectionButtonMapping = new Row("ZiaBot_SectionButton_Mapping");
					sectionButtonMapping.set("BUTTON_ID",buttonId);
					sectionButtonMapping.set("OPTION_ID",option_id);
					sectionButtonMapping.set("SECTION_ID",sectionId);
					botDataObject.addRow(sectionButtonMapping);
					
					Row nodeValidationRow = new Row("ZiaBot_NodeValidation");
					nodeValidationRow.set("NODE_ID", nodeId);
					nodeValidationRow.set("TYPE", getNodeValidationType("options"));
					nodeValidationRow.set("OPTION_ID", option_id);
					botDataObject.addRow(nodeValidationRow);

					Row connectorRow = constructConnectorRow(nodeId, buttonNextNode, buttonId);
					botDataObject.addRow(connectorRow);

					if(StringUtils.isNumeric(buttonNextNode)) {
						nodeValidationRow.set("SUCCESS_NODE", buttonNextNode);
					}
					else {
						populateValueInMap(validationSuccessNodeMap, buttonNextNode, nodeValidationRow);
						populateValueInMap(connectorTargetNodeMap, buttonNextNode, connectorRow);
					}

				}
				if(isNewButtonConnectorAdded) {
					constructConnectorHistory("add", statementInternalName, optionName, targetNodeName, connectorHistory);
				}
			}
			
			for(; optionIndex < oldOptions.size(); optionIndex++) { //if old options count is more than new options count
				Character option_id = (char)(97+optionIndex);
				Row sectionButtonMapping = oldOptions.get(optionIndex);
				
				// Surplus old slots lose their mapping, connector and validation row, each deleted
				// at once through ResourcesUtil.
				ResourcesUtil.getInstance().delete(sectionButtonMapping);
				Long buttonId = sectionButtonMapping.getLong("BUTTON_ID");
				Criteria connectorCriteria = new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "SOURCE_OUTPUT_BUTTON_ID"), (Object)buttonId, QueryConstants.EQUAL);
				connectorCriteria = connectorCriteria.and(new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "SOURCE_NODE_ID"), (Object)nodeId,QueryConstants.EQUAL));
				Row connectorRow = botDataObject.getRow("ZiaBot_NodeConnectors",connectorCriteria);
				ResourcesUtil.getInstance().delete(connectorRow);
				
				Criteria nodeValidationCriteria = new Criteria(Column.getColumn("ZiaBot_NodeValidation", "NODE_ID"), (Object)nodeId, QueryConstants.EQUAL);
				nodeValidationCriteria = nodeValidationCriteria.and(new Criteria(Column.getColumn("ZiaBot_NodeValidation", "OPTION_ID"), (Object)option_id, QueryConstants.EQUAL));
				Row nodeValidationRow = botDataObject.getRow("ZiaBot_NodeValidation", nodeValidationCriteria);
				ResourcesUtil.getInstance().delete(nodeValidationRow);
				
			}
			
			// Buttons present before but not kept in any slot are reported as removed. With old
			// a:5, b:6, c:7 and new options 5 and 8, slot a keeps 5, slot b replaces 6 with 8, and
			// slot c is deleted; 6 and 7 are reported as removed and 8 as added.
			for(Long oldButtonId : oldButtonIdNameMap.keySet()) {
				if(!buttonIdNameMap.containsKey(oldButtonId)) { //removed button
					Row buttonRow = oldButtonIdNameMap.get(oldButtonId);
					String buttonName = buttonRow.getString("NAME");
					Long optionNextNode = buttonRow.getLong("NEXT_NODE");
					String targetNodeName = (String)botDataObject.getValue("ZiaBot_NodeDetails", "INTERNAL_NAME", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), (Object)optionNextNode, QueryConstants.EQUAL));
					removedButtons.add(buttonName);
					constructConnectorHistory("delete", statementInternalName, buttonName, targetNodeName, connectorHistory);
				}
			}
			
			if(!addedButtons.isEmpty()) {
				fieldDiff.add(new FieldDiff("buttons_added",null, String.join(", ", addedButtons)));
			}
			if(!removedButtons.isEmpty()) {
				fieldDiff.add(new FieldDiff("buttons_removed", null, String.join(", ", removedButtons)));
			}
		}
		
		if(!fieldDiff.isEmpty()) {
			fieldDiff.add(0, new FieldDiff("name",null, statementInternalName));
			fieldDiff.add(0, new FieldDiff("node_type",null, getNodeTypeBasedOnStatementType("multiselectnode")));
			HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "zia_bot_workflow", 1L, null);
			HashMap<String, Object> historyObject = new HashMap<>();
			historyObject.put("paramMap", paramMap);
			historyObject.put("fieldDiff", fieldDiff);
			workflowModificationHistory.add(historyObject);
		}
		workflowModificationHistory.addAll(connectorHistory);
		workflowModificationHistory.addAll(otherMultiSelectNodeConnectorHistory);
		return currentOptionsCount;
	}

	/**
	 * Saves a changed, non-blank title of a further assistance or feedback node; a stored title
	 * that is a known title key is translated before the comparison. The audit entry uses
	 * "prompt_message" for input nodes and "title" for others.
	 */
	private static void updateNodeTitle(String nodeId, JSONObject statement, DataObject botDataObject, ArrayList<HashMap<String, Object>> workflowModificationHistory) throws Exception {
		String statementName = statement.getString("name");
		String statementType = statement.getString("key");
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		
		Criteria nodeSectionCriteria = new Criteria(Column.getColumn("ZiaBot_NodeSection", "NODE_ID"), (Object) nodeId, QueryConstants.EQUAL);
		Row sectionRow = botDataObject.getRow("ZiaBot_NodeSection", nodeSectionCriteria);
		String oldStatementName = sectionRow.getString("TITLE");
		oldStatementName = ZiaBotUtil.nodeSectionTitleSet.contains(oldStatementName) ? bnd.getString(oldStatementName) : oldStatementName;
		if(!statementName.trim().isEmpty() && !oldStatementName.equals(statementName)) {
			sectionRow.set("TITLE", statementName);
			botDataObject.updateRow(sectionRow);
			ArrayList<FieldDiff> fieldDiff = new ArrayList<FieldDiff>();
			fieldDiff.add(new FieldDiff("node_type",null, getNodeTypeBasedOnStatementType(statementType)));
			if(statementType.equalsIgnoreCase("userinput")) {
				fieldDiff.add(new FieldDiff("action",null, statement.getString("internal_name")));
				fieldDiff.add(new FieldDiff("prompt_message", oldStatementName, statementName));
			}
			else {
				fieldDiff.add(new FieldDiff("title",oldStatementName, statementName));
			}
			HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "zia_bot_workflow", 1L, null);
			HashMap<String, Object> historyObject = new HashMap<>();
			historyObject.put("paramMap", paramMap);
			historyObject.put("fieldDiff", fieldDiff);
			workflowModificationHistory.add(historyObject);
		}
	}

	/**
	 * Handles the synthetic start statement. When next_node differs from initial_start_node, a
	 * numeric target is flagged as start at once, and a temporary one is returned so saveWorkflow
	 * can flag it after the additions. In both cases is_start_node is removed from the old start.
	 * Returns null when nothing changed or the target is numeric.
	 */
	private static String updateStartNode(JSONObject statement, DataObject botDataObject) throws Exception {
		JSONObject start = statement.getJSONObject("start");
		String initialStartNode = start.getString("initial_start_node");
		String startNode = start.getString("next_node");
		String newStartNodeToBeUpdated = null;
		if(!initialStartNode.equals(startNode)) {
			if(StringUtils.isNumeric(startNode)) {
				addStartNodeProperty(initialStartNode, startNode, botDataObject);
			}
			else {
				newStartNodeToBeUpdated = startNode;
			}
			Criteria initialStartNodeCriteria = new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), (Object) initialStartNode, QueryConstants.EQUAL);
			Row initialStartNodeRow = botDataObject.getRow("ZiaBot_NodeDetails", initialStartNodeCriteria);
			if(initialStartNodeRow != null) {
				String optionalParams = initialStartNodeRow.getString("OPTIONAL_PARAMS");
				if(optionalParams != null && !optionalParams.trim().isEmpty()) {
					JSONObject optionalParamsObject = new JSONObject(optionalParams);
					optionalParamsObject.remove("is_start_node");
					initialStartNodeRow.set("OPTIONAL_PARAMS", optionalParamsObject.toString());
					botDataObject.updateRow(initialStartNodeRow);
				}
			}
		}
		return newStartNodeToBeUpdated;
	}
	/**
	 * Sets is_start_node on the new start while keeping its other OPTIONAL_PARAMS keys. It then
	 * re-points every validation row of the three nodes looked up here by internal name whose
	 * SUCCESS_NODE was the old start, so those nodes lead to the new start.
	 */
	private static void addStartNodeProperty(String initialStartNode, Object newStartNode, DataObject botDataObject) throws Exception {
		Criteria newStartNodeCriteria = new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), newStartNode, QueryConstants.EQUAL);
		Row newStartNodeRow = botDataObject.getRow("ZiaBot_NodeDetails", newStartNodeCriteria);
		JSONObject optionalParamsObject = new JSONObject();
		String optionalParams = newStartNodeRow.getString("OPTIONAL_PARAMS");
		if(optionalParams != null && !optionalParams.trim().isEmpty()) {
			optionalParamsObject = new JSONObject(optionalParams);
		}
		optionalParamsObject.put("is_start_node", true);
		newStartNodeRow.set("OPTIONAL_PARAMS", optionalParamsObject.toString());
		botDataObject.updateRow(newStartNodeRow);
		
		Criteria nodeValidationCriteria = new Criteria(Column.getColumn("ZiaBot_NodeValidation", "NODE_ID"), new String[] {
				ZiaBotUtil.getNodeIdByInternalName("further_assistance"), ZiaBotUtil.getNodeIdByInternalName("error_assistance"), ZiaBotUtil.getNodeIdByInternalName("unauthorized_action")}, QueryConstants.IN);
		nodeValidationCriteria = nodeValidationCriteria.and(new Criteria(Column.getColumn("ZiaBot_NodeValidation", "SUCCESS_NODE"), (Object) initialStartNode, QueryConstants.EQUAL));
		Iterator itr = botDataObject.getRows("ZiaBot_NodeValidation", nodeValidationCriteria);
		while(itr.hasNext()) {
			Row nodeValidationRow = (Row) itr.next();
			nodeValidationRow.set("SUCCESS_NODE", newStartNode);
			botDataObject.updateRow(nodeValidationRow);
		}
	}

	/**
	 * Deletes a custom action node and its chain; a default action is left as it is and false is
	 * returned. The mapping and action rows go first. Then the node and every node after it along
	 * outgoing connectors are deleted, up to but not including the first further-assistance-type
	 * node, e.g. action, input, output and further assistance button. Returns true after adding a
	 * delete audit entry.
	 */
	private static boolean deleteActionNode(String nodeId, DataObject botDataObject, Row nodeRow, ArrayList<HashMap<String, Object>> workflowModificationHistory) throws Exception {
		Criteria criteriaForNodeActionMapping = new Criteria(Column.getColumn("ZiaBot_NodeAction_Mapping", "NODE_ID"), (Object)nodeId, QueryConstants.EQUAL);
		Row nodeActionMappingRow = botDataObject.getRow("ZiaBot_NodeAction_Mapping", criteriaForNodeActionMapping);
		Long actionId = nodeActionMappingRow.getLong("ACTION_ID");
		Criteria actionCriteria = new Criteria(Column.getColumn("ZiaBot_ActionDetails", "ID"), (Object)actionId, QueryConstants.EQUAL);
		Row actionRow = botDataObject.getRow("ZiaBot_ActionDetails", actionCriteria);
		if(!actionRow.getBoolean("ISDEFAULT")) {
			botDataObject.deleteRow(nodeActionMappingRow);
			botDataObject.deleteRow(actionRow);
			
			String statementInternalName = nodeRow.getString("INTERNAL_NAME");
			ArrayList<Row> nodeRowsToBeDeleted = new ArrayList<Row>();
			nodeRowsToBeDeleted.add(nodeRow);
			Row connectorRow = botDataObject.getRow("ZiaBot_NodeConnectors", new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "SOURCE_NODE_ID"), (Object)nodeId, QueryConstants.EQUAL));
			Long nextNodeId = connectorRow.getLong("TARGET_NODE_ID");
			Criteria nextNodeCriteria = new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), (Object)nextNodeId, QueryConstants.EQUAL);
			Row nextNodeRow = botDataObject.getRow("ZiaBot_NodeDetails", nextNodeCriteria);
			Long nextNodeType = nextNodeRow.getLong("TYPE");
			while(!nextNodeType.equals(getNodeTypeBasedOnStatement("furtherAssistance"))) {
				nodeRowsToBeDeleted.add(nextNodeRow);
				connectorRow = botDataObject.getRow("ZiaBot_NodeConnectors", new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "SOURCE_NODE_ID"), (Object)nextNodeId, QueryConstants.EQUAL));
				nextNodeId = connectorRow.getLong("TARGET_NODE_ID");
				nextNodeCriteria = new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), (Object)nextNodeId, QueryConstants.EQUAL);
				nextNodeRow = botDataObject.getRow("ZiaBot_NodeDetails", nextNodeCriteria);
				nextNodeType = nextNodeRow.getLong("TYPE");
			}
			for(Row node_row : nodeRowsToBeDeleted) {
				botDataObject.deleteRow(node_row);
			}
			JSONArray fieldList = new JSONArray();
			fieldList.put(new JSONObject().put("node_type", getNodeTypeBasedOnStatementType("action")));
			fieldList.put(new JSONObject().put("name", statementInternalName));
			String currentValue = fieldList.toString();
			HashMap<String, Object> paramMap = new HashMap<>();
			paramMap.put("entityId", 1L);
			paramMap.put("module", "zia_bot_workflow");
			paramMap.put("operation", "delete");
			paramMap.put("currentValue", currentValue);
			HashMap<String, Object> historyObject = new HashMap<>();
			historyObject.put("paramMap", paramMap);
			historyObject.put("fieldDiff", new ArrayList<FieldDiff>());
			workflowModificationHistory.add(historyObject);
			return true;
		}
		return false;
	}

	/**
	 * Deletes the menu's node row through the data object and records a delete audit entry naming
	 * it; the caller adjusts the options menu count.
	 */
	private static void deleteMultiSelectNode(DataObject botDataObject, Row nodeRow, ArrayList<HashMap<String, Object>> workflowModificationHistory) throws Exception {
		botDataObject.deleteRow(nodeRow);
		String statementInternalName = nodeRow.getString("INTERNAL_NAME");
		JSONArray fieldList = new JSONArray();
		fieldList.put(new JSONObject().put("node_type", getNodeTypeBasedOnStatementType("multiselectnode")));
		fieldList.put(new JSONObject().put("name", statementInternalName));
		String currentValue = fieldList.toString();
		HashMap<String, Object> paramMap = new HashMap<>();
		paramMap.put("entityId", 1L);
		paramMap.put("module", "zia_bot_workflow");
		paramMap.put("operation", "delete");
		paramMap.put("currentValue", currentValue);
		HashMap<String, Object> historyObject = new HashMap<>();
		historyObject.put("paramMap", paramMap);
		historyObject.put("fieldDiff", new ArrayList<FieldDiff>());
		workflowModificationHistory.add(historyObject);
	}

	/**
	 * Removes the input nodes that follow nextNodeId, the last node kept. It follows outgoing
	 * connectors while the target is an input node, auditing and deleting each one. It then points
	 * the kept node's link at the first non-input node: the previous validation row's
	 * SUCCESS_NODE, or the action node's NEXT_NODE when no input was kept. The kept node's
	 * outgoing connector is pointed there as well.
	 */
	private static void deleteInputNode(DataObject botDataObject, Long nextNodeId, Row nodeRow, Row previousInputValidationRow, String statementInternalName, ArrayList<HashMap<String, Object>> workflowModificationHistory) throws Exception {
		Row outputConnectorRow = botDataObject.getRow("ZiaBot_NodeConnectors", new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "SOURCE_NODE_ID"), (Object)nextNodeId, QueryConstants.EQUAL));
		nextNodeId = outputConnectorRow.getLong("TARGET_NODE_ID");
		Row nextNodeRow = botDataObject.getRow("ZiaBot_NodeDetails", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), (Object)nextNodeId, QueryConstants.EQUAL));
		while(nextNodeRow.getLong("TYPE").equals(getNodeTypeBasedOnStatement("userInput"))) {
			JSONArray fieldList = new JSONArray();
			fieldList.put(new JSONObject().put("action", statementInternalName));
			fieldList.put(new JSONObject().put("node_type", "User Input"));
			fieldList.put(new JSONObject().put("name", nextNodeRow.getString("NAME")));
			
			String currentValue = fieldList.toString();
			HashMap<String, Object> paramMap = new HashMap<>();
			paramMap.put("entityId", 1L);
			paramMap.put("module", "zia_bot_workflow");
			paramMap.put("operation", "delete");
			paramMap.put("currentValue", currentValue);
			HashMap<String, Object> historyObject = new HashMap<>();
			historyObject.put("paramMap", paramMap);
			historyObject.put("fieldDiff", new ArrayList<FieldDiff>());
			workflowModificationHistory.add(historyObject);
			Row connectorRow = botDataObject.getRow("ZiaBot_NodeConnectors", new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "SOURCE_NODE_ID"), (Object)nextNodeId, QueryConstants.EQUAL));
			nextNodeId = connectorRow.getLong("TARGET_NODE_ID");
			botDataObject.deleteRow(nextNodeRow);
			nextNodeRow = botDataObject.getRow("ZiaBot_NodeDetails", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), (Object)nextNodeId, QueryConstants.EQUAL));
		}
		if(previousInputValidationRow == null) {
			nodeRow.set("NEXT_NODE", nextNodeId);
		}
		else {
			previousInputValidationRow.set("SUCCESS_NODE",nextNodeId);
			botDataObject.updateRow(previousInputValidationRow);
		}
		outputConnectorRow.set("TARGET_NODE_ID", nextNodeId);	
		botDataObject.updateRow(outputConnectorRow);
	}

	/**
	 * Builds one connector audit entry. For ("add", "main_menu", "Yes", "reset"), the fields are
	 * connector_add, source_node "main_menu :: Yes" and target_node "reset".
	 */
	private static void constructConnectorHistory(String operation, String sourceNodeName, String optionName, String targetNodeName, ArrayList<HashMap<String, Object>> connectorHistory) {
		JSONArray fieldList = new JSONArray();
		fieldList.put(new JSONObject().put("connector_"+operation,""));
		fieldList.put(new JSONObject().put("source_node",sourceNodeName+" :: "+optionName));
		fieldList.put(new JSONObject().put("target_node",targetNodeName));
		String currentValue = fieldList.toString();
		HashMap<String, Object> paramMap = new HashMap<>();
		paramMap.put("entityId", 1L);
		paramMap.put("module", "zia_bot_workflow");
		paramMap.put("operation", operation);
		paramMap.put("currentValue", currentValue);
		HashMap<String, Object> historyObject = new HashMap<>();
		historyObject.put("paramMap", paramMap);
		historyObject.put("fieldDiff", new ArrayList<FieldDiff>());
		connectorHistory.add(historyObject);
	}

	private static Row constructConnectorRow(Object sourceNodeId, Object targetNodeId) {
		return constructConnectorRow(sourceNodeId, targetNodeId, null);
	}

	/**
	 * SOURCE_OUTPUT_BUTTON_ID is set only for connectors that leave through a button; plain links
	 * leave it unset.
	 */
	private static Row constructConnectorRow(Object sourceNodeId, Object targetNodeId, Object sourceOutputButtonId) {
		Row connectorRow = new Row("ZiaBot_NodeConnectors");
		connectorRow.set("SOURCE_NODE_ID", sourceNodeId);
		connectorRow.set("TARGET_NODE_ID", targetNodeId);
		if(sourceOutputButtonId != null) {
			connectorRow.set("SOURCE_OUTPUT_BUTTON_ID", sourceOutputButtonId);
		}
		return connectorRow;
	}

	/**
	 * Builds the chain after an action node: one input node per function parameter after the
	 * first, then an output node, a further assistance button and the existing further assistance
	 * node. The links are NEXT_NODE or validation SUCCESS_NODE values plus connector rows. With
	 * parameters "(map context,string email)", the chain is action → input "email" → output →
	 * button → further assistance.
	 */
	private static void constructInputOutputNodeRows(JSONObject statement, Row actionNodeRow, JSONObject customFunction, DataObject botDataObject, ArrayList<Row> rowsToBeAdded, Long botId, ArrayList<HashMap<String, Object>> workflowModificationHistory) throws Exception {
		Row previousInputValidationRow = null;
		Object actionNodeId = actionNodeRow.get("ID");
		String customFunctionId = customFunction.getString("id");
		String customFunctionScript = customFunction.getString("function_content"); // the parameters are parsed from the function content
		JSONObject customFunctionParamDetails = new JSONObject(customFunction.getString("param_details"));
		// The function content must contain "(" before ")", since the substring bounds come from
		// the first of each.
		String customFunctionParameters = customFunctionScript.substring(customFunctionScript.indexOf("(")+1, customFunctionScript.indexOf(")")).trim();
		if(!customFunctionParameters.isEmpty()) {
			String[] customFunctionParams = customFunctionParameters.split(",");
			for(int i=1; i<customFunctionParams.length; i++) { // skips the first parameter
				String parameter = customFunctionParams[i];
				parameter = parameter.split(" ")[1];
				JSONObject inputParameter = customFunctionParamDetails.getJSONObject(parameter);
				String dataMessage = inputParameter.getString("dataMessage");
				String dataType = inputParameter.getString("dataType");
				previousInputValidationRow = addInputNode(statement, parameter, dataMessage, dataType, botId, previousInputValidationRow, actionNodeRow, rowsToBeAdded, workflowModificationHistory);
			}
		}
		Long furtherAssistanceNodeId = (Long) botDataObject.getValue("ZiaBot_NodeDetails", "ID", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "TYPE"), (Object) getNodeTypeBasedOnStatement("furtherAssistance"), QueryConstants.EQUAL));
		// The further assistance button is added straight to the data object here, while the other
		// chain rows wait in rowsToBeAdded.
		Object furtherAssistanceButtonNodeId = addFurtherAssistanceButton(statement, botDataObject, botId, furtherAssistanceNodeId);
		Object outputNodeId = addOutputNode(statement, customFunctionId, rowsToBeAdded, botId, furtherAssistanceButtonNodeId);
		// With no inputs, the action links straight to the output; otherwise the last input's
		// validation row does.
		if(previousInputValidationRow == null) {
			actionNodeRow.set("NEXT_NODE", outputNodeId);
			rowsToBeAdded.add(constructConnectorRow(actionNodeId, outputNodeId));
		}
		else {
			previousInputValidationRow.set("SUCCESS_NODE",outputNodeId);
			rowsToBeAdded.add(constructConnectorRow(previousInputValidationRow.get("NODE_ID"), outputNodeId));
		}
		rowsToBeAdded.add(constructConnectorRow(outputNodeId, furtherAssistanceButtonNodeId));
		rowsToBeAdded.add(constructConnectorRow(furtherAssistanceButtonNodeId, furtherAssistanceNodeId));
		// Rows are added last-created first, so the connector and output rows go in before the
		// input and action rows that precede them in the list.
		for(int i=rowsToBeAdded.size()-1; i>=0; i--) {
			botDataObject.addRow(rowsToBeAdded.get(i));
		}
	}

	/**
	 * Creates one input node for a parameter: a node row named after its prompt, an "input"
	 * section whose VARIABLE is the parameter, and a "nextnode" validation row. It is linked from
	 * the previous input's validation row, or from the action node when it is the first input. Its
	 * own validation row is returned, so the next input or the output can be chained after it.
	 */
	private static Row addInputNode(JSONObject statement, String parameter, String dataMessage, String dataType, Long botId, Row previousInputValidationRow, Row actionNodeRow, ArrayList<Row> rowsToBeAdded, ArrayList<HashMap<String, Object>> workflowModificationHistory) throws Exception {
		String statementInternalName = actionNodeRow.getString("INTERNAL_NAME");
		JSONObject statementPosition = new JSONObject().put("position",statement.getJSONObject("position"));
		Object actionNodeId = actionNodeRow.get("ID");
		Row inputNodeRow = new Row("ZiaBot_NodeDetails");
		inputNodeRow.set("BOT_ID", botId);
		inputNodeRow.set("NAME", dataMessage);
		// Input nodes share the action node's internal name, and their audit entry names that
		// action.
		inputNodeRow.set("INTERNAL_NAME", statementInternalName);
		inputNodeRow.set("TYPE", getNodeTypeBasedOnStatement("userInput"));
		inputNodeRow.set("OPTIONAL_PARAMS",statementPosition.toString());
		inputNodeRow.set("CAN_DELETE", false);
		rowsToBeAdded.add(inputNodeRow);
		Object inputNodeId = inputNodeRow.get("ID");
		
		Row sectionRow = new Row("ZiaBot_NodeSection");
		sectionRow.set("NODE_ID", inputNodeId);
		sectionRow.set("VARIABLE",parameter);
		sectionRow.set("TYPE", getNodeSectionType("input"));
		sectionRow.set("TITLE", dataMessage);
		rowsToBeAdded.add(sectionRow);
		
		Row validationRow = new Row("ZiaBot_NodeValidation");
		validationRow.set("NODE_ID", inputNodeId);
		validationRow.set("TYPE", getNodeValidationType("nextnode"));
		rowsToBeAdded.add(validationRow);
		
		if(previousInputValidationRow == null) {
			actionNodeRow.set("NEXT_NODE", inputNodeId);
			rowsToBeAdded.add(constructConnectorRow(actionNodeId, inputNodeId));
		}
		else {
			previousInputValidationRow.set("SUCCESS_NODE",inputNodeId);
			rowsToBeAdded.add(constructConnectorRow(previousInputValidationRow.get("NODE_ID"), inputNodeId));
		}
		JSONArray fieldList = new JSONArray();
		fieldList.put(new JSONObject().put("action", statementInternalName));
		fieldList.put(new JSONObject().put("node_type", "User Input"));
		fieldList.put(new JSONObject().put("parameter", parameter));
		fieldList.put(new JSONObject().put("prompt_message", dataMessage));
		fieldList.put(new JSONObject().put("data_type", dataType));
		
		String currentValue = fieldList.toString();
		HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("add", "zia_bot_workflow", 1L, currentValue);
		HashMap<String, Object> historyObject = new HashMap<>();
		historyObject.put("paramMap", paramMap);
		historyObject.put("fieldDiff", new ArrayList<FieldDiff>());
		workflowModificationHistory.add(historyObject);
		return validationRow;
	}

	/**
	 * Creates the output node of an action chain. Its NEXT_NODE is the last parameter, to which
	 * constructInputOutputNodeRows passes the further assistance button id. The "dynamic"
	 * section's variable is "customfunction_" plus the function id, e.g. "customfunction_42".
	 */
	private static Object addOutputNode(JSONObject statement, String customFunctionId, ArrayList<Row> rowsToBeAdded, Long botId, Object furtherAssistanceNodeId) throws Exception {
		String statementName = statement.getString("name");
		JSONObject statementPosition = new JSONObject().put("position",statement.getJSONObject("position"));
		
		Row outputNodeRow = new Row("ZiaBot_NodeDetails");
		outputNodeRow.set("BOT_ID", botId);
		outputNodeRow.set("NAME", statementName);
		// The internal name is the statement name plus "_output".
		outputNodeRow.set("INTERNAL_NAME", statementName+"_output");
		outputNodeRow.set("TYPE", getNodeTypeBasedOnStatement("output"));
		outputNodeRow.set("OPTIONAL_PARAMS",statementPosition.toString());
		outputNodeRow.set("NEXT_NODE",furtherAssistanceNodeId);
		outputNodeRow.set("CAN_DELETE", false);
		rowsToBeAdded.add(outputNodeRow);
		Object outputNodeId = outputNodeRow.get("ID");

		Row outputSectionRow = new Row("ZiaBot_NodeSection");
		outputSectionRow.set("NODE_ID", outputNodeId);
		outputSectionRow.set("VARIABLE","customfunction_"+customFunctionId);
		outputSectionRow.set("TYPE", getNodeSectionType("dynamic"));
		rowsToBeAdded.add(outputSectionRow);
		return outputNodeId;
	}

	/**
	 * Creates the further assistance button node that ends an action chain and points its
	 * NEXT_NODE at the further assistance node; the statement name serves as both name and
	 * internal name.
	 */
	private static Object addFurtherAssistanceButton(JSONObject statement, DataObject botDataObject, Long botId, Long furtherAssistanceNodeId) throws Exception {
		String statementName = statement.getString("name");
		JSONObject statementPosition = new JSONObject().put("position",statement.getJSONObject("position"));
		
		Row furtherAssistanceButtonRow = new Row("ZiaBot_NodeDetails");
		furtherAssistanceButtonRow.set("BOT_ID", botId);
		furtherAssistanceButtonRow.set("NAME", statementName);
		furtherAssistanceButtonRow.set("INTERNAL_NAME", statementName);
		furtherAssistanceButtonRow.set("TYPE", getNodeTypeBasedOnStatement("furtherAssistanceButton"));
		furtherAssistanceButtonRow.set("OPTIONAL_PARAMS",statementPosition.toString());
		furtherAssistanceButtonRow.set("CAN_DELETE",false);
		furtherAssistanceButtonRow.set("NEXT_NODE", furtherAssistanceNodeId);
		botDataObject.addRow(furtherAssistanceButtonRow);
		Object furtherAssistanceButtonNodeId = furtherAssistanceButtonRow.get("ID");
		return furtherAssistanceButtonNodeId;
	}
	
	/**
	 * Appends a row to the list under key, creating the list on first use; after the calls ("t1",
	 * r1) and ("t1", r2), the map holds t1 → [r1, r2].
	 */
	private static void populateValueInMap(HashMap<String, ArrayList<Row>> map, String key, Row row) {
		ArrayList<Row> rowList = new ArrayList<Row>();
		if(map.containsKey(key)) {
			rowList = map.get(key);
		}
		rowList.add(row);
		map.put(key, rowList);
	}

	/**
	 * Applies a button's new target from its "button_<id>" statement. A numeric next_node is
	 * written at once; a temporary one is parked for saveWorkflow. When the button had a stored
	 * target, every options menu that maps this button is re-targeted too, with history entries
	 * going straight into the main history list.
	 */
	private static void updateButton(String button, DataObject botDataObject, Row buttonRow, HashMap<String, ArrayList<Row>> validationSuccessNodeMap, HashMap<String, Row> buttonNextNodeMap, HashMap<String, ArrayList<Row>> connectorTargetNodeMap, HashMap<String, JSONObject> statementsMap, ArrayList<HashMap<String, Object>> workflowModificationHistory) throws Exception {

		JSONObject statement = statementsMap.get("button_"+button);
		JSONObject buttonObj = statement.getJSONObject("button");
		String buttonNextNode = buttonObj.getString("next_node");
		Long oldButtonNextNode = buttonRow.getLong("NEXT_NODE");
		String targetNodeName;
		if(StringUtils.isNumeric(buttonNextNode)) { 
			targetNodeName = (String)botDataObject.getValue("ZiaBot_NodeDetails", "INTERNAL_NAME", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), (Object)buttonNextNode, QueryConstants.EQUAL));
			buttonRow.set("NEXT_NODE", buttonNextNode);
		}
		else {
			targetNodeName = statementsMap.get(buttonNextNode).getString("internal_name");
			buttonNextNodeMap.put(buttonNextNode, buttonRow);
		}
		if(oldButtonNextNode != null) { //if the button has been connected previously in the db
			updateButtonFlowInMultiSelectNodes(buttonRow, botDataObject, buttonNextNode, String.valueOf(oldButtonNextNode), targetNodeName, validationSuccessNodeMap, connectorTargetNodeMap, workflowModificationHistory); // next_node and connector target for other multiselectnodes connected to the same button if it had already been saved
		}
	}

	private static void updateButtonFlowInMultiSelectNodes(Row buttonRow, DataObject botDataObject, String buttonNextNode, String oldButtonNextNode, String targetNodeName, HashMap<String, ArrayList<Row>> validationSuccessNodeMap, HashMap<String, ArrayList<Row>> connectorTargetNodeMap, ArrayList<HashMap<String, Object>> otherMultiSelectNodeConnectorHistory) throws Exception {
		updateButtonFlowInMultiSelectNodes(buttonRow, botDataObject, buttonNextNode, oldButtonNextNode, targetNodeName, validationSuccessNodeMap, connectorTargetNodeMap, otherMultiSelectNodeConnectorHistory, null);
	} 
	
	/**
	 * Re-targets one button in every options menu that maps it, except nodeToBeExcluded. For each
	 * such menu, it finds the connector leaving through the button and the validation row whose
	 * SUCCESS_NODE is the old target. It records the old connector as deleted and the new one as
	 * added, then points both rows at the new target or parks them under a temporary id. A null
	 * nodeToBeExcluded excludes no node.
	 */
	private static void updateButtonFlowInMultiSelectNodes(Row buttonRow, DataObject botDataObject, String buttonNextNode, String oldButtonNextNode, String targetNodeName, HashMap<String, ArrayList<Row>> validationSuccessNodeMap, HashMap<String, ArrayList<Row>> connectorTargetNodeMap, ArrayList<HashMap<String, Object>> otherMultiSelectNodeConnectorHistory, Long nodeToBeExcluded) throws Exception {
		Long buttonId = buttonRow.getLong("ID");
		String optionName = buttonRow.getString("NAME"); // we are not supporting name change of a button in the same save request
		Criteria buttonCriteria = new Criteria(Column.getColumn("ZiaBot_SectionButton_Mapping", "BUTTON_ID"),(Object)buttonId, QueryConstants.EQUAL);
		
		Iterator sectionButtonRows = botDataObject.getRows("ZiaBot_SectionButton_Mapping", buttonCriteria);
		while(sectionButtonRows.hasNext()) {
			Row sectionButtonRow = (Row)sectionButtonRows.next();
			Long sectionId = sectionButtonRow.getLong("SECTION_ID");
			Long nodeId = (Long)botDataObject.getValue("ZiaBot_NodeSection", "NODE_ID", new Criteria(Column.getColumn("ZiaBot_NodeSection", "ID"), (Object)sectionId, QueryConstants.EQUAL));
			if(!nodeId.equals(nodeToBeExcluded)) {
				Row nodeRow = botDataObject.getRow("ZiaBot_NodeDetails", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), (Object)nodeId, QueryConstants.EQUAL));
				String statementInternalName = nodeRow.getString("INTERNAL_NAME");
				Criteria connectorCriteria = new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "SOURCE_OUTPUT_BUTTON_ID"), (Object)buttonId, QueryConstants.EQUAL);
				connectorCriteria = connectorCriteria.and(new Criteria(Column.getColumn("ZiaBot_NodeConnectors", "SOURCE_NODE_ID"), (Object)nodeId,QueryConstants.EQUAL));
				Row connectorRow = botDataObject.getRow("ZiaBot_NodeConnectors",connectorCriteria);
				botDataObject.updateRow(connectorRow);
				Criteria nodeValidationCriteria = new Criteria(Column.getColumn("ZiaBot_NodeValidation", "NODE_ID"), (Object)nodeId, QueryConstants.EQUAL);
				// The validation row is found by its old SUCCESS_NODE, since validation rows carry
				// an option letter rather than a button id.
				nodeValidationCriteria = nodeValidationCriteria.and(new Criteria(Column.getColumn("ZiaBot_NodeValidation", "SUCCESS_NODE"), (Object)oldButtonNextNode, QueryConstants.EQUAL));
				Row nodeValidationRow = botDataObject.getRow("ZiaBot_NodeValidation", nodeValidationCriteria);
				Long oldOptionNextNode = connectorRow.getLong("TARGET_NODE_ID");
				String oldTargetNodeName = (String)botDataObject.getValue("ZiaBot_NodeDetails", "INTERNAL_NAME", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), (Object)oldOptionNextNode, QueryConstants.EQUAL));
				constructConnectorHistory("delete", statementInternalName, optionName, oldTargetNodeName, otherMultiSelectNodeConnectorHistory);
				constructConnectorHistory("add", statementInternalName, optionName, targetNodeName, otherMultiSelectNodeConnectorHistory);
				if(StringUtils.isNumeric(buttonNextNode)) {
					nodeValidationRow.set("SUCCESS_NODE", buttonNextNode);
					connectorRow.set("TARGET_NODE_ID", buttonNextNode);
				}
				else {
					populateValueInMap(validationSuccessNodeMap, buttonNextNode, nodeValidationRow);
					populateValueInMap(connectorTargetNodeMap, buttonNextNode, connectorRow);
				}
				botDataObject.updateRow(nodeValidationRow);
			}
		}
	}

	/**
	 * Writes every collected audit entry, in collection order, through the admin audit utility.
	 */
	private static void populateWorkflowHistory(ArrayList<HashMap<String, Object>> workflowModificationHistory) throws Exception {
		for(HashMap historyObj : workflowModificationHistory) {
			ArrayList<FieldDiff> fieldDiff = (ArrayList<FieldDiff>)historyObj.get("fieldDiff");
			HashMap<String, Object> paramMap = (HashMap<String, Object>)historyObj.get("paramMap");
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiff, null, paramMap);
		}
	}

	/**
	 * Localized node type label for audit entries, chosen case-insensitively; output and any other
	 * key give null.
	 */
	private static String getNodeTypeBasedOnStatementType(String statementType) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		if(statementType.equalsIgnoreCase("action")) {
			return bnd.getString("sdp.admin.workflow.stencil.action");
		}
		else if(statementType.equalsIgnoreCase("multiselectnode")) {
			return bnd.getString("zia.bot.workflow.options.menu");
		}
		else if(statementType.equalsIgnoreCase("userInput")) {
			return bnd.getString("sdp.admin.workflow.stencil.userinput");
		}
		else if(statementType.equalsIgnoreCase("furtherassistance") || statementType.equalsIgnoreCase("furtherassistancebutton")) {
			return bnd.getString("zia.bot.workflow.furtherassistance.label");
		}
		else if(statementType.equalsIgnoreCase("feedback")) {
			return bnd.getString("sdp.feedback.title");
		}
		return null;
	}

	/**
	 * Returns the node type id for an exact, case-sensitive STATEMENT_TYPE such as "action" or
	 * "multiSelectNode", loading the whole type table on the first call; an unknown name gives
	 * null.
	 */
	public static Long getNodeTypeBasedOnStatement(String statementType) throws Exception {
		if(nodeTypeMap == null) {
			nodeTypeMap = new HashMap<String, Long>();
			DataObject dobj = ResourcesUtil.getInstance().get("ZiaBot_NodeType",(Criteria)null);
			Iterator rows = dobj.getRows("ZiaBot_NodeType");
			while(rows.hasNext()) {
				Row nodeRow = (Row)rows.next();
				nodeTypeMap.put(nodeRow.getString("STATEMENT_TYPE"), nodeRow.getLong("ID"));
			}
		}
		return nodeTypeMap.get(statementType);
	}

	/**
	 * Same lazy lookup for section types, e.g. "single" for menu sections and "input" for input
	 * sections.
	 */
	public static Long getNodeSectionType(String section) throws Exception {
		if(nodeSectionTypeMap == null) {
			nodeSectionTypeMap = new HashMap<String, Long>();
			DataObject dobj = ResourcesUtil.getInstance().get("ZiaBot_SectionType",(Criteria)null);
			Iterator rows = dobj.getRows("ZiaBot_SectionType");
			while(rows.hasNext()) {
				Row sectionRow = (Row)rows.next();
				nodeSectionTypeMap.put(sectionRow.getString("SECTION_TYPE"), sectionRow.getLong("ID"));
			}
		}
		return nodeSectionTypeMap.get(section);
	}

	/**
	 * Same lazy lookup for validation types, e.g. "options" for menu slots and "nextnode" for
	 * input nodes.
	 */
	public static Long getNodeValidationType(String validation) throws Exception {
		if(nodeValidationTypeMap == null) {
			nodeValidationTypeMap = new HashMap<String, Long>();
			DataObject dobj = ResourcesUtil.getInstance().get("ZiaBot_ValidationType",(Criteria)null);
			Iterator rows = dobj.getRows("ZiaBot_ValidationType");
			while(rows.hasNext()) {
				Row validationRow = (Row)rows.next();
				nodeValidationTypeMap.put(validationRow.getString("VALIDATION_TYPE"), validationRow.getLong("ID"));
			}
		}
		return nodeValidationTypeMap.get(validation);
	}

	/**
	 * Looks a button up in a clone of the button data object, so the returned row belongs to that
	 * clone; returns null when no button has this id.
	 */
	private static Row getButtonRow(Object buttonID) throws Exception {
		DataObject buttonsDO = (DataObject)ZiaBotUtil.getButtonDO().clone();
		Criteria buttonCriteria = new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "ID"), buttonID, QueryConstants.EQUAL);
		return buttonsDO.getRow("ZiaBot_ButtonDetails", buttonCriteria);
	}
	
	/**
	 * Finds the button that leads to an action. An "id" looks the action up directly; without one,
	 * a default action gives null and a custom action is found by customFunctionId. isDefault is
	 * read before the try block, so a missing key throws to the caller, while later failures are
	 * logged and return null.
	 */
	public static JSONObject getButtonForAction(JSONObject inputData) {
		boolean isDefault = inputData.getBoolean("isDefault");
		try {
			if(inputData.has("id")) {
				return getButtonBasedOnAction(inputData.getLong("id"));
			}
			else {
				if(isDefault) { // for default action
					return null;
				}
				return getButtonBasedOnCustomFunction(inputData.getLong("customFunctionId"));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting the button for the selected action", e);
		}
		return null;
	}

	/**
	 * Selects, through two joins, the button whose NEXT_NODE is the node mapped to the action.
	 * Returns null when none matches and uses the first row when several do; the result carries
	 * id, name, next_node, isCollapsed true and isEnabled.
	 */
	private static JSONObject getButtonBasedOnAction(Long actionId) throws Exception { /* button(current flow) -> output -> further assistance */
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ZiaBot_ButtonDetails"));
		Join join1 = new Join("ZiaBot_ButtonDetails", "ZiaBot_NodeDetails", new String[] {"NEXT_NODE"}, new String[] {"ID"}, 1); 
		Join join2 = new Join("ZiaBot_NodeDetails", "ZiaBot_NodeAction_Mapping", new String[] {"ID"}, new String[] {"NODE_ID"}, 1);
		Criteria actionCriteria = new Criteria(Column.getColumn("ZiaBot_NodeAction_Mapping", "ACTION_ID"), (Object)actionId, QueryConstants.EQUAL);
		sq.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "ID"));
		sq.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "NAME"));
		sq.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "NEXT_NODE"));
		sq.addSelectColumn(Column.getColumn("ZiaBot_ButtonDetails", "IS_ENABLED"));
		sq.addJoin(join1);
		sq.addJoin(join2);
		sq.setCriteria(actionCriteria);
		DataObject buttonDO = ResourcesUtil.getInstance().get(sq);
		JSONObject button = new JSONObject();
		if(!buttonDO.isEmpty()) {
			Row buttonRow = buttonDO.getRow("ZiaBot_ButtonDetails");
			button.put("id", buttonRow.get("ID").toString())
				  .put("name", buttonRow.getString("NAME"))
				  .put("next_node", buttonRow.get("NEXT_NODE").toString())
				  .put("isCollapsed", true)
				  .put("isEnabled", buttonRow.getBoolean("IS_ENABLED"));
		}
		else {
			return null;
		}
		return button;
	}
	
	/**
	 * Maps a custom function to its action through the actions data object, and then to that
	 * action's button; returns null when no action uses the function.
	 */
	private static JSONObject getButtonBasedOnCustomFunction(Long customFunctionId) throws Exception {
		DataObject botActionsDO = ZiaBotUtil.getZiaBotActionsDO();
		Row actionRow = botActionsDO.getRow("ZiaBot_ActionDetails", new Criteria(Column.getColumn("ZiaBot_ActionDetails", "CUSTOMFUNCTION_ID"), (Object) customFunctionId, QueryConstants.EQUAL));
		if(actionRow != null) {
			return getButtonBasedOnAction(actionRow.getLong("ID"));
		}
		else {
			return null;
		}
	}
}
