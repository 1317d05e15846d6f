/*
 * Kept at run time, so reflection can read a marked method's event type and policy.
 */
package com.calvodex.sdpod.v3api.listener;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a listener method that the pipeline calls after the database event of the given type,
 * per entity or once per call (policyType).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ListenerEvent
{
    EventType eventType();

    /**
     * When no policy is given, the method runs for each entity.
     */
    PolicyType policyType() default PolicyType.EACH;
}
