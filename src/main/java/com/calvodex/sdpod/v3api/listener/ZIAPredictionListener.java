/*
 * After a zia_approval_prediction record is added, registers it in the AI approval notification
 * caches. The bean's module chooses which nested object holds the parent entity id. That id, the
 * prediction id and the action date go to the parent cache, and the two ids go to the child cache.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.ZIAApprovalPrediction;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZIAPredictionListener implements EntityListener {

    private static final Logger LOGGER = Logger.getLogger(ZIAPredictionListener.class.getName());

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        try {
            String entity = event.getEntity().getName();
            if (entity.equals("zia_approval_prediction")) {
                ZIAApprovalPrediction bean = (ZIAApprovalPrediction) event.new_beanobj;
                long zapId = bean.getId();
                String module = bean.getModule();
                long actionDate = bean.getActionDate();
                long entityId;
                // The module is matched lower-cased, so "PurchaseOrder" selects the purchase_order
                // object. Any module not listed gives entityId -1, which is still passed to the
                // caches on add.
                switch (module.toLowerCase()) {
                    case "request":
                        entityId = bean.getJSONObject("request").getLong("id");
                        break;
                    case "change":
                        entityId = bean.getJSONObject("change").getLong("id");
                        break;
                    case "release":
                        entityId = bean.getJSONObject("release").getLong("id");
                        break;
                    case "purchaseorder":
                        entityId = bean.getJSONObject("purchase_order").getLong("id");
                        break;
                    case "purchaserequest":
                        entityId = bean.getJSONObject("purchase_request").getLong("id");
                        break;
                    default:
                        entityId = -1L;
                        break;
                }

                if (event.getType().equals(EventType.ADD)) {
                    AIUtil.addApprovalNotificationToParentCache(module, entityId, zapId, actionDate);
                    AIUtil.addApprovalNotificationToChildCache(module, entityId, zapId);
                }
            }
        } catch (Exception e) {
            // Any exception, such as a missing nested object for the module, is logged at INFO and
            // not rethrown, so the event does not fail here.
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }

    }
}
