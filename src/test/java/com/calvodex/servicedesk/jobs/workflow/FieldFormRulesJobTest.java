package com.calvodex.servicedesk.jobs.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.start.TestServer;

/**
 * The field and form rules screen (/FieldFormRules.do) lists a template's rules by event;
 * saving a rule is refused while the helpdesk's licence is not valid; the rules are listed through
 * /api/v3/request_fafrs.
 */
class FieldFormRulesJobTest
{
	private static final String RULES = "/FieldFormRules.do";

	private static JSONObject rulesOnFormLoad(String user) throws Exception
	{
		return new JSONObject(TestServer.get(RULES + "?action=setTemplateRules&module=INCIDENT&templateId=1&ruleType=onform_load", user).body());
	}

	@Test
	void rulesScreenListsTheTemplateRulesByEvent() throws Exception
	{
		JSONObject list = new JSONObject(TestServer.get(RULES + "?action=NewRuleList&module=INCIDENT&templateId=1", "administrator").body());
		JSONObject byEvent = list.getJSONObject("TemplateEventRules");
		for (String event : new String[]{"onform_load", "onfield_change", "onform_submit"}) {
			assertTrue(byEvent.has(event), list.toString());
		}
		assertTrue(list.getJSONObject("FieldDetails").has("TITLE"), list.toString());

		JSONObject onLoad = rulesOnFormLoad("administrator");
		assertEquals("success", onLoad.getJSONObject("response_status").getString("status"));
		assertEquals(onLoad.getJSONObject("list_info").getInt("row_count"), onLoad.getJSONArray("fafr_list").length());
	}

	@Test
	void savingARuleIsRefusedWithoutAValidLicence() throws Exception
	{
		int before = rulesOnFormLoad("administrator").getJSONArray("fafr_list").length();
		JSONObject rule = new JSONObject().put("RULENAME", "Subject mandatory").put("RuleEvent", "onform_load").put("RULETYPE", 1)
				.put("CRITERIAS", new JSONArray())
				.put("ACTIONS", new JSONArray().put(new JSONObject().put("ACTIONTYPE", "mandate").put("FIELDS", new JSONArray().put(new JSONObject().put("FIELDID", "subject")))));
		String form = "action=saveRuleData&module=INCIDENT&templateId=1&script="
				+ "&ruleData=" + URLEncoder.encode(rule.toString(), StandardCharsets.UTF_8);
		JSONObject refused = new JSONObject(TestServer.post(RULES, "administrator", form).body());
		assertTrue(refused.has("error"), refused.toString());
		assertEquals(before, rulesOnFormLoad("administrator").getJSONArray("fafr_list").length());
	}

	@Test
	void requestersCannotReadTheRules() throws Exception
	{
		assertFalse(TestServer.get(RULES + "?action=setTemplateRules&module=INCIDENT&templateId=1&ruleType=onform_load", "guest").body().contains("fafr_list"));
	}

	/** Changing a rule's type is a change the screen posts: a plain link (GET) leaves the rule as it is; a post changes it, with or without templates. */
	@Test
	void aRuleTypeIsChangedByAPostAndNotByALink() throws Exception
	{
		long ruleId = saved("Impact on load", "INCIDENT", "1", 1);
		String change = "action=changeRuleType&module=INCIDENT&templateId=1&templateIds[]=1&ruleType=3&ruleIds[]=" + ruleId;
		TestServer.get(RULES + "?" + change, "administrator");
		assertEquals(1, listed("INCIDENT", "1", ruleId).getInt("RULETYPE"));
		TestServer.post(RULES, "administrator", change);
		assertEquals(3, listed("INCIDENT", "1", ruleId).getInt("RULETYPE"));
		// back to the template's own: no templates are sent, and none are needed
		TestServer.post(RULES, "administrator", "action=changeRuleType&module=INCIDENT&templateId=1&ruleType=1&ruleIds[]=" + ruleId);
		assertEquals(1, listed("INCIDENT", "1", ruleId).getInt("RULETYPE"));
	}

	/** The request rules screen changes and copies its own module's rules only: a page script's rule id sent with it is left alone. */
	@Test
	void theRulesOfAnotherModuleAreNeitherConvertedNorCopied() throws Exception
	{
		long pageScript = saved("Page script on load", "PAGESCRIPT", "-1", 2);
		TestServer.post(RULES, "administrator", "action=changeRuleType&module=INCIDENT&templateId=1&templateIds[]=1&ruleType=3&ruleIds[]=" + pageScript);
		assertEquals(2, listed("PAGESCRIPT", "-1", pageScript).getInt("RULETYPE"));
		TestServer.post(RULES, "administrator", "action=copyRules&module=INCIDENT&templateId=1&ruleEvent=onform_load&templateIds[]=1&ruleIds[]=" + pageScript);
		assertEquals(null, listed("INCIDENT", "1", pageScript));
	}

	/** Saves an onform_load rule of the module and type (1: the template's own) as the screen does; returns its id. */
	private static long saved(String name, String module, String templateId, int type) throws Exception
	{
		TestServer.url("/");
		JSONObject rule = new JSONObject().put("RULENAME", name).put("RuleEvent", "onform_load").put("RULETYPE", type).put("CRITERIAS", new JSONArray())
				.put("ACTIONS", new JSONArray().put(new JSONObject().put("ACTIONTYPE", "mandate").put("ID", "1").put("FIELDS", new JSONArray().put(new JSONObject().put("FIELDID", "IMPACT")))));
		return WOTemplateUtil.getInstance().saveRuleData(rule, templateId, module, "", null);
	}

	/** The rule as the rules screen lists the template's onform_load rules, or null where it is not among them. */
	private static JSONObject listed(String module, String templateId, long ruleId) throws Exception
	{
		JSONObject list = new JSONObject(TestServer.get(RULES + "?action=setTemplateRules&module=" + module + "&templateId=" + templateId + "&ruleType=onform_load", "administrator").body());
		JSONObject found = null;
		for (Object o : list.getJSONArray("fafr_list")) {
			found = ((JSONObject) o).getLong("RULEID") == ruleId ? (JSONObject) o : found;
		}
		return found;
	}

	/** A rule saved as the screen saves it behind the licence check is listed through v3 with its criteria and actions. */
	@Test
	void rulesOfATemplateAreListedThroughTheApi() throws Exception
	{
		JSONObject found = savedAndListed("Priority needs impact", new JSONArray().put("3"));
		assertEquals("onform_submit", found.getString("event"));
		assertTrue(found.getJSONArray("actions").getJSONObject(0).has("mandate"), found.toString());
		assertEquals(1, found.getJSONArray("criteria").length(), found.toString());
	}

	/** A criterion whose first value is empty ("Priority is none or 3") does not stop the template's rules from being listed. */
	@Test
	void aRuleWhoseCriterionStartsWithAnEmptyValueIsListed() throws Exception
	{
		JSONObject found = savedAndListed("No or high priority needs impact", new JSONArray().put("").put("3"));
		assertEquals(1, found.getJSONArray("criteria").length(), found.toString());
	}

	/** Saves the request template 1 rule "Priority is values: mandate impact" as the screen does and finds it in the v3 list of the template's rules. */
	private static JSONObject savedAndListed(String name, JSONArray values) throws Exception
	{
		TestServer.url("/");
		JSONObject rule = new JSONObject().put("RULENAME", name).put("RuleEvent", "onform_submit").put("RULETYPE", 1)
				.put("CRITERIAS", new JSONArray().put(new JSONObject().put("FIELDID", "PRIORITY").put("CONDITION", "is").put("OPERATOR", "AND").put("ID", "1").put("VALUES", values)))
				.put("ACTIONS", new JSONArray().put(new JSONObject().put("ACTIONTYPE", "mandate").put("ID", "1").put("FIELDS", new JSONArray().put(new JSONObject().put("FIELDID", "IMPACT")))));
		WOTemplateUtil.getInstance().saveRuleData(rule, "1", "INCIDENT", "", null);
		JSONObject input = new JSONObject().put("for", "request_template").put("list_info", new JSONObject().put("search_criteria", new JSONArray()
				.put(new JSONObject().put("field", "module").put("condition", "is").put("values", new JSONArray().put("INCIDENT")))
				.put(new JSONObject().put("field", "request_templates.id").put("condition", "is").put("values", new JSONArray().put("1")).put("logical_operator", "and"))));
		JSONObject list = new JSONObject(TestServer.get("/api/v3/request_fafrs?input_data=" + URLEncoder.encode(input.toString(), StandardCharsets.UTF_8), "administrator").body());
		JSONObject found = null;
		for (Object o : list.getJSONArray("request_fafrs")) {
			found = name.equals(((JSONObject) o).getString("name")) ? (JSONObject) o : found;
		}
		assertTrue(found != null, list.toString());
		return found;
	}
}
