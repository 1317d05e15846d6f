/*
 * Reshapes change template records so that custom field values sit inside the change object they
 * prefill. transformEntityJSON first fills default values into empty custom fields, then keeps
 * only the fields mapped to this template and moves them under change. It also adds an image token
 * and user search options. The utility used for the mapping is shared statically and set once when
 * the class loads.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChangeTemplateTransformer extends DefaultEntityTransformer
{

   private static final Logger LOGGER = Logger.getLogger(ChangeTemplateTransformer.class
         .getName());
   private static ChangeTemplateODAPIUtil changeTemplateUtil = null;

   static
   {
      try
      {
         changeTemplateUtil = ChangeTemplateODAPIUtil.getInstance();
      }
      catch (final Exception ex)
      {
         // The failure is only logged, leaving changeTemplateUtil null for all later transforms.
         LOGGER.log(Level.SEVERE, "Error getting instance of utils {0}", ex.getMessage());
      }
   }

   public ChangeTemplateTransformer(final Entity entity)
   {
      super(entity);
   }


   @Override
   public void transformEntityJSON(final EntityBeanObject entityJson, ListInfo listInfo,
         final Map additionalInfo, final NavigationInfo navInfo) throws Exception
   {

      JSONObject udfFields = entityJson.optJSONObject("udf_fields");
      if (udfFields != null)
      {
         fillDefValuesForUDFFields(udfFields);
         final JSONObject templateMappedUDFFields = changeTemplateUtil.getTemplateMappedChUDFFields(entityJson.getId());
         
         // Each template-mapped key takes the record's value, and keys absent from the mapping are
         // dropped; e.g. mapping {udf_a, udf_b} with record values {udf_a:"x", udf_b:3, udf_c:1}
         // gives {udf_a:"x", udf_b:3}. org.json's get throws for a key missing from udfFields.
         for (int i = 0; i < templateMappedUDFFields.length(); i++)
         {
            final String key = templateMappedUDFFields.names().getString(i);
            final Object value = udfFields.get(key);
            if (value != null)
            {
               templateMappedUDFFields.put(key, value);
            }
         }
         // The change object must exist here, since getJSONObject throws when it is absent or
         // null.
         entityJson.getJSONObject("change").put("udf_fields",
               templateMappedUDFFields);
         entityJson.remove("udf_fields");
      }
      if(!entityJson.isNull("change")) {      
              entityJson.getJSONObject("change").put("image_token",((DefaultEntityHandler)entity.getHandlerInstance()).generateImageToken(entity.getName(), entityJson.getId(), APIContext.getAPIRequest(), false));
      }
      entityJson.put("UserSearchOption",ServiceDeskUtil.getInstance().getUserSearchOptions());
   }

   /**
    * Fills the default values of the UDF fields that have no value.
    */
   private void fillDefValuesForUDFFields(final JSONObject udfFields) throws Exception
   {
      final Map<String, Field> dynFields = UDFValueHandler.getDynamicFields(EntityFields
            .getFieldByName(this.entity, "udf_fields"));
      for (final Field udfField : dynFields.values())
      {
         final String name = udfField.getName();
         final Object defValue = udfField.getDefaultValue();
         // Only JSONObject.NULL counts as empty, so 0 or an empty string is kept; every dynamic
         // field name must be a key of udfFields, as get throws otherwise.
         if (udfFields.get(name) == JSONObject.NULL && defValue != null)
         {
            udfFields.put(name, defValue);
         }
      }
   }
}
