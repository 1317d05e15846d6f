/*
 * Brings the service desk up in a fixed order when the web application starts. The database schema
 * is ensured first, then the persistence bean is registered, then the job scheduler, notification
 * listener, telephony and bot start. Any failure except one in telephony aborts start-up. Shutdown
 * only stops the job scheduler.
 */
package com.calvodex.servicedesk.start;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.PersistenceImpl;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.servicedesk.notification.persistence.NotificationPersistenceListener;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;

/**
 * Starts the service desk when the web application comes up: opens the database (creating the
 * schema and seed rows on first use) and sets the program's parts going.
 */
public class StartupListener implements ServletContextListener
{
	private static Logger logger = Logger.getLogger(StartupListener.class.getName());

	public void contextInitialized(ServletContextEvent event)
	{
		try
		{
			createDatabase();
			BeanUtil.register("Persistence", PersistenceImpl.getInstance());
			JobScheduler.getInstance().start();
			NotificationPersistenceListener.start();
			startTelephony();
			ZiaBotUtil.loadZiaBotInStartup();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Service desk did not start", e);
			// Wrapping in an unchecked exception lets the servlet container see the failed start,
			// since contextInitialized cannot throw checked exceptions.
			throw new IllegalStateException(e);
		}
		logger.info("Service desk started");
	}

	public void contextDestroyed(ServletContextEvent event)
	{
		JobScheduler.getInstance().stop();
	}

	/** Connects the saved telephony integration, if any; the program runs on without it. */
	private void startTelephony()
	{
		try
		{
			TelephonyUtil.getInstance().registerService();
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Telephony service not registered", e);
		}
	}

	/** Runs db/schema.sql and db/seed.sql when the database holds no table yet. */
	private void createDatabase() throws Exception
	{
		try(Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement())
		{
			// Any table in the PUBLIC schema counts as an existing database, so the scripts run
			// only on a completely empty one and never seed twice.
			try(ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'"))
			{
				rs.next();
				if(rs.getInt(1) > 0)
				{
					return;
				}
			}
			logger.info("Empty database: creating the schema and seed rows");
			// The schema script runs before the seed script, whose rows need its tables.
			st.execute("RUNSCRIPT FROM 'classpath:db/schema.sql'");
			st.execute("RUNSCRIPT FROM 'classpath:db/seed.sql'");
		}
	}
}
