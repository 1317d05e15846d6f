/*
 * Adds a sample request for a user by running a request add through the request entity's handler
 * with authorization skipped, and later deletes it the same way. The ids added are kept per user
 * in memory in this singleton, so deletion finds only requests added since the process started.
 * The scheduler flag is raised while an add runs.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Sample entries for a new user's desk: a sample request added through the API for the user,
 * removed again on request; and the status of the scheduled job that does this.
 */
public class SampleEntriesUtil
{
    private static final Logger LOGGER = Logger.getLogger(SampleEntriesUtil.class.getName());
    private static final SampleEntriesUtil INSTANCE = new SampleEntriesUtil();

    /**
     * Maps each user id to the ids of the sample requests added for that user. It is concurrent,
     * so parallel adds for different users do not corrupt it.
     */
    private final Map<Long, List<Long>> sampleRequests = new ConcurrentHashMap<>();
    private volatile boolean schedulerRunning;

    public static SampleEntriesUtil getInstance()
    {
        return INSTANCE;
    }

    /** Adds a sample request with the user as its requester. */
    public void addSampleData(Long userId) throws Exception
    {
        // The flag is raised for the duration of the add and reset in finally, so it is cleared
        // even when the add throws.
        setSampleSchedulerStatus(true);
        try {
            Entity request = Entity.getByName("request");
            JSONObject req = new JSONObject();
            req.put("subject", SDResourceBundle.getI18nMsg("sdp.sample.request.subject"));
            req.put("description", SDResourceBundle.getI18nMsg("sdp.sample.request.description"));
            req.put("requester", new JSONObject().put("id", userId.toString()));
            // The call runs as the user, with the request's subject and description taken from the
            // locale bundle.
            APIRequest api = APIRequest.getInstance(new InputData(new JSONObject().put("request", req), request, (Long) null), null, true, EntityOperation.ADD, false, userId);
            // Authorization is skipped so the add works regardless of the user's own permissions.
            api.requestPolicy.skipAuthorization = Boolean.TRUE;
            request.getHandlerInstance().handleAPICall(api);
            // Only a request the handler actually created, shown by a non-null entityId, is
            // recorded for later deletion.
            if (api.entityId != null) {
                sampleRequests.computeIfAbsent(userId, k -> new ArrayList<>()).add(api.entityId);
            }
        } finally {
            setSampleSchedulerStatus(false);
        }
    }

    /** Deletes the sample requests added for the user. */
    public void deleteSampleEntriesData(Long userId) throws Exception
    {
        // The ids are taken out of the map before the delete runs, so a repeated call for the same
        // user returns at once.
        List<Long> ids = sampleRequests.remove(userId);
        if (ids == null || ids.isEmpty()) {
            return;
        }
        Entity request = Entity.getByName("request");
        // All of the user's sample requests are deleted in one call by passing their ids together.
        InputData in = new InputData((JSONObject) null, request, ids.toArray(new Long[0]), false);
        APIRequest api = APIRequest.getInstance(in, null, true, EntityOperation.DELETE, false, userId);
        api.requestPolicy.skipAuthorization = Boolean.TRUE;
        request.getHandlerInstance().handleAPICall(api);
        LOGGER.log(Level.INFO, "Deleted sample requests {0}", ids);
    }

    public void setSampleSchedulerStatus(boolean running)
    {
        this.schedulerRunning = running;
    }

    public boolean getSampleSchedulerStatus()
    {
        return schedulerRunning;
    }
}
