/*
 * Holds the fields of a solution-to-request association as bean properties with plain getters and
 * setters; the only logic is converting a loosely typed request id.
 */
package com.calvodex.servicedesk.kbase.form;

import com.calvodex.servicedesk.framework.form.SDPBaseForm;

/**
 * An association of a solution with a request (linked, or applied as the resolution), with its comments.
 */
public class SolutionAssociationForm extends SDPBaseForm
{
    private Long requestID;
    private Long solutionID;
    private Long mappingID;
    private String associationType;
    private String comments;

    public Long getRequestID()
    {
        return requestID;
    }

    public void setRequestID(Long requestID)
    {
        this.requestID = requestID;
    }

    /** Sets the request id from a request attribute (a number or its text). */
    public void setRequestID(Object requestID)
    {
        // Uses toString then Long.valueOf, so 7L and "7" both give 7. Text that is not a whole
        // number throws NumberFormatException and leaves the old value. A call with a literal null
        // picks the Long overload, since it is the more specific one.
        this.requestID = requestID == null ? null : Long.valueOf(requestID.toString());
    }

    public Long getSolutionID()
    {
        return solutionID;
    }

    public void setSolutionID(Long solutionID)
    {
        this.solutionID = solutionID;
    }

    public Long getMappingID()
    {
        return mappingID;
    }

    public void setMappingID(Long mappingID)
    {
        this.mappingID = mappingID;
    }

    public String getAssociationType()
    {
        return associationType;
    }

    public void setAssociationType(String associationType)
    {
        this.associationType = associationType;
    }

    public String getComments()
    {
        return comments;
    }

    public void setComments(String comments)
    {
        this.comments = comments;
    }

}
