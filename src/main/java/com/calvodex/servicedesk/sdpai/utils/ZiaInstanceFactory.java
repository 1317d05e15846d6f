/*
 * Maps an action name, compared without case, to its ZiaInstanceHandler: approval prediction comes
 * from ApprovalPrediction.getInstance, while reopen, category and template prediction get a new
 * object on each call. An unknown action, or any Throwable during creation, is logged where thrown
 * and yields null.
 */
package com.calvodex.servicedesk.sdpai.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZiaInstanceFactory {
    
    private static final Logger LOGGER  = Logger.getLogger(ZiaInstanceFactory.class.getName());
    
    public static ZiaInstanceHandler getInstance(String action) {
        try {
            if("approvalprediction".equalsIgnoreCase(action)) {
                return ApprovalPrediction.getInstance();
            }
            else if("reopenprediction".equalsIgnoreCase(action)) {
                return new ReopenPrediction();
            }
            else if("categoryprediction".equalsIgnoreCase(action)) {
                return new CategoryPrediction();
            }
            else if("templateprediction".equalsIgnoreCase(action)) {
                return new TemplatePrediction();
            }
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE,t.getMessage(),t);
        }
        
        return null;
    }
    
}
