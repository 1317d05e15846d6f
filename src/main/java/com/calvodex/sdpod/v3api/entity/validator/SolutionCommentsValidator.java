/*
 * Sets show_to_requester on solution comments before the base comment validation runs. A
 * requester's comment is forced visible. A reply, on add, is forced hidden when its parent's scope
 * check returns false. On update, a reply under such a parent is hidden, and a top-level comment
 * switched from public to private stays public when it already has replies.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.SolutionCommentsAPIUtil;

public class SolutionCommentsValidator extends CommentValidator {
	
	public SolutionCommentsValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {

    	APIRequest apiRequest = APIContext.getAPIRequest();
        EntityOperation operation = apiRequest.operation;
        
        // For a requester's add the bean value is never read, so commentStatus stays false and the
        // next branch forces visibility.
        Boolean commentStatus = false;
                  
	    if((operation != EntityOperation.ADD) || !"Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
	    	commentStatus = (Boolean) newBean.get("show_to_requester");
	    }
        		
    	if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && !commentStatus) {
    		newBean.put("show_to_requester", true);
    	}
    	else if(EntityOperation.ADD.equals(operation) &&  "reply".equals(apiRequest.convenienceOperationName)) {
    		Long parentId = apiRequest.entityId;	
    		// The entity id of the reply request is used as the parent comment's id.
    		boolean parentScope = SolutionCommentsAPIUtil.getInstance().getScopeofParent(parentId);
    		
    		if(!parentScope && commentStatus) {	
    			newBean.put("show_to_requester", false);  
    		}   				
    	}					
    	else if(EntityOperation.UPDATE.equals(operation)) {
    		Boolean isPublic = (Boolean) oldBean.get("show_to_requester");
    		Object parentObj = oldBean.get("parent");
    		Long parentId = null;
    		if(!parentObj.equals(null)) {
    			parentId = ((CommentBean) parentObj).getLong("id");
    		}
    			
    		if(parentId != null) {
    			boolean parentCommentScope = SolutionCommentsAPIUtil.getInstance().getScopeofParent(parentId);
    			if(!parentCommentScope && commentStatus) {
    				newBean.put("show_to_requester", false);
    			}    					
    		}
    		else if(isPublic && isPublic.compareTo(commentStatus) > 0) { 
    			Long replyCount = SolutionCommentsAPIUtil.getInstance().getReplyCount(newBean.getId());   					
    			// Any existing reply keeps the comment public, even though the update asked to
    			// hide it.
    			if(replyCount != 0) {
    				newBean.put("show_to_requester", true); 
    			}    					
    		}
    	}
       		
		super.validateAndPreProcess(oldBean, newBean);
	}

	
}
