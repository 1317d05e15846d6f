package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPSchedulerUtil {

	private static Logger logger;
	private static SDPSchedulerUtil util = null;

	/**
	 * The logger is assigned only here, so this class must be reached through getInstance before
	 * attachSReqAndTaskInput logs anything.
	 */
	public static SDPSchedulerUtil getInstance() throws Exception {
		if (util == null) {
			util = new SDPSchedulerUtil();
			logger = Logger.getLogger(SDPSchedulerUtil.class.getName());
		}
		return util;
	}

	/**
	 * Attach the Task_Input instance ID, together with the parent ID as
	 * WORKORDERID, to the SReqTask_Input table.
	 * 
	 * @param parentID
	 *            ID stored as WORKORDERID
	 * @param resultDO
	 *            data object that may hold a Task_Input row
	 */
	public void attachSReqAndTaskInput(Long parentID, DataObject resultDO) throws Exception {
		logger.log(Level.INFO, "attachSReqAndTaskInput : starts");
		try {
			// Only the first Task_Input row's INSTANCE_ID is linked. Without that table, nothing
			// is written. Failures are logged and not rethrown.
			if (resultDO.containsTable("Task_Input")) {
				Row rst = new Row("SReqTask_Input");
				logger.log(Level.FINE,
						"attachSReqAndTaskInput : resultDO.getFirstValue(TASK_INPUT.TABLE, TASK_INPUT.INSTANCE_ID) - {0}",
						resultDO.getFirstValue("Task_Input", "INSTANCE_ID"));
				rst.set("INSTANCE_ID", resultDO.getFirstValue("Task_Input", "INSTANCE_ID"));
				rst.set("WORKORDERID", parentID);
				DataObject DO = ResourcesUtil.getInstance().constructDataObject();
				DO.addRow(rst);
				ResourcesUtil.getInstance().add(DO);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, " Exception while trying to populate table SReqTask_Input table in pmtask.", e);
		}
		logger.log(Level.INFO, "attachSReqAndTaskInput : ends");
	}

}
