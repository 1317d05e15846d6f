/*
 * Records and applies Zia suggestions on work orders that carry zia_properties. On add,
 * afterDBEvent gathers the work order's ids, the prediction and the applied, discarded and
 * Zia-applied lists into a ZIASuggestion and records it. On update, beforeDBEvent checks that the
 * suggested template matches the work order's template and may be applied, and stores the answer
 * in canApplyZiaSuggestion. afterDBEvent then applies the template prediction only if that flag is
 * set and the template still matches.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.ZIASuggestion;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaListener implements EntityListener {

    private static Logger logger = Logger.getLogger(ZiaListener.class.getName());

    /**
     * Held per thread: an update's beforeDBEvent and afterDBEvent run on its one thread, so
     * afterDBEvent reads what beforeDBEvent wrote for that update, not another thread's value.
     */
    public static final ThreadLocal<Boolean> canApplyZiaSuggestion = ThreadLocal.withInitial(() -> false);

    public void beforeDBEvent(EntityEvent event) throws Exception {
        try {
            if (event.getType().equals(EventType.UPDATE)) {
                // Reset first on every update, so a true left on this thread by an earlier update
                // cannot carry over to this one.
                canApplyZiaSuggestion.set(false);
                if (event.request.inputData != null) {
                    WorkOrder woBean = (WorkOrder) event.new_beanobj;
                    if (woBean.has("zia_properties")) {
                        JSONObject ziaproperties = woBean.getJSONObject("zia_properties");
                        // Only an update whose zia_properties names a suggested template is
                        // checked; otherwise the flag stays false.
                        if (ziaproperties.has("ziaSuggestedTemplateId")) {
                            Long ziaSuggestedTemplate = ziaproperties.getLong("ziaSuggestedTemplateId");
                            // Example: a suggested id of 12 against a template id of 12 goes on to
                            // the AI check, while 12 against 15 leaves the flag false with no log.
                            if (ziaSuggestedTemplate.equals(woBean.getTemplateID())) {
                                JSONObject inputObject = new JSONObject().put("woID", woBean.getWorkOrderID()).put("action", "templateprediction").put("ziaSuggestedTemplateId", ziaSuggestedTemplate);
                                // The AI check gets the work order id, the action
                                // templateprediction and the suggested id; a false answer is only
                                // logged.
                                if (AIUtil.canPerformZiaSuggestion(inputObject)) {
                                    canApplyZiaSuggestion.set(true);
                                } else {
                                    logger.log(Level.INFO, "Zia Suggested template: {0} cannot be applied for the request: {1}", new Object[]{ziaSuggestedTemplate, woBean.getWorkOrderID()});
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown; the flag is set true only as the last step, so a
            // failure after the reset leaves it false.
            logger.log(Level.SEVERE, "Error in beforeDBEvent", e);
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        try {
            logger.log(Level.INFO, "afterdbevent started");
            // Both add and update need request input data and zia_properties on the bean; without
            // them nothing is recorded or applied.
            if (event.request.inputData != null) {
                WorkOrder woBean = (WorkOrder) event.new_beanobj;
                if (woBean.has("zia_properties")) {
                    JSONObject ziaproperties = woBean.getJSONObject("zia_properties");
                    if (event.getType().equals(EventType.ADD)) {
                        ZIASuggestion ziaSuggestion = new ZIASuggestion();

                        ziaSuggestion.setWorkOrderId(woBean.getWorkOrderID());

                        ziaSuggestion.setRequesterId(woBean.getRequesterID());

                        ziaSuggestion.setTechnicianId(woBean.getTechnicianID());

                        ziaSuggestion.setCategoryId(woBean.getCategoryID());

                        ziaSuggestion.setTemplateId(woBean.getTemplateID());

                        ziaSuggestion.setPrediction(ziaproperties.optJSONObject("prediction"));

                        // Missing lists are recorded as empty arrays, while a missing prediction
                        // is passed on as null.
                        ziaSuggestion.setUserAppliedList(ziaproperties.has("appliedlist") ? ziaproperties.getJSONArray("appliedlist") : new JSONArray());

                        ziaSuggestion.setUserDiscardList(ziaproperties.has("discardedlist") ? ziaproperties.getJSONArray("discardedlist") : new JSONArray());

                        ziaSuggestion.setZiaAppliedList(ziaproperties.has("ziaAppliedList") ? ziaproperties.getJSONArray("ziaAppliedList") : new JSONArray());

                        AIUtil.recordZiaSuggestion(ziaSuggestion);
                    }
                    if (event.getType().equals(EventType.UPDATE)) {
                        if (ziaproperties.has("ziaSuggestedTemplateId")) {
                            // Reads the flag beforeDBEvent set for this update; the add path never
                            // consults it.
                            if (canApplyZiaSuggestion.get()) {
                                Long ziaSuggestedTemplate = ziaproperties.getLong("ziaSuggestedTemplateId");
                                // The match is checked again on the saved bean; a mismatch is
                                // logged with both template ids and nothing is applied.
                                if (ziaSuggestedTemplate.equals(woBean.getTemplateID())) {
                                    AIUtil.applyAISuggestion(woBean.getWorkOrderID(), "templateprediction");
                                } else {
                                    // The doubled apostrophe is MessageFormat escaping, so the
                                    // logged text shows one quote.
                                    logger.log(Level.INFO, "The request''s template: {0} is different from the Zia predicted template ID: {1}", new Object[]{woBean.getTemplateID(), ziaSuggestedTemplate});
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged at INFO and not rethrown, so a Zia error does not fail the work
            // order event.
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }
}
