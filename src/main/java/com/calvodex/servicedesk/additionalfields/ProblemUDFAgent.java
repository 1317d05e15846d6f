/*
 * Keeps problem custom fields in step with the CloseProblem_Man form customizer and problem
 * templates after a field is saved. When a field is added, a non-editable Form_Customizer row is
 * inserted for its column. When a field is deleted, problem_template references to the field are
 * removed and its Form_Customizer row is deleted. Other event types change nothing, and any
 * exception is logged with the event type rather than rethrown.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProblemUDFAgent extends DefaultUDFAgent {

    private static final Logger LOGGER = Logger.getLogger(ProblemUDFAgent.class.getName());

    public ProblemUDFAgent(String category) {
        super(category);
    } 

    public void fieldsPostDBOperations(EntityEvent event) {
        EventType eventType = event.getType();
        // Falls back to the old read-only bean when there is no new bean, so a delete event still
        // yields the field's column name.
        EntityBeanObject udfBean = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
        String columnName = udfBean.optString("column_name");
        udfBean.optString("display_name");
        udfBean.optString("field_type");
        try {
            handleFormCustomizerAndTemplateEntries(udfBean, event, columnName);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while performing post operation after UDF Change operation [{0}].", new Object[]{eventType.name()});
            LOGGER.log(Level.SEVERE, "Error Trace: ", ex);
        }
    }

    private void handleFormCustomizerAndTemplateEntries(EntityBeanObject udfBean,EntityEvent event, String column_name) throws Exception{
        // On delete, template references are removed using the bean's "name" value, while the
        // form-customizer row is matched by both the form name and the column name.
        if(event.getType().equals(EventType.DELETE)){
            TemplateUtil.handleDynamicFieldDelete("problem","problem_template", udfBean.get("name").toString());
            Criteria probManCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "CloseProblem_Man", 0);
            DataAccessUtil.getInstance().delete(probManCrit.and(new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), column_name, 0)));
        }
        else if(event.getType().equals(EventType.ADD)){
            Row row = new Row("Form_Customizer");
            row.set("FORM_NAME", "CloseProblem_Man");
            row.set("FIELD_NAME", column_name);
            row.set("EDIT", Boolean.valueOf(false));
            DataObject form_cus_do = new WritableDataObject();
            form_cus_do.addRow(row);
            ResourcesUtil.getInstance().add(form_cus_do);
        }
    }
}
