/*
 * Keeps one lazily created instance of a CMBaseListener implementation; its three hooks, for
 * before and after a database event and for before conversion to a DataObject, have empty bodies.
 */
package com.calvodex.servicedesk.changes.listener;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

public class CMUatListener implements CMBaseListener{

	private static CMUatListener cmUatListener=null;

	private CMUatListener()
	{
		
	}
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static CMBaseListener getInstance()
	{
		if(cmUatListener==null)
		{
			cmUatListener = new CMUatListener();
		}
		return cmUatListener;
	}
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		
	}
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		
	}
	@Override
	public void preConvertToDO(DataObject dobject, APIRequest request) throws Exception {
		
	}
}
