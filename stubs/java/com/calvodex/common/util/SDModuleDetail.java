/* Stand-in for the vendor's shared helpers (com.calvodex.common.util), which no registry serves. */
package com.calvodex.common.util;

/**
 * A custom module: id, name, creator and status.
 */
public class SDModuleDetail {

    private final Long id;
    private final String name;
    private final Long createdBy;
    private final Long statusId;

    public SDModuleDetail(Long id, String name, Long createdBy, Long statusId) {
        this.id = id;
        this.name = name;
        this.createdBy = createdBy;
        this.statusId = statusId;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public Long getStatusId() {
        return statusId;
    }
}
