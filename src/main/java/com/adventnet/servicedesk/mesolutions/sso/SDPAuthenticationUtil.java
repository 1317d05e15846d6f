/*
 * Issues random tickets that tie a browser to a signed-in user for plugin pages. A ticket is
 * created, recorded in memory against "user@domain", sent as an HTTP-only cookie and appended to
 * plugin addresses. checkAndCreateTicket reuses an existing cookie only when its ticket still maps
 * to the same user. The single shared instance holds the ticket map for every caller.
 */
package com.adventnet.servicedesk.mesolutions.sso;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sign-in tickets for plugin pages opened from the service desk: a random ticket per signed-in
 * user, kept in a cookie and added to the plugin's address.
 */
public class SDPAuthenticationUtil {

    private static SDPAuthenticationUtil sdpAuthenticationUtil = null;

    private static final String TICKET_COOKIE = "SDPPLUGINTICKET";

    /** Ticket to "user@domain". */
    private final Map<String, String> tickets = new ConcurrentHashMap<String, String>();

    private final SecureRandom random = new SecureRandom();

    private SDPAuthenticationUtil() {
    }

    public static synchronized SDPAuthenticationUtil getInstance() {
        if (sdpAuthenticationUtil == null) {
            sdpAuthenticationUtil = new SDPAuthenticationUtil();
        }
        return sdpAuthenticationUtil;
    }

    private String newTicket() {
        // 24 random bytes give a 32-character URL-safe string with no padding, so it can go into a
        // query string as it is.
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Gives the request's user a ticket cookie unless it has one for that user. */
    public void checkAndCreateTicket(HttpServletRequest request, HttpServletResponse response, String userName, String domainName) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                // A cookie is reused only when its ticket is known and mapped to this exact user;
                // an unknown ticket or another user's ticket leads to a new one.
                if (TICKET_COOKIE.equals(cookie.getName()) && (userName + "@" + domainName).equals(tickets.get(cookie.getValue()))) {
                    return;
                }
            }
        }
        String ticket = newTicket();
        tickets.put(ticket, userName + "@" + domainName);
        Cookie cookie = new Cookie(TICKET_COOKIE, ticket);
        // HTTP-only keeps page scripts from reading the ticket. Path "/" sends it with every
        // request to the site.
        cookie.setHttpOnly(true);
        cookie.setPath("/");
        response.addCookie(cookie);
    }

    /** Gives the signed-in user of the request a ticket cookie. */
    public void createAuthendicationTicket(HttpServletRequest request, HttpServletResponse response) {
        // Uses "-" as the domain, so these tickets match only a later check with the same "-"
        // domain.
        checkAndCreateTicket(request, response, request.getRemoteUser(), "-");
    }

    /** The plugin address with the ticket added. */
    public String appendTicketToPluginURL(String url, String ticket) {
        // Adds the ticket as one more query parameter, using "&" when the address already has a
        // query.
        return url + (url.contains("?") ? "&" : "?") + "ticket=" + ticket;
    }
}
