/*
 * A mutable bean holding one service category's data through plain getters and setters. Nothing is
 * checked or derived, so every value is exactly what the last setter stored.
 */
package com.calvodex.servicedesk.servicecatalog;

/**
 * A service category of the service catalog.
 */
public class Service
{
    /**
     * Null until it is set, so a new instance has no id.
     */
    private Long id;
    private String name;
    private String description;
    private String status;
    /**
     * Typed as Object, so whatever owner value a caller sets comes back unchanged and the reader
     * must cast it.
     */
    private Object owner;
    private String imageName;
    /**
     * Defaults to false, so a new instance counts as not deleted until setDeleted(true) is called.
     */
    private boolean deleted;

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

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public Object getOwner()
    {
        return owner;
    }

    public void setOwner(Object owner)
    {
        this.owner = owner;
    }

    public String getImageName()
    {
        return imageName;
    }

    public void setImageName(String imageName)
    {
        this.imageName = imageName;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }
}
