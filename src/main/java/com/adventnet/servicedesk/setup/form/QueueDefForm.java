/*
 * Holds only the queue name of a support group, as a plain bean property.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Form of a support group (queue): name, site, technicians and mail settings.
 */
public class QueueDefForm extends ActionForm {

    private String queueName;

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }
}
