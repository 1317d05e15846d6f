/*
 * Validates change SLA API input before the admin utilities act on it, throwing a
 * ServiceDeskException with a DATA_ERROR or ID_ERROR message at the first problem. validateSLAIds
 * looks the ids up through ChangeSLAUtil.getGivenListOfSLA and checks that each one came back.
 * validateSLAReorderInp checks the shape of each reorder entry and then reuses validateSLAIds with
 * deleted SLAs excluded. validateInputSLA checks only the types of top-level attributes.
 */
package com.calvodex.servicedesk.change.api;

import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Checks the input of the change admin API resources (change SLAs) before they reach the
 * admin utilities: the ids must name existing SLAs, an SLA must carry its name and agreed time,
 * a reorder must give each SLA's id and order.
 */
public class ChangeAPIValidator {

	/**
	 * Every id must be an existing change SLA; with excludeDeleted, a deleted SLA is refused too.
	 */
	public void validateSLAIds(ArrayList<Long> ids, boolean excludeDeleted) throws ServiceDeskException, Exception {
		// A null or empty list passes without a lookup.
		if (ids == null || ids.isEmpty()) {
			return;
		}
		Set<Long> found = new HashSet<>();
		for (HashMap<String, Object> sla : ChangeSLAUtil.getInstance().getGivenListOfSLA(ids)) {
			// A deleted SLA stays out of the found set, so its id then fails below just like an
			// unknown one.
			if (excludeDeleted && Boolean.TRUE.equals(sla.get("is_deleted"))) {
				continue;
			}
			Object id = sla.get("id");
			if (id != null) {
				// Ids are converted through their text, so an Integer or String id from the lookup
				// still matches the Long input.
				found.add(Long.valueOf(id.toString()));
			}
		}
		// Duplicate input ids are each checked against the same set. For example, ids [5, 7] with
		// only 5 returned throw "ID_ERROR. Invalid id : 7".
		for (Long id : ids) {
			if (!found.contains(id)) {
				throw new ServiceDeskException("ID_ERROR. Invalid id : " + id); //No I18N
			}
		}
	}

	/**
	 * On add the SLA needs a name, an agreed time (saying whether it is_predefined) and its
	 * escalations (a list, which may be empty); on update each given attribute must have the type
	 * that the SLA utility reads.
	 */
	public void validateInputSLA(HashMap<String, Object> sla, String operation) throws ServiceDeskException, Exception {
		if (sla == null) {
			throw new ServiceDeskException("DATA_ERROR. Bad input : INPUT_DATA"); //No I18N
		}
		boolean isAdd = "addSLA".equals(operation);
		Object name = sla.get("name");
		// On add the name is mandatory; on update it is checked only when the key is present, and
		// then null, a non-string or blank text such as "  " is rejected.
		if ((isAdd || sla.containsKey("name")) && (!(name instanceof String) || ((String) name).trim().isEmpty())) {
			throw new ServiceDeskException("DATA_ERROR. Bad input : name"); //No I18N
		}
		// agreed_time must be a map whose is_predefined is a real Boolean, so the string "true"
		// fails.
		if ((isAdd || sla.containsKey("agreed_time")) && !(sla.get("agreed_time") instanceof Map && ((Map) sla.get("agreed_time")).get("is_predefined") instanceof Boolean)) {
			throw new ServiceDeskException("DATA_ERROR. Bad input : agreed_time"); //No I18N
		}
		// condition is optional for both operations; only its type is checked.
		if (sla.get("condition") != null && !(sla.get("condition") instanceof Map)) {
			throw new ServiceDeskException("DATA_ERROR. Bad input : condition"); //No I18N
		}
		// It must be an ArrayList specifically, and an empty list passes.
		if ((isAdd || sla.containsKey("escalations")) && !(sla.get("escalations") instanceof ArrayList)) {
			throw new ServiceDeskException("DATA_ERROR. Bad input : escalations"); //No I18N
		}
	}

	/**
	 * Each entry names an existing SLA by "id" and its new "order_id", both numbers.
	 */
	public void validateSLAReorderInp(ArrayList slaOrder, Long siteId) throws ServiceDeskException, Exception {
		ArrayList<Long> ids = new ArrayList<>();
		// id and order_id must both be Long, so an Integer such as 3 fails.
		for (Object orderEntry : slaOrder) {
			if (!(orderEntry instanceof HashMap) || !(((HashMap) orderEntry).get("id") instanceof Long) || !(((HashMap) orderEntry).get("order_id") instanceof Long)) {
				throw new ServiceDeskException("DATA_ERROR. Bad input : changeSLA_order"); //No I18N
			}
			ids.add((Long) ((HashMap) orderEntry).get("id"));
		}
		// Runs only after every entry has been shape-checked, so a shape error is reported before
		// any unknown id.
		validateSLAIds(ids, true);
	}
}
