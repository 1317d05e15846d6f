/*
 * On update, checks a checklist item's input values against the FIELD_TYPE stored for that item in
 * ModuleChecklistItem, after the base validation has run. Radio items need a text_value listed in
 * the stored OPTIONS JSON array, with no long_value or true bool_value. Boolean items take no text
 * or long value, and Numeric items take no text value or true bool_value. Single Line items take
 * no long value or true bool_value, and any mismatch throws code 4001.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleChecklistItemValidator extends DefaultEntityValidator {

    public ModuleChecklistItemValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        boolean valid = super.validate(diff, currentBean, apiRequest);
        if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
            JSONObject jobj = apiRequest.inputData.getCurrentBeanObject();
            Long checklist_itemid = jobj.optLong("id");
            EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
            Criteria crit = new Criteria(Column.getColumn("ModuleChecklistItem", "CHECKLISTITEMID"), checklist_itemid, 0);
            DataObject dob = ResourcesUtil.getInstance().get("ModuleChecklistItem", crit);
            Row r1 = dob.getRow("ModuleChecklistItem");
            String fieldtype = (String) r1.get("FIELD_TYPE");
            String text_value = inputJSON.optString("text_value");
            String long_value = inputJSON.optString("long_value");
            // optBoolean yields false when the key is absent, so only an explicit true counts as a
            // supplied boolean in the checks below.
            boolean bool_value = inputJSON.optBoolean("bool_value");
            // The match is exact and case-sensitive: with options ["Yes","No"], a text_value of
            // "yes" is rejected, while an empty text_value skips this check.
            if (text_value != null && !text_value.isEmpty() && fieldtype.equals("Radio")) {
                String options = (String) r1.get("OPTIONS");
                JSONArray jsonArray = new JSONArray(options);
                ArrayList<String> oplist = new ArrayList();
                for (int i = 0; i < jsonArray.length(); i++) {
                    String opt = jsonArray.getString(i);
                    oplist.add(opt);
                }
                if (!oplist.contains(text_value)) {
                    throw new SDPAPIException("sdp.item.value.invalid", 4001);
                }
            }

            // A Boolean item may carry only bool_value, so any non-empty text or long value fails.
            if (fieldtype.equals("Boolean") && ((text_value != null && !text_value.isEmpty()) || (long_value != null && !long_value.isEmpty()))) {
                throw new SDPAPIException("sdp.boolean.item.invalid", 4001);
            }

            if (fieldtype.equals("Numeric") && ((text_value != null && !text_value.isEmpty()) || bool_value)) {
                throw new SDPAPIException("sdp.numeric.item.invalid", 4001);
            }
            // Radio items reach this check too, so a Radio value that passed the options check
            // still fails if a long value or true boolean is sent with it.
            if ((fieldtype.equals("Single Line") || fieldtype.equals("Radio")) && ((long_value != null && !long_value.isEmpty()) || bool_value)) {
                throw new SDPAPIException("sdp.single_line.item.invalid", 4001);
            }
        }
        return valid;
    }
}
