/*
 * Decides whether a licensed module is enabled. The names "ServiceCatalog", "Projects" and
 * "ChangeModule", in any letter case, go to dedicated checks, and every other name goes to
 * ServiceDeskUtil's own module check. Each check turns a lookup exception into false, so callers
 * only ever get a boolean.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Contains method to check the status of required licenses.
 */
public class WFLicenseUtil {
    private static final Logger LOGGER = Logger.getLogger(WFLicenseUtil.class.getName());

    public static boolean isModuleEnabled(String moduleName) {
        boolean isModuleValid;
        // The literal is the receiver, so a null name does not throw here and falls through to the
        // else branch.
        if ("ServiceCatalog".equalsIgnoreCase(moduleName)) {
            return isServiceCatalogModuleEnabled();
        } else if (moduleName != null) {
            if ("Projects".equalsIgnoreCase(moduleName)) {
                return isProjectModuleEnabled();
            } else if (moduleName.equalsIgnoreCase("ChangeModule")) {
                return isChangeModuleEnabled();
            } else if (moduleName.equalsIgnoreCase("ChangeModule")) {
                return isReleaseModuleEnabled();
            } else {
                isModuleValid = false;
            }
        } else {
            isModuleValid = false;
        }
        // Names with no dedicated check, including null, reach this call. The false set above
        // survives only when the call throws; then the trace is printed and false is returned.
        try {
            isModuleValid = ServiceDeskUtil.getInstance().isModuleEnabled(moduleName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isModuleValid;
    }
    /**
     * Asks ServiceCatalogUtil rather than ServiceDeskUtil. On any exception it logs at SEVERE and
     * reports the module as disabled.
     */
    public static boolean isServiceCatalogModuleEnabled(){
        try {
            return ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception while fetching Service Catalog license addon", e);
        }
        return false;
    }
    /**
     * The project, change and release checks follow one pattern: a ServiceDeskUtil lookup by
     * module name, with a logged failure mapped to false.
     */
    public static boolean isProjectModuleEnabled(){
        try {
            return ServiceDeskUtil.getInstance().isModuleEnabled("Projects");
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception while fetching project license addon", e);
            return false;
        }
    }
    public static boolean isChangeModuleEnabled(){
        try {
            return ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception while fetching change license addon", e);
            return false;
        }
    }

    public static boolean isReleaseModuleEnabled(){
        try {
            return ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception while fetching release license addon", e);
            return false;
        }
    }
}
