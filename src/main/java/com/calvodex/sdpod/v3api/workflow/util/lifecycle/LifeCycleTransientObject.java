/*
 * Holds per-request life cycle state as plain fields with getters and setters.
 * LifeCycleUtil.getLifeCycleTransientObject creates one, seeds its convenience operation from the
 * request and stores it as a transient value, so later calls on the same request share this
 * instance.
 */
package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

import java.util.Optional;

/**
 * State kept on an API request that works on a life cycle.
 */
public class LifeCycleTransientObject {

    private String convenienceOperation;
    private Optional<Object> reqFieldUpdateSite = Optional.empty();
    private boolean invokedFromLifeCycleForTransformValue = false;

    public String getConvenienceOperation() {
        return convenienceOperation;
    }

    public void setConvenienceOperation(String convenienceOperation) {
        this.convenienceOperation = convenienceOperation;
    }

    public Optional<Object> getReqFieldUpdateSite() {
        return reqFieldUpdateSite;
    }

    /**
     * A null site becomes an empty Optional, so the getter never returns null.
     */
    public void setReqFieldUpdateSite(Object siteId) {
        this.reqFieldUpdateSite = Optional.ofNullable(siteId);
    }

    public boolean getInvokedFromLifeCycleForTransformValue() {
        return invokedFromLifeCycleForTransformValue;
    }

    public void setInvokedFromLifeCycleForTransformValue(boolean invokedFromLifeCycleForTransformValue) {
        this.invokedFromLifeCycleForTransformValue = invokedFromLifeCycleForTransformValue;
    }
}
