package com.calvodex.servicedesk.jobs.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/**
 * Job 5: the field and form rules screen (/FieldFormRules.do) lists a template's rules by event;
 * saving a rule is refused while the helpdesk's licence is not valid.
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
}
