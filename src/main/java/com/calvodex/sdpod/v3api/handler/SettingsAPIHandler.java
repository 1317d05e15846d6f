package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;

/**
 * An API handler of a settings entity: reads and saves the settings as a whole.
 */
public interface SettingsAPIHandler extends APIHandler
{
    void getSettings(InputData inputData, EntityOrRelationshipResponse er) throws Exception;

    void saveSettings(InputData inputData, EntityOrRelationshipResponse er) throws Exception;
}
