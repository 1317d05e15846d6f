/*
 * execute acts only on an add request with a non-blank ciName and otherwise just forwards.
 * addServiceCI rejects a duplicate name, then builds four linked rows in one DataObject and hands
 * them to a single DataAccess.add.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The configuration-database side of the service definition screens: adding a service creates
 * its configuration item (of the Service type), the service definition that stands on it and the
 * service's business view, which holds the item; then hands back the screen's "success" forward.
 */
public class ServiceDefAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String name = request.getParameter("ciName");
        // mode is matched in any case, and the name is trimmed, so surrounding spaces neither make
        // a distinct service nor count as a name.
        if ("add".equalsIgnoreCase(request.getParameter("mode")) && name != null && !name.trim().isEmpty()) {
            addServiceCI(name.trim());
        }
        // Every path that does not throw returns success; a failed add reaches the caller as an
        // exception.
        return mapping.findForward("success");
    }

    private void addServiceCI(String name) throws Exception {
        // Compares the trimmed name with the existing ServiceDefinition names and throws before
        // any row is built.
        if (DBUtilities.getInstance().getTheFirstRow("ServiceDefinition", new Criteria(Column.getColumn("ServiceDefinition", "NAME"), name, QueryConstants.EQUAL)) != null) {
            throw new DataAccessException("Duplicate entry: service " + name);
        }
        DataObject dobj = DataAccess.constructDataObject();
        Row ci = new Row("CI");
        ci.set("CINAME", name);
        // The type id is looked up by the type name Service on every add.
        ci.set("CITYPEID", DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPENAME"), "Service", QueryConstants.EQUAL), "TYPEID"));
        dobj.addRow(ci);
        Row service = new Row("ServiceDefinition");
        service.set("NAME", name);
        // CIID is read from the new CI row before anything is stored, so the definition and
        // membership rows take whatever value that row holds when it is built.
        service.set("CIID", ci.get("CIID"));
        service.set("ISDELETED", Boolean.FALSE);
        dobj.addRow(service);
        Row view = new Row("BusinessViewStats");
        // The view's counters for all six modules start at zero.
        for (String module : new String[]{"INCIDENT", "PROBLEM", "CHANGE", "EMERGENCYCHANGE", "RELEASE", "EMERGENCYRELEASE"}) {
            view.set(module, 0L);
        }
        dobj.addRow(view);
        Row member = new Row("RelationshipViewData");
        member.set("CIID", ci.get("CIID"));
        member.set("VIEWID", view.get("VIEWID"));
        dobj.addRow(member);
        // All four rows go to the store in one call, after every link between them has been set.
        DataAccess.add(dobj);
    }
}
