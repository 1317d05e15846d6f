/*
 * After a training detail is added, looks up the AI module it belongs to. For approval or reopen
 * prediction modules, it stamps the current time as that AI_TrainingDetail row's ENDTIME; other
 * modules and other event types leave the row unchanged.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;

public class TrainingDetailListener implements EntityListener {
    
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        if(event.getType() == EventType.ADD){
            try {
                long moduleId = event.new_beanobj.getJSONObject("zia_module").getLong("id");
                String actionName = AIModuleDAO.getInstance().getModule(moduleId).getAction();
                // The comparison ignores case, so "ApprovalPrediction" also matches.
                if("approvalprediction".equalsIgnoreCase(actionName) || "reopenprediction".equalsIgnoreCase(actionName)){
                    UpdateQueryImpl updateQuery = new UpdateQueryImpl("AI_TrainingDetail");
                    Criteria trainingDetailCriteria = new Criteria(Column.getColumn("AI_TrainingDetail", "TRAININGID"), event.new_beanobj.getId(), 0);
                    updateQuery.setCriteria(trainingDetailCriteria);
                    updateQuery.setUpdateColumn("ENDTIME", System.currentTimeMillis());
                    DataAccessUtil.getInstance().update(updateQuery);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
