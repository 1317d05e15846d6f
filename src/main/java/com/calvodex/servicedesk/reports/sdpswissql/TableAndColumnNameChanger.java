/*
 * Fills aliasMap once, in the constructor, with two regex passes over the statement's text: the
 * first finds each table named after FROM or JOIN, the second each comma-separated table of a FROM
 * list. A null statement gives an empty map.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the table aliases of a parsed SQL statement (its text): aliasMap maps each alias, upper
 * case, to its table name, upper case; a table without alias maps to itself.
 */
public class TableAndColumnNameChanger {

	/**
	 * The lookahead stops a keyword that follows a table from being read as its alias: FROM
	 * WorkOrder wo JOIN Account AS acc ON maps WO to WORKORDER and ACC to ACCOUNT, while FROM
	 * WorkOrder WHERE maps WORKORDER to itself.
	 */
	private static final Pattern TABLE_REF = Pattern.compile(
			"(?i)\\b(?:FROM|JOIN)\\s+\"?([A-Za-z_][A-Za-z0-9_]*)\"?(?:\\s+(?:AS\\s+)?\"?(?!(?:ON|WHERE|INNER|LEFT|RIGHT|FULL|CROSS|JOIN|GROUP|ORDER|UNION|HAVING)\\b)([A-Za-z_][A-Za-z0-9_]*)\"?)?");

	public TreeMap aliasMap = new TreeMap();

	public TableAndColumnNameChanger(Object statement) {
		String sql = statement == null ? "" : statement.toString();
		Matcher m = TABLE_REF.matcher(sql);
		while (m.find()) {
			String table = m.group(1).toUpperCase();
			String alias = m.group(2) == null ? table : m.group(2).toUpperCase();
			aliasMap.put(alias, table);
		}
		// comma-separated tables of a FROM list
		Matcher from = Pattern.compile("(?i)\\bFROM\\s+(.+?)(?:\\bWHERE\\b|\\bGROUP\\b|\\bORDER\\b|$)").matcher(sql);
		// This pass is needed because the first pattern stops at a comma: for FROM A a1, B b2
		// WHERE only A is found there, and this pass adds A1 to A and B2 to B, overwriting any
		// earlier entry with the same alias.
		while (from.find()) {
			for (String part : from.group(1).split(",")) {
				String[] tokens = part.trim().replace("\"", "").split("\\s+");
				// A part containing a JOIN is left to the first pass, and a part whose first token
				// is not a plain name, such as a subquery, is skipped.
				if (tokens.length >= 1 && tokens[0].matches("[A-Za-z_][A-Za-z0-9_]*") && !part.toUpperCase().contains(" JOIN ")) {
					String table = tokens[0].toUpperCase();
					String alias = tokens.length >= 3 && "AS".equalsIgnoreCase(tokens[1]) ? tokens[2] : tokens.length >= 2 ? tokens[1] : table;
					aliasMap.put(alias.toUpperCase(), table);
				}
			}
		}
	}
}
