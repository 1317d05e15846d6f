/*
 * Tests request business rules end to end. Rules are added, read, switched on and off, and deleted
 * over /api/v3/request_business_rules. Their effect is measured by raising a request at Normal
 * priority and reading the priority that the add returns. The rule helper builds a rule that runs
 * on the created event and sets priority to Low when the subject is like a given word, so a
 * matching subject comes back Low and any other stays Normal. One test writes a service-request
 * rule straight into the tables and runs the request's pre-write listener itself.
 */
package com.calvodex.servicedesk.jobs.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.listener.WorkOrderListener;
import com.calvodex.servicedesk.start.TestServer;

/**
 * Request business rules are kept through /api/v3/request_business_rules and run by the
 * workflow engine when a request is added.
 */
class BusinessRuleJobTest
{
	private static final String RULES = "/api/v3/request_business_rules";

	private static String form(String key, JSONObject value)
	{
		// Wraps value under key and URL-encodes it as input_data; for example, key request gives
		// {"request":{...}} in encoded form.
		return "input_data=" + URLEncoder.encode(new JSONObject().put(key, value).toString(), StandardCharsets.UTF_8);
	}

	private static JSONObject rule(String name, String word)
	{
		// criteria holds one condition, subject like word. events is only created, and actions is
		// one field_update setting priority to Low. Tests change a single part of this rule to
		// probe each validation.
		return new JSONObject().put("name", name).put("module_type", "incident_request")
				.put("criteria", new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "like").put("values", new JSONArray().put(word))))
				.put("events", new JSONArray().put("created"))
				.put("actions", new JSONArray().put(new JSONObject().put("name", "Set priority").put("type", "field_update")
						.put("field_update", new JSONArray().put(new JSONObject().put("name", "priority").put("value", "Low")))));
	}

	private static JSONObject addRule(JSONObject rule) throws Exception
	{
		// Fails the calling test at once, with the body as the message, unless the status is
		// success. It returns the stored rule, whose id callers use.
		HttpResponse<String> r = TestServer.post(RULES, "administrator", form("request_business_rule", rule));
		JSONObject body = new JSONObject(r.body());
		assertEquals("success", body.getJSONObject("response_status").getString("status"), r.body());
		return body.getJSONObject("request_business_rule");
	}

	/** The priority of a new request raised with that subject at Normal priority, after the business rules ran on it. */
	private static String priorityAfterRules(String subject) throws Exception
	{
		// Priority Normal is sent explicitly, so Low can only come from a rule run during the add.
		// The priority is read from the add's own reply, which already reflects the rules.
		JSONObject request = new JSONObject().put("subject", subject).put("requester", new JSONObject().put("id", 3)).put("priority", new JSONObject().put("name", "Normal"));
		JSONObject body = new JSONObject(TestServer.post("/api/v3/requests", "administrator", form("request", request)).body());
		return body.getJSONObject("request").getJSONObject("priority").getString("name");
	}

	@Test
	void ruleAddedThroughTheApiSetsTheFieldsOfMatchingNewRequests() throws Exception
	{
		JSONObject stored = addRule(rule("Toner low", "toner"));
		// Reads the rule back by id to check that the action type, event and criteria value were
		// stored as sent.
		JSONObject read = new JSONObject(TestServer.get(RULES + "/" + stored.getString("id"), "administrator").body()).getJSONObject("request_business_rule");
		assertEquals("field_update", read.getJSONArray("actions").getJSONObject(0).getString("type"));
		assertEquals("created", read.getJSONArray("events").getString(0));
		assertEquals("toner", read.getJSONArray("criteria").getJSONObject(0).getJSONArray("values").getString(0));

		// A subject containing toner gets Low, while one without it keeps Normal, so the rule
		// applies only to matching requests.
		assertEquals("Low", priorityAfterRules("The toner is empty"));
		assertEquals("Normal", priorityAfterRules("Mail is slow"));
	}

	@Test
	void disabledAndDeletedRulesNoLongerRun() throws Exception
	{
		String id = addRule(rule("Scanner low", "scanner")).getString("id");
		// The update sends only is_enabled. Disabling stops the rule and re-enabling brings it
		// back, and both are seen through the priority of fresh requests.
		TestServer.put(RULES + "/" + id, "administrator", form("request_business_rule", new JSONObject().put("is_enabled", false)));
		assertEquals("Normal", priorityAfterRules("The scanner jams"));

		TestServer.put(RULES + "/" + id, "administrator", form("request_business_rule", new JSONObject().put("is_enabled", true)));
		assertEquals("Low", priorityAfterRules("The scanner jams"));

		// After the delete, a request with the same subject stays Normal, and reading the rule
		// returns a body containing 4007.
		JSONObject deleted = new JSONObject(TestServer.delete(RULES + "/" + id, "administrator").body());
		assertEquals("success", deleted.getJSONObject("response_status").getString("status"), deleted.toString());
		assertEquals("Normal", priorityAfterRules("The scanner jams"));
		assertTrue(TestServer.get(RULES + "/" + id, "administrator").body().contains("4007"));
	}

	@Test
	void refusesTechniciansAndInvalidRules() throws Exception
	{
		// A technician's add comes back with 4002 in the body. Each invalid rule below is a valid
		// rule with one part broken, and the error names that part in its field entry.
		HttpResponse<String> byTechnician = TestServer.post(RULES, "technician", form("request_business_rule", rule("Tech rule", "keyboard")));
		assertTrue(byTechnician.body().contains("4002"), byTechnician.body());

		JSONObject badAction = rule("Bad action", "mouse");
		badAction.getJSONArray("actions").getJSONObject(0).put("type", "no_such_action");
		assertTrue(TestServer.post(RULES, "administrator", form("request_business_rule", badAction)).body().contains("\"field\":\"actions\""));

		JSONObject badEvent = rule("Bad event", "mouse").put("events", new JSONArray().put("no_such_event"));
		assertTrue(TestServer.post(RULES, "administrator", form("request_business_rule", badEvent)).body().contains("\"field\":\"events\""));

		JSONObject badValue = rule("Bad value", "mouse");
		badValue.getJSONArray("actions").getJSONObject(0).getJSONArray("field_update").getJSONObject(0).put("value", "Urgentissimo");
		// An unknown priority value is reported at the nested path field_update.value.
		assertTrue(TestServer.post(RULES, "administrator", form("request_business_rule", badValue)).body().contains("\"field\":\"field_update.value\""));

		JSONObject badModuleType = rule("Bad module type", "mouse").put("module_type", "xx");
		assertTrue(TestServer.post(RULES, "administrator", form("request_business_rule", badModuleType)).body().contains("\"field\":\"module_type\""));

		// an SLA is set only by rules on service requests
		JSONObject setSLA = rule("Incident SLA", "mouse").put("actions", new JSONArray().put(new JSONObject().put("type", "set_sla").put("set_sla", new JSONObject().put("sla", new JSONObject().put("id", 1)))));
		// The set_sla action is refused under the rule's incident_request module type and reported
		// against actions.
		assertTrue(TestServer.post(RULES, "administrator", form("request_business_rule", setSLA)).body().contains("\"field\":\"actions\""));

		HttpResponse<String> listWithoutGroup = TestServer.get(RULES, "administrator");
		// A list sent without search criteria is refused, and the error points at search_criteria.
		assertTrue(listWithoutGroup.body().contains("\"field\":\"search_criteria\""), listWithoutGroup.body());
	}

	@Test
	void listsTheRulesOfAGroup() throws Exception
	{
		addRule(rule("Monitor low", "monitor"));
		// Searches for rules whose group is null, with row_count 100. The rule just added, which
		// has no group, is expected among the results.
		String search = URLEncoder.encode(new JSONObject().put("list_info", new JSONObject().put("row_count", 100)
				.put("search_criteria", new JSONObject().put("field", "group").put("condition", "is").put("value", JSONObject.NULL))).toString(), StandardCharsets.UTF_8);
		JSONObject list = new JSONObject(TestServer.get(RULES + "?input_data=" + search, "administrator").body());
		boolean found = false;
		// found stays true once set; the loop checks every returned rule by name.
		for (Object o : list.getJSONArray("request_business_rules")) {
			found |= "Monitor low".equals(((JSONObject) o).getString("name"));
		}
		assertTrue(found, list.toString());
	}

	/**
	 * columnsAndValues alternates column names and values; for example, ("NAME", "Gold",
	 * "ISDELETED", false) sets two columns. The count must be even, or columnsAndValues[i + 1]
	 * runs past the end. Each row joins dobj, and later rows use values read from earlier ones,
	 * such as sla.get("SLAID").
	 */
	private static Row row(DataObject dobj, String table, Object... columnsAndValues) throws Exception
	{
		Row row = new Row(table);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		dobj.addRow(row);
		return row;
	}

	/**
	 * A set_sla rule of service requests gives a matching new service request its SLA, is read back
	 * with its SLA and is deleted with it. Service requests and their rules stand behind the service
	 * catalog licence (catalog templates are no request's allowed values without it): the rule and the
	 * service SLA are written here as their handlers write them, and a new service request goes to the
	 * request's pre-write listener where the business rules run.
	 */
	@Test
	void setSlaRuleGivesAMatchingServiceRequestItsSla() throws Exception
	{
		// The result of TestServer.url is discarded. The call comes before any direct DataAccess
		// use.
		TestServer.url("/");
		DataObject dobj = DataAccess.constructDataObject();
		// Sets up a service SLA named Gold with a due time of one day and zero hours and minutes,
		// plus its association row. The association's ID, not SLAID, is what the request is
		// expected to get as service_sla.
		Row sla = row(dobj, "SLADefinition", "SLANAME", "Gold", "ISDELETED", false, "ISSERVICESLA", true, "DUEBYDAYS", 1L, "DUEBYHOURS", 0L, "DUEBYMINUTES", 0L);
		Row serviceSla = row(dobj, "SC_TemplateSLAAssociation", "SLA", sla.get("SLAID"), "DELETED", false, "ISDEFAULT", false);
		// The rule is enabled, is not a sub-rule, has the service_request module type and the
		// business_rules rule type, and matches subjects like laptop. Its criteria are kept as a
		// JSON string.
		Row rule = row(dobj, "WFRule", "NAME", "Gold service", "MODULE_TYPE", "service_request", "RULE_TYPE", "business_rules", "MODULEID", 1L, "IS_ENABLED", true, "IS_SUBRULE", false,
				"CRITERIAJSON", new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "like").put("values", new JSONArray().put("laptop"))).toString());
		// The map rows tie the rule to its event and to the set_sla action at order 1.
		// RequestWFSLAUpdateAction then links that action to the Gold SLA.
		row(dobj, "WFRule_Event_Map", "RULEID", rule.get("RULEID"), "EVENTID", 1L);
		Row action = row(dobj, "WFAction", "NAME", "Gold SLA", "TYPE", "set_sla", "IS_ACTIVE", true, "MODULEID", 1L);
		row(dobj, "WFRule_Action_Map", "RULEID", rule.get("RULEID"), "ACTIONID", action.get("ACTIONID"), "ORDERID", 1L);
		row(dobj, "RequestWFSLAUpdateAction", "ACTIONID", action.get("ACTIONID"), "SLAID", sla.get("SLAID"));
		// Every row is written in a single DataAccess.add, and the rule's id is read from its row
		// afterwards.
		DataAccess.add(dobj);
		String id = rule.get("RULEID").toString();

		// a new service request as the request's validation hands it on, to the request's own pre-write listener
		WorkOrder request = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
		request.put("subject", "New laptop for Anna");
		// The bean is marked as a service request so the service_request rule can apply, and its
		// subject contains laptop so the criterion matches.
		request.setIsServiceRequest(true);
		APIRequest call = APIRequest.getInstance(new InputData(new JSONObject().put("request", new JSONObject(request.toMap())), Entity.getByName("request"), (Long) null), null, true, EntityOperation.ADD);
		APIContext.setAPIrequest(call);
		// The listener runs while the call is installed in APIContext. It changes request in
		// place, so service_sla is read from the same bean after the call.
		new WorkOrderListener().beforeDBEvent(new EntityEvent(EventType.ADD, Entity.getByName("request"), call, null, request, new HashMap<>()));
		APIContext.clear();
		assertEquals(serviceSla.get("ID").toString(), request.getJSONObject("service_sla").getString("id"), request.toString());

		JSONObject read = new JSONObject(TestServer.get(RULES + "/" + id, "administrator").body()).getJSONObject("request_business_rule");
		// Reading the rule back shows the SLA's SLAID under set_sla.sla.id, while the request
		// received the association's ID, so the two checks use different keys.
		assertEquals(sla.get("SLAID").toString(), read.getJSONArray("actions").getJSONObject(0).getJSONObject("set_sla").getJSONObject("sla").getString("id"), read.toString());
		// A normal request whose subject lacks laptop stays Normal. The closing delete must report
		// success.
		assertEquals("Normal", priorityAfterRules("The trackball is sticky"));
		JSONObject deleted = new JSONObject(TestServer.delete(RULES + "/" + id, "administrator").body());
		assertEquals("success", deleted.getJSONObject("response_status").getString("status"), deleted.toString());
	}
}
