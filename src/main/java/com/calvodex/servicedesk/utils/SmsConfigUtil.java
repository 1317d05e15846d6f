/*
 * Stores and reads the single SMS delivery setting: either mail based, or an SMS gateway
 * integration action with a unicode type. updateSmsConfigDetails rewrites the SmsConfig table,
 * then writes a system log entry, an admin audit entry and the "SMS_CONFIGURATION" cache entry.
 * checkSmsConfigDetails reads that cache entry and fills it from the table on a miss. It runs as
 * the default helpdesk and its first owner, then restores the caller's thread-local helpdesk and
 * user. isSMSGatewayConfigured reads the map that checkSmsConfigDetails returns.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.CustomList;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

public class SmsConfigUtil
{
	private static SmsConfigUtil smsConfigUtil = null;
	private static Logger logger = Logger.getLogger(SmsConfigUtil.class.getName()); 
	
	/**
	 * Creates the shared instance on the first call; every later call returns that same object.
	 */
	public static SmsConfigUtil getInstance()
	{
		if ( smsConfigUtil == null )
		{
			smsConfigUtil = new SmsConfigUtil();
		}
		return smsConfigUtil;
	}

    /**
     * Replaces the single SmsConfig row: every existing row is deleted first, then one new row is
     * added, in one transaction, so the table holds at most one configuration and a failed add
     * keeps the old one. The audit entry and the cache are updated only after the commit succeeds.
     */
    public void updateSmsConfigDetails(Boolean smsMail, Long actionId, String unicode_type) throws Exception
    {
    	// The new row is built before the transaction so that add inserts it. serviceListDO is
    	// then replaced by the result of add, and the SMSCONFIGID used as the audit entityId is
    	// read from that result.
    	DataObject serviceListDO = ResourcesUtil.getInstance().constructDataObject();
	    Row sms_config_row = new Row("SmsConfig");
	    sms_config_row.set("SMSMAIL", smsMail);
	    sms_config_row.set("SERVICEACTIONID", actionId);
	    sms_config_row.set("UNICODE_TYPE", unicode_type);
	    serviceListDO.addRow(sms_config_row);
    	try
		{
    		ResourcesUtil.getInstance().getUserTransaction().begin();
		    // Comparing SMSCONFIGID as NOT_EQUAL to null matches every row that has an id, which
		    // empties the table before the single insert.
		    Criteria crit = new Criteria(Column.getColumn("SmsConfig", "SMSCONFIGID"), null, QueryConstants.NOT_EQUAL);
		    ResourcesUtil.getInstance().delete(crit);
	    	serviceListDO =  ResourcesUtil.getInstance().add(serviceListDO);
	    	ResourcesUtil.getInstance().getUserTransaction().commit();
    	}
		catch(Exception e)
		{
			// After the rollback the exception is rethrown, so no system log, audit entry or cache
			// update happens.
			ResourcesUtil.getInstance().getUserTransaction().rollback();
			throw e;
		}

		String msg= "";
	    // smsMail is unboxed here, so callers must pass a non-null value.
	    if (smsMail)
		{
	    	ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SMS Settings", "Send SMS is configured through Mobile Service Provider", "", 2, 2);
			msg = "Send SMS is configured through Mobile Service Provider";
		}
		else
		{
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SMS Settings", "Send SMS is configured through SMS Gateway Provider", "", 2, 2);
			msg = "Send SMS is configured through SMS Gateway Provider";
			// The gateway's service name is appended in brackets. For example, "Send SMS is
			// configured through SMS Gateway Provider(X)", where X is the integration service
			// looked up from actionId.
			if(actionId != null)
			{
				IntegrationUtil iUtil = IntegrationUtil.getInstance();
				msg = msg + "("+iUtil.getIntegrationServiceName(iUtil.getServiceID(actionId)) +")";
			}
		}
		ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
		Map paramap = new HashMap();
		paramap.put("module", "sms");
		paramap.put("operation", "edit");
		paramap.put("entityId", serviceListDO.getFirstRow("SmsConfig").get("SMSCONFIGID"));

		SDResourceBundle bnd = new SDResourceBundle(Locale.getDefault());
		fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.common.name"), "", msg));
		AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramap);
	    
	    List tableNames = new ArrayList();
        tableNames.add("SmsConfig");
        // The cache now holds the committed DataObject, so checkSmsConfigDetails can answer from
        // it without running a query.
        SDCacheUtil.addToCache("SMS_CONFIGURATION", serviceListDO, tableNames);
    }

    public HashMap checkSmsConfigDetails() throws Exception
    {
    	// The caller's thread-local helpdesk and user are saved here and put back in the finally
    	// block, even if a step fails.
    	Long oldHelpDesk =  MDHThreadLocal.getHelpdesk();
    	Long oldUserID = MDHThreadLocal.getUserId();
    	HashMap hmp = new HashMap();
    	try
    	{
    		MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
    		CustomList ITHelpDeskOwner = MDHSettings.getInstance().getHelpdeskOwnerIds(MDHSettings.getInstance().getDefaultHelpdeskId());
    		// Runs as the first owner of the default helpdesk. If the owner list is empty, get(0)
    		// throws, the catch handles it, and an empty map is returned.
    		MDHThreadLocal.setUserId((Long)ITHelpDeskOwner.get(0));
	    	DataObject serviceListDO = (DataObject) SDCacheUtil.getFromCache("SMS_CONFIGURATION");
	    	// On a miss, every SmsConfig row is loaded and cached against the SmsConfig table
	    	// under the same key that updateSmsConfigDetails uses.
	    	if ( serviceListDO == null )
	    	{
		    	SelectQueryImpl sq1 = new SelectQueryImpl( new Table("SmsConfig") );
	    	    sq1.addSelectColumn( Column.getColumn( "SmsConfig", "*" ) );
	    	    serviceListDO = DataAccessUtil.getInstance().get( sq1 );
	    	    List tableNames = new ArrayList();
	    	    tableNames.add("SmsConfig");
	    	    SDCacheUtil.addToCache("SMS_CONFIGURATION", serviceListDO, tableNames);
	    	}
	    	Row sms_config_row = null;
	    	String unicode_type = null;
	    	// If the table is absent, the map stays empty.
	    	if ( serviceListDO.containsTable("SmsConfig") )
	    	{
		       sms_config_row = serviceListDO.getFirstRow("SmsConfig");
		       Boolean smsMail = (Boolean) sms_config_row.get("SMSMAIL");
			   if(sms_config_row.get("UNICODE_TYPE")!=null){
				unicode_type = (String)sms_config_row.get("UNICODE_TYPE");
			   }
		       
		       // There are three result shapes. Mail gives smsMail true and a null actionId.
		       // Gateway with an action gives smsMail false, the actionId and unicode_type.
		       // Gateway without an action gives smsMail false and a null actionId.
		       if (smsMail)
		       {
		           hmp.put("smsMail", smsMail);
		           hmp.put("actionId", null);
		       }
		       else
		       {
			       hmp.put("smsMail", smsMail);
			       if ( sms_config_row.get("SERVICEACTIONID") != null )
			       {
					   hmp.put("actionId",(Long) sms_config_row.get("SERVICEACTIONID"));
					   hmp.put("unicode_type",unicode_type);
			       }
			       else
			       {
				       hmp.put("actionId", null);
			       }
		       }
		    }
    	}
    	catch ( Exception e )
    	{
	    	e.printStackTrace();
	    } 
    	finally
    	{
    		MDHThreadLocal.setHelpdeskId(oldHelpDesk);
    		MDHThreadLocal.setUserId(oldUserID);
    	}
    	return hmp;
    }
    
    public Boolean isSMSGatewayConfigured() throws Exception{
    	HashMap hmp = checkSmsConfigDetails();
		// String.valueOf turns a missing key into "null", so an empty map gives false. The result
		// is true only for a gateway setting that has an action id.
		if(String.valueOf(hmp.get("smsMail")).equals("false") && hmp.get("actionId")!=null){
			return true;
		}else{
			return false;
		}
	}
  
}
