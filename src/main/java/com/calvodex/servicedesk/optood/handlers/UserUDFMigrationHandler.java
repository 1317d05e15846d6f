/*
 * Specialises the field migration for requester fields. It fixes the module to REQUESTER with the
 * tablename UserAdditionalFields*, and the inherited transformation writes that module into
 * udf_module. It narrows the entity query to fields mapped to the orguser and user entities. It
 * also reports every requester field whose alias name takes part in a duplicate before migration.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserUDFMigrationHandler extends UDFMigrationHandler {

	private static Logger logger = Logger.getLogger(UserUDFMigrationHandler.class.getName());

	public UserUDFMigrationHandler() {
		logger.log(Level.INFO, "UserUDFMigrationHandler instantiated");
	}

	@Override
	public List<Map<String, String>> getUdfModuleList() throws Exception {
		// One entry only; the inherited code reads element 0 for both the tablename and the
		// module.
		List<Map<String, String>> udfModuleMap = new ArrayList<>();
		Map<String, String> udfMap = new HashMap<>();
		udfMap.put("tablename", "UserAdditionalFields*");
		udfMap.put("module", "REQUESTER");
		udfModuleMap.add(udfMap);
		return udfModuleMap;
	}

	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        // Joins EntityDefinition to EntityFieldMapping on ENTITY_ID to learn which field ids
        // belong to the orguser and user entities.
        SelectQuery subSql = new SelectQueryImpl(Table.getTable("EntityDefinition"));
        subSql.addJoin(new Join("EntityDefinition" ,"EntityFieldMapping" ,new String[] {"ENTITY_ID"},new String[] {"ENTITY_ID"}, 1));
        subSql.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
        subSql.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
        subSql.addSelectColumn(Column.getColumn("EntityFieldMapping", "*"));
        Criteria cri = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "orguser", 0);
        cri = cri.or(new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "user", 0));
        subSql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(subSql);
        
        String tableName = (String) ((Map) getUdfModuleList().get(0)).get("tablename");
		Criteria criteria = new Criteria(Column.getColumn(entityTableName, "TABLENAME"), tableName, 2);
		ArrayList<Long> fieldIDArr = new ArrayList<Long>();
		// Collects every mapped FIELD_ID; when nothing is mapped the list stays empty.
		if (dObj.containsTable("EntityFieldMapping")) {
            Iterator itr = dObj.getRows("EntityFieldMapping");
            while (itr.hasNext()) {
              Row row = (Row)itr.next();
              fieldIDArr.add(row.getLong("FIELD_ID"));
            }
        }
        	// Adds to the TABLENAME filter a condition matching COLUMNALIASESID against the
        	// collected field ids, limiting migration to mapped fields.
        	criteria = criteria.and(new Criteria(Column.getColumn(entityTableName, "COLUMNALIASESID"), fieldIDArr.toArray(), 8));
			sql.setCriteria(criteria);
		return sql;
	}

	@Override
	public JSONArray getPreValidationResults() throws Exception {
		JSONArray toReturnArray = new JSONArray();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
		// The subquery groups requester alias names and keeps those whose COLUMNALIASESID count
		// passes the HAVING test against 1.
		SelectQuery subSql  = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		subSql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "UserAdditionalFields",
				0));
		subSql.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
		Column col = new Column("ColumnAliases", "COLUMNALIASESID").count();
		GroupByColumn gbc1 = new GroupByColumn(new Column("ColumnAliases", "ALIASNAME"), false);
		List<GroupByColumn> list = new ArrayList<GroupByColumn>();
		list.add(gbc1);
		GroupByClause gbcl = new GroupByClause(list, new Criteria(col, Integer.valueOf(1), 5));
		subSql.setGroupByClause(gbcl);
		DerivedColumn column = new DerivedColumn("ColumnAliases", subSql);
		// The outer query is limited to the same TABLENAME, so only requester fields are listed.
		sql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "UserAdditionalFields", 0)
				.and(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), column, 8, false)));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		// Each row whose alias name is in that set yields its own entry, so a flagged name held by
		// two fields produces two results.
		if (dObj != null && dObj.containsTable("ColumnAliases")) {
			Iterator itr = dObj.getRows("ColumnAliases");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				JSONObject jObj = new JSONObject();
				// entity_id carries the ColumnAliases id of the field, and entity_title carries
				// its alias name.
				jObj.put("entity_id", row.getLong("COLUMNALIASESID"));
				jObj.put("field_name", "Field Name");
				jObj.put("entity_title", row.get("ALIASNAME"));
				jObj.put("message", "Field Name has duplicate value which are not allowed in OD");
				toReturnArray.put(jObj);
			}
		}
		return toReturnArray;
	}
}
