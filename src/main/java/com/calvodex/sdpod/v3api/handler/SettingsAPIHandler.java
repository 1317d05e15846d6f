/*
 * Adds whole-settings read and save to the call contract. Both write their outcome into the
 * response object passed in, and report failure by throwing SDPAPIException.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * An API handler of a settings entity: reads and saves the settings as a whole.
 */
public interface SettingsAPIHandler extends APIHandler
{
    void getSettings(InputData inputData, EntityOrRelationshipResponse er) throws SDPAPIException;

    /** The settings into the response (the call's input is not needed). */
    default void getSettings(EntityOrRelationshipResponse er) throws SDPAPIException
    {
        // Because null input is passed, implementations of the two-argument getSettings must
        // accept a null InputData.
        getSettings(null, er);
    }

    void saveSettings(InputData inputData, EntityOrRelationshipResponse er) throws SDPAPIException;
}
