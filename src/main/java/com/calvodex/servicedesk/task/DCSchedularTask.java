/*
 * Scheduled task that pulls software and script lists from DC and stores them through FormUtil,
 * but only when the UEM integration is active and the DC connection test passes. On an MSP license
 * with a DC build of at least 101223201, it also syncs all sites to DC, guarded by the DC_ID_SYNC
 * flag so the sync repeats only until it succeeds. Any exception is logged and swallowed, so
 * executeTask never throws to its caller.
 */
package com.calvodex.servicedesk.task;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.FormUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DCSchedularTask implements Task{

    private Logger logger;
    
    /**
     * Class Constructor
     */
    public DCSchedularTask() {
        logger = Logger.getLogger(DCSchedularTask.class.getName());
        logger.log(Level.INFO,"Thread name is : {0}", Thread.currentThread().getName());
    }

    /**
     * Invoked on scheduling the task
     * @param tc TaskContext
     */
    @Override
    public void executeTask(TaskContext tc) {
        try {
            logger.log(Level.INFO, "DC Task : Started");
            /* To Refresh DC Software and Script Info - Started */
            if(IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products") && DCBundlingUtil.getInstance().testDCConnection()){
                FormUtil.getInstance().updateDCSoftwareInfo(DCUtil.getInstance().getSoftwaresFromDC());
                FormUtil.getInstance().updateDCScriptsInfo(DCUtil.getInstance().getScriptsFromDC());
                
                // Sync DC Site ID to SDP
                int dcBuild = UEMMetaDataUtil.getBuildNumber();
                // Both conditions must hold; a build number below 101223201 skips the site sync
                // entirely.
                if(ServiceDeskUtil.getInstance().isMSPLicense() && (dcBuild >= 101223201)) {
                    // The third argument is passed as the default, so a missing DC_ID_SYNC entry
                    // is treated as "1" and the sync runs.
                    String syncValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("DC_ID_SYNC", "DCSync", "1");
                    if (syncValue.equals("1")) {
                        Boolean isSuccess = DCCommonUtil.getInstance().syncronizeAllSitestoDC(null);
                        if(isSuccess) {
                            // The flag is cleared only on success, so a failed sync is attempted
                            // again on the next run, and after success later runs skip it.
                            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DC_ID_SYNC", "DCSync", "0");
                        }
                    }
                }
            }
            /* To Refresh DC Software and Script Info - Ended */
            
            logger.log(Level.INFO, "DC Task : Completed");
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while running DCSchedularTask.", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Stop the Task execution
     */
    @Override
    public void stopTask() {
    }
}
