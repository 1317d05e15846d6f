/*
 * Enumerates the filter actions that DefaultFilterImpl.isUserPermitted switches on to grant or
 * refuse.
 */
package com.calvodex.servicedesk.customfilter.util;

/**
 * What is done with a custom list filter, for the permission checks of the filter modules.
 */
public enum FilterOperation
{
    CREATE_PUBLIC_FILTER, ADD_FILTER, UPDATE_FILTER, DELETE_FILTER, VIEW_FILTER
}
