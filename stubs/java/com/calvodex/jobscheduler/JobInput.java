/* Stand-in for the vendor's job queue (com.calvodex.jobscheduler), which no registry serves. */
package com.calvodex.jobscheduler;

import org.json.JSONObject;

/**
 * The JSON input of a job.
 */
public class JobInput {

    private final JSONObject input;

    public JobInput(JSONObject input) {
        this.input = input != null ? input : new JSONObject();
    }

    public JSONObject toJSONObject() {
        return input;
    }

    @Override
    public String toString() {
        return input.toString();
    }
}
