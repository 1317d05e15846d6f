/*
 * Migrates organisation roles by reading an OrgRoles row together with its RoleDefinition row and
 * building a single role object. Role ids 1 and 2 get fixed names, and any other id takes its name
 * from the joined definition. getTransformedEntityData turns the associated entity into a nested
 * category object. getEntitySelectQuery adds a criterion on ORGROLEID before the parent builds the
 * batch query.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OrgRolesMigrationHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(OrgRolesMigrationHandler.class.getName());

    public OrgRolesMigrationHandler() {
        logger.log(Level.INFO, "OrgRolesMigrationHandler instantiated");
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {

        
		SelectQuery sql = new SelectQueryImpl(Table.getTable("OrgRoles"));
		// Joins on ORGROLEID equal to ROLEID, so a role's definition shares its id.
		sql.addJoin(new Join("OrgRoles", "RoleDefinition", new String[] { "ORGROLEID" }, new String[] { "ROLEID" },
				1));
		sql.addSelectColumn(Column.getColumn("OrgRoles", "*"));
		sql.addSelectColumn(Column.getColumn("RoleDefinition", "*"));

		sql.setCriteria(new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), entityDetails.getPrimaryKeyValue(), 0));

		DataObject dobj = DataAccessUtil.getInstance().get(sql);
		JSONObject org_role = new JSONObject();
        // Assumes the query matched a row; only the first OrgRoles row is used.
        Row orgRolesrow=dobj.getFirstRow("OrgRoles");
        Long orgroleid = orgRolesrow.getLong("ORGROLEID");
		
			org_role.put("associated_entity", orgRolesrow.get("ASSOCIATEDENTITY"));
	        org_role.put("description", orgRolesrow.get("DESCRIPTION"));
	        org_role.put("id", orgroleid);
	
	        // Ids 1 and 2 are named here without reading RoleDefinition at all.
	        if(orgroleid==1){
	        	org_role.put("name","DEPT HEAD");
	        }
	        else if(orgroleid ==2){
	        	org_role.put("name","REPORTING TO");
	        }
	        else{	
				Row roleDefrow=dobj.getFirstRow("RoleDefinition");
				org_role.put("name", roleDefrow.get("ROLENAME"));
	        }
				JSONObject entityJSON = new JSONObject();
				// Wraps the role under the handler's entity name, which is the key
				// getTransformedEntityData reads back.
				entityJSON.put(this.entityName, org_role);
				return getTransformedEntityData(entityJSON);
		}

		@Override
		public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {

			JSONObject org_role = entityData.getJSONObject(entityName);
			JSONObject orgrole_category = new JSONObject();
			// getString throws if associated_entity is absent. The value "ORG" becomes
			// {"orgrole_category":{"name":"ORGANIZATION"}}, and the flat associated_entity key is
			// then removed.
			String asssociatedEntity = org_role.getString("associated_entity");
			if (asssociatedEntity.equalsIgnoreCase("ORG")) {
				asssociatedEntity="ORGANIZATION";
			}
			orgrole_category.put("name", asssociatedEntity);
			org_role.put("orgrole_category", orgrole_category);
			org_role.remove("associated_entity");
			return entityData;
		}
    
    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> list = new ArrayList<String>();
        list.add("name");
        list.add("description");
        return list;
    }

    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception{
        // Compares ORGROLEID against ids 1 and 2 using comparison code 9, setting this criterion
        // on sql before the parent handler processes the query.
        sql.setCriteria(new Criteria(Column.getColumn(entityTableName, "ORGROLEID"),new Long[]{new Long(1),new Long(2)},9));
        return super.getEntitySelectQuery(sql);
    }
}
