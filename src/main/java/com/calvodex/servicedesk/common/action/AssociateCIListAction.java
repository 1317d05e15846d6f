/*
 * Prepares request attributes for the page where a user picks configuration items (assets) to
 * associate with a change, work order or other module. Access is checked first: the change module
 * needs asset-configuration permission, and requesters are refused when the SHOWWSOFREQINSS
 * setting is true. It then merges form fields with request parameters, resolves the category, site
 * and filter flags, and loads CI types and available sites. Under an MSP license the CI types are
 * localized. It forwards to "associateCI", or logs any exception and returns null.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.form.AssociateCIListForm;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.HdCMDBUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AssociateCIListAction {

    private static Logger logger = Logger.getLogger(AssociateCIListAction.class.getName());

    /**
     * Returns the "AuthError" forward on refused access, "associateCI" on success, and null when
     * an exception is caught.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response) throws Exception {
        ActionForward toReturn = null;
        try {
            Long loggedInUserId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            String userType = ServiceDeskUtil.getInstance().getUserType(loggedInUserId);
            AssociateCIListForm aclForm = (AssociateCIListForm) form;
            // The form value wins; the request parameter is used only when the form field is null,
            // the same pattern applied to the count, site, category and parentElement1 below.
            String module = aclForm.getModule();
            if(module == null) {
                module = request.getParameter("module");
            }
            if("change".equalsIgnoreCase(module)) {
                boolean hasAccess = AccessTheChange.getInstance().isAssetConfigurableForUser();
                if(!hasAccess){
                    return mapping.findForward("AuthError");
                }
            }
            // The cast unboxes, so the setting must come back as a non-null Boolean.
            boolean restrictOtherAssetToRequester=(Boolean)HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
            if("Requester".equalsIgnoreCase(userType)){
                if(restrictOtherAssetToRequester){
                  return mapping.findForward("AuthError");
                }
            }
            //I18N Resource bundle Initilization
            SDResourceBundle bnd= new SDResourceBundle(request);
            //I18N
            String siteIDStr = aclForm.getSiteID();
            String category = aclForm.getCategory();
            String selectedCICount = aclForm.getSelectedCICount();
            String parentElement1 = aclForm.parentElement1();
            Long userID = null;
            Long siteID = null;
            Long ciTypeID = null;
            Boolean showUserFilter = false;
            Boolean showDeptFilter = false;
            Boolean showNoSiteFilter = ServiceDeskUtil.getInstance().isMSPLicense();

            if (selectedCICount == null) {
                selectedCICount = request.getParameter("selectedCount");
            }

            // A failing cast of the session attribute is swallowed and leaves userID null, which
            // keeps the user and department filters hidden.
            try {
                userID = (Long) request.getSession().getAttribute("userID");
            } catch (Exception e) {
            }
            if (userID != null) {
                showUserFilter = true;
                // The department filter is offered only when the session user belongs to a
                // department.
                showDeptFilter = (DBUtilities.getInstance().getDepartmentOfRequester(userID) != null);
            }

            if (siteIDStr == null) {
                siteIDStr = request.getParameter("siteID");
            }

            // The literal text "null" counts as no site, and an unparseable value also leaves
            // siteID null.
            if (siteIDStr != null && !"null".equals(siteIDStr)) {
                try {
                    siteID = Long.parseLong(siteIDStr);
                } catch (Exception e) {
                }
            }
            if (category == null){
                category = request.getParameter("category");
            }
            // With neither a form value nor a parameter, the category defaults to "userasset".
            if (category == null){
                category = "userasset";
            }
            // Any other category is read as a CI type ID: "5" gives category "typewiseasset" with
            // ciTypeID 5, while "abc" gives "typewiseasset" with ciTypeID null.
            if (!("userasset".equals(category)) && !("deptasset".equals(category))){
                //Any other category may be a CI type ID, so try to parse it.
                request.setAttribute("category","typewiseasset");
                try {
                    ciTypeID = Long.parseLong(category);
                }catch (Exception e){}
                request.setAttribute("ciTypeID",ciTypeID);
            }
            else {
                request.setAttribute("category",category);
            }
            request.setAttribute("module", module);
            if(parentElement1 == null) {
                parentElement1 = request.getParameter("parentElement1");               
            }
            request.setAttribute("parentElement1",parentElement1);
            // Under MSP each type name is replaced by the bundle entry
            // "sdp.msp.productType.<name>", with "Access Point" first changed to "AccessPoint"; a
            // missing key keeps the plain name. Replacing values of existing keys while iterating
            // the key set is not a structural change to the HashMap.
            HashMap<Long,String> ciTypes = HdCMDBUtil.getInstance().getAllAssetCITypes();
            if(ServiceDeskUtil.getInstance().isMSPLicense()) {
                Iterator<Long> itr =ciTypes.keySet().iterator();
                while(itr.hasNext()) {
                    Long key = itr.next();
                    String value = ciTypes.get(key);
                    if("Access Point".equals(value)){
                        value = "AccessPoint";
                    }
                    try {
                        value = bnd.getString("sdp.msp.productType." + value);
                    } catch(Exception e) {
                        logger.log(Level.FINE,"No i18n keys found for " + value + "proceeding with default value");
                    }
                    ciTypes.put(key,value);
                }
            }
            // The ID-to-name map is handed to the page under the name "ciTypesList".
            ServiceDeskUtil.getAsArrayList(ciTypes, request, "ciTypesList" );
            Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
            Map sites;
            String uType = ServiceDeskUtil.getInstance().getUserType();
            // Site source: an MSP license uses the sites of the account held in the session,
            // requesters see all sites, and technicians see their own sites. A missing
            // WF_ACCOUNTID makes toString throw, so the outer catch returns null.
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                showNoSiteFilter = false;
                Long accountId = Long.valueOf(request.getSession().getAttribute("WF_ACCOUNTID").toString());
                sites = MSPFactory.getAccountUtil().getSitesForAccount(accountId, loggedUserID);
            } else if ("Requester".equals(uType)){
                sites = ServiceDeskUtil.getInstance().getAllSite();
            } else {
                sites = HdServiceDeskUtil.getInstance().getTechnicianSites(loggedUserID);
            }
            // With no name found and siteID equal to 0, the change and workorder modules show the
            // localized "no site" label instead.
            String siteName = ServiceDeskUtil.getInstance().getSiteName(siteID);
            if(("change".equalsIgnoreCase(module) || "workorder".equalsIgnoreCase(module)) && siteName == null) {
            	 if(siteID != null && siteID.equals(0L)) {
            		 siteName = bnd.getString("sdp.admin.technician.addtechnician.nosite");
            	 }
            }
            ServiceDeskUtil.getAsArrayList(sites, request, "avlSiteList" );
            request.setAttribute("showUserFilter", showUserFilter);
            request.setAttribute("showDeptFilter", showDeptFilter);
            request.setAttribute("showNoSiteFilter", showNoSiteFilter);
            request.setAttribute("siteID", siteID);
            request.setAttribute("siteName", siteName);
            // The chosen CIs and the selected count are passed through so the page can keep the
            // user's earlier picks.
            request.setAttribute("chosenCIs", aclForm.getChosenCIs());
            request.setAttribute("selectedCount", selectedCICount);
            toReturn = mapping.findForward("associateCI");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception Listing associated CI's" + ex.getMessage());
            ex.printStackTrace();
        }
        return toReturn;
    }
}
