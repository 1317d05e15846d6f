/*
 * Holds the one ApiInterface the v3 API uses: a stateless anonymous class built once and handed
 * out by getApiInterfaceImpl. Most methods pass straight through to the persistence cache, the
 * resource bundle, the service desk utilities or the entity metadata. The placeholder lookup asks
 * the referenced entity's handler for the record the placeholder names.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

/**
 * Gives the desk's implementation of {@link ApiInterface}.
 */
public class ApiInterfaceUtil
{
    private static final ApiInterface IMPL = new ApiInterface() {
        @Override
        public void addToCache(String key, Object value, Object unused, java.util.List tables)
        {
            // tied to the tables it was read from, so that a change to one of them drops it
            com.adventnet.persistence.cache.CacheManager.getCacheRepository().addToCache(key, value, tables);
        }

        @Override
        public Object getFromDOCache(String key, Object unused)
        {
            // Finds the value by its key alone; the second argument is not read.
            return com.adventnet.persistence.cache.CacheManager.getCacheRepository().getFromCache(key);
        }

        @Override
        public Object getDateOrDateTimeObject(long ms, com.calvodex.sdpod.v3api.entity.Field field)
        {
            // Only a field whose type is DATE gives a date. A null field, or any other type, is
            // treated as a date-time.
            com.calvodex.sdpod.v3api.entity.FieldType type = field != null && field.getFieldType() == com.calvodex.sdpod.v3api.entity.FieldType.DATE
                    ? com.calvodex.sdpod.v3api.entity.FieldType.DATE : com.calvodex.sdpod.v3api.entity.FieldType.DATETIME;
            return type.getValueToDisplay(ms, field);
        }

        @Override
        public Long getMandatoryUserID() throws Exception
        {
            return com.adventnet.servicedesk.utils.HdServiceDeskUtil.getInstance().getSystemUser();
        }

        @Override
        public String getMessageForErrorCode(int code)
        {
            // Builds the key from the code, so 4001 gives "sdp.api.error.4001".
            return "sdp.api.error." + code;
        }

        /** $(name_status) (open_status, closed_status...) stands for the record of the field's entity named "name". */
        @Override
        public Object getPlaceHolderReplaceValue(String placeholder, com.calvodex.sdpod.v3api.entity.Field field, com.calvodex.sdpod.v3api.EntityOperation operation) throws Exception
        {
            // Anything not shaped $(...), or a field without a reference entity, has no
            // replacement.
            if (placeholder == null || field == null || field.getRefEntity() == null || !placeholder.startsWith("$(") || !placeholder.endsWith(")")) {
                return null;
            }
            // The name is the text before the last underscore. "$(in_progress_status)" gives the
            // inner text "in_progress_status" and the name "in_progress". With no underscore, or
            // one only at the start, the whole inner text is the name.
            String inner = placeholder.substring(2, placeholder.length() - 1);
            int us = inner.lastIndexOf('_');
            String name = us > 0 ? inner.substring(0, us) : inner;
            Entity ref = field.getRefEntity();
            com.calvodex.sdpod.v3api.handler.APIHandler h = ref.getHandlerInstance();
            if (!(h instanceof com.calvodex.sdpod.v3api.handler.EntityHandler)) {
                return null;
            }
            // The record is matched on the entity's display field, or on "name" when it has none.
            String nameField = ref.getDisplayFieldName() == null ? "name" : ref.getDisplayFieldName();
            Long id = ((com.calvodex.sdpod.v3api.handler.EntityHandler) h).checkAllowedValueAndGetID(field.getEntity(), field, null, new org.json.JSONObject().put(nameField, name), null);
            // An unmatched name gives null. A match gives the referenced record's partial data for
            // that id.
            return id == null ? null : com.calvodex.sdpod.v3api.utils.APIFrameworkUtil.getRefEntityPartialData(ref, id);
        }

        @Override
        public String getI18nMsg(String key)
        {
            return SDResourceBundle.getI18nMsg(key);
        }

        @Override
        public String getI18nMsg(String key, Object[] params)
        {
            return SDResourceBundle.getI18nMsg(key, params);
        }

        /** The entity that extends the dynamic entity and whose plural or name is the given name. */
        @Override
        public Entity getDynamicEntity(String name, Entity dynamicEntity)
        {
            // Returns the first match in the metadata's iteration order. dynamicEntity is
            // dereferenced for every entity, so it must not be null.
            for (Entity e : EntityMetaDataHolder.getEntities().values()) {
                if (dynamicEntity.getName().equals(e.getBaseEntityName()) && (name.equals(e.getPluralName()) || name.equals(e.getName()))) {
                    return e;
                }
            }
            return null;
        }
    };

    private ApiInterfaceUtil()
    {
    }

    public static ApiInterface getApiInterfaceImpl()
    {
        return IMPL;
    }
}
