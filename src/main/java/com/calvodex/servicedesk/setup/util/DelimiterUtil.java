/*
 * getModuleBasedDelimiter reads the module's row from ModuleDelimiter and returns its DELIMITER,
 * falling back to the module name. The other methods build on it, and every call reads the table
 * again, with nothing cached.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;

/**
 * The prefixes (delimiters) of the module ids shown to users and used in mail subjects, kept in
 * the ModuleDelimiter table (MODULE, DELIMITER); "BaseDelimiter" is the mark around an id in a
 * subject. A module without a row uses its own name.
 */
public class DelimiterUtil {

	private static DelimiterUtil instance = null;

	public static synchronized DelimiterUtil getInstance() {
		if (instance == null) {
			instance = new DelimiterUtil();
		}
		return instance;
	}

	public String getModuleBasedDelimiter(String module) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("ModuleDelimiter", "MODULE"), module, QueryConstants.EQUAL, false);
		DataObject dobj = DataAccessUtil.getInstance().get("ModuleDelimiter", crit);
		if (dobj != null && dobj.containsTable("ModuleDelimiter")) {
			Row row = dobj.getFirstRow("ModuleDelimiter");
			Object delimiter = row.get("DELIMITER");
			// A null or empty DELIMITER counts as unset. Only the first matching row is used.
			if (delimiter != null && !delimiter.toString().isEmpty()) {
				return delimiter.toString();
			}
		}
		// Without a usable row, the module name itself is the prefix, so an unmapped module gives
		// ids such as "Problem-7".
		return module;
	}

	public String getModifiedModuleID(String module) throws Exception {
		// Same result as getModuleBasedDelimiter; no id is appended.
		return getModuleBasedDelimiter(module);
	}

	/** The id as users see it, e.g. "CH-5". */
	public String getModifiedModuleID(String module, Long id) throws Exception {
		return getModuleBasedDelimiter(module) + "-" + id;
	}

	/** [module, its delimiter]. */
	public ArrayList getModifiedEntity(String module) throws Exception {
		// A raw list with the module at index 0 and its prefix at index 1.
		ArrayList entity = new ArrayList();
		entity.add(module);
		entity.add(getModuleBasedDelimiter(module));
		return entity;
	}
}
