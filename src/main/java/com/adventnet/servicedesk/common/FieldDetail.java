/*
 * Holds one form field's description for the screens and the API. A field is built from a JSON
 * object or from a name, label and value, and is then adjusted through setters. The value is kept
 * only as text: setValue and the constructors turn any object into a String. clone copies the
 * allowed-values list and shares every other referenced object with the original.
 */
package com.adventnet.servicedesk.common;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A field of a form or template as the screens and the API describe it: name, label, value, type, allowed values and flags.
 */
public class FieldDetail implements Cloneable, java.io.Serializable {

    private ArrayList allowedValues;
    private Long columnAliasId;
    private Object defaultValue;
    private String displayName;
    private boolean editable;
    private Boolean enabled;
    private boolean isUDF;
    private Boolean is_common_udf;
    private String majorType;
    private boolean mandatory;
    private String name;
    private int position;
    private String type;
    private String value;
    private Boolean viewable;
    private int colspan;
    private long columnIndex;
    private String formName;
    private Boolean isPIIField;
    private boolean isServiceUDF;
    private HashMap listValues;
    private long rowIndex;

    public ArrayList getAllowedValues() {
        return allowedValues;
    }

    public Long getColumnAliasId() {
        return columnAliasId;
    }

    @SuppressWarnings("unchecked")
    public <T> T getDefaultValue() {
        // Unchecked cast to the type the caller assigns the result to. A wrong type fails with
        // ClassCastException at the caller, not here.
        return (T) defaultValue;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean getEditable() {
        return editable;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public boolean getIsUDF() {
        return isUDF;
    }

    public Boolean getIs_common_udf() {
        return is_common_udf;
    }

    public String getMajorType() {
        return majorType;
    }

    public boolean getMandatory() {
        return mandatory;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public Boolean getViewable() {
        return viewable;
    }

    public void setAllowedValues(ArrayList allowedValues) {
        this.allowedValues = allowedValues;
    }

    public void setColspan(int colspan) {
        this.colspan = colspan;
    }

    public void setColumnAliasId(Long columnAliasId) {
        this.columnAliasId = columnAliasId;
    }

    public void setColumnIndex(long columnIndex) {
        this.columnIndex = columnIndex;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setIsPIIField(Boolean isPIIField) {
        this.isPIIField = isPIIField;
    }

    public void setIsServiceUDF(boolean isServiceUDF) {
        this.isServiceUDF = isServiceUDF;
    }

    public void setIsUDF(boolean isUDF) {
        this.isUDF = isUDF;
    }

    public void setListValues(HashMap listValues) {
        this.listValues = listValues;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setPosition(long position) {
        // Narrowed to int, so values beyond int's range wrap: 2^32 + 5 becomes 5.
        this.position = (int) position;
    }

    public void setRowIndex(long rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(Object value) {
        // Null stays null; anything else is stored as its text, so Integer 5 becomes "5".
        this.value = value == null ? null : String.valueOf(value);
    }

    /** A field from its JSON description (name, displayName, value, type, mandatory, isUDF...). */
    public FieldDetail(org.json.JSONObject json) {
        // A null default leaves the field null when the key is absent.
        this.name = json.optString("name", null);
        // "displayName" wins; "display_name" is read only when it is absent.
        this.displayName = json.optString("displayName", json.optString("display_name", null));
        // JSON null stays Java null instead of the text "null"; numbers and booleans become their
        // text.
        this.value = json.has("value") && !json.isNull("value") ? String.valueOf(json.get("value")) : null;
        this.type = json.optString("type", null);
        this.mandatory = json.optBoolean("mandatory", false);
        this.isUDF = json.optBoolean("isUDF", json.optBoolean("is_udf", false));
        // Editable unless the JSON says otherwise, as with the other constructors.
        this.editable = json.optBoolean("editable", true);
        this.position = json.optInt("position", 0);
        if (json.has("defaultValue")) {
            // Stored as the raw JSON value, such as an Integer or a JSONArray. A JSON null arrives
            // as JSONObject.NULL, not as Java null.
            this.defaultValue = json.get("defaultValue");
        }
    }

    public FieldDetail(String name, String displayName, String value) {
        // The value also serves as its display text.
        this(name, displayName, value, value, false);
    }

    public FieldDetail(String name, String displayName, Object value, String displayValue, boolean mandatory) {
        this(name, displayName, value, displayValue, mandatory, null, null);
    }

    /** A field whose value is the text that shows it, or the value itself where no text is given. */
    public FieldDetail(String name, String displayName, Object value, String displayValue, boolean mandatory, String type, java.util.ArrayList allowedValues) {
        this.name = name;
        this.displayName = displayName;
        // The display text wins over the value. Value 3 with display "High" stores "High"; value 3
        // with no display stores "3".
        this.value = displayValue != null ? displayValue : (value == null ? null : String.valueOf(value));
        this.mandatory = mandatory;
        this.type = type;
        this.allowedValues = allowedValues;
        // Editable by default, while enabled and viewable stay null.
        this.editable = true;
    }

    @Override
    public Object clone() {
        try {
            FieldDetail copy = (FieldDetail) super.clone();
            // super.clone copies references, so only this list is copied. The default value and
            // the list-values map stay shared with the original.
            copy.allowedValues = allowedValues == null ? null : new ArrayList(allowedValues);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
