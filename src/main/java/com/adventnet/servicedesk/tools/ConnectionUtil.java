/*
 * Reports the database server type as the fixed text "postgres", without opening any connection.
 */
package com.adventnet.servicedesk.tools;

/**
 * Facts about the database the service desk runs on.
 */
public class ConnectionUtil {

    /** The kind of database server: the H2 database runs in PostgreSQL mode. */
    public static String getActiveDBServer() {
        return "postgres";
    }
}
