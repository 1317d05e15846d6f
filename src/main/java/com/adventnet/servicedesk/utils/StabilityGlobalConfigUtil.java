/*
 * A single, lazily created instance looks up each stability setting by parameter and category
 * through GlobalConfigUtil and returns the value unchanged.
 */
package com.adventnet.servicedesk.utils;

/**
 * Settings that keep the installation stable (clean-up limits and the like), kept in GlobalConfig
 * under their own categories.
 */
public class StabilityGlobalConfigUtil {

    private static StabilityGlobalConfigUtil stabilityGlobalConfigUtil = null;

    private StabilityGlobalConfigUtil() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances; every later call
     * returns the same object.
     */
    public static synchronized StabilityGlobalConfigUtil getInstance() {
        if (stabilityGlobalConfigUtil == null) {
            stabilityGlobalConfigUtil = new StabilityGlobalConfigUtil();
        }
        return stabilityGlobalConfigUtil;
    }

    public String getStabilityConfigValue(String parameter, String category) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
    }
}
