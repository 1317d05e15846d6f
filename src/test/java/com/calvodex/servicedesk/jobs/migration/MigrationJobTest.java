package com.calvodex.servicedesk.jobs.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/** Job 21: on-premise to cloud migration settings and control (SetUpWizard.do). */
class MigrationJobTest
{
	private static final String WIZARD = "/SetUpWizard.do";

	private static int migrationStatus() throws Exception
	{
		return new JSONObject(TestServer.get(WIZARD + "?forwardTo=getProgressDetails", "administrator").body()).getInt("migrationStatus");
	}

	@Test
	void aMigrationNotRunningIsNotStoppedButCanBeCancelled() throws Exception
	{
		int before = migrationStatus();
		assertTrue(before == 0 || before == 6, "not running or cancelled: " + before);
		HttpResponse<String> stop = TestServer.get(WIZARD + "?forwardTo=stopMigration", "administrator");
		assertEquals(302, stop.statusCode());
		assertEquals(before, migrationStatus(), "a migration that does not run is not stopped");
		HttpResponse<String> cancel = TestServer.get(WIZARD + "?forwardTo=cancelMigration", "administrator");
		assertEquals(302, cancel.statusCode());
		assertTrue(cancel.headers().firstValue("Location").orElse("").contains("forwardTo=optood"));
		assertEquals(6, migrationStatus(), "cancelled");
	}

	@Test
	void preValidationOfTheSelectedEntitiesFindsNoFailures() throws Exception
	{
		HttpResponse<String> response = TestServer.get(WIZARD + "?forwardTo=getPreValidationInfo&entitySelection=1", "administrator");
		assertEquals(200, response.statusCode());
		assertFalse(new JSONObject(response.body()).getBoolean("hasPreValidationFailures"));
		assertTrue(new JSONObject(TestServer.get(WIZARD + "?forwardTo=preValidateMigration", "administrator").body()).getBoolean("host"));
	}

	@Test
	void anUnknownDataCentreSavesNothingAndStartsNothing() throws Exception
	{
		int before = migrationStatus();
		HttpResponse<String> response = TestServer.get(WIZARD + "?forwardTo=saveCredentials&sdpODDataCenter=xx&sdpODPortalName=p1&entitySelection=1", "administrator");
		assertEquals(200, response.statusCode());
		assertEquals("", response.body().trim());
		assertEquals(before, migrationStatus());
	}
}
