/*
 * Gives the UDF module list for asset additional fields as a single table/module pair chosen by
 * entity name.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetAdditionalFieldsMigrationHandler extends UDFMigrationHandler {
    
	@Override
	public List<Map<String, String>> getUdfModuleList() throws Exception {
		List<Map<String,String>>  udfModuleMap = new ArrayList<Map<String,String>>();

    	Map<String, String> udfMap = new HashMap<String, String>();
    	// Only "workstation_udf_field" selects Workstation_Fields/WORKSTATION; every other name
    	// falls back to Resource_Fields/RESOURCE. entityName must be non-null.
    	if(this.entityName.equals("workstation_udf_field")){
    		udfMap.put("tablename","Workstation_Fields");
    		udfMap.put("module","WORKSTATION");
    	}else{
    		udfMap.put("tablename","Resource_Fields");
    		udfMap.put("module","RESOURCE");
    	}
    	udfModuleMap.add(udfMap);
		return udfModuleMap;
	}
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception{
		ArrayList<String> list=new ArrayList<>();
		list.add("name");
		list.add("description");
		return list;
		}
	
}
