/*
 * Reacts after a solution comment is written by first running the parent comment listener's work,
 * then, on update, telling SolutionCommentsAPIUtil to adjust the comment count of the parent
 * solution when the comment's show_to_requester flag differs between old and new beans.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.SolutionCommentsAPIUtil;

public class SolutionCommentsListener extends CommentListener
{

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		super.afterDBEvent(event);
		EntityBeanObject oldBean = event.old_ro_beanobj;
		EntityBeanObject newBean = event.new_beanobj;
		EventType operation=event!=null ? event.getType() : null;
		
		if(EventType.UPDATE==operation) {
			// The solution id comes from the new comment bean's parent info, since the comment
			// belongs to that solution.
			Long solutionId=newBean.getParentInfo().getParentId();
			Boolean oldval= oldBean.getBoolean("show_to_requester");
			Boolean newval=newBean.getBoolean("show_to_requester");
			if (oldval!=newval) {
				SolutionCommentsAPIUtil.getInstance().updateCommentCount(newval,solutionId);
			}
		}
	}
	
}
