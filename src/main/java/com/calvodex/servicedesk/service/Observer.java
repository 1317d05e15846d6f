/*
 * An abstract receiver of data changes that holds the module names it covers, fixed at
 * construction. Subclasses implement publish, which receives the operation, the modules it touched
 * and whether a module was created or deleted.
 */
package com.calvodex.servicedesk.service;

import com.adventnet.persistence.OperationInfo;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * An observer of data changes, registered by the dispatcher from Observers.xml for the modules it names;
 * the dispatcher hands it the operations that touch those modules.
 */
public abstract class Observer
{
    /**
     * getModules returns this set itself, not a copy, so changing the returned set changes what
     * the observer covers.
     */
    private final HashSet<String> modules;

    protected Observer(HashSet<String> modules)
    {
        this.modules = modules;
    }

    /** The modules this observer is told about. */
    public HashSet<String> getModules()
    {
        return modules;
    }

    /** Handles an operation that touched the given modules of this observer. */
    public abstract void publish(OperationInfo operationInfo, LinkedHashSet<String> modules, boolean isModuleCreateDeleteOperation) throws Exception;
}
