/*
 * Narrows a solution list query to what requesters may see. applyRequesterCriteria takes the
 * query's current criteria, has SolutionUtil add the requester conditions, and sets the combined
 * criteria back, so it should run after any other criteria have been set.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;

/**
 * The solutions list view: limits the list to what a requester may see.
 */
public class SolutionsListViewController {

    private static SolutionsListViewController solutionsListViewController = null;

    public static synchronized SolutionsListViewController getInstance() {
        if (solutionsListViewController == null) {
            solutionsListViewController = new SolutionsListViewController();
        }
        return solutionsListViewController;
    }

    public void applyRequesterCriteria(SelectQuery query, Long userId) throws Exception {
        // A query with no criteria gets the requester conditions alone; otherwise they are ANDed
        // onto the existing criteria.
        query.setCriteria(SolutionUtil.getInstance().getCriteriaForRequester(query.getCriteria()));
    }
}
