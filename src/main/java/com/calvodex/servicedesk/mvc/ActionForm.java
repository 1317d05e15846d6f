package com.calvodex.servicedesk.mvc;

/**
 * Base of the forms that the *.do dispatcher fills from the request parameters, through the
 * form's setters, before it calls the action.
 */
public class ActionForm implements java.io.Serializable
{
}
