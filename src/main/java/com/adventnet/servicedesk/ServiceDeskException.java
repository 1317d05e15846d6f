/*
 * Carries a failed operation up to the screen, with an optional numeric code and either a status
 * message form or a ResultObject to show. It is built with a constructor, and the extras are
 * attached through setters before it is thrown.
 */
package com.adventnet.servicedesk;

import com.calvodex.servicedesk.framework.form.StatusMessageForm;

/**
 * A failure of a service desk operation: its message, an error code, and optionally the status
 * message form or result object that the screen shows for it.
 */
public class ServiceDeskException extends Exception {

    /**
     * Stays 0 unless setErrorCode is called, so an unset code cannot be told apart from a code of
     * 0.
     */
    private int errorCode;

    private StatusMessageForm statusMessageForm;

    private ResultObject resultObj;

    public ServiceDeskException() {
    }

    public ServiceDeskException(String message) {
        super(message);
    }

    public ServiceDeskException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceDeskException(Throwable cause) {
        super(cause);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public StatusMessageForm getStatusMessageForm() {
        return statusMessageForm;
    }

    public void setStatusMessageForm(StatusMessageForm statusMessageForm) {
        this.statusMessageForm = statusMessageForm;
    }

    public ResultObject getResultObj() {
        return resultObj;
    }

    public void setResultObj(ResultObject resultObj) {
        this.resultObj = resultObj;
    }
}
