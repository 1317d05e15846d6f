/*
 * Builds the ADManager Plus integration menus that the current user may see, grouped under
 * localized headings for user management and file server management. From all integration menus it
 * keeps those whose SERVICEID equals the integration's service id, that are enabled, and that are
 * open to all roles or to a role the user holds. Any exception is printed and the object built so
 * far is returned, which is empty when the failure happens inside the loop.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;

import java.util.Arrays;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPMenuLoader {

    /**
     * An allowed menu is placed in a group only when its internal name is in this array or in the
     * file server array; menus named in neither are dropped even when allowed.
     */
    public static final String[] USER_MANAGEMENT_MENU_INTERNAL_NAMES = {"admp_create_user", "admp_delete_users", "admp_enable_users",
                                                                            "admp_disable_users", "admp_reset_user_password", "admp_unlock_users",
                                                                            "admp_modify_department", "admp_modify_manager", "admp_add_to_group",
                                                                            "admp_remove_from_group", "admp_modify_account_expires"};

    public static final String[] FILE_SERVER_MANAGEMENT_MENU_INTERNAL_NAMES = {"admp_set_folder_permissions", "admp_remove_folder_permissions"};

    /**
     * The result maps each localized heading to an array of objects holding MENU_NAME, MENU_URL,
     * INTERNAL_NAME and MENUID. A heading appears only when its group is not empty.
     */
    public JSONObject getAllowedAdmpMenus(HttpServletRequest request){

        JSONArray umMenus = new JSONArray();
        JSONArray fsmMenus = new JSONArray();
        JSONObject allowedMenus = new JSONObject();

        try{

            // If this is null no menu can match, and the result is an empty object.
            Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID("ADManager Plus");
            JSONObject menuDetails = RequestActionExecutionUtil.getInstance().getAllMenuDetails();
            JSONArray menuArray = menuDetails.getJSONArray("MENUS");
            // Defaults to "0" when unset, which hides the account expiry menu. A stored value that
            // is not a number makes parseInt throw, which aborts the loop, and the result is then
            // empty.
            String admpBuildNumber = GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_NUMBER", "ADMP_INTEGRATION", "0");
            for(int i=0;i<menuArray.length();i++) {
                JSONObject menu = menuArray.getJSONObject(i);

                if(menu.has("SERVICEID")) {
                    Long menuServiceID = menu.getLong("SERVICEID");

                    if(serviceID != null && menuServiceID != null && serviceID.equals(menuServiceID)) {
                        // getBoolean, getLong and getString throw when a key is missing, so one
                        // malformed matching menu empties the whole result.
                        Boolean isEnabled = menu.getBoolean("ISENABLED");
                        Boolean allRoles = menu.getBoolean("ALL_ROLES");
                        Long menuId = menu.getLong("MENUID");
                        String menuInternalName = menu.getString("INTERNAL_NAME");
                        // The account expiry menu is offered only from ADMP build 7230 on
                        if("admp_modify_account_expires".equals(menuInternalName) && Integer.parseInt(admpBuildNumber) < 7230) {
                            continue;
                        }
                        // For example, a MENUID of 42 gives "/Integration.do?menuId=42".
                        String menuUrl = "/Integration.do?menuId="+String.valueOf(menuId);
                        String menuName = menu.getString("NAME");

                        if (isEnabled) {
                            Boolean isAllowed = false;
                            // Only the values of the ROLES object are used, as role names, and its
                            // keys are ignored. The first role the user holds grants access and
                            // ends the scan.
                            if (allRoles) {
                                isAllowed = true;
                            } else {
                                if (menu.has("ROLES")) {
                                    JSONObject roles = menu.getJSONObject("ROLES");
                                    Iterator itr = roles.keys();
                                    while (itr.hasNext()) {
                                        String key = (String) itr.next();
                                        String roleName = roles.getString(key);

                                        if (ServiceDeskUtil.getInstance().isUserContainsRole(roleName)) {
                                            isAllowed = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (isAllowed) {
                                JSONObject allowedMenu = new JSONObject();
                                allowedMenu.put("MENU_NAME", menuName);
                                allowedMenu.put("MENU_URL", menuUrl);
                                allowedMenu.put("INTERNAL_NAME", menuInternalName);
                                allowedMenu.put("MENUID", menuId);

                                if (Arrays.asList(USER_MANAGEMENT_MENU_INTERNAL_NAMES).contains(menuInternalName)) {
                                    umMenus.put(allowedMenu);
                                } else if (Arrays.asList(FILE_SERVER_MANAGEMENT_MENU_INTERNAL_NAMES).contains(menuInternalName)) {
                                    fsmMenus.put(allowedMenu);
                                }
                            }
                        }
                    }
                }
            }

            if(umMenus.length() != 0) {
                // The heading is looked up in the request's resource bundle, so the keys of the
                // returned object change with the user's language.
                allowedMenus.put(ResourcesUtil.getInstance().getResourceBundle(request).getString("admp.user_management"), umMenus);
            }
            if(fsmMenus.length() != 0) {
                allowedMenus.put(ResourcesUtil.getInstance().getResourceBundle(request).getString("admp.file_server_management"), fsmMenus);

            }

        } catch (Exception ex){
            ex.printStackTrace();
        }

        return allowedMenus;
    }
}
