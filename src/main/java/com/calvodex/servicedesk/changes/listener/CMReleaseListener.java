/*
 * Keeps one lazily created instance of a CMBaseListener implementation; its three hooks, for
 * before and after a database event and for before conversion to a DataObject, have empty bodies.
 */
package com.calvodex.servicedesk.changes.listener;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

public class CMReleaseListener implements CMBaseListener{

	private static CMReleaseListener cmReleaseListener=null;

	private CMReleaseListener()
	{
		
	}
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static CMBaseListener getInstance()
	{
		if(cmReleaseListener==null)
		{
			cmReleaseListener = new CMReleaseListener();
		}
		return cmReleaseListener;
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
