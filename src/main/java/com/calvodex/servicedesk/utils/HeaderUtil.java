/*
 * Gives the page header its data: a creator-links data object, a logo address that depends on a
 * file on disk, and two display flags. Each call reads its source afresh; nothing is cached here
 * despite the getCreatorLinksCache name. showChangePW looks up the logged-in user's login row
 * directly over JDBC.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

/**
 * What the page header shows: the logo, the change-password link, and the creator links menu.
 */
public class HeaderUtil
{
    private static Logger logger = Logger.getLogger(HeaderUtil.class.getName());
    private static HeaderUtil headerUtil = null;

    public static synchronized HeaderUtil getInstance()
    {
        if (headerUtil == null) {
            headerUtil = new HeaderUtil();
        }
        return headerUtil;
    }

    /** The creator links (CreatorLinkDetails rows). */
    public DataObject getCreatorLinksCache() throws Exception
    {
        return DataAccessUtil.getInstance().get("CreatorLinkDetails", null);
    }

    /** The custom logo (custom/images/logo.png below the server root) when one was uploaded, else the default logo. */
    public String getLogoURL(HttpServletRequest request)
    {
        // The file system is checked on every call, so a logo uploaded or removed takes effect
        // without a restart. A directory with that name does not count as a logo.
        File custom = new File(new File(SDDataManager.getInstance().getRootDir()), "custom" + File.separator + "images" + File.separator + "logo.png");
        // The context path is put in front so the address also works when the application is not
        // deployed at the root.
        return request.getContextPath() + (custom.isFile() ? "/custom/images/logo.png" : "/images/logo.png");
    }

    /** Whether the user can change the password here: only local logins (no directory domain). */
    public Boolean showChangePW(HttpServletRequest request) throws Exception
    {
        String loginName = request.getRemoteUser();
        // No remote user means no authenticated login, so no link is shown.
        if (loginName == null) {
            return Boolean.FALSE;
        }
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT \"DOMAINNAME\" FROM \"AAALOGIN\" WHERE \"NAME\" = ?")) {
            ps.setString(1, loginName);
            try (ResultSet rs = ps.executeQuery()) {
                // A user with no login row gets no link.
                if (!rs.next()) {
                    return Boolean.FALSE;
                }
                String domain = rs.getString(1);
                // A null, empty or "-" domain counts as a local login. For example "-" gives true
                // and "CORP" gives false.
                return Boolean.valueOf(domain == null || domain.isEmpty() || "-".equals(domain));
            }
        }
    }

    /** The marketing page about creator links shows until the links are set up (enabled or given a name). */
    public boolean showMarkettingPage(boolean isCreatorLinksEnabled, String displayName)
    {
        // For example, disabled with the name "  " gives true, and disabled with the name "Apps"
        // gives false.
        return !isCreatorLinksEnabled && (displayName == null || displayName.trim().isEmpty());
    }
}
