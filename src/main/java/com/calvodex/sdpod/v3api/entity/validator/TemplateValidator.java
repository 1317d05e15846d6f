/*
 * Validates templates. validateLayouts flattens a template's layouts into one field list and
 * rejects a field name that appears twice. checkAndFillRefEntityIDs runs the base reference
 * resolution with the templated entity's default values taken out of the bean, so only the
 * template's own references are resolved. The defaults are put back afterwards, even when
 * resolution throws.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import java.util.ArrayList;
import java.util.List;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.utils.Layouts;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

/**
 * Base validator of template entities: checks the layouts of a template. The default values of the
 * templated entity (kept under its name) are that entity's own fields, checked by its validator.
 */
public class TemplateValidator extends DefaultEntityValidator
{
    public TemplateValidator(Entity entity)
    {
        super(entity);
    }

    /**
     * Checks that no field appears twice across the layouts and returns every field placed in them.
     */
    public List<LayoutField> validateLayouts(Layouts layouts) throws SDPAPIException
    {
        List<LayoutField> fields = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // No layouts give an empty list, not an error.
        if (layouts == null) {
            return fields;
        }
        for (Layout layout : layouts) {
            for (LayoutField f : layout.getFields()) {
                // Names are checked across all layouts, so "subject" placed in two layouts fails
                // with 4001 at the second one. Fields without a name never fail.
                if (f.getName() != null && names.contains(f.getName())) {
                    throw new SDPAPIException(4001, f.getName());
                }
                names.add(f.getName());
                fields.add(f);
            }
        }
        return fields;
    }

    /** Resolves the template's references, leaving its default values (the templated entity's fields) to that entity's validator. */
    @Override
    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception
    {
        // The defaults sit in the template bean under the templated entity's name as the key.
        String templated = TemplateUtil.getTemplatingEntityName(entity.getName());
        Object defaults = newBean.opt(templated);
        if (defaults == null) {
            super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
            return;
        }
        // Removed so the base loop does not treat the defaults as the template's own fields.
        newBean.remove(templated);
        try {
            super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
        } finally {
            // Put back in finally, so the bean leaves this method with its defaults whether
            // resolution passed or threw.
            newBean.put(templated, defaults);
        }
    }
}
