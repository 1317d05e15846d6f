/*
 * Admin entity handler that switches off history capture when an entity is deleted.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class PortalCustomizationHandler extends AdminEntityHandler
	{
	public PortalCustomizationHandler(Entity entity)
		{
		super(entity);
		}
	
	@Override
	protected boolean isHistoryToBeCapturedForDelete()
		{
		return false;
		}
	}
