/*
 * Checks whether a unique value, such as a login name or e-mail address, is already used, by
 * querying the table and column mapped to the attribute name. Each attribute is known under both
 * its camel-case and its snake-case name, so form and API callers share one mapping.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Input checks of the v2 API and the forms: whether a value that must be unique (a login name,
 * an e-mail address) is already taken.
 */
public class SDInputValidations {

	private static SDInputValidations instance = null;

	/** attribute name -> {table, column, id column} */
	private static final Map<String, String[]> UNIQUE_ATTRIBUTES = new HashMap<>();

	static {
		UNIQUE_ATTRIBUTES.put("loginName", new String[]{"AaaLogin", "NAME", "USER_ID"});
		UNIQUE_ATTRIBUTES.put("login_name", new String[]{"AaaLogin", "NAME", "USER_ID"});
		UNIQUE_ATTRIBUTES.put("emailId", new String[]{"AaaContactInfo", "EMAILID", "CONTACTINFO_ID"});
		UNIQUE_ATTRIBUTES.put("email_id", new String[]{"AaaContactInfo", "EMAILID", "CONTACTINFO_ID"});
	}

	public static synchronized SDInputValidations getInstance() {
		if (instance == null) {
			instance = new SDInputValidations();
		}
		return instance;
	}

	/**
	 * Whether another record than excludeId holds the value (compared without case). An unknown
	 * attribute or an empty value is never taken.
	 */
	public boolean checkUniqueValueExists(String attrName, String attrValue, Long excludeId) throws Exception {
		String[] target = attrName == null ? null : UNIQUE_ATTRIBUTES.get(attrName);
		if (target == null || attrValue == null || attrValue.trim().isEmpty()) {
			return false;
		}
		// The value is trimmed first, so " admin " is checked as "admin".
		Criteria crit = new Criteria(Column.getColumn(target[0], target[1]), attrValue.trim(), QueryConstants.EQUAL, false);
		if (excludeId != null) {
			// Leaving out the record with this id lets an edit keep its own unchanged value
			// without counting as a clash.
			crit = crit.and(new Criteria(Column.getColumn(target[0], target[2]), excludeId, QueryConstants.NOT_EQUAL));
		}
		DataObject dobj = DataAccessUtil.getInstance().get(target[0], crit);
		// Any matching row, whatever the count, means the value is taken.
		return dobj != null && !dobj.isEmpty();
	}
}
