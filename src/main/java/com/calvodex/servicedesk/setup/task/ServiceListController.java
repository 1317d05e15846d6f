/*
 * Builds the database query behind a list of service definitions and supplies the list's title.
 * fetchAndCacheSelectQuery starts from ServiceDefinition and joins its extension row, the owner
 * user with that user's contact details, the group queue, and the linked CI with its type. It then
 * picks the columns to return and sorts by service name, building a new query object on every
 * call. getTitle ignores the view context and returns the product name.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceListController extends SDTableRetrieverAction {

    private Logger logger = Logger.getLogger(ServiceListController.class.getName());

    @Override
    public SelectQueryImpl fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        logger.log(Level.FINE, " in fetchAndCacheSelectQuery ");
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
            // Each join's first table is either ServiceDefinition or a table joined on an earlier
            // line: AaaUser before AaaUserContactInfo before AaaContactInfo, ServiceDefExt before
            // QueueDefinition, and CI before CIType. The addJoin calls below follow the same
            // order.
            Join joinServExt     =  new Join("ServiceDefinition","ServiceDefExt",new String[]{"SERVICEID"},new String[]{"SERVICEID"},1);
            Join joinOwner       =  new Join("ServiceDefinition","AaaUser",new String[]{"OWNERID"},new String[]{"USER_ID"},1);
            Join joinUserContact =  new Join("AaaUser","AaaUserContactInfo",new String[]{"USER_ID"},new String[]{"USER_ID"},1);
            Join joinContact     =  new Join("AaaUserContactInfo","AaaContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},1);
            // The key names differ across this join and the CIType join: ServiceDefExt.GROUPID
            // matches QueueDefinition.QUEUEID, and CI.CITYPEID matches CIType.TYPEID.
            Join joinGroup     =  new Join("ServiceDefExt","QueueDefinition",new String[]{"GROUPID"},new String[]{"QUEUEID"},1);
            Join joinCI     =  new Join("ServiceDefinition","CI",new String[]{"CIID"},new String[]{"CIID"},1);
            Join joinCIType     =  new Join("CI","CIType",new String[]{"CITYPEID"},new String[]{"TYPEID"},1);
        sqImpl.addJoin(joinServExt);
        sqImpl.addJoin(joinOwner);
        sqImpl.addJoin(joinUserContact);
        sqImpl.addJoin(joinContact);
        sqImpl.addJoin(joinGroup);
        sqImpl.addJoin(joinCI);
        sqImpl.addJoin(joinCIType);
        sqImpl.addSelectColumn(Column.getColumn("ServiceDefinition","SERVICEID"));
        sqImpl.addSelectColumn(Column.getColumn("ServiceDefinition","NAME"));
        sqImpl.addSelectColumn(Column.getColumn("ServiceDefinition","DESCRIPTION"));
        sqImpl.addSelectColumn(Column.getColumn("ServiceDefinition","ISDELETED"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
        // The three-argument form gives the selected column a second name. This exposes the
        // owner's first name as OWNER_NAME, and below it the queue name as SERVICE_GROUP and the
        // CI type name as TYPE.
        sqImpl.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME","OWNER_NAME"));
        sqImpl.addSelectColumn(Column.getColumn("QueueDefinition","QUEUEID"));
        sqImpl.addSelectColumn(Column.getColumn("QueueDefinition","QUEUENAME","SERVICE_GROUP"));
        sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo","LANDLINE","LANDLINE"));
        sqImpl.addSelectColumn(Column.getColumn("CIType","TYPENAME","TYPE"));
        
        sqImpl.addSortColumn(new SortColumn (new Column ("ServiceDefinition","NAME"),true));
        return sqImpl;
    }
     public String getTitle(ViewContext vc) {
		 return SDDataManager.getInstance().getProductName();
	}
}
