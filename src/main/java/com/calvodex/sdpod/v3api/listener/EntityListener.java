/*
 * Every method has an empty or false default, so an implementation overrides only what it needs.
 * isNotificationNeededForDeleteFailure answers false unless overridden.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * Hears the database events of an entity: before the write (may refuse it by throwing) and
 * after it. Methods marked {@link ListenerEvent} are called too.
 */
public interface EntityListener
{
    default void beforeDBEvent(EntityEvent event) throws Exception
    {
    }

    default void afterDBEvent(EntityEvent event) throws Exception
    {
    }

    /** Whether a failed delete should still notify (listeners that send notices say so). */
    default boolean isNotificationNeededForDeleteFailure()
    {
        return false;
    }
}
