/*
 * Validates mode records: on add, and on a rename of a mode whose stored internal name is none of
 * six built-in modes, it copies the trimmed name into internal_name. It then rejects the request
 * if that internal name is not unique. The uniqueness check diffs the current bean against the
 * request's old bean. The error message quotes the HTML-encoded display name of the mode that
 * already holds that internal name, looked up in the ModeDefinition table.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.Predicate;

public class ModeValidator extends DefaultEntityValidator {

    public ModeValidator(Entity entity) {
        super(entity);
    }

    /*
     * Sets internal_name from name on add, or on rename of a non-default mode,
     * and checks that it is unique.
     */
    protected boolean doNonEditableCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        boolean flag = super.doNonEditableCheck(field, oper, diff, currentBean);
        String internalName = null;
        String name = currentBean.getString("name");
        // Only non-empty names are trimmed; a null name passes through, so on add it yields a null
        // internal name and the uniqueness check is skipped.
        name = name!=null && !"".equals(name) ? name.trim(): name;
        if ("ADD".equals(oper.name())) {
            internalName = name;
        } else if (diff != null && diff.containsKey("name") && "UPDATE".equals(oper.name())) {
            // A rename updates internal_name only when the stored internal name matches none of
            // these, ignoring case; a stored "e-mail" matches "E-Mail", so renaming that mode
            // keeps its internal name.
            ArrayList defaultModeInternalNames = new ArrayList();
            defaultModeInternalNames.add("E-Mail");
            defaultModeInternalNames.add("Web Form");
            defaultModeInternalNames.add("Chat");
            defaultModeInternalNames.add("Mobile App");
            defaultModeInternalNames.add("Phone Call");
            defaultModeInternalNames.add("Chat Bot");
            String internalModeName = currentBean.getString("internal_name");
            Predicate<String> internalNamePredicate = internalModeName::equalsIgnoreCase;
            if (!defaultModeInternalNames.stream().anyMatch(internalNamePredicate)) {
                internalName = name;
            }
        }

        if (internalName != null) {
            EntityBeanObject oldBeanObj = APIContext.getAPIRequest().authInfo.oldBean;
            // internal_name is written into the bean before the check so that the diff against the
            // old bean includes it.
            currentBean.putOpt("internal_name", internalName);
            if (!EntityBeanUtil.doIndividualUniqueCheck(this.entity, EntityFields.getFieldByName(entity, "internal_name"), currentBean, EntityBeanUtil.getDiff(oldBeanObj, currentBean))) {
                String modeName = getModeDisplayName(internalName);
                // When no stored mode has this internal name, the message argument is an empty
                // string instead of a quoted name.
                throw new SDPAPIException("internal.name.error", modeName != null ? "\"" +IAMEncoder.encodeHTML(modeName) + "\"" : "", 4001, "internal_name");
            }
        }
        // The result of the base check is returned unchanged; this method only adds internal_name
        // or throws.
        return flag;
    }
    public String getModeDisplayName(String internalName) throws Exception {
        SelectQuery modeQuery = new SelectQueryImpl(Table.getTable("ModeDefinition"));
        modeQuery.addSelectColumn(Column.getColumn("ModeDefinition", "MODEID"));
        modeQuery.addSelectColumn(Column.getColumn("ModeDefinition", "MODENAME"));
        modeQuery.setCriteria(new Criteria(Column.getColumn("ModeDefinition", "INTERNALNAME"), internalName, 0));
        DataObject modeDO = DataAccessUtil.getInstance().get(modeQuery);
        // Only the first matching row's MODENAME is used; null is returned when no row matches.
        if (modeDO.containsTable("ModeDefinition") && !modeDO.isEmpty()) {
            return modeDO.getFirstRow("ModeDefinition").getString("MODENAME");
        }
        return null;
    }
}
