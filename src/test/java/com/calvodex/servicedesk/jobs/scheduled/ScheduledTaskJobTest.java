package com.calvodex.servicedesk.jobs.scheduled;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.start.TestServer;

/** Job 22: scheduled tasks run by the task engine. */
class ScheduledTaskJobTest
{
	private static Object value(String sql, Object... params) throws Exception
	{
		try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			for(int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			try(ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	private static void update(String sql, Object... params) throws Exception
	{
		try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			for(int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		}
	}

	@Test
	void theArchivedApprovalMigrationCopiesSentTimesDropsLevelsAndMarksItselfDone() throws Exception
	{
		TestServer.url("/");
		update("INSERT INTO ApprovalLevel (ID, LEVEL) VALUES (?, 1)", 880001L);
		update("INSERT INTO ApprovalDetails (APPROVALID, ORG_ROLEID, SENT_TIME) VALUES (?, ?, ?)", 880001L, 7L, 1234L);
		update("INSERT INTO Arc_ApprovalDetails (APPROVALID, APPROVAL_LEVEL_ID) VALUES (?, ?)", 880001L, 880001L);

		Scheduler.getInstance().executeSchedule("ArcApprovalMigration");
		String done = null;
		for(int i = 0; i < 100 && done == null; i++)
		{
			Thread.sleep(100);
			done = (String) value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'ArcApprovalMigration' AND PARAMETER = 'IS_COMPLETED'");
		}
		assertEquals("true", done);
		assertEquals(1234L, ((Number) value("SELECT SENT_TIME FROM Arc_ApprovalDetails WHERE APPROVALID = ?", 880001L)).longValue());
		assertEquals(7L, ((Number) value("SELECT ORG_ROLEID FROM Arc_ApprovalDetails WHERE APPROVALID = ?", 880001L)).longValue());
		assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM ApprovalLevel WHERE ID = ?", 880001L)).longValue());
	}

	@Test
	void theWorklogMigrationFillsPlainShortDescriptionsAndSuspendsItsSchedule() throws Exception
	{
		TestServer.url("/");
		update("INSERT INTO ChargesTable (CHARGEID, DESCRIPTION) VALUES (?, ?)", 880101L, "<p>Replaced the <b>toner</b></p>");
		Scheduler.getInstance().executeSchedule("WorklogShortDescUpdateTemplate");
		for(int i = 0; i < 100 && Scheduler.getInstance().isScheduleEnabled("WorklogShortDescUpdateTemplate"); i++)
		{
			Thread.sleep(100);
		}
		assertFalse(Scheduler.getInstance().isScheduleEnabled("WorklogShortDescUpdateTemplate"), "suspended once nothing is left");
		assertEquals("Replaced the toner", value("SELECT SHORT_DESCRIPTION FROM ChargesTable WHERE CHARGEID = ?", 880101L));
	}
}
