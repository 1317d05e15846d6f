/*
 * A mutable bean for one catalog offering, linked to its category through parentService. The
 * getters return what the setters stored, and the catalog flag can only be switched on.
 */
package com.calvodex.servicedesk.servicecatalog;

/**
 * A service offered in the service catalog (a service template) under its service category.
 */
public class ServiceOffering
{
    private Long id;
    private String name;
    private String comments;
    private String desc;
    /**
     * Typed as Object, so the caller decides how the cost is represented and the reader must cast
     * it.
     */
    private Object cost;
    private String status;
    /**
     * False for a new instance.
     */
    private boolean deleted;
    /**
     * Holds the parent category as an Object, and nothing here checks its type.
     */
    private Object parentService;
    /**
     * False for a new instance. setAsServiceCatalog is the only method that changes it, and
     * nothing sets it back to false.
     */
    private boolean serviceCatalog;

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getComments()
    {
        return comments;
    }

    public void setComments(String comments)
    {
        this.comments = comments;
    }

    public String getDesc()
    {
        return desc;
    }

    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    public Object getCost()
    {
        return cost;
    }

    public void setCost(Object cost)
    {
        this.cost = cost;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }

    public Object getParentService()
    {
        return parentService;
    }

    public void setParentService(Object parentService)
    {
        this.parentService = parentService;
    }

    /** Marks the offering as a service catalog template (not a plain incident template). */
    public void setAsServiceCatalog()
    {
        // A one-way switch: calling it again leaves the flag true.
        this.serviceCatalog = true;
    }

    public boolean isServiceCatalog()
    {
        return serviceCatalog;
    }
}
