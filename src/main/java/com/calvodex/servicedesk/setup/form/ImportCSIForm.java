/*
 * Tracks which step of a CSI import is current, as a single string property.
 */
package com.calvodex.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.logging.Logger;

public class ImportCSIForm extends ActionForm {

    private static Logger logger = Logger.getLogger(ImportCSIForm.class.getName());
    /**
     * A new form starts at "getinputfile" until setStep changes it.
     */
    String step = "getinputfile";

    public void setStep(String sn) {
        this.step = sn;
    }

    public String getStep() {
        return this.step;
    }
}
