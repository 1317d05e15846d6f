/*
 * Post-processes change records: it narrows custom field values to those mapped to the change's
 * template and drops the site field when sites are disabled. The custom field step runs only for
 * non-list requests without the skipUDF transient value, and reads the template id from the
 * record's template object.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChangeTransformer extends DefaultEntityTransformer
{

   private static final Logger LOGGER = Logger.getLogger(ChangeTransformer.class.getName());
   private static ChangeTemplateODAPIUtil changeTemplateUtil = null;

   static
   {
      try
      {
         changeTemplateUtil = ChangeTemplateODAPIUtil.getInstance();
      }
      catch (final Exception ex)
      {
         LOGGER.log(Level.SEVERE, "Error getting instance of utils {0}", ex.getMessage());
      }
   }

   public ChangeTransformer(Entity entity) throws Exception
   {
      super(entity);
   }

   @Override
   public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
   {
      super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);

      APIRequest apiRequest = APIContext.getAPIRequest();
      // handle UDF Fields
      JSONObject udfFields = null;

      // Any value stored under skipUDF, even false, leaves udfFields null and skips the template
      // mapping.
      if (apiRequest.getTransientValue("skipUDF") == null)
      {
         udfFields = entityJson.optJSONObject("udf_fields");
      }

      boolean isGetList = false;
      if (apiRequest.authInfo != null && apiRequest.authInfo.isGetList)
      {
         isGetList = true;
      }

      if (udfFields != null && !isGetList)
      {
         // A record carrying udf_fields must also carry template.id, as getJSONObject and getLong
         // throw otherwise.
         final Long templateId = entityJson.getJSONObject("template").getLong("id");
         final JSONObject templateMappedUDFFields = changeTemplateUtil.getTemplateMappedChUDFFields(templateId);

         // Record values overwrite the mapped keys and unmapped keys are dropped; unlike the
         // template transformer, the result stays at the top-level udf_fields.
         for (int i = 0; i < templateMappedUDFFields.length(); i++)
         {
            final String key = templateMappedUDFFields.names().getString(i);
            final Object value = udfFields.get(key);
            if (value != null)
            {
               templateMappedUDFFields.put(key, value);
            }
         }

         entityJson.put("udf_fields", templateMappedUDFFields);
      }
      if (!ServiceDeskUtil.getInstance().isSiteEnabled())
      {
         entityJson.remove(EntityFields.getFieldByName(entity, "site"));
      }

    }

}
