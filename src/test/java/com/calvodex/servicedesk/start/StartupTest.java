package com.calvodex.servicedesk.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.calvodex.servicedesk.jobs.change.BehindTheLicence;

/** The program starts, creates its database and answers. */
class StartupTest
{
	@Test
	void startsCreatesTheDatabaseAndAnswers() throws Exception
	{
		HttpResponse<String> response = TestServer.get("/", null);
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("Service desk"));
		try(Connection con = RelationalAPI.getInstance().getConnection();
				ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'"))
		{
			rs.next();
			assertTrue(rs.getInt(1) > 0, "schema created at start");
		}
	}

	@Test
	void behindTheLicenceTheAccountFilterLetsARequesterOnNoAccountButHisOwnAndATechnicianOnTheAccountOfHisSite() throws Exception
	{
		try (BehindTheLicence guest = new BehindTheLicence("guest")) {
			assertFalse(MSPFactory.getAccountUtil().isUserAuthorizedForAccount("2"), "the guest belongs to no account");
		}
		try (BehindTheLicence technician = new BehindTheLicence("technician")) {
			assertTrue(MSPFactory.getAccountUtil().isUserAuthorizedForAccount("2"), "the seeded account holds the technician's site");
		}
	}
}
