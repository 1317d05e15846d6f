/*
 * Sends the configured mails for projects, milestones and solutions. triggerNotification queues
 * the form and the notification types as a one-time job, and sendNotification does the mailing.
 * Solution forms go to SolutionNotificationUtil. Other forms are read by reflection for their
 * project id and for the user property a template names, and each switched-on template goes out as
 * HTML through NotificationFactory. getNotificationDetailsForm supplies each template from
 * NotificationContent.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.SolutionNotificationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notifications of projects, milestones and solutions: their templates, queueing them to the
 * notification job, and mailing them to the project's members (a solution's to its owners).
 */
public class NotifyUtil {

    private static Logger logger = Logger.getLogger(NotifyUtil.class.getName());

    private static NotifyUtil notifyUtil = null;

    private NotifyUtil() {
    }

    public static synchronized NotifyUtil getInstance() {
        if (notifyUtil == null) {
            notifyUtil = new NotifyUtil();
        }
        return notifyUtil;
    }

    /** The notification type's template as a form (subject, content, on or off, send mode, recipient property). */
    public NotificationContentForm getNotificationDetailsForm(String notificationType) throws Exception {
        // When the type has no row, the form is returned as newly constructed, with none of these
        // fields set.
        Row row = DBUtilities.getInstance().getTheFirstRow("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL));
        NotificationContentForm form = new NotificationContentForm();
        if (row != null) {
            form.setSubject((String) row.get("SUBJECT"));
            form.setContent((String) row.get("CONTENT"));
            form.setModule((String) row.get("MODULE"));
            // Only a stored FALSE switches the template off; a null ISENABLED counts as on.
            form.setIsenabled(!Boolean.FALSE.equals(row.get("ISENABLED")));
            form.setNotifyMode((String) row.get("NOTIFYMODE"));
            form.setFormEmailProperty((String) row.get("FORMEMAILPROPERTY"));
        }
        return form;
    }

    /** The project of the form (its getProjectid()), or null. */
    private Long projectOf(Object form) {
        try {
            // A form without a getProjectid method, or with an id that is not a number, gives null
            // instead of failing.
            Object id = form.getClass().getMethod("getProjectid").invoke(form);
            return id == null ? null : Long.valueOf(id.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The address of the user that the form's property named by the template holds ("Ownerid"
     * reads getOwnerid()); null when the form has no such property.
     */
    private String mailOfProperty(Object form, String property) throws Exception {
        Method getter;
        try {
            // Only a missing getter gives null, which the caller takes as "use the project
            // members"; other reflection errors propagate.
            getter = form.getClass().getMethod("get" + property);
        } catch (NoSuchMethodException e) {
            return null;
        }
        Object userId = getter.invoke(form);
        String mail = userId == null ? null : ServiceDeskUtil.getInstance().getUserEMailID(Long.valueOf(userId.toString()));
        // A property that holds no user, or a user without an address, gives an empty string
        // rather than null. The caller then skips that template instead of falling back to the
        // project members.
        return mail == null ? "" : mail;
    }

    /**
     * Mails each switched-on notification of the types to the user that the template's form
     * property names, else to the members of the form's project; those of a solution go to its
     * owners.
     */
    public void sendNotification(Object form, ArrayList notificationTypes) throws Exception {
        // Solution forms leave here, so the project lookup below never runs for them.
        if (form instanceof SolutionForm) {
            SolutionNotificationUtil.getInstance().notifyEscalatedSolution(((SolutionForm) form).getSolutionID(), notificationTypes);
            return;
        }
        Long projectId = projectOf(form);
        StringBuilder to = new StringBuilder();
        if (projectId != null) {
            // The member list is built once as a comma-separated address string and reused for
            // every type. Example: members with addresses a and b, plus one without an address,
            // give "a,b".
            for (Object userId : DBUtilities.getInstance().getResultVector("ProjectMembers", new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectId, QueryConstants.EQUAL), "USERID")) {
                String mail = ServiceDeskUtil.getInstance().getUserEMailID((Long) userId);
                if (mail != null) {
                    to.append(to.length() == 0 ? "" : ",").append(mail);
                }
            }
        }
        for (Object type : notificationTypes) {
            NotificationContentForm template = getNotificationDetailsForm(String.valueOf(type));
            // A template without FORMEMAILPROPERTY, or whose property the form lacks, falls back
            // to the member list.
            String recipient = template.getFormEmailProperty() == null ? null : mailOfProperty(form, template.getFormEmailProperty());
            if (recipient == null) {
                recipient = to.toString();
            }
            // Skipped when switched off, when nobody is to receive it, or when no subject is
            // configured.
            if (!template.getIsenabled() || recipient.length() == 0 || template.getSubject() == null) {
                continue;
            }
            // $ProjectID is replaced in both subject and content with the project id as text.
            String content = template.getContent() == null ? "" : template.getContent().replace("$ProjectID", String.valueOf(projectId));
            NotificationFactory.getInstance().sendMailNotificationAsHtml(recipient, template.getSubject().replace("$ProjectID", String.valueOf(projectId)), content, null);
        }
        logger.log(Level.FINE, "Notifications {0} of project {1} sent", new Object[]{notificationTypes, projectId});
    }

    /** Queues the notifications of the record (project or milestone) to the job. */
    public void triggerNotification(Object form, String module, ArrayList notificationTypes, JobExecutorEnum job, Long recordId) throws Exception {
        // NOTIFY_FROM is the module plus "Util", so module "Project" gives "ProjectUtil", and the
        // form is stored under "PROJECTFORM".
        JSONObject input = new JSONObject().put("ENTITY_NAME", module).put("NOTIFY_FROM", module + "Util")
                .put("NOTIFY_TYPES", new JSONArray(notificationTypes)).put("ENTITY_ID", recordId);
        JobInputObjectStore store = new JobInputObjectStore();
        store.addObject(module.toUpperCase() + "FORM", form);
        // Passes the JSON input, the store holding the form, and the given executor to the
        // one-time job queue.
        JobQueue.addOneTimeJobToQueue(new JobInput(input), store, job);
    }
}
