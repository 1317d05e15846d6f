/*
 * Supplies the purchase-order UDF source (purchaseorder_fields*, module PURCHASE) only when the
 * entity is "purchase_udf_field"; for any other entity name it returns an empty list.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseAdditionalFieldMigrationHandler extends UDFMigrationHandler
{
    @Override
    public List<Map<String,String>> getUdfModuleList() throws Exception {
        List<Map<String,String>> udfModuleMap = new ArrayList<>(); 
        Map<String,String> udfMap = new HashMap<>();   
        if(entityName.equals("purchase_udf_field")){
        
        udfMap.put("tablename", "purchaseorder_fields*");
        udfMap.put("module", "PURCHASE");
        udfModuleMap.add(udfMap);
        }
        return udfModuleMap;
    }   
}
