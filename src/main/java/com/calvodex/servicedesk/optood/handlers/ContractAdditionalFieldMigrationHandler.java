/*
 * Tells the UDF base handler which contract table pattern and module to migrate, depending on the
 * entity name.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContractAdditionalFieldMigrationHandler extends UDFMigrationHandler {

	private static Logger logger = Logger.getLogger(ContractAdditionalFieldMigrationHandler.class.getName());

	public ContractAdditionalFieldMigrationHandler(){
		logger.log(Level.INFO, "ContractAdditionalFieldMigrationHandler instantiated");
	}

	@Override
	public List<Map<String, String>> getUdfModuleList() throws Exception{
		List<Map<String, String>> udfModuleMap = new ArrayList<>();
		Map<String, String> udfMap = new HashMap<>();

		// Only the entity name contract_udf_fields gets an entry, pairing Contract_Fields* with
		// CONTRACT. Any other name yields an empty list.
		if(entityName.equals("contract_udf_fields")){
			udfMap.put("tablename","Contract_Fields*");
			udfMap.put("module","CONTRACT");
			udfModuleMap.add(udfMap);
		}

		return udfModuleMap;
	}

}
