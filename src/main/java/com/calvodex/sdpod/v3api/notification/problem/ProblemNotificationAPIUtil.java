/*
 * Extends the notification API utility so that attachment copying also accepts a "problem"
 * directory, and hands out one lazily created shared instance through getInstance.
 */
package com.calvodex.sdpod.v3api.notification.problem;

import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

import java.util.List;

public class ProblemNotificationAPIUtil extends NotificationV3APIUtil {  
    
    /**
     * Shared instance, created on the first getInstance call and returned on every later call.
     */
    static ProblemNotificationAPIUtil problemNotificationAPIUtil = null;

     
    @Override
    protected List<String> getAllowedFileAttachmentsDirForCopy(){
        // Starts from the parent's allowed names so the base directories stay allowed, then
        // appends "problem".
        List<String> allowedDirectoryNames = super.getAllowedFileAttachmentsDirForCopy();
        allowedDirectoryNames.add("problem");
        return allowedDirectoryNames;
    }

    public static ProblemNotificationAPIUtil getInstance (){
      if(problemNotificationAPIUtil == null){
          problemNotificationAPIUtil = new ProblemNotificationAPIUtil();
      }  
      return problemNotificationAPIUtil;    
    }  
}
