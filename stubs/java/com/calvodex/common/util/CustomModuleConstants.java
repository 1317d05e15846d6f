/* Stand-in for the vendor's shared helpers (com.calvodex.common.util), which no registry serves. */
package com.calvodex.common.util;

/**
 * Constants of custom modules and custom fields.
 */
public class CustomModuleConstants {

    /** Types of custom fields: the stored FIELD_TYPE name, the v3 API value type, whether values are picked from a list. */
    public enum CustomFieldType {
        SINGLE_LINE("Single Line", "string", false),
        MULTI_LINE("Multi Line", "string", false),
        PICK_LIST("Pick List", "string", true),
        RADIO_BUTTON("Radio Button", "string", true),
        MULTI_SELECT("Multi Select", "array", true),
        CHECK_BOX("Check Box", "array", true),
        NUMERIC("Numeric Field", "long", false),
        DECIMAL("Decimal Field", "double", false),
        CURRENCY("Currency", "double", false),
        PERCENT("Percent", "double", false),
        DATE_TIME("Date/Time Field", "datetime", false),
        DECISION_BOX("Decision Box", "boolean", false),
        EMAIL("Email", "string", false),
        PHONE("Phone", "string", false),
        URL("Url", "string", false),
        ATTACHMENT("Attachment", "array", false);

        private final String fieldName;
        private final String apiType;
        private final boolean selectable;

        CustomFieldType(String fieldName, String apiType, boolean selectable) {
            this.fieldName = fieldName;
            this.apiType = apiType;
            this.selectable = selectable;
        }

        /** The type stored under a FIELD_TYPE name, also as the admin screens write it (Numeric, MultiSelect, Radio...); null for an unknown name. */
        public static CustomFieldType getFieldType(String fieldName) {
            for (CustomFieldType type : values()) {
                if (type.fieldName.equalsIgnoreCase(fieldName) || type.fieldName.replaceAll(" (Field|Button)$", "").replace(" ", "").equalsIgnoreCase(String.valueOf(fieldName).replace(" ", ""))) {
                    return type;
                }
            }
            return null;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getApiType() {
            return apiType;
        }

        public boolean isSelectable() {
            return selectable;
        }
    }
}
