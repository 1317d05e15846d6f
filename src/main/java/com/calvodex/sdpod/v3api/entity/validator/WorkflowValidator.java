/*
 * Validates a workflow after the base field checks, using the WorkflowUtil of the workflow's
 * module. When that util exists and statements were given, missing connectors default to an empty
 * array, and the util checks and prepares the whole bean. When there is no util, a non-empty
 * statements or connectors array from the client is refused with 4001, naming that array.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import java.util.Map;

import org.json.JSONArray;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

/**
 * Validates a workflow given with its statements and connectors: its module's workflow rules check
 * and prepare the graph (statements of known types with their attributes, connectors on valid ports,
 * a path from the start to the end through every statement) and mark it validated. A module without
 * workflow rules (a request workflow) keeps no statements or connectors: given them, it is refused.
 */
public class WorkflowValidator extends DefaultEntityValidator
{
    public WorkflowValidator(Entity entity)
    {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
    {
        boolean valid = super.validate(diff, currentBean, apiRequest);
        // Without a module key there is no util, so a workflow with no module falls into the
        // refusal branch.
        String module = currentBean.has("module") ? WorkflowUtil.getModule((WorkflowBean) currentBean) : null;
        WorkflowUtil util = module == null ? null : WorkflowUtil.getInstance(module);
        if (util != null && currentBean.isUserGivenField("statements")) {
            // validateAndPreprocessWorkflow always gets a connectors array, even when the client
            // sent only statements.
            if (currentBean.optJSONArray("connectors") == null) {
                currentBean.put("connectors", new JSONArray());
            }
            util.validateAndPreprocessWorkflow((WorkflowBean) currentBean);
        } else if (util == null) {
            for (String graph : new String[] { "statements", "connectors" }) {
                JSONArray given = currentBean.isUserGivenField(graph) ? currentBean.optJSONArray(graph) : null;
                // Empty arrays pass, and only an array with elements fails; statements are checked
                // before connectors, so a bean with both reports statements.
                if (given != null && given.length() > 0) {
                    throw new SDPAPIException(4001, graph);
                }
            }
        }
        return valid;
    }
}
