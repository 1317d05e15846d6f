/*
 * Mappings are read once in init into a map by path and are only read afterwards. Action instances
 * are created lazily on first request and cached in a concurrent map shared by all request
 * threads, so each action must cope with concurrent calls. Every request gets a fresh form. A
 * failure inside an action surfaces as a ServletException whose cause is the action's own
 * exception. An unknown path, or an action class missing from the classpath, answers 404.
 */
package com.calvodex.servicedesk.mvc;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
/**
 * The dispatcher of the *.do paths. It looks up the path's mapping (WEB-INF/actions.json, or the
 * file that the init parameter "config" names), fills a new form of the mapping's form class from
 * the request parameters through its setters, and calls the action (one instance per class):
 * execute, or where the mapping names a method parameter, the method that this request parameter
 * names ("unspecified" when it is absent), after the class's own execute where it has one, whose
 * forward, if any, is taken instead. A null forward means the action wrote the response; a
 * redirect forward sends a redirect; any other forward is forwarded to (a page or another *.do).
 */
public class ActionServlet extends HttpServlet
{
	private static Logger logger = Logger.getLogger(ActionServlet.class.getName());
	private static final Class[] ACTION_PARAMS = { ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class };
	/**
	 * Filled only in init and read afterwards. A later entry with the same path replaces an
	 * earlier one.
	 */
	private Map<String, ActionMapping> mappings = new HashMap<String, ActionMapping>();
	/**
	 * Keyed by class name, so two mappings naming the same class share one instance.
	 */
	private Map<String, Object> actions = new ConcurrentHashMap<String, Object>();

	@Override
	public void init() throws ServletException
	{
		String config = getInitParameter("config");
		config = config == null ? "/WEB-INF/actions.json" : config;
		try(InputStream in = getServletContext().getResourceAsStream(config))
		{
			if(in == null)
			{
				throw new ServletException("No action mapping file " + config);
			}
			// The file is a JSON array of entries, each with a path and class, an optional form
			// and parameter, and an optional forwards object. Each forwards value is either a path
			// string or an object with path and redirect.
			JSONArray entries = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for(int i = 0; i < entries.length(); i++)
			{
				ActionMapping mapping = toMapping(entries.getJSONObject(i));
				mappings.put(mapping.getPath(), mapping);
			}
		}
		catch(IOException e)
		{
			throw new ServletException(e);
		}
		logger.log(Level.INFO, "{0} action mappings loaded from {1}", new Object[] { mappings.size(), config });
	}

	private static ActionMapping toMapping(JSONObject entry)
	{
		Map<String, ActionForward> forwards = new HashMap<String, ActionForward>();
		JSONObject json = entry.optJSONObject("forwards");
		// With no forwards object the iterator is null and the loop does nothing, which leaves an
		// empty map.
		for(Iterator<String> names = json == null ? null : json.keys(); names != null && names.hasNext();)
		{
			String name = names.next();
			JSONObject forward = json.optJSONObject(name);
			// A plain string value is a non-redirect forward to that path. An object without
			// redirect also defaults to false.
			forwards.put(name, forward == null ? new ActionForward(name, json.getString(name), false)
					: new ActionForward(name, forward.getString("path"), forward.optBoolean("redirect")));
		}
		return new ActionMapping(entry.getString("path"), entry.getString("class"), entry.optString("form", null),
				entry.optString("parameter", null), forwards);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		ActionMapping mapping = mappings.get(request.getServletPath());
		Object action = mapping == null ? null : getAction(mapping);
		if(action == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// The encoding must be set before any parameter is read, which createForm does next. After
		// that the container would already have decoded the parameters.
		if(request.getCharacterEncoding() == null)
		{
			request.setCharacterEncoding("UTF-8");
		}
		try
		{
			ActionForm form = createForm(mapping, request);
			ActionForward forward;
			if(mapping.getParameter() == null)
			{
				forward = call(action, "execute", mapping, form, request, response);
			}
			else
			{
				String name = request.getParameter(mapping.getParameter());
				// An absent or empty method parameter falls back to unspecified. For example, with
				// parameter "method", a request carrying method= with no value calls unspecified.
				name = name == null || name.length() == 0 ? "unspecified" : name;
				// The named method is checked before execute runs, so an unknown name answers 400
				// before any action code has run.
				if(findMethod(action, name) == null)
				{
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No method " + name);
					return;
				}
				// A non-null forward from execute wins, and the named method is then not called at
				// all.
				forward = findMethod(action, "execute") == null ? null : call(action, "execute", mapping, form, request, response);
				if(forward == null)
				{
					forward = call(action, name, mapping, form, request, response);
				}
			}
			doForward(forward, request, response);
		}
		catch(InvocationTargetException e)
		{
			// The action's own exception is unwrapped, so the container sees it as the cause
			// instead of the reflection wrapper.
			throw new ServletException("Action of " + mapping.getPath() + " failed", e.getCause());
		}
		catch(ReflectiveOperationException e)
		{
			throw new ServletException(e);
		}
	}

	/** The one instance of the mapping's action class, or null where the class is not in the build. */
	private Object getAction(ActionMapping mapping) throws ServletException
	{
		Object action = actions.get(mapping.getType());
		if(action == null)
		{
			try
			{
				// Needs a public no-argument constructor. Any other reflection failure here
				// becomes a ServletException, not a 404.
				action = Class.forName(mapping.getType(), true, Thread.currentThread().getContextClassLoader()).getConstructor().newInstance();
			}
			catch(ClassNotFoundException | NoClassDefFoundError e)
			{
				logger.log(Level.WARNING, "Action class of {0} not found: {1}", new Object[] { mapping.getPath(), e });
				return null;
			}
			catch(ReflectiveOperationException e)
			{
				throw new ServletException("Action of " + mapping.getPath() + " not created", e);
			}
			// Two threads may both create an instance on first use. putIfAbsent followed by get
			// makes both use whichever instance was stored first, and the other is dropped.
			actions.putIfAbsent(mapping.getType(), action);
			action = actions.get(mapping.getType());
		}
		return action;
	}

	private ActionForm createForm(ActionMapping mapping, HttpServletRequest request) throws ReflectiveOperationException
	{
		if(mapping.getFormType() == null)
		{
			return null;
		}
		ActionForm form = (ActionForm) Class.forName(mapping.getFormType(), true, Thread.currentThread().getContextClassLoader()).getConstructor().newInstance();
		// Every request parameter is offered to the form with all its values. Parameters without a
		// matching setter are ignored, since the false result is not checked.
		for(Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();)
		{
			String name = names.nextElement();
			form.setProperty(name, request.getParameterValues(name));
		}
		// Stored under the form class's simple name, e.g. a class a.b.LoginForm is stored as
		// LoginForm, for the page forwarded to.
		request.setAttribute(form.getClass().getSimpleName(), form);
		return form;
	}

	private static Method findMethod(Object action, String name)
	{
		try
		{
			// Only public methods taking exactly mapping, form, request and response count.
			// Overloads with other parameters are not found.
			return action.getClass().getMethod(name, ACTION_PARAMS);
		}
		catch(NoSuchMethodException e)
		{
			return null;
		}
	}

	private static ActionForward call(Object action, String name, ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws ReflectiveOperationException
	{
		Object result = action.getClass().getMethod(name, ACTION_PARAMS).invoke(action, mapping, form, request, response);
		// A void method or any result that is not an ActionForward counts as null, meaning the
		// action wrote the response.
		return result instanceof ActionForward ? (ActionForward) result : null;
	}

	private static void doForward(ActionForward forward, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		if(forward == null || forward.getPath() == null)
		{
			return;
		}
		if(forward.getRedirect())
		{
			// A path starting with / is resolved within the application: /Home.do in context /sd
			// redirects to /sd/Home.do. Other paths are sent unchanged.
			response.sendRedirect(forward.getPath().startsWith("/") ? request.getContextPath() + forward.getPath() : forward.getPath());
		}
		else if(response.isCommitted())
		{
			// Forwarding after the response is committed throws IllegalStateException, so the
			// forward is dropped and only logged.
			logger.log(Level.FINE, "Response already sent; not forwarded to {0}", forward.getPath());
		}
		else
		{
			request.getRequestDispatcher(forward.getPath()).forward(request, response);
		}
	}
}
