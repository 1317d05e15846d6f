/*
 * Handles one list-view request. It finds the controller class for the view name in a JSON map
 * that is read from the web application only once. It then reads the view's configuration row and
 * builds a new controller and a new cell transformer by reflection on every request. The page
 * attributes are set only after the controller has filled the model. The cached map is never
 * reloaded, so later edits to the file are not seen.
 */
package com.calvodex.servicedesk.framework.listview;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

/**
 * Shows a list view by name (parameter viewName): the view's controller (WEB-INF/listviews.json
 * names one for each view) builds the table model from the view's configuration (its
 * ACTableViewConfig row) and the request; the model goes to the "listView" page with the view's cell
 * transformer (the row's TRANSFORMER, else the default one), a refusal of the controller to the
 * "AuthError" page with its message.
 */
public class ListViewAction
{
	private static Logger logger = Logger.getLogger(ListViewAction.class.getName());
	/**
	 * Stays null until the first request; getControllers fills it.
	 */
	private static JSONObject controllers;

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String viewName = request.getParameter("viewName");
		// optString with a null default makes a missing parameter and an unknown view both fall
		// into the 404 branch.
		String controllerClass = viewName == null ? null : getControllers(request).optString(viewName, null);
		if(controllerClass == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No list view " + viewName);
			// Returning null tells the caller that the response is already complete and no forward
			// is needed.
			return null;
		}
		DataObject viewConfiguration = DataAccess.get("ACTableViewConfig", new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), viewName, 0));
		// Defaults to 0. A non-numeric value throws NumberFormatException out of execute rather
		// than going to the error page.
		int renderType = request.getParameter("renderType") == null ? 0 : Integer.parseInt(request.getParameter("renderType"));
		ViewContext viewCtx = new ViewContext(new ViewContext.ViewModel(viewName, viewConfiguration), request, renderType);
		// The named class must have a public no-argument constructor and be an
		// SDTableRetrieverAction; otherwise reflection or the cast throws out of execute.
		SDTableRetrieverAction controller = (SDTableRetrieverAction) Class.forName(controllerClass).getConstructor().newInstance();
		try
		{
			controller.updateViewModel(viewCtx);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "List view {0} refused: {1}", new Object[] { viewName, e.getMessage() });
			request.setAttribute("ErrorMsg", e.getMessage());
			return mapping.findForward("AuthError");
		}
		request.setAttribute("title", controller.getTitle(viewCtx));
		request.setAttribute("viewModel", viewCtx.getViewModel().getTableModel());
		request.setAttribute("transformerContext", viewCtx.getViewModel().getTableTransformerContext());
		// A TRANSFORMER value is treated as a class name and instantiated the same way as the
		// controller.
		Object transformer = viewConfiguration.getFirstValue("ACTableViewConfig", "TRANSFORMER");
		request.setAttribute("transformer", transformer == null ? new SDDefaultTransformer() : Class.forName(transformer.toString()).getConstructor().newInstance());
		return mapping.findForward("listView");
	}

	/**
	 * Synchronized so that concurrent first requests read the file only once and all see the same
	 * map.
	 */
	private static synchronized JSONObject getControllers(HttpServletRequest request) throws IOException
	{
		if(controllers == null)
		{
			try(InputStream in = request.getServletContext().getResourceAsStream("/WEB-INF/listviews.json"))
			{
				// A missing resource gives an empty map, so every view then answers 404.
				controllers = in == null ? new JSONObject() : new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return controllers;
	}
}
