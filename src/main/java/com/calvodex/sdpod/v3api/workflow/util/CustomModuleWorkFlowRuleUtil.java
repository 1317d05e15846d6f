/*
 * Workflow rule helper for custom modules that narrows which fields become dollar variables. It
 * excludes fields that refer to custom_module, and dynamic fields that refer to attachment. Every
 * other field is decided by the parent WorkFlowRuleUtil check.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.logging.Logger;

public class CustomModuleWorkFlowRuleUtil extends WorkFlowRuleUtil
{

    private static Logger logger = Logger.getLogger(CustomModuleWorkFlowRuleUtil.class.getName());

    protected CustomModuleWorkFlowRuleUtil()
    {
    }

    @Override
    protected boolean includeFieldAsDollarVariable(Field field, Field holder, APIRequest apiRequest, String xPath) throws Exception
    {
        // A non-dynamic attachment field does not match this test, so it goes on to the parent
        // check.
        if (
                "custom_module".equals(field.getRefEntityName()) ||
                        (
                                "attachment".equals(field.getRefEntityName()) && field.isDynamicField()
                        )
        )
        {
            return false;
        }
        else
        {
            return super.includeFieldAsDollarVariable(field, holder, apiRequest, xPath);
        }
    }
}
