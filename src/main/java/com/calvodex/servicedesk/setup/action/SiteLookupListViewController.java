/*
 * Builds the query for a site lookup list from SiteDefinition rows joined to SDOrganization on
 * SITEID = ORG_ID. It selects the site id with the organization name and description, sorts by
 * that name and keeps only non-deleted sites; the view title is the product name.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SiteLookupListViewController extends SDTableRetrieverAction {
	private static Logger logger = Logger.getLogger(SiteLookupListViewController.class.getName());
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		logger.log(Level.FINE," in SiteLookupListViewController ");
		SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		query.addSelectColumn(Column.getColumn("SiteDefinition","SITEID"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "DESCRIPTION"));
		// Sorting uses the joined organization name, not any SiteDefinition column.
		SortColumn sc = new SortColumn(Column.getColumn("SDOrganization", "NAME"),true);
		query.addSortColumn(sc);
		// Only the row window given by Range(0,2000) is fetched, so sites outside that window do
		// not appear in the lookup.
		query.setRange(new Range(0,2000));
		// only sites that are not deleted
		query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"),false,0));
		// This join supplies the SDOrganization columns selected above; without it those columns
		// have no source table.
		Join j=new Join("SiteDefinition","SDOrganization",new String[]{"SITEID"},new String[]{"ORG_ID"},2);
		query.addJoin(j);
		return query;
	}


	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}	

}
