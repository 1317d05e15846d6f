package com.adventnet.servicedesk;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Base of the forms that carry additional (user-defined) fields.
 */
public class UDFForm extends ActionForm {


}
