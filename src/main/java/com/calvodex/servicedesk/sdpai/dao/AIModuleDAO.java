/*
 * Looks up AI modules by id through the v3 entity bean reader, or by module name and action by
 * reading the matching AI_Module row and then loading the bean of its MODULEID. The name lookups
 * all go through one row read, and any failure there is logged and turned into null. Callers
 * therefore see a missing module, a read error and a disabled action alike, as null or false. A
 * single shared instance is made lazily under the class lock.
 */
package com.calvodex.servicedesk.sdpai.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.servicedesk.sdpai.utils.AIConstants;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the AI modules (AI_Module: a module such as "request" or "general" with an action such as
 * "categoryprediction"), by id or by module and action, and whether an action is enabled. The
 * beans are those of the v3 entity zia_module.
 */
public class AIModuleDAO {

	private static final Logger LOGGER = Logger.getLogger(AIModuleDAO.class.getName());

	private static AIModuleDAO instance = null;

	public static synchronized AIModuleDAO getInstance() {
		if (instance == null) {
			instance = new AIModuleDAO();
		}
		return instance;
	}

	/** The module of the id; null when there is none or it cannot be read. */
	public AIModule getModule(Long moduleId) {
		try {
			// A null id returns null without a read; a read failure is logged as a warning and
			// also gives null.
			return moduleId == null ? null : (AIModule) SDPAPIUtil.getEntityBeanObject(AIConstants.ENTITY_MODULE, moduleId);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "AI module " + moduleId + " not readable", e);
			return null;
		}
	}

	public AIModule getModule(long moduleId) {
		// Boxes the primitive id, so this overload always reaches the bean read and never takes
		// the null branch.
		return getModule(Long.valueOf(moduleId));
	}

	/** The module of the module name and action; null when there is none. */
	public AIModule getModule(String module, String action) {
		Row row = getModuleRow(module, action);
		// Two reads: first the row by name and action, then the bean by the row's MODULEID.
		return row == null ? null : getModule((Long) row.get("MODULEID"));
	}

	/** The module when its action's enabled state is the given one, else null. */
	public AIModule getActionEnabledModule(String module, String action, boolean enabled) {
		Row row = getModuleRow(module, action);
		// A missing or null ACTION_ENABLED counts as disabled, so asking with enabled false also
		// returns modules whose flag was never set.
		if (row == null || enabled != Boolean.TRUE.equals(row.get("ACTION_ENABLED"))) {
			return null;
		}
		return getModule((Long) row.get("MODULEID"));
	}

	public boolean isZiaActionEnabled(String module, String action) {
		Row row = getModuleRow(module, action);
		return row != null && Boolean.TRUE.equals(row.get("ACTION_ENABLED"));
	}

	private Row getModuleRow(String module, String action) {
		try {
			return readModuleRow(module, action);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "AI module " + module + "/" + action + " not readable", e);
			return null;
		}
	}

	private Row readModuleRow(String module, String action) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("AI_Module", "MODULENAME"), module, QueryConstants.EQUAL, false)
				.and(new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), action, QueryConstants.EQUAL, false));
		DataObject dobj = DataAccessUtil.getInstance().get("AI_Module", crit);
		// When several rows match, only the first is used; no AI_Module table in the result means
		// there was no match.
		return dobj.containsTable("AI_Module") ? dobj.getFirstRow("AI_Module") : null;
	}
}
