/*
 * Blocks moving a checklist to status Verified while any of its items is not completed. On an
 * update whose diff touches status, it reads the requested status from the input. It then loads
 * every ModuleChecklistItem row whose CHECKLISTID is the request's entity id and throws code 4001
 * on the first row with ISCOMPLETED false.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModuleChecklistValidator extends DefaultEntityValidator {

    private static Logger logger = Logger.getLogger(ModuleChecklistValidator.class.getName());

    public ModuleChecklistValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
        boolean valid = super.validate(diff, currentBean, req);
        if (APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE) && diff.containsKey("status")) {
            logger.log(Level.FINE, "ModuleChecklistValidator Validating in Checklist Update");
            EntityBeanObject inputJSON = req.inputData.getCurrentBeanObject();
            String status = inputJSON.optString("status");
            // The comparison is exact, so any other status, including "verified" in lower case,
            // skips the item check.
            if (status.equals("Verified")) {
                Long checklistid = req.inputData.getEntityId();
                Criteria crit = new Criteria(Column.getColumn("ModuleChecklistItem", "CHECKLISTID"), checklistid, 0);
                DataObject dob = DataAccessUtil.getInstance().get("ModuleChecklistItem", crit);
                // A checklist with no items yields no rows, so the loop ends at once and Verified
                // is allowed.
                Iterator iter = dob.getRows("ModuleChecklistItem");;
                while(iter.hasNext())
                {
                	Row row=(Row)iter.next();
                	boolean isverified = (boolean) row.get("ISCOMPLETED"); 
                	// One incomplete item is enough to reject the whole status change.
                	if(!isverified) {
                		throw new SDPAPIException("sdp.checklist.status.update",4001,"status");
                	}
                }
                
            }
        }
        return valid;
    }
}
