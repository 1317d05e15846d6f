/*
 * Maps each API operation to the HTTP method that carries it, and maps back with a
 * case-insensitive search over the constants.
 */
package com.calvodex.sdpod.v3api;

/**
 * The four operations of the v3 API: GET (read or list), ADD (POST), UPDATE (PUT) and DELETE.
 */
public enum EntityOperation
{
    GET("GET"), ADD("POST"), UPDATE("PUT"), DELETE("DELETE");

    private final String httpMethod;

    EntityOperation(String httpMethod)
    {
        this.httpMethod = httpMethod;
    }

    public String getHttpMethod()
    {
        return httpMethod;
    }

    /** The operation for an HTTP method name (GET, POST, PUT, DELETE); null for any other. */
    public static EntityOperation getOperationForMethod(String method)
    {
        for (EntityOperation op : values()) {
            // Because the match ignores case, "post" and "POST" both give ADD; a null method
            // matches nothing, so the loop ends and null is returned.
            if (op.httpMethod.equalsIgnoreCase(method)) {
                return op;
            }
        }
        return null;
    }
}
