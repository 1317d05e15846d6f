/*
 * Tells the UDF base handler the single table pattern and module to migrate for change additional
 * fields; the base class does the rest.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeAdditionalFieldsMigrationHandler extends UDFMigrationHandler {

	private static Logger logger = Logger.getLogger(ChangeAdditionalFieldsMigrationHandler.class.getName());

	public ChangeAdditionalFieldsMigrationHandler(){
		logger.log(Level.INFO, "ChangeAdditionalFieldsMigrationHandler instantiated");
	}

	@Override
	public List<Map<String, String>> getUdfModuleList() throws Exception{
		List<Map<String, String>> udfModuleMap = new ArrayList<>();
		Map<String, String> udfMap = new HashMap<>();
		udfMap.put("tablename","Change_Fields*");
		udfMap.put("module","CHANGE");
		udfModuleMap.add(udfMap);
		return udfModuleMap;
	}

}
