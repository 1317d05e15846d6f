/*
 * Implements both entity listener hooks with empty bodies, so events pass through unchanged.
 */
package com.calvodex.sdpod.v3api.listener;

public class DowntimeListener implements EntityListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
	}
	
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
	}
}
