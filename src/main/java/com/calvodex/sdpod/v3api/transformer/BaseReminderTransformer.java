/*
 * Shapes reminder records for the API by turning module links into reference objects and dropping
 * module links that are empty. getTransformedValue maps each field value, and transformEntityJSON
 * then removes the request, problem, change or release keys whose value is null.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.Map;

import org.json.JSONObject;

public class BaseReminderTransformer extends EntityTransformer {

   public BaseReminderTransformer(Entity entity) {
      super(entity);
   }

   @Override
   public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo,
         Map additionalInfo, NavigationInfo navInfo) throws Exception {
      super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
      String[] modules = { "request", "problem", "change", "release" };

      for (String module : modules) {
         // isNull is true for a missing key and for JSONObject.NULL alike, so only module keys
         // holding a value survive.
         if (entityJSON.isNull(module)) {
            entityJSON.remove(module);
         }
      }
   }
   
   @Override
   public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {

      if (value == null) {
         return JSONObject.NULL;
      } else if (field.getName().equals("request") || field.getName().equals("problem")
            || field.getName().equals("change") || field.getName().equals("release")) {
         // The raw value is taken as the linked record's Long id and wrapped as a reference object
         // of the field's referenced entity.
         return EntityBeanUtil.getTempObject(field.getRefEntity(), (Long) value);
      }else{
         return field.getFieldType().getValueToDisplay(value,field);
      }
      
   }

}
