/*
 * Default handler for workflow rule groups, with a hook whose null result means no extra criteria
 * select the group's history records.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Base handler of workflow rule groups.
 */
public class WFGroupHandler extends DefaultEntityHandler
{
    public WFGroupHandler(Entity entity)
    {
        super(entity);
    }

    /** Criteria that pick the history records of the group; none by default. */
    protected Criteria getCriteriaForHistoryRecords()
    {
        return null;
    }
}
