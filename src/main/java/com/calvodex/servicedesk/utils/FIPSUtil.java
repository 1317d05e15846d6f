/*
 * Reports FIPS mode if the system property sdp.fips.mode reads "true" in any letter case;
 * otherwise only the highest-priority installed provider is checked.
 */
package com.calvodex.servicedesk.utils;

import java.security.Provider;
import java.security.Security;

/**
 * Whether the server runs in FIPS mode: a FIPS security provider is installed first, or the system property
 * sdp.fips.mode is true.
 */
public class FIPSUtil
{
    public static boolean isFIPSModeEnabled()
    {
        if (Boolean.getBoolean("sdp.fips.mode")) {
            return true;
        }
        Provider[] providers = Security.getProviders();
        // Matches "FIPS" anywhere in the name, ignoring case; if no provider is installed the
        // result is false.
        return providers.length > 0 && providers[0].getName().toUpperCase().contains("FIPS");
    }
}
