/* Stand-in for the vendor's persistence/query framework: a failed database access. */
package com.adventnet.persistence;

/** Thrown when reading or writing the database fails. */
public class DataAccessException extends Exception {

    private int errorCode = -1;

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
        if (cause instanceof java.sql.SQLException) {
            errorCode = ((java.sql.SQLException) cause).getErrorCode();
        } else if (cause instanceof DataAccessException) {
            errorCode = ((DataAccessException) cause).getErrorCode();
        }
    }

    public DataAccessException(Throwable cause) {
        this(cause.getMessage(), cause);
    }

    /** The database's error code, or -1. */
    public int getErrorCode() {
        return errorCode;
    }
}
