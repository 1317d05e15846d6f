package com.adventnet.servicedesk.kbase.action;

import com.adventnet.ds.query.SelectQuery;


public class SolutionsListViewController {
private static SolutionsListViewController solutionsListViewController = null;

public static synchronized SolutionsListViewController getInstance() {
    if (solutionsListViewController == null) {
        solutionsListViewController = new SolutionsListViewController();
    }
    return solutionsListViewController;
}
public void applyRequesterCriteria(SelectQuery p0, Long p1) throws Exception { }
}
