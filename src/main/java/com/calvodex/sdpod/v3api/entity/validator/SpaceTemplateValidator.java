/*
 * Checks space template layouts before the parent's template layout checks run. Every mandatory
 * field configured for the templating module must appear in some layout field. A fixed set of
 * fields is forced mandatory or optional on each layout field. The adjusted layouts are then
 * passed to the parent's validateLayouts.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.SpaceConstants;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.utils.Layouts;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SpaceTemplateValidator extends TemplateValidator {
    public SpaceTemplateValidator(Entity entity) {
        super(entity);
    }

    @Override
    public List<LayoutField> validateLayouts(Layouts layouts) throws SDPAPIException {

        // The module's mandatory set is reduced as fields are found, so whatever is left after the
        // loop appears in no layout.
        String entity_name = TemplateUtil.getTemplatingEntityName(entity.getName());
        Set<String> mandatoryFields = SpaceUtil.getMandatoryFieldsForModule(entity_name);

        Set<String> DEFAULT_MARK_AS_MANDATORY_FIELDS = new HashSet<>(Arrays.asList(new String[]{"name", "status",
                "space_campus", "building_type", "space_building", "is_room_partitionable", "is_floating_capacity"}));
        Set<String> DEFAULT_MARK_AS_NOT_MANDATORY_FIELDS = new HashSet<>(Arrays.asList(new String[]{"available_capacity",
                "space_floor"}));

        // Each forced flag is written both to the attributes map and through setMandatory, so the
        // two stay in agreement.
        layouts.forEach(layout -> layout.getFields().forEach(field -> {
            if (mandatoryFields.contains(field.getName())) {
                mandatoryFields.remove(field.getName());
            }
            // The forced-mandatory list is checked first, so a name in it is always made
            // mandatory, whatever the module.
            if (DEFAULT_MARK_AS_MANDATORY_FIELDS.contains(field.getName())) {
                field.getAttributes().put("mandatory", true);
                field.setMandatory(true);
            } else if (DEFAULT_MARK_AS_NOT_MANDATORY_FIELDS.contains(field.getName())) {
                field.getAttributes().put("mandatory", false);
                field.setMandatory(false);
            } else if ((entity_name.equals(SpaceConstants.SpaceDefaultModules.space_campus.name()) ||
                    entity_name.equals(SpaceConstants.SpaceDefaultModules.space_building.name()) ||
                    entity_name.equals(SpaceConstants.SpaceDefaultModules.space_floor.name())) &&
                    ("occupied_capacity".equals(field.getName()) ||
                            "total_capacity".equals(field.getName()))) {
                // For campus, building and floor templates, occupied and total capacity become
                // optional. Other modules keep these fields' existing flags.
                field.getAttributes().put("mandatory", false);
                field.setMandatory(false);
            }
        }));
        // The leftover names go into the message. Example: a module that requires name and status,
        // with only name in its layouts, reports status.
        if (!mandatoryFields.isEmpty()) {
            throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.api.validation.mandatory.notfound", new Object[]{mandatoryFields}), 4001);
        }
        return super.validateLayouts(layouts);
    }

}
