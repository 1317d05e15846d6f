/*
 * Sends e-mail or SMS notifications when a project, milestone, task or project-change association
 * changes. sendNotification first builds one map of template variables from the new and old beans.
 * It then goes through each requested notification type: it loads that type's form, skips it if
 * the form is disabled, resolves the recipient user IDs, fills the variables into the subject and
 * the body, and sends one message per recipient. The notification form is changed along the way,
 * since the recipient ID and message ID are written back to it. Any exception inside the loop is
 * printed and swallowed, so the remaining types are not sent.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationUtil {
	private static NotificationUtil instance;
	
	/**
	 * Looks up the util-class registry under "NOTIFICATION_UTIL" first, so another registered
	 * implementation can take this role. If the lookup returns null or throws, a plain
	 * NotificationUtil is created instead.
	 */
	public static NotificationUtil getInstance() {
		if (instance == null) {
			try {
				ServiceDeskUtil util = ServiceDeskUtil.getInstance();
				instance =  (NotificationUtil) util.getUtilClassInstance("NOTIFICATION_UTIL", (String) null);
				if (instance == null) {
					instance = new NotificationUtil();
				}
			} catch (Exception e) {
				instance = new NotificationUtil();
			}
		}
		return instance;
	}
	/**
	 * Picks the variable builder by entity name: any name ending in "task", or exactly "project",
	 * "milestone" or "change_project_association". Any other name yields null, and
	 * replaceModuleVaribales then returns the template text unchanged.
	 */
	private HashMap<String, Object> getModuleVaribaleToFormMap(String module,EntityBeanObject new_beanobj,EntityBeanObject old_beanobj) throws Exception {
		HashMap<String, Object> variableToForm = null;
		if (module.endsWith("task")) {
			variableToForm = TaskUtil.getInstance().getTaskVariableMap(new_beanobj);
		} else if ("project".equals(module)) {
			variableToForm = ProjectUtil.getInstance().getProjectValuesMapForNotification(new_beanobj,old_beanobj);
		} else if("milestone".equals(module)) {
			variableToForm = ProjectUtil.getInstance().getMilestoneValuesMapForNotification(new_beanobj);
		}
		else if ("change_project_association".equals(module))
		{
			
			// The project variables come from the nested "project" bean. The change's ID, stage
			// name, status name and title are then added under AssocChange* keys. The change bean
			// must therefore carry "stage" and "status" objects.
			variableToForm = ProjectUtil.getInstance().getProjectValuesMapForNotification(new_beanobj.getEntityBeanObject("project"),old_beanobj);
			EntityBeanObject changeBean = new_beanobj.getEntityBeanObject("change");
			variableToForm.put("AssocChangeID", changeBean.getString("id"));
			variableToForm.put("AssocChangeStage", changeBean.getJSONObject("stage").getString("name"));
			variableToForm.put("AssocChangeStatus", changeBean.getJSONObject("status").getString("name"));
			variableToForm.put("AssocChangeTitle", changeBean.getString("title"));
		}
		
		return variableToForm;
	}
	
	private String replaceModuleVaribales(String content,HashMap<String, Object> variableToKeyMap,Boolean isContent) throws Exception {
		if (variableToKeyMap == null) {
            return content;
        }
        ArrayList<String> keys = new ArrayList<String>(variableToKeyMap.keySet());
        
        for (int i = 0; i < keys.size(); i++) {
            String variable = keys.get(i);

            // Only variables that actually occur as "$name" in the text are substituted.
            if (content.indexOf("$" + variable) < 0) {
                continue;
            }
            Object value = (String) variableToKeyMap.get(variable);
            // Applies only to the body, and only to keys containing "Title". The value is
            // HTML-encoded and its line breaks become tags, so a title "Fix\r\nDB" is inserted as
            // "Fix<br>DB".
            if(value!=null&&isContent && variable.contains("Title")){					// HTML-encode titles in content and keep their line breaks
            	String temp = value.toString();
            	temp = XSSEncoder.getInstance().encodeHTML(temp.toString());
            	value = temp.replaceAll("\r\n|\n", "<br>");
            }
            content = StringUtil.getInstance().replaceNotificationVariable(content, value, variable);
        }
        // Strips anchors that were left with an empty href once their link variable has been
        // substituted.
        content = content.replaceAll("\\<a href=''></a>", "");
        if (isContent) {
            content = StringUtil.getInstance().getCleanHTML(content);
        }
        return content;
	}
	
	/**
	 * Dispatches on the form's module name ("Task", "Project" or "MileStone"), which is a
	 * different spelling from the entity names used for variables. It returns null for any other
	 * module or on an exception, and the caller then skips that notification type.
	 */
	private List<Long> getUsersForNotification(EntityBeanObject newBean,EntityBeanObject oldBean, NotificationContentForm notifyForm,
			HashMap variableToKeyMap) {
		try{
		String moduleName = notifyForm.getModule();
		String formEmailProperty = notifyForm.getFormEmailProperty();
        			if ("Task".equals(moduleName)) {
            			return TaskUtil.getInstance().getUsersForTaskNotification(newBean, oldBean, formEmailProperty);
        			}
        			else if ("Project".equals(moduleName)) {
            			return ProjectUtil.getInstance().getUsersForProjectNotification(newBean, oldBean, formEmailProperty);
        			}
        			else if ("MileStone".equals(moduleName)) {
            			return ProjectUtil.getInstance().getUsersForMilestoneNotification(newBean, oldBean,formEmailProperty,variableToKeyMap);
        			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
        return null;
	}
	
	/**
	 * Returns null when nobody is left to notify, so the caller can skip the type. When
	 * intelligent notification is on, the acting user is removed from the returned list so they
	 * are not told about their own change. A lone recipient is also recorded on the form.
	 */
	private List<Long> getUsersToNotify(EntityBeanObject newBean,EntityBeanObject oldBean, NotificationContentForm notifyForm,
			HashMap variableToKeyMap) throws Exception {
		List<Long> userids = getUsersForNotification(newBean, oldBean, notifyForm,variableToKeyMap);
        if (userids == null) {
            return null;
        }
        // Check the Intelligent notification flag
        if (ServiceDeskUtil.getInstance().isIntelligentNotificationEnabled()) {
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            userids.remove(userID);
        }
        if (userids.isEmpty()) {
            return null;
        }
        if (userids.size() == 1) {
            notifyForm.setRecipientUserID(userids.get(0));
        }
		return userids;
	}
	
	public void sendNotification(EntityBeanObject newBean,EntityBeanObject oldBean,ArrayList<String> notTypes) throws Exception
	{
		// Falls back to the old bean, as for a deletion, when no new bean is given. If both are
		// null, the exception is thrown here, outside the try block, and reaches the caller.
		String entityName = newBean!=null?newBean.getEntityOrRelationName():oldBean.getEntityOrRelationName();
		try{
		HashMap<String, Object> variableToKeyMap = getModuleVaribaleToFormMap(entityName,newBean,oldBean);
		for (int i = 0; i < notTypes.size(); i++) {
			NotificationContentForm notifyForm = NotifyUtil.getInstance().getNotificationDetailsForm(notTypes.get(i).toString());
            if (!(notifyForm.getIsenabled())) {
                continue;
            }
            List<Long> users = getUsersToNotify(newBean,oldBean, notifyForm,variableToKeyMap);
            if (users == null) {
                continue;
            }
            // For MSP or SCP setups the form is replaced by a modified copy before its subject and
            // content are read.
            if (ServiceDeskUtil.isMSPOrSCP()) {
                notifyForm = MSPFactory.getMSPDeskUtil().modifyNotifyFormForMSP(notifyForm, newBean);
            }
            // The subject is treated as plain text (false), while the body gets title encoding and
            // HTML cleanup (true).
            String title = replaceModuleVaribales(notifyForm.getSubject(),variableToKeyMap,false);
            String desc = replaceModuleVaribales(notifyForm.getContent(),variableToKeyMap,true);
            String messageID = null;
            Boolean isHTML = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
            // Adding additional check inorder to check whether the same notification request has already been sent to the mail Address
            ArrayList<String> toAddresses = new ArrayList<String>();
            String notifyMode = notifyForm.getNotifyMode();
            for (Long user : users) {
            	String address = ServiceDeskUtil.getInstance().getUserEMailID(user);
            	// Unless the form allows duplicate addresses, a user whose address has already
            	// been collected is skipped. For example, two users sharing one mailbox receive a
            	// single mail.
            	if(!notifyForm.getIsDuplicateAddressAllowed() && address!=null && toAddresses.contains(address)){ // duplicate address check
            		continue;
            	}
            	// Only non-empty addresses, including ones not equal to the text "null", are
            	// recorded for the duplicate check.
            	if(address != null && !"".equals(address) && !address.equals("null")){
            		toAddresses.add(address);
            	}

                	if (notifyMode.equals("E-Mail")) {

                    	if (isHTML) {
                        	// In HTML mode $Username is filled in per recipient. Plain-text mode
                        	// sends the shared body without it.
                        	String replacedDesc=StringUtil.getInstance().replaceNotificationVariable(desc, ServiceDeskUtil.getInstance().getUserName(user), "Username");
                        	messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(address, title, replacedDesc,  null, null);
                        	toAddresses.add(address);	// To verify whether the notification is already sent.
                    	} else {
                            messageID = NotificationFactory.getInstance().sendMailNotification(address, title, desc,  null);
                    	}
                        
                    } else if (notifyMode.equals("SMS")) 
                	{
                			String module = null;
                			Long moduleId = null;
                			Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
                			// SMS is sent with no module or module ID, only the address, the texts
                			// and the logged-in user's ID.
                			NotificationFactory.getInstance().sendSMSNotification(module, moduleId, address, title, desc, loggedInUserID);
                	}
            }
            // The form keeps only the message ID of the last e-mail sent for this type; in SMS
            // mode it stays null.
            notifyForm.setNotificationMessageID(messageID);
        }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
