/*
 * Has no members; the protected constructor lets only subclasses create it.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * Base of the change utilities (the change entity's field names live with the change code).
 */
public class ChangeFields
{
    protected ChangeFields()
    {
    }
}
