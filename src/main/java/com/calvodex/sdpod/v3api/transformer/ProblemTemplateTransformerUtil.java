/*
 * Adapts a problem template's JSON to the features enabled on the instance. When the Assets module
 * is off, associated_asset is removed, and when sites are off, site is removed. Both removals work
 * on a clone, so the input is left as it was, and default values for the removed fields are
 * cleared only if the layout actually changed. When sites are on but the first layout has no site
 * field, site is appended to the section holding the technician field, changing the passed object
 * in place.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemTemplateTransformerUtil {

	protected static final Logger LOGGER = Logger.getLogger(ProblemTemplateTransformerUtil.class.getName());

	public static EntityBeanObject handleFieldsAdditionOrRemoval(EntityBeanObject obj) throws Exception {
		List<String> removeFields = new ArrayList<>();
		EntityBeanObject toRet = obj;

		if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
			removeFields.add("associated_asset");
		}

		if (!ServiceDeskUtil.getInstance().isSiteEnabled()) {
			removeFields.add("site");
		} else {
			// Only the first layout is inspected. getJSONArray and getJSONObject(0) throw if
			// layouts is missing or empty.
			JSONArray layouts = obj.getJSONArray("layouts");
			JSONObject layoutJSON = layouts.getJSONObject(0);
			Layout layout = Layout.parse(layoutJSON);
			if (layout.getField("site") == null) {
				JSONObject secWithTech = getSectionWithField(layoutJSON, "technician");
				// If no section contains a technician field, site is not added anywhere.
				if (secWithTech != null) {
					appendFieldToSection(secWithTech, "site");
				}
			}
		}

		if (!removeFields.isEmpty()) {
			EntityBeanObject objCopy = obj.clone();
			JSONArray layouts = TemplateUtil.getLayouts(objCopy);
			if (TemplateUtil.removeFieldsFromLayout(layouts, removeFields)) {
				TemplateUtil.removeDefaultValueForFields("problem", objCopy, removeFields);
			}
			toRet = objCopy;
		}
		return toRet;
	}

	private static JSONObject getSectionWithField(JSONObject layout, String fieldName) {
		JSONArray sections = layout.getJSONArray("sections");
		for (int section_idx = 0; section_idx < sections.length(); section_idx++) {
			JSONArray sectionFields = sections.getJSONObject(section_idx).getJSONArray("fields");
			for (int field_idx = 0; field_idx < sectionFields.length(); field_idx++) {
				// getString throws if any field entry lacks a name.
				if (sectionFields.getJSONObject(field_idx).getString("name").equals(fieldName)) {
					return sections.getJSONObject(section_idx);
				}
			}
		}
		return null;
	}

	private static void appendFieldToSection(JSONObject section, String fieldName) {
		JSONArray sectionFields = section.getJSONArray("fields");
		// column_count is stored as a string and parsed here. It must be a positive integer,
		// because it is used as a divisor below.
		Integer columnCount = Integer.parseInt(section.getString("column_count"));

		// The new field takes the grid cell after the existing fields, filling rows left to right.
		// With 2 columns and 3 fields, row = 3/2+1 = 2, col = 3%2+1 = 2, and col_size = 12/2 = 6.
		int row = sectionFields.length() / columnCount + 1;
		int col = (sectionFields.length() % columnCount) + 1;

		JSONObject position = new JSONObject();
		position.put("row", row);
		position.put("col", col);
		position.put("col_size", 12 / columnCount);
		position.put("row_size", 1);

		JSONObject fieldJSON = new JSONObject();
		fieldJSON.put("position", position);
		fieldJSON.put("name", fieldName);
		fieldJSON.put("mandatory", false);

		sectionFields.put(fieldJSON);
	}
}
