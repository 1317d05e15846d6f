package com.adventnet.servicedesk.server.utils;

import javax.servlet.ServletException;


public class SDInstallUtil {
public static int getWebServerPort() throws ServletException { return 0; }
}
