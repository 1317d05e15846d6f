package com.calvodex.sdpod.v3api.entity.validator;

import java.util.ArrayList;
import java.util.List;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.utils.Layouts;

/**
 * Base validator of template entities: checks the layouts of a template.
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
        if (layouts == null) {
            return fields;
        }
        for (Layout layout : layouts) {
            for (LayoutField f : layout.getFields()) {
                if (f.getName() != null && names.contains(f.getName())) {
                    throw new SDPAPIException(4001, f.getName());
                }
                names.add(f.getName());
                fields.add(f);
            }
        }
        return fields;
    }
}
