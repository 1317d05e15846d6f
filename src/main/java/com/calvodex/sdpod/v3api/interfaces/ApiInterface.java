/*
 * Declares the services the v3 API takes from the desk it runs in: messages, dynamic sub-type
 * entities, a cache tied to tables, date values, the system user, error keys and placeholder
 * values. ApiInterfaceUtil holds the one implementation.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Services the v3 API asks of the desk it runs in: messages and dynamic entities.
 */
public interface ApiInterface
{
    String getI18nMsg(String key);

    /**
     * Same lookup, with arguments to fill into the message.
     */
    String getI18nMsg(String key, Object[] params);

    /** The sub-type entity of a dynamic entity named in a path (a space's "buildings"...); null when none. */
    Entity getDynamicEntity(String name, Entity dynamicEntity);

    /** Keeps a value under the key until one of the tables changes (here: for the life of the program). */
    void addToCache(String key, Object value, Object unused, java.util.List tables);

    /**
     * Reads back a value stored by addToCache under the same key. The implementation does not read
     * the second argument.
     */
    Object getFromDOCache(String key, Object unused);

    /** A date (or date-time) value as {value, display_value} by the field's type. */
    Object getDateOrDateTimeObject(long ms, com.calvodex.sdpod.v3api.entity.Field field);

    /** The user that system actions are done as. */
    Long getMandatoryUserID() throws Exception;

    /** The i18n key of the message of an API code. */
    String getMessageForErrorCode(int code);

    /** The value a placeholder such as $(open_status) stands for in a reference field. */
    Object getPlaceHolderReplaceValue(String placeholder, com.calvodex.sdpod.v3api.entity.Field field, com.calvodex.sdpod.v3api.EntityOperation operation) throws Exception;
}
