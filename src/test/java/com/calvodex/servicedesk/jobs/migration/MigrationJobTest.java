package com.calvodex.servicedesk.jobs.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/** Job 21: on-premise to cloud migration settings (SetUpWizard.do). */
class MigrationJobTest
{
	private static final String WIZARD = "/SetUpWizard.do";

	@Test
	void reportsTheProgressOfAMigrationNotStarted() throws Exception
	{
		HttpResponse<String> response = TestServer.get(WIZARD + "?forwardTo=getProgressDetails", "administrator");
		assertEquals(200, response.statusCode());
		assertEquals(0, new JSONObject(response.body()).getInt("migrationStatus"));
	}

	@Test
	void preValidationOfTheSelectedEntitiesFindsNoFailures() throws Exception
	{
		HttpResponse<String> response = TestServer.get(WIZARD + "?forwardTo=getPreValidationInfo&entitySelection=1", "administrator");
		assertEquals(200, response.statusCode());
		assertFalse(new JSONObject(response.body()).getBoolean("hasPreValidationFailures"));
	}

	@Test
	void anUnknownDataCentreSavesNothingAndStartsNothing() throws Exception
	{
		HttpResponse<String> response = TestServer.get(WIZARD + "?forwardTo=saveCredentials&sdpODDataCenter=xx&sdpODPortalName=p1&entitySelection=1", "administrator");
		assertEquals(200, response.statusCode());
		assertEquals("", response.body().trim());
		assertEquals(0, new JSONObject(TestServer.get(WIZARD + "?forwardTo=getProgressDetails", "administrator").body()).getInt("migrationStatus"));
	}
}
