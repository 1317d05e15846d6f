/*
 * Supplies one fixed dynamic filter for milestones, keyed "0" and labelled with the all-milestones
 * message key, for every user. All other behaviour comes from the parent class.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.LinkedHashMap;

public class MilestoneFilterImpl extends DefaultFilterImpl {

	public MilestoneFilterImpl(Entity entity) {
		super(entity);
	}

	
	public  LinkedHashMap<String, String> getDynamicFilters(Long userID) {	
		LinkedHashMap<String, String> allMilestones = new LinkedHashMap<String,String>();
		allMilestones.put("0", "sdp.project.gantt.allmilestones");
		return allMilestones;
	}
}
