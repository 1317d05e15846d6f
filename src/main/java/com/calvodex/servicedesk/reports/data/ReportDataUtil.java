/*
 * Removes report column definitions when additional fields of a module are deleted; the one shared
 * instance comes from the synchronized getInstance.
 */
package com.calvodex.servicedesk.reports.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Report data maintenance: the report columns of a deleted additional field go with it.
 */
public class ReportDataUtil {

	private static final Logger LOGGER = Logger.getLogger(ReportDataUtil.class.getName());

	private static ReportDataUtil instance = null;

	public static synchronized ReportDataUtil getInstance() {
		if (instance == null) {
			instance = new ReportDataUtil();
		}
		return instance;
	}

	public void handleUDFDelete(Long moduleId, ArrayList<String> udfColumns) throws Exception {
		// A null module, or a null or empty column list, returns without touching the database, so
		// the IN criteria below never gets an empty list.
		if (moduleId == null || udfColumns == null || udfColumns.isEmpty()) {
			return;
		}
		// Matches rows of the given module whose COLUMN_NAME is one of the names, e.g. module 4
		// with two names matches only those two columns of module 4 and no other module's.
		Criteria crit = new Criteria(Column.getColumn("ReportColumnDetails", "MODULE_ID"), moduleId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), udfColumns.toArray(), QueryConstants.IN, false));
		DataAccessUtil.getInstance().delete(crit);
		LOGGER.log(Level.INFO, "Report columns {0} of module {1} removed", new Object[]{udfColumns, moduleId});
	}
}
