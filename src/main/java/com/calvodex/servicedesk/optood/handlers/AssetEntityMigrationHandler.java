/*
 * Prepares asset records for migration. getEntitySelectQuery joins through the component tables to
 * filter by internal component type. getTransformedEntityData edits each fetched asset in place:
 * it fixes the serial number and purchase order, trims network adapters, drops inconsistent dates
 * and renames UDF keys through udfFieldsMap. getSubEntityIdList collects child-row ids by parsing
 * "table:column" key definitions, and asset_udf_field is declared as a dependent.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetEntityMigrationHandler extends DefaultEntityMigrationHandler{    

	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// The asset object sits under the entityName key, and get throws if it is absent. It is
		// modified in place, and the enclosing entityData is what the method returns.
		JSONObject entityJSON = (JSONObject) entityData.get(this.entityName);
		entityJSON.put("serial_number",entityJSON.get("org_serial_number"));
		// A purchase_order object is replaced by its id as a string; for example, {"id": 42, ...}
		// becomes "42".
		if(entityJSON.get("purchase_order")!=JSONObject.NULL){
	            Long purchaseOrderId=entityJSON.getJSONObject("purchase_order").getLong("id");
	            entityJSON.remove("purchase_order");
	            entityJSON.put("purchase_order", purchaseOrderId.toString());

		}
		String[] fields= {"network_adapters"};

		 for(String field :fields){
	            if(entityJSON.has(field) && entityJSON.get(field)!=JSONObject.NULL){
	        		JSONArray field_data=entityJSON.getJSONArray(field);
	                // Arrays over 100 entries are cut with subList(0, 99), which keeps 99 entries
	                // (indices 0–98). For example, 150 adapters become 99.
	                if(field_data.length() > 100){
	                	List<Object> list=field_data.toList();
	                	list=list.subList(0, 99);
	                    entityJSON.put(field,new JSONArray(list));
	                }
	            }
		 }
		JSONArray adapters=entityJSON.optJSONArray("network_adapters");
		JSONArray newData= new JSONArray();
		for (int count=0; adapters!=null && count<adapters.length(); count++) 
		{
			JSONObject data=adapters.getJSONObject(count);
			if(!data.getString("ip_address").equals("-")){
				String ip_address=data.getString("ip_address");
				int ipAddressLength=ip_address.split(",").length;
				if(ipAddressLength >1){
					data.put("ip_address",ip_address.split(",")[0]);
				}
				if(!(data.getString("dhcp").equalsIgnoreCase("true")) && !(data.getString("dhcp").equalsIgnoreCase("false") ))
				{
					data.put("dhcp", "false");
				}				
				newData.put(data);
			}
		}	
		// The adapter list is replaced only when it existed, so assets without adapters gain no
		// empty array.
		if(adapters!=null){
			entityJSON.put("network_adapters",newData);
		}
		// Dates are compared by the "value" inside each date object. With both acquisition and
		// expiry present, an expiry before acquisition is removed. A warranty before acquisition
		// or after expiry is also removed, so acquisition 100, expiry 200 and warranty 250 drops
		// the warranty. The local expiry_date is still used even if that key was just removed.
		if(entityJSON.has("acquisition_date") && entityJSON.get("acquisition_date")!=JSONObject.NULL && entityJSON.has("expiry_date") && entityJSON.get("expiry_date")!=JSONObject.NULL){
			Long acquisition_date=entityJSON.getJSONObject("acquisition_date").getLong("value");
			Long expiry_date =entityJSON.getJSONObject("expiry_date").getLong("value");
			if(expiry_date < acquisition_date){
				entityJSON.remove("expiry_date");
			}
			if(entityJSON.has("warranty_expiry") && entityJSON.get("warranty_expiry")!=JSONObject.NULL){
				Long warranty_expiry =entityJSON.getJSONObject("warranty_expiry").getLong("value");
				if(warranty_expiry < acquisition_date){
					entityJSON.remove("warranty_expiry");
				}
				if(warranty_expiry > expiry_date){
					entityJSON.remove("warranty_expiry");
				}
			}
		}else if(entityJSON.has("expiry_date") && entityJSON.get("expiry_date")!=JSONObject.NULL && entityJSON.has("warranty_expiry") && entityJSON.get("warranty_expiry")!=JSONObject.NULL){
			// Without an acquisition date, only the expiry and the warranty are compared.
			Long expiry_date =entityJSON.getJSONObject("expiry_date").getLong("value");
			Long warranty_expiry =entityJSON.getJSONObject("warranty_expiry").getLong("value");
			if(warranty_expiry > expiry_date){
				entityJSON.remove("warranty_expiry");
			}
			
		}else if(entityJSON.has("acquisition_date") && entityJSON.get("acquisition_date")!=JSONObject.NULL && entityJSON.has("warranty_expiry") && entityJSON.get("warranty_expiry")!=JSONObject.NULL){
			// Without an expiry date, the warranty is only checked against the acquisition date.
			Long acquisition_date=entityJSON.getJSONObject("acquisition_date").getLong("value");
			Long warranty_expiry =entityJSON.getJSONObject("warranty_expiry").getLong("value");
			if(warranty_expiry < acquisition_date){
				entityJSON.remove("warranty_expiry");
			}
		}
		// When used_by_asset is set, the user and department keys are removed.
		if(entityJSON.has("used_by_asset") && entityJSON.get("used_by_asset")!=JSONObject.NULL){
			entityJSON.remove("user");
			entityJSON.remove("department");
		}
		
		// UDF keys missing from udfFieldsMap are dropped, and the rest are renamed to the mapped
		// name. Pick values are cleaned, multiselect entries are cleaned in place, and single- and
		// multi-line text is made safe. Pick fields that are "-" or JSON null are omitted.
		if(entityJSON.has("udf_fields")) {
			JSONObject udf_fields = (JSONObject)entityJSON.get("udf_fields");
			JSONObject modifiedJson = new JSONObject();
			Iterator<String> keys = udf_fields.keys();
			String key = null;
			Object value = null;
			while(keys.hasNext())
			{
				key = keys.next();
				if(udfFieldsMap.get(key) != null)
				{
					value = udf_fields.get(key);
					if(key.startsWith("udf_pick_")) {
						value = removeInvalidCharsInUDFOptions(value.toString());
					}
					if(key.startsWith("udf_multiselect_")){
						JSONArray jsonArray = (JSONArray) value;
						for(int i=0;i<jsonArray.length();i++)
							jsonArray.put(i,removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
					}
					if(value instanceof String && (key.startsWith("udf_sline_") || key.startsWith("udf_mline_"))){
						value = convertToODSDPSafeString(value.toString());
					}
					if(key.startsWith("udf_pick_") && (((String) value).equals("-") || udf_fields.get(key)==JSONObject.NULL))
						continue;
					modifiedJson.put(udfFieldsMap.get(key), value);
				}
			}
			entityJSON.put("udf_fields", modifiedJson);
		}
		return entityData;
	}
	@Override
	public List<Map<String, String>> getUdfModuleList() throws Exception {
		List<Map<String,String>>  udfModuleMap = new ArrayList<Map<String,String>>();

    	Map<String, String> udfMap = new HashMap<String, String>();
    	udfMap.put("module","resource");
    	udfModuleMap.add(udfMap);
		return udfModuleMap;
	}
	@Override
	public Criteria getUDFCriteria() throws Exception{
		// Selects ColumnAliases rows by comparing TABLENAME with "Resource_Fields*".
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),"Resource_Fields*", 2);
		return criteria;
	}
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception{
		ArrayList<String> list=new ArrayList<>();
		list.add("name");
		return list;
		}
	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception{
		// The joins chain the entity table to ComponentDefinition, then ComponentType, then
		// InternalComponentType. The criteria test COMPONENTTYPENAME against Workstation, Server
		// and Software, OR'd with a null comparison, and replace any criteria already on sql.
		sql.addJoin(new Join(this.entityTableName,"ComponentDefinition",new String[] {"COMPONENTID"}, new String[] {"COMPONENTID"}, 1));
        sql.addJoin(new Join("ComponentDefinition", "ComponentType", new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, 1));
		sql.addJoin(new Join("ComponentType", "InternalComponentType", new String[]  {"COMPONENTTYPEID"}, new String[] {"COMPONENTTYPEID"}, 1));
		Criteria cri = new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"),new String[] { "Workstation", "Server", "Software" }, 9);
		cri = cri.or(new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"), null, 0));
		sql.setCriteria(cri);
		return super.getEntitySelectQuery(sql);
	}
	@Override
	public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails)
			throws Exception {
		// Both definitions are "table:column" strings. The foreign key's table part is ignored,
		// and its column is assumed to live in the primary key's table. A primary key definition
		// without ':' makes substring(0, -1) throw.
		Long primaryKeyValue = this.entityDetails.getPrimaryKeyValue();
		ArrayList<Long> subEntityIdList = new ArrayList<Long>();
		String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
		String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();
		
		int index = primaryKeyDefinition.indexOf(':');
		String tableName = primaryKeyDefinition.substring(0, index);
		
		String primaryKeyColumn = primaryKeyDefinition.substring(index+1,primaryKeyDefinition.length());
		int index1 = foreignKeyDefinition.indexOf(':');
		String foreignKeyColumn =  foreignKeyDefinition.substring(index1+1,foreignKeyDefinition.length());
		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));
        Criteria criteria = new Criteria(Column.getColumn(tableName, foreignKeyColumn),primaryKeyValue, 0);
        // For asset_cost only, rows are joined to ResourceCostFactor and also filtered by
        // COSTFACTORDESC against "Purchase Cost".
        if(subEntityDetails.getEntityName().equalsIgnoreCase("asset_cost"))
        {
        	sql.addSelectColumn(Column.getColumn("ResourceCostFactor", "*"));
        	sql.addJoin(new Join(tableName , "ResourceCostFactor", new String [] {"RESOURCECOSTFACTORID"},new String[] {"RESOURCECOSTFACTORID"},1));
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceCostFactor", "COSTFACTORDESC"),"Purchase Cost", 1));
        }
        sql.setCriteria(criteria);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        // When no rows match, the returned list is empty rather than null.
        if(dob.containsTable(tableName))
        {
            Iterator itr = dob.getRows(tableName);
            while(itr.hasNext())
            {
                 Row row = (Row)itr.next();
                 subEntityIdList.add((Long)row.get(primaryKeyColumn));
            }
        }
		return subEntityIdList;
	}
	@Override
	public List<String> getDependentsList() throws Exception {
		List<String> dependentsList = new ArrayList<>();
		dependentsList.add("asset_udf_field");
		return dependentsList;
	}

}
