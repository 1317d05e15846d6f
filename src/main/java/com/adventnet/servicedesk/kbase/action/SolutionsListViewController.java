package com.adventnet.servicedesk.kbase.action;

import com.adventnet.ds.query.SelectQuery;


public class SolutionsListViewController {
public static SolutionsListViewController getInstance(){return null;}
public void applyRequesterCriteria(SelectQuery p0, Long p1) throws Exception { }
}
