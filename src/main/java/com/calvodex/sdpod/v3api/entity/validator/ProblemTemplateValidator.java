/*
 * Validates problem templates on top of the generic template checks. Pre-processing runs the
 * parent step, then uses the problem validator to fill reference IDs and to check and set CSI and
 * SGT values on the template's embedded "problem" object. Validation runs the parent checks, then
 * parses the first layout and requires that the problem's mandatory fields are marked mandatory,
 * that every template default field (plus "site" when sites are enabled) is present, and that
 * category, subcategory and item keep their order. An error with code 4008 that names "name" is
 * rethrown with a template-name message.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.problem.util.ProblemConstants;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;

public class ProblemTemplateValidator extends TemplateValidator {

    public ProblemTemplateValidator(Entity entity) {
        super(entity);
    }


    /**
     * Parent pre-processing runs before the problem default values are checked.
     */
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        super.validateAndPreProcess(oldBean, newBean);
        validateDefaultValues(oldBean, newBean);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        try {
            // A false result from the parent returns at once, skipping the layout checks.
            if (!super.validate(diff, currentBean, apiRequest)) {
                return false;
            }
            List<String> layoutFields = new ArrayList<>();
            JSONArray layouts = TemplateUtil.getLayouts(currentBean);
            // Only the first entry of the layouts array is parsed and checked; any further layouts
            // are ignored here.
            Layout layout = Layout.parse(layouts.getJSONObject(0));
            List<String> fieldList = layout.getFields().stream().map(LayoutField::getName).collect(Collectors.toList());
            layoutFields.addAll(fieldList);

            validateMandatoryAttributes(layout.getFields());
            validateDefaultFields(layoutFields);
        } catch (Exception e) {
            // Every exception is rethrown; only an SDPAPIException with code 4008 whose input
            // fields include "name" is first replaced by the template-name message.
            if (e instanceof SDPAPIException) {
                if (((SDPAPIException) e).getErrorCode() == 4008) {
                    List<String> inputFields = ((SDPAPIException) e).getInputFields();
                    if (inputFields.contains("name")) {
                        throw new SDPAPIException("temp.name.already.exists.msg", 4008);
                    }
                }
            }
            throw e;
        }
        return true;
    }

    /**
     * Flags fields that are in PROBLEM_MANDATORY_FIELDS but not marked mandatory; all such names
     * go out in one exception. Fields absent from the layout are not checked here.
     */
    private void validateMandatoryAttributes(List<LayoutField> fields) throws SDPAPIException {
        List<String> invalidFields = new ArrayList<>();
        fields.stream().filter(field -> !field.isMandatory() && ProblemConstants.PROBLEM_MANDATORY_FIELDS.contains(field.getName()))
                .forEach(field -> invalidFields.add(field.getName()));

        if (!invalidFields.isEmpty()) {
            throw new SDPAPIException("api.common.layout.mandatory.invalid", 4001, invalidFields);
        }
    }

    private void validateDefaultFields(List<String> layoutFields) throws Exception {
        List<String> invalidFields = new ArrayList<>();
        // Collects every TEMPLATE_DEFAULT_FIELDS entry that the layout lacks.
        ProblemConstants.TEMPLATE_DEFAULT_FIELDS.stream().filter(field -> !layoutFields.contains(field)).forEach(invalidFields::add);

        // "site" is required only while the site feature is enabled.
        if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
            if (!layoutFields.contains("site")) {
                invalidFields.add("site");
            }
        }

        if (!invalidFields.isEmpty()) {
            throw new SDPAPIException("api.common.template.error.defaultfieldmissing", 4001, invalidFields);
        }

        // Each level needs its parent: a layout with item and category but no subcategory fails,
        // while category alone passes. This runs only after the missing-field check passed.
        if ((layoutFields.contains("item") && !layoutFields.contains("subcategory")) ||
                (layoutFields.contains("subcategory") && !layoutFields.contains("category"))) {
            throw new SDPAPIException(APICodes.CodeEnum.CSI_VALIDATION_FAILED.getCode(), "layouts");
        }
    }


    private void validateDefaultValues(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // The request comes from APIContext, so this must run inside an API request.
        APIRequest apiRequest = APIContext.getAPIRequest();
        // The cast holds only if the validator registered for "problem" is a ProblemValidator.
        ProblemValidator problemValidator = (ProblemValidator) EntityValidatorUtil.getEntityValidatorInstance(Entity.getByName("problem"));
        Problem probOldBean = null;
        // The old problem is read only on UPDATE; otherwise it stays null, which makes the event
        // type ADD and diffs the new problem against null.
        if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
            probOldBean = (Problem) oldBean.optJSONObject("problem");
        }
        Problem probNewBean = (Problem) newBean.optJSONObject("problem");
        // Reference IDs are filled in the new problem before the diff is taken and before the CSI
        // and SGT checks run on it.
        problemValidator.checkAndFillRefEntityIDs(null, probNewBean, apiRequest);
        EventType type = probOldBean == null ? EventType.ADD : EventType.UPDATE;
        Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(probOldBean, probNewBean);
        // CSI and SGT are checked and set in turn, both from the same diff.
        problemValidator.validateAndSetCSI(type, diff, probNewBean);
        problemValidator.validateAndSetSGT(type, diff, probNewBean);

    }


}
