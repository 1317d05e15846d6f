/*
 * Creates a survey and a request, sends the survey for that request, marks the request as
 * answered, then deletes the survey response through the v3 API. It then reads the WorkOrder row
 * straight from the database to see that its survey status is back at zero. The order matters: the
 * survey is sent before it is stopped, and the status is set before the delete, so the reset can
 * be seen. A second test only checks the survey text served for the closure notice.
 */
package com.calvodex.servicedesk.jobs.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.servicedesk.survey.util.SurveyUtil;

/** A survey response sent for a request, deleted by an administrator, resets the request's survey status. */
class SurveyResponseJobTest
{
	@Test
	void deletingASurveyResponseResetsItsRequestsSurveyStatus() throws Exception
	{
		String survey = "{\"name\":\"Desk feedback\",\"group_id\":1,\"status_id\":1,\"pct_user\":100,\"loop_interval\":0,\"start_time\":\"\",\"end_time\":\"\",\"criteria\":[],"
				+ "\"description\":\"ticket survey\",\"questions\":[{\"question_text\":\"Were you helped?\",\"type\":\"Radio\",\"options\":[]}]}";
		// The survey form takes the survey JSON as a URL-encoded parameter and answers with the
		// new survey's id under surveyID; the request is added through the shared helper.
		long surveyId = new JSONObject(TestServer.post("/SurveyView.do", "administrator", "action=addSurvey&survey=" + URLEncoder.encode(survey, StandardCharsets.UTF_8)).body()).getLong("surveyID");
		String request = "{\"request\":{\"subject\":\"Survey me\",\"requester\":{\"name\":\"guest\"}}}";
		long wo = RegistrationsJobTest.post("/api/v3/requests", "administrator", request).getJSONObject("request").getLong("id");
		String sent = TestServer.post("/SurveyView.do", "administrator", "action=sendSurveyForRequest&ticketID=" + wo + "&requesterID=3").body();
		// The body is only checked to contain the word true.
		assertTrue(sent.contains("true"), sent);
		// the survey is not sent for other tests' requests
		SurveyUtil.getInstance().stopSurvey(surveyId);
		// the requester answered: the request's survey status is set
		WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("SURVEYSTATUS", 2, wo);

		JSONArray responses = new JSONObject(TestServer.get("/api/v3/survey_responses", "administrator").body()).getJSONArray("survey_responses");
		String id = null;
		// Scans every listed response for the one whose workorder id equals the new request. A
		// response without a workorder gets an empty object, so optString yields an empty string
		// instead of throwing. If several match, the last one wins.
		for (int i = 0; i < responses.length(); i++) {
			if (String.valueOf(wo).equals(responses.getJSONObject(i).optJSONObject("workorder", new JSONObject()).optString("id"))) {
				id = responses.getJSONObject(i).getString("id");
			}
		}
		// The same delete is tried first as technician, where 4002 is expected and the response
		// must remain, then as administrator, where it must succeed.
		assertEquals(4002, RegistrationsJobTest.statusCode(new JSONObject(TestServer.delete("/api/v3/survey_responses/" + id, "technician").body())));
		assertEquals(2000, RegistrationsJobTest.statusCode(new JSONObject(TestServer.delete("/api/v3/survey_responses/" + id, "administrator").body())));
		// Goes past the API and reads the SURVEYSTATUS column of the request's own WorkOrder row,
		// expecting the 2 written above to be back at 0.
		assertEquals(0, DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), wo, 0)).getFirstValue("WorkOrder", "SURVEYSTATUS"));
	}

	@Test
	void theSurveyLinkTextOfTheClosureNoticeIsShown() throws Exception
	{
		String text = TestServer.get("/servlet/SDAjaxServlet?action=getSurveyContent", "administrator").body();
		assertTrue(text.contains("survey"), text);
	}
}
