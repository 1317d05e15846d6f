package com.calvodex.sdpod.v3api.workflow.util;

/**
 * Details of the rule being set up that the meta information of its fields depends on (such as
 * incident or service request).
 */
public class WorkFlowMetaDetails {

    private String moduleType;

    public String getModuleType() {
        return moduleType;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }
}
