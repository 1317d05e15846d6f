/*
 * Carries a submitted comment between the request and the comment handling: the comment's id and
 * text, plus the kind and id of the record it is attached to. The form only holds values and
 * checks none of them.
 */
package com.calvodex.servicedesk.comment.form;

import com.calvodex.servicedesk.framework.form.SDPBaseForm;

/**
 * The form of a comment on a project, milestone or task: the comment and the record it belongs to.
 */
public class CommentsForm extends SDPBaseForm
{
    /**
     * A Long wrapper, so an absent value stays null rather than 0.
     */
    private Long commentId;
    private String comment;
    private String parentEntity;
    private Long parentEntityId;

    public Long getCommentId()
    {
        return commentId;
    }

    public void setCommentId(Long commentId)
    {
        this.commentId = commentId;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public String getParentEntity()
    {
        return parentEntity;
    }

    public void setParentEntity(String parentEntity)
    {
        this.parentEntity = parentEntity;
    }

    public Long getParentEntityId()
    {
        return parentEntityId;
    }

    public void setParentEntityId(Long parentEntityId)
    {
        this.parentEntityId = parentEntityId;
    }
}
