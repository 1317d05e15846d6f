package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.HandshakeResponse;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;
import org.json.JSONObject;

/**
 * Live notifications to the browser. When the servlet starts it registers a websocket endpoint (path from
 * the init parameter "endpoint", default /notification/websocket) with the container; a user who connects
 * there signed in (by the sign-in filter, as on the other paths, or the container's principal) receives, as JSON text frames, every message sent to him. The servlet itself answers
 * GET with the endpoint's path and whether the caller is connected. While it runs, the chat requests and transfers that nobody
 * answered within their time are handed to the service desk every few seconds, which drops them.
 */
public class NotificationServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(NotificationServlet.class.getName());
    public static final String DEFAULT_ENDPOINT = "/notification/websocket";
    private static final String USER_KEY = "sdp.notification.userId";
    private String endpointPath = DEFAULT_ENDPOINT;
    private ScheduledExecutorService expiredChats;

    @Override
    public void init() throws ServletException
    {
        String configured = getInitParameter("endpoint");
        if (configured != null && !configured.trim().isEmpty()) {
            endpointPath = configured.trim();
        }
        ServerContainer container = (ServerContainer) getServletContext().getAttribute(ServerContainer.class.getName());
        if (container == null) {
            logger.log(Level.SEVERE, "No websocket container in this servlet context; live notifications are off");
            return;
        }
        try {
            container.addEndpoint(ServerEndpointConfig.Builder.create(NotificationEndpoint.class, endpointPath).configurator(new UserConfigurator()).build());
            logger.log(Level.INFO, "Notification websocket endpoint registered at {0}", endpointPath);
        }
        catch (DeploymentException e) {
            throw new ServletException("Could not register the notification endpoint", e);
        }
        expiredChats = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "expired-chat-requests");
            t.setDaemon(true);
            return t;
        });
        expiredChats.scheduleWithFixedDelay(NotificationServlet::dropExpiredChatMessages, 5, 5, TimeUnit.SECONDS);
    }

    @Override
    public void destroy()
    {
        if (expiredChats != null) {
            expiredChats.shutdownNow();
        }
    }

    /** Hands the waiting chat messages past their expiry to the service desk (a chat request nobody picked up is dropped). */
    private static void dropExpiredChatMessages()
    {
        long now = System.currentTimeMillis();
        if (NotificationUtil.getInstance().getChatMemoryMessages().stream().noneMatch(m -> m.getExpiry() != 0 && now > m.getExpiry())) {
            return;
        }
        try {
            MDHThreadLocal.loadHelpdeskDetails(MDHSettings.getInstance().getDefaultHelpdeskId());
            MDHThreadLocal.setUserId(ServiceDeskUtil.getInstance().getSystemUser());
            new AeSdpBridgeImpl().removeExpiredChatMemoryMessages(now);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Dropping the expired chat requests failed", e);
        }
        finally {
            MDHThreadLocal.remove();
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String userId = userIdFromLogin(request.getRemoteUser() != null ? request.getRemoteUser() : basicLogin(request.getHeader("Authorization")));
        JSONObject json = new JSONObject().put("endpoint", request.getContextPath() + endpointPath).put("connected", NotificationUtil.getInstance().isUserLoggedIn(userId));
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(json.toString());
    }

    /** Sends the message to every connection of the user. */
    public static void sendUserMessage(String userId, Message message)
    {
        if (userId == null || message == null) {
            return;
        }
        String text = message.getMessageJSON(userId).toString();
        for (Session session : NotificationUtil.getInstance().getSockets(userId)) {
            send(session, text);
        }
    }

    /** Sends the message to every connection of each user of the list (ids or their text). */
    public static void sendUserMessage(List users, Message message)
    {
        if (users == null) {
            return;
        }
        for (Object user : users.toArray()) {
            if (user != null) {
                sendUserMessage(user.toString(), message);
            }
        }
    }

    /** Sends the message to each user of the list but the one who caused it. */
    public static void sendUserMessage(List users, Message message, String fromUserId)
    {
        if (users == null) {
            return;
        }
        for (Object user : users.toArray()) {
            if (user != null && !user.toString().equals(fromUserId)) {
                sendUserMessage(user.toString(), message);
            }
        }
    }

    /** Sends the message to the other users who have the page (module and record id) open. */
    public static void sendUserPageMessage(String fromUserId, Message message, String pageModule, String moduleId)
    {
        Channel channel = NotificationUtil.getInstance().getChannel(pageModule + "##" + moduleId);
        if (channel == null) {
            return;
        }
        for (Object user : channel.getUsers()) {
            if (!user.toString().equals(fromUserId)) {
                sendUserMessage(user.toString(), message);
            }
        }
    }

    private static void send(Session session, String text)
    {
        if (!session.isOpen()) {
            return;
        }
        try {
            synchronized (session) {
                session.getBasicRemote().sendText(text);
            }
        }
        catch (IOException | IllegalStateException e) {
            logger.log(Level.FINE, "Push to a closed socket failed", e);
        }
    }

    private static String basicLogin(String authorization)
    {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return colon >= 0 ? decoded.substring(0, colon) : decoded;
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The user id (text) of a login name, from AaaLogin; null when there is no such login. */
    private static String userIdFromLogin(String loginName)
    {
        if (loginName == null || loginName.isEmpty()) {
            return null;
        }
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT \"USER_ID\" FROM \"AAALOGIN\" WHERE \"NAME\" = ?")) {
            ps.setString(1, loginName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? String.valueOf(rs.getLong(1)) : null;
            }
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Login lookup failed", e);
            return null;
        }
    }

    /** Finds the signed-in user of the handshake (the sign-in filter's, on the handshake's thread) and keeps the id in the connection's own copy of the endpoint settings. */
    public static class UserConfigurator extends ServerEndpointConfig.Configurator
    {
        @Override
        public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response)
        {
            Principal principal = request.getUserPrincipal();
            String login = principal != null ? principal.getName() : null;
            Long signedIn = MDHUsers.getInstance().getUserId();
            String userId = login != null ? userIdFromLogin(login) : signedIn != null ? String.valueOf(signedIn) : null;
            if (userId != null) {
                config.getUserProperties().put(USER_KEY, userId);
            }
        }
    }

    /** One client connection: registered under its user while open. */
    public static class NotificationEndpoint extends Endpoint
    {
        private String userId;

        @Override
        public void onOpen(Session session, EndpointConfig config)
        {
            userId = (String) config.getUserProperties().get(USER_KEY);
            if (userId == null) {
                try {
                    session.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "Not signed in"));
                }
                catch (IOException e) {
                    logger.log(Level.FINE, "Close failed", e);
                }
                return;
            }
            NotificationUtil.getInstance().addSocket(userId, session);
            logger.log(Level.FINE, "User {0} connected for notifications", userId);
        }

        @Override
        public void onClose(Session session, CloseReason reason)
        {
            if (userId != null) {
                NotificationUtil.getInstance().removeSocket(userId, session);
            }
        }

        @Override
        public void onError(Session session, Throwable error)
        {
            logger.log(Level.FINE, "Notification socket error", error);
            if (userId != null) {
                NotificationUtil.getInstance().removeSocket(userId, session);
            }
        }
    }
}
