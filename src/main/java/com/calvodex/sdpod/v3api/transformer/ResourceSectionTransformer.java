/*
 * Adds, to each resource in a list, the number of templates mapped to it. initListRendering runs
 * one grouped count query over ResourceTemplateMapping for the listed ids. It stores the result as
 * a map from resource id to count in the transient "resource_associated_templates_count".
 * transformEntityJSON reads that map per entity and merges the count into the entity's JSON.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ResourceSectionTransformer extends DefaultEntityTransformer{
	
	public ResourceSectionTransformer(Entity entity) {
		super(entity);
	}
	
		
	@Override
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) {	
		List<Map.Entry<Long, Object[]>> resultList = new ArrayList<>(resultObj.entrySet());
        ArrayList<Long> resourceList = new ArrayList<>();
        // The loop starts at index 1, so the first entry in resultObj's iteration order is not
        // queried. When the map exists, that entry later shows a count of 0.
        for(int i=1;i<resultList.size();i++)
        {
              Long entityId = resultList.get(i).getKey();
              resourceList.add(entityId);
        }
         try {
       		   HashMap resourceMap = new HashMap();
              SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ResourceTemplateMapping"));
              Column rescolumn= Column.getColumn("ResourceTemplateMapping","RESOURCEID");
              sql.addSelectColumn(rescolumn);
              // Selecting RESOURCEID with a count of TEMPLATEID, grouped by RESOURCEID, yields one
              // row per resource that has at least one mapping.
              sql.addSelectColumn(Column.getColumn("ResourceTemplateMapping","TEMPLATEID").count());
              sql.addGroupByColumn(rescolumn);
              sql.setCriteria(new Criteria(Column.getColumn("ResourceTemplateMapping","RESOURCEID"), resourceList.toArray(), 8));
              sql.setRange(new Range(1, -1));
              CVTableModelImpl sqlImpl = HdSelectQueryUtil.getInstance().getTableModel(sql);
               // Rows with a null in either column are skipped, and both values go through
               // toString into a Long. For example, the row (42, 3) stores 42 -> 3.
               for(int i=0; i<sqlImpl.getTotalRecordsCount(); i++) {
            	   if(sqlImpl.getValueAt(i,0) !=null && sqlImpl.getValueAt(i,1) !=null) {
                	   Long resId = new Long(sqlImpl.getValueAt(i,0).toString());
                 	   Long count = new Long(sqlImpl.getValueAt(i,1).toString());
                       resourceMap.put(resId, count);
                   }
              }
              // The map is stored even when empty. If the query throws, no map is stored and
              // transformEntityJSON adds nothing.
              APIContext.getAPIRequest().setTransientValue("resource_associated_templates_count", resourceMap);
     } catch (Exception e) {
    	   e.printStackTrace();
     }		
  }
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navigationInfo) throws Exception{
   if(listInfo !=null)
   {
     List<String> requiredFields = listInfo.getRequiredFields();
     // A null or empty required-fields list is treated as asking for everything, so the count is
     // shown; otherwise it is shown only when named.
     boolean showTemplatesCnt =  requiredFields == null || requiredFields.size() == 0 || listInfo.getRequiredFields().contains("associated_templates_count");
     if(showTemplatesCnt) {
    	 HashMap resourceMap = (HashMap)APIContext.getAPIRequest().getTransientValue("resource_associated_templates_count");
         Long resId = entityJSON.optLong("id");
  	     // Resources with no mapping row get 0. If the map is absent, the field is omitted
  	     // entirely; optLong gives 0 for a missing id.
  	     if(resourceMap != null) {
           Long templateCount = new Long("0");
           if(resourceMap.containsKey(resId))
  	       {  
    		   templateCount = (Long)resourceMap.get(resId);  
           }
           JSONObject templatesCount = new JSONObject(); 
           templatesCount.put("associated_templates_count",templateCount);  // No I18N
           entityJSON.merge(templatesCount);
         }
     }
  }
 }

}
