/*
 * Names of the field types that executors return from getFieldTypeMap. isOfType checks values
 * against the scalar and array types, and resolveReferEntities treats any type starting with
 * "ReferEntity_" as a reference to turn into an id.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

/**
 * Types of v2 API fields, as the executors' field type maps give them: the input of a field of
 * type OBJECT is taken as it is; REQUEST_APPROVERS refers to the users who may approve requests.
 */
public class SDPAPIFieldTypeConstants {

	public static final String STRING = "String";
	public static final String INTEGER = "Integer";
	public static final String BOOLEAN = "Boolean";
	public static final String DATETIME = "DateTime";
	public static final String STRING_ARRAY = "String_Array";
	public static final String NUMERIC_ARRAY = "Numeric_Array";
	public static final String OBJECT = "Object";
	public static final String REFER_ENTITY_USER = "ReferEntity_User";
	public static final String REQUEST_APPROVERS = "ReferEntity_RequestApprovers";

	/**
	 * Private so the class only serves its constants.
	 */
	private SDPAPIFieldTypeConstants() {
	}
}
