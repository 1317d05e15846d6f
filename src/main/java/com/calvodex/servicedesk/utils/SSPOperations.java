/*
 * Names the self-service portal's template list operations; the constants carry no data or
 * behaviour.
 */
package com.calvodex.servicedesk.utils;

/**
 * The self-service portal's template list operations: a module's list, the "others" list of
 * service 0, and a module's search.
 */
public enum SSPOperations
{
	INCIDENT, SERVICEREQUEST, MERGEDREQUEST, OTHERS, INCIDENT_SEARCH, SERVICEREQUEST_SEARCH, MERGEDREQUEST_SEARCH
}
