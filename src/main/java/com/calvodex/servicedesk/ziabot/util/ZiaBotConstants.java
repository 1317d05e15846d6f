/*
 * Shared constants for the Zia bot: bot id, separator, button ids, length limits and action names.
 */
package com.calvodex.servicedesk.ziabot.util;

public class ZiaBotConstants {
    public static final String BOT_ID = "mainbot"; // No I18N
    public static final String SEPERATOR = ":::"; // No I18N
    // BUTTON DATA
   public static final String  YES_BUTTON_ID = "33"; // No I18N
    public static final String NO_BUTTON_ID = "34"; // No I18N
    public static final String TAKE_ACTION_BUTTON_ID = "32"; // No I18N
    public static final int MAX_MSG_LENGTH = 2000;

    public static final String ZIA_BOT_ACTION = "zia_bot_action";
    public static final String ZIA_BOT_BUTTON = "zia_bot_button";
    public static final String ZIA_BOT_WORKFLOW = "zia_bot_workflow";
    public static final String ZIA_BOT_DETAIL = "zia_bot_detail";
    public static final int SELECT_2_MAX_LENGTH = 10;
}
