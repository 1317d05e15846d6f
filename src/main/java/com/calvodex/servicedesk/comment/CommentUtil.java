/*
 * Maps a comment module name to its entity and leaves the lookup of the latest comment to
 * CommonUtil. The class is a lazily created singleton with no state of its own.
 */
package com.calvodex.servicedesk.comment;

import java.util.logging.Logger;

/**
 * Comments on projects, milestones and tasks (ProjectToComment, MilestoneToComment, TaskToComment) and the
 * base of the solution comment helpers.
 */
public class CommentUtil
{
    private static Logger logger = Logger.getLogger(CommentUtil.class.getName());
    private static CommentUtil commentUtil = null;

    public static synchronized CommentUtil getInstance()
    {
        if (commentUtil == null) {
            commentUtil = new CommentUtil();
        }
        return commentUtil;
    }

    /** The latest comment of the project, milestone or task (module name in any case), "" when it has none. */
    public String getRecentComment(String module, Long entityId) throws Exception
    {
        // Any module other than milestone or task, null included, falls back to Project; for
        // example, "TASK" gives Task.
        String entity = "Project";
        if ("milestone".equalsIgnoreCase(module)) {
            entity = "MileStone";
        }
        else if ("task".equalsIgnoreCase(module)) {
            entity = "Task";
        }
        return com.calvodex.servicedesk.common.util.CommonUtil.getInstance().getRecentComment(entity, entityId);
    }
}
