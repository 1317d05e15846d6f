/*
 * Callers increment while in use, flush to store the value, then reset; getCounter exposes the
 * current value in a type each implementation chooses.
 */
package com.calvodex.servicedesk.stats;

/**
 * A usage counter kept in memory: counted up as things are used, written to the database on
 * flush, and reset after it.
 */
public interface StatisticalCounter {

    public void incrementCounter() throws Exception;

    public void flushCounter() throws Exception;

    public void resetCounter();

    public Object getCounter();
}
