/*
 * importDataFromCSV finds the configured columns in the header line and folds the data rows into a
 * nested tree of categories, subcategories and items, merged without regard to case. It hands that
 * tree to CSIUtil.addCSI, and the csi_model of the result becomes the returned table. The three
 * lookup methods read the non-deleted definition rows through rows() and key ids by lower-case
 * trimmed names joined with SEP, so an item's key embeds its subcategory's key, which in turn
 * embeds the category name.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.setup.form.ConfirmCSIImportForm;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imports categories, subcategories and items from a CSV file whose first line names the
 * columns (the import form says which column holds which), and the existing ones by their
 * lower-case names: "category", "sub&lt;&lt;&gt;&gt;category", "item&lt;&lt;&gt;&gt;sub&lt;&lt;&gt;&gt;category".
 */
public class CSVCategoryUtil {

	private static final String SEP = "<<>>";

	private static CSVCategoryUtil instance = null;

	public static synchronized CSVCategoryUtil getInstance() {
		if (instance == null) {
			instance = new CSVCategoryUtil();
		}
		return instance;
	}

	/**
	 * Reads the CSV and adds the categories, subcategories and items it names that do not exist
	 * yet; the result holds the counts of the CSI import ("total_entries", "categories",
	 * "sub_categories", "items", "successful_entries").
	 */
	public Hashtable importDataFromCSV(InputStream in, ConfirmCSIImportForm form) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		// The first line is the header. An empty stream returns only total_entries set to 0.
		String headerLine = reader.readLine();
		Hashtable result = new Hashtable();
		if (headerLine == null) {
			result.put("total_entries", 0);
			return result;
		}
		// A UTF-8 byte order mark would otherwise stick to the first column name and stop it from
		// matching.
		List<String> header = parseLine(headerLine.replace("\uFEFF", ""));
		int catIdx = indexOf(header, form.getCategoryName());
		int subIdx = indexOf(header, form.getSubCategoryName());
		int itemIdx = indexOf(header, form.getItemName());
		// Only the category column is required. A missing subcategory or item column gives index
		// -1, which value() turns into an empty string.
		if (catIdx < 0) {
			throw new IllegalArgumentException("Category column not found: " + form.getCategoryName());
		}
		Map<String, JSONObject> categories = new LinkedHashMap<>();
		String line;
		while ((line = reader.readLine()) != null) {
			// Blank lines are skipped, and so are rows without a category at the check below.
			if (line.trim().isEmpty()) {
				continue;
			}
			List<String> values = parseLine(line);
			String cat = value(values, catIdx);
			if (cat.isEmpty()) {
				continue;
			}
			// Categories merge without regard to case: rows "Network" and "network" share one
			// entry named with the first spelling seen.
			JSONObject category = categories.computeIfAbsent(cat.toLowerCase(), k -> new JSONObject().put("name", cat).put("sub_categories", new JSONArray()));
			String sub = value(values, subIdx);
			// A row with only a category still creates that category.
			if (sub.isEmpty()) {
				continue;
			}
			// Subcategories and items are matched by name without regard to case, through a linear
			// search within their parent, so duplicates in the CSV collapse into one entry.
			JSONObject subCategory = find(category.getJSONArray("sub_categories"), sub);
			if (subCategory == null) {
				subCategory = new JSONObject().put("name", sub).put("items", new JSONArray());
				category.getJSONArray("sub_categories").put(subCategory);
			}
			String item = value(values, itemIdx);
			if (!item.isEmpty() && find(subCategory.getJSONArray("items"), item) == null) {
				subCategory.getJSONArray("items").put(new JSONObject().put("name", item));
			}
		}
		// The LinkedHashMap keeps the categories in order of first appearance.
		JSONObject input = new JSONObject().put("categories", new JSONArray(categories.values()));
		// addCSI decides what already exists, and its csi_model object supplies the counts.
		JSONObject model = CSIUtil.getInstance().addCSI(input).getJSONObject("csi_model");
		for (String key : model.keySet()) {
			result.put(key, model.get(key));
		}
		return result;
	}

	public LinkedHashMap getCategoryMapByName() throws Exception {
		LinkedHashMap map = new LinkedHashMap();
		Iterator it = rows("CategoryDefinition");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			// Names are lower-cased and trimmed so that lookups ignore case and surrounding
			// spaces. A later duplicate name overwrites the earlier id.
			map.put(String.valueOf(row.get("CATEGORYNAME")).toLowerCase().trim(), row.get("CATEGORYID"));
		}
		return map;
	}

	public Hashtable getAllSubCategoryDefinition() throws Exception {
		// Category names are read first so that each subcategory can be keyed by its parent's
		// name.
		Map<Object, String> catNames = new HashMap<>();
		Iterator cats = rows("CategoryDefinition");
		while (cats.hasNext()) {
			Row row = (Row) cats.next();
			catNames.put(row.get("CATEGORYID"), String.valueOf(row.get("CATEGORYNAME")).toLowerCase().trim());
		}
		Hashtable table = new Hashtable();
		Iterator it = rows("SubCategoryDefinition");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			// A subcategory whose category is deleted or absent is left out.
			String cat = catNames.get(row.get("CATEGORYID"));
			if (cat != null) {
				// For example, subcategory "VPN" under "Network" gets the key "vpn<<>>network".
				table.put(String.valueOf(row.get("NAME")).toLowerCase().trim() + SEP + cat, row.get("SUBCATEGORYID"));
			}
		}
		return table;
	}

	public Hashtable getAllItemDefinition() throws Exception {
		// The subcategory table is inverted to map each id to its key, so every item can find its
		// parent's full key: item "Client" under that subcategory gets "client<<>>vpn<<>>network".
		Map<Object, String> subKeys = new HashMap<>();
		Hashtable subs = getAllSubCategoryDefinition();
		for (Object e : subs.entrySet()) {
			Map.Entry entry = (Map.Entry) e;
			subKeys.put(entry.getValue(), (String) entry.getKey());
		}
		Hashtable table = new Hashtable();
		Iterator it = rows("ItemDefinition");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			String subKey = subKeys.get(row.get("SUBCATEGORYID"));
			if (subKey != null) {
				table.put(String.valueOf(row.get("NAME")).toLowerCase().trim() + SEP + subKey, row.get("ITEMID"));
			}
		}
		return table;
	}

	private Iterator rows(String table) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get(table, (Criteria) null);
		List<Row> rows = new ArrayList<>();
		Iterator it = dobj.getRows(table);
		while (it.hasNext()) {
			Row row = (Row) it.next();
			// Only rows whose ISDELETED is Boolean TRUE are dropped; null or any other value
			// counts as live.
			if (!Boolean.TRUE.equals(row.get("ISDELETED"))) {
				rows.add(row);
			}
		}
		return rows.iterator();
	}

	/**
	 * Returns the first element whose "name" matches without regard to case, or null.
	 */
	private JSONObject find(JSONArray array, String name) {
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).getString("name").equalsIgnoreCase(name)) {
				return array.getJSONObject(i);
			}
		}
		return null;
	}

	private int indexOf(List<String> header, String name) {
		// A null name never matches and gives -1. Both sides are trimmed and compared without
		// regard to case.
		for (int i = 0; name != null && i < header.size(); i++) {
			if (header.get(i).trim().equalsIgnoreCase(name.trim())) {
				return i;
			}
		}
		return -1;
	}

	private String value(List<String> values, int index) {
		// A short row or an absent column gives an empty string rather than an exception.
		return index < 0 || index >= values.size() ? "" : values.get(index).trim();
	}

	/** Splits one CSV line; quoted values may hold commas and doubled quotes. */
	private List<String> parseLine(String line) {
		List<String> values = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				// Inside quotes, a doubled quote yields one quote and skips the second.
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					current.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					current.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				// Commas split values only outside quotes: a,"b,c",d gives a, then b,c, then d.
				values.add(current.toString());
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		// The last value is added after the loop, so a trailing comma yields a final empty value.
		values.add(current.toString());
		return values;
	}
}
