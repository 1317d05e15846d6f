/*
 * Writes settings into the GLOBALCONFIG table through one shared, lazily created instance, as an
 * upsert per parameter. For each non-null entry it tries an UPDATE of the row for that category
 * and parameter, and inserts a new row only when no row was updated.
 */
package com.calvodex.servicedesk.notification.plugin;

import com.adventnet.db.api.RelationalAPI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Saves plugin settings (e.g. the mobile push keys) as global config rows of a category. The secret keys
 * (names ending in _KEY) are kept Base64-encoded, as their readers decode them.
 */
public class ConfigurationManager
{
    private static Logger logger = Logger.getLogger(ConfigurationManager.class.getName());
    /**
     * Created on the first getInstance call. The synchronized accessor keeps concurrent first
     * calls to one instance.
     */
    private static ConfigurationManager configurationManager = null;

    public static synchronized ConfigurationManager getInstance()
    {
        if (configurationManager == null) {
            configurationManager = new ConfigurationManager();
        }
        return configurationManager;
    }

    /** Sets each parameter of the category to its value (a null value leaves the parameter as it is). */
    public void updateConfiguration(String category, Map configurations) throws Exception
    {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement update = con.prepareStatement("UPDATE \"GLOBALCONFIG\" SET \"PARAMVALUE\" = ? WHERE \"CATEGORY\" = ? AND \"PARAMETER\" = ?");
                PreparedStatement insert = con.prepareStatement("INSERT INTO \"GLOBALCONFIG\" (\"CATEGORY\", \"PARAMETER\", \"PARAMVALUE\") VALUES (?, ?, ?)")) {
            // Keys and values are written through toString, so the map may hold any types.
            for (Object key : configurations.keySet()) {
                Object value = configurations.get(key);
                if (value == null) {
                    continue;
                }
                String text = value.toString();
                // Only the stored text is encoded, e.g. a 3-byte value is stored as 4 Base64
                // characters. The parameter name and all other values are stored as given.
                if (key.toString().endsWith("_KEY")) {
                    text = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
                }
                update.setString(1, text);
                update.setString(2, category);
                update.setString(3, key.toString());
                // Zero updated rows means the parameter is new for this category, so it is
                // inserted with the same text.
                if (update.executeUpdate() == 0) {
                    insert.setString(1, category);
                    insert.setString(2, key.toString());
                    insert.setString(3, text);
                    insert.executeUpdate();
                }
            }
        }
        // Reached only if every statement succeeded. An SQL failure throws before this point and
        // stops at that parameter, after the statements for earlier parameters have already run.
        logger.log(Level.INFO, "Settings of {0} updated", category);
    }
}
