/* Stand-in for the vendor's multi-helpdesk layer (com.calvodex.mdh), which no registry serves. */
package com.calvodex.mdh;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpdesk-wide user queries.
 */
public class MDHUtil {

    private static final MDHUtil INSTANCE = new MDHUtil();

    public static MDHUtil getInstance() {
        return INSTANCE;
    }

    /** Users holding the SDAdmin role: user id to account id. */
    public Map<Long, Long> getSDAdminList() throws Exception {
        Map<Long, Long> admins = new LinkedHashMap<>();
        for (Map<String, Object> row : MDHSettings.query("SELECT \"AAALOGIN\".\"USER_ID\", \"AAAACCOUNT\".\"ACCOUNT_ID\""
                + " FROM \"AAALOGIN\" JOIN \"AAAACCOUNT\" ON \"AAAACCOUNT\".\"LOGIN_ID\" = \"AAALOGIN\".\"LOGIN_ID\""
                + " JOIN \"SDAUTHORIZEDROLE\" ON \"SDAUTHORIZEDROLE\".\"ACCOUNT_ID\" = \"AAAACCOUNT\".\"ACCOUNT_ID\""
                + " JOIN \"AAAROLE\" ON \"AAAROLE\".\"ROLE_ID\" = \"SDAUTHORIZEDROLE\".\"ROLE_ID\""
                + " WHERE \"AAAROLE\".\"NAME\" = ? ORDER BY \"AAALOGIN\".\"USER_ID\"", "SDAdmin")) {
            admins.put(MDHSettings.toLong(row.get("USER_ID")), MDHSettings.toLong(row.get("ACCOUNT_ID")));
        }
        return admins;
    }
}
