/*
 * Validates channel create and update requests, returning true at once when the request policy
 * skips authorization or basic validation. On ADD it denies requesters, requires a non-blank name,
 * and fills defaults for type, visibility, status and permissions before checking that only an SD
 * admin creates an "org" channel. On UPDATE the channel must be running unless the request is a
 * restore, and the raw input under "channel" may not blank the name, change the type or carry
 * "channel_users". Criteria may appear only on ADD, with allowed fields that depend on the channel
 * type. After these checks the parent validator runs.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.ChannelUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelValidator extends DefaultEntityValidator
{
    /**
     * Reassigned on every validate call and read only there to find the caller's user type.
     */
    private ServiceDeskUtil sdUtil = null;
    public ChannelValidator(Entity entity) {
        super(entity);
    }


    /*Overrided to perform any operation specific validation*/
    public boolean validate( Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req ) throws Exception
    {
    	if(req.requestPolicy.skipAuthorization || req.requestPolicy.skipBasicValidation){
    		return true;
    	}
        EntityOperation operation = req.operation;
        
        Long userId =req.userId;
        ChannelUtil channelUtil = ChannelUtil.getInstance();
        sdUtil = ServiceDeskUtil.getInstance();
        String userType = sdUtil.getUserType(userId);
        // The raw request body shows which keys the caller actually sent, which the UPDATE and
        // criteria checks test under "channel".
        JSONObject inputdata = req.inputData.getInputJSON();
        if(EntityOperation.ADD.equals(operation)){
        	JSONObject inputDataObject = currentBean;
        	if("Requester".equals(userType)){
        		  throw new SDPAPIException("api.channel.creation.denied",4020);
        	  }
        	// The name must be present and non-blank after trimming, so "   " fails with error
        	// 4012 naming the "name" field.
        	if(!inputDataObject.has("name") || currentBean.getString("name").trim().length() == 0){
        		  throw new SDPAPIException(4012,"name");
        	  }
        	// Each default is written only when its key is absent, so explicit values from the
        	// caller are kept.
        	if(!inputDataObject.has("type")){
        		currentBean.put("type","team");
        	}
        	if(!inputDataObject.has("is_public")){
        		currentBean.put("is_public",true);
        	}
        	if(!inputDataObject.has("status")){
        		currentBean.put("status",channelUtil.getChannelStatusId("Running"));
        	}
        	if(!inputDataObject.has("permissions")){
        		currentBean.put("permissions",channelUtil.getDefaultChannelPermissionsEntity());
        	}
        	// This runs after the type default is applied, so a request without a type becomes
        	// "team" and never reaches the SD admin check.
        	if ("org".equals(currentBean.getString("type")) && !HdServiceDeskUtil.getInstance().isSDAdmin()) {
        		throw new SDPAPIException("channel.create.sdadmin",4002);
            }
        }
        if(operation.equals(EntityOperation.UPDATE)){
        	Long channelId = req.entityId;
        	// A channel that is not "Running" accepts no updates except the "restore" convenience
        	// operation, which lets a stopped channel be brought back.
        	if(!channelUtil.getChannelStatus(channelId).equals("Running") && !"restore".equals(req.convenienceOperationName)){
        		throw new SDPAPIException("channel.operations.status.error",4002);
        	}
	        if(inputdata!=null && (inputdata.has("channel"))){
	        	if(inputdata.getJSONObject("channel").has("name")){
	        		// Only an empty string is rejected here; unlike ADD, the name is not trimmed,
	        		// so "  " passes.
	        		if(req.inputData.getInputJSON().getJSONObject("channel").getString("name").isEmpty()){
	        			throw new SDPAPIException("channel.name.error",4002);
	        		}
	        	}
	        	if(inputdata.getJSONObject("channel").has("type")){
	        		if(req.inputData.getInputJSON().getJSONObject("channel").has("type")){
	        			String inputdataType = req.inputData.getInputJSON().getJSONObject("channel").getString("type");
	        			String currentbeanType = currentBean.getString("type");
	        			// Sending the same type as the stored one is allowed; any other value is
	        			// rejected, so a channel's type is fixed after creation.
	        			if(!inputdataType.equals(currentbeanType)){
	        				throw new SDPAPIException("channel.type.change.error",4002);
	        			}
	        		}
	        	}
	        	// Membership cannot be changed through a channel update; error 4001 is returned
	        	// for the field.
	        	if(inputdata.getJSONObject("channel").has("channel_users")){
	        		throw new SDPAPIException(4001);
	        	}
	        }
        }
    	// Criteria are checked whenever present under "channel" in the input, and only ADD may set
    	// them.
    	if( (inputdata!=null && (inputdata.has("channel"))) && (inputdata.getJSONObject("channel").has("criteria"))){
    		if(!EntityOperation.ADD.equals(operation)){
        		throw new SDPAPIException(4001,"criteria");
        		}
    		// Org channels accept job title, department and site criteria, and other types also
    		// accept "support_group".
    		ArrayList<String> list = new ArrayList<String>();
    		if("org".equals(currentBean.getString("type"))){
    			list = new ArrayList<String>(Arrays.asList("jobtitle", "department","department.site"));
    		}
    		else{
    			list = new ArrayList<String>(Arrays.asList("support_group","jobtitle", "department","department.site"));
    		}
    		JSONArray jArray = currentBean.getJSONArray("criteria");
    		for (int index = 0; index < jArray.length(); index++) {
		         JSONObject jObj = jArray.getJSONObject(index);
		         // Every criterion's "field" must be in the allowed list; for example,
		         // "support_group" on an "org" channel fails the whole request.
		         if(!list.contains(jObj.get("field"))){
		        	 throw new SDPAPIException("sdp.customfilter.invalid.criteria",4001,"criteria");
		         }
    		}
    	}
        return super.validate( diff, currentBean, req);
    }
}
