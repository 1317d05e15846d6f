/* Stand-in for the vendor's shared helpers (com.calvodex.common.util), which no registry serves. */
package com.calvodex.common.util;

/**
 * A custom module: id, name, display and API plural names, category, creator and status.
 */
public class SDModuleDetail {

    private final Long id;
    private final String name;
    private final String displayPluralName;
    private final String apiPluralName;
    private final Long categoryId;
    private final Long createdBy;
    private final Long statusId;

    public SDModuleDetail(Long id, String name, Long createdBy, Long statusId) {
        this(id, name, null, null, null, createdBy, statusId);
    }

    public SDModuleDetail(Long id, String name, String displayPluralName, String apiPluralName, Long categoryId, Long createdBy,
            Long statusId) {
        this.id = id;
        this.name = name;
        this.displayPluralName = displayPluralName;
        this.apiPluralName = apiPluralName;
        this.categoryId = categoryId;
        this.createdBy = createdBy;
        this.statusId = statusId;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayPluralName() {
        return displayPluralName;
    }

    public String getApiPluralName() {
        return apiPluralName;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public Long getStatusId() {
        return statusId;
    }
}
