/*
 * Carries an API failure as a status code plus an optional message key, message parameters,
 * offending input field or fields, free-form details and a plain-text flag. The many constructors
 * chain down to two roots. The code-only root makes the exception message the code. The key-only
 * root makes the exception message the key and leaves the code at its default. Callers read the
 * parts back through the getters: getLocalizedMessageText turns them into the response text and
 * getMessage into a log text.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

/**
 * Error raised by the v3 API pipeline: an API status code (4001 invalid value, 4002 unauthorised,
 * 4007 not found, 4012 mandatory field missing...), an optional i18n message key with its
 * parameters and the input field(s) that caused it.
 */
public class SDPAPIException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Kept by the constructors that take only a message key, with or without parameters or a
     * field, since they never set a code.
     */
    private int errorCode = 4000;
    private String messageKey;
    private Object[] params;
    private String inputField;
    private List<String> inputFields;
    private Object details;
    /**
     * When set, messageKey holds ready text that getLocalizedMessageText returns as is instead of
     * resolving it as a key.
     */
    private boolean plainText;

    public SDPAPIException(int errorCode)
    {
        super(String.valueOf(errorCode));
        this.errorCode = errorCode;
    }

    public SDPAPIException(int errorCode, String inputField)
    {
        this(errorCode);
        this.inputField = inputField;
    }

    public SDPAPIException(int errorCode, List<String> inputFields)
    {
        this(errorCode);
        this.inputFields = inputFields;
    }

    public SDPAPIException(int errorCode, String inputField, String messageKey)
    {
        this(errorCode, inputField);
        this.messageKey = messageKey;
    }

    /**
     * The code stays 4000 here; the constructors that take a code set it after this one returns.
     */
    public SDPAPIException(String messageKey)
    {
        super(messageKey);
        this.messageKey = messageKey;
    }

    public SDPAPIException(String messageKey, int errorCode)
    {
        this(messageKey);
        this.errorCode = errorCode;
    }

    public SDPAPIException(String messageKey, int errorCode, String inputField)
    {
        this(messageKey, errorCode);
        this.inputField = inputField;
    }

    public SDPAPIException(String messageKey, int errorCode, Object[] params)
    {
        this(messageKey, errorCode);
        this.params = params;
    }

    public SDPAPIException(String messageKey, int errorCode, Object[] params, String inputField)
    {
        this(messageKey, errorCode, params);
        this.inputField = inputField;
    }

    /**
     * Same as the (key, code, params) form, with the arguments in another order.
     */
    public SDPAPIException(String messageKey, Object[] params, int errorCode)
    {
        this(messageKey, errorCode, params);
    }

    /**
     * The single string is a message parameter, not an input field; this resolves to the (key,
     * Object[]) constructor and so keeps code 4000.
     */
    public SDPAPIException(String messageKey, String param)
    {
        this(messageKey, new Object[] { param });
    }

    public SDPAPIException(String messageKey, String param, int errorCode)
    {
        this(messageKey, errorCode, new Object[] { param });
    }

    public SDPAPIException(String messageKey, Object[] params)
    {
        this(messageKey);
        this.params = params;
    }

    public SDPAPIException(String messageKey, Object[] params, String inputField)
    {
        this(messageKey, params);
        this.inputField = inputField;
    }

    public SDPAPIException(String messageKey, Object[] params, int errorCode, String inputField)
    {
        this(messageKey, errorCode, params, inputField);
    }

    public SDPAPIException(String messageKey, int errorCode, List<String> inputFields)
    {
        this(messageKey, errorCode);
        setFields(inputFields);
    }

    public SDPAPIException(int errorCode, Object details)
    {
        this(errorCode);
        this.details = details;
    }

    /** A message key with its parameter(s) (one value or an array), the code and the field(s) (a name or a list). */
    public SDPAPIException(String messageKey, Object params, int errorCode, Object fields)
    {
        this(messageKey, errorCode);
        // A null stays null, an array is used as is and any other single value becomes a one-item
        // array; e.g. params "REQ-1" gives ["REQ-1"].
        this.params = params == null ? null : params instanceof Object[] ? (Object[]) params : new Object[] { params };
        setFields(fields);
    }

    /** A message given as text (english) rather than as an i18n key, with the code and field. */
    public SDPAPIException(String message, int errorCode, String inputField, boolean isPlainText)
    {
        this(message, errorCode, inputField);
        this.plainText = isPlainText;
    }

    public SDPAPIException(int errorCode, String inputField, Object details)
    {
        this(errorCode, inputField);
        this.details = details;
    }

    @SuppressWarnings("unchecked")
    private void setFields(Object fields)
    {
        // A String sets the single field. A List is copied with each item turned into its text,
        // and a one-item list also sets the single field, so getInputField works for ["subject"]
        // too. Anything else, null included, leaves both unset.
        if (fields instanceof String) {
            this.inputField = (String) fields;
        } else if (fields instanceof List) {
            List<String> list = new ArrayList<>();
            for (Object o : (List<Object>) fields) {
                list.add(String.valueOf(o));
            }
            this.inputFields = list;
            if (list.size() == 1) {
                this.inputField = list.get(0);
            }
        }
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getMessageKey()
    {
        return messageKey;
    }

    public Object[] getParams()
    {
        return params;
    }

    public String getInputField()
    {
        return inputField;
    }

    public List getInputFields()
    {
        // With only a single field set, this returns a new one-item list, so callers see the field
        // as a list; it is null when neither is set.
        if (inputFields == null && inputField != null) {
            return new ArrayList<>(Arrays.asList(inputField));
        }
        return inputFields;
    }

    public Object getDetails()
    {
        return details;
    }

    public void setDetails(Object details)
    {
        this.details = details;
    }

    /** The message text for the response: the i18n key resolved with its parameters, else the standard text of the code. */
    public String getLocalizedMessageText()
    {
        // Plain text is returned before any key resolution. Without a key, the text comes from a
        // key built from the code; e.g. code 4007 looks up sdp.api.error.4007 with no parameters.
        if (messageKey != null && plainText) {
            return messageKey;
        }
        if (messageKey != null) {
            return SDResourceBundle.getI18NMessage(messageKey, params);
        }
        return SDResourceBundle.getI18NMessage("sdp.api.error." + errorCode, null);
    }

    @Override
    public String getMessage()
    {
        // E.g. code 4012 with field subject and no key gives "API error 4012 (subject)"; with a
        // key, the key alone is returned.
        return messageKey != null ? messageKey : "API error " + errorCode + (inputField != null ? " (" + inputField + ")" : "");
    }
}
