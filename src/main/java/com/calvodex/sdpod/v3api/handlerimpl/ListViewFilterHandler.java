/*
 * Serves a module's list view filters through the generic entity handler, scoping every step to
 * the module from the request path. isAuthorized maps the API operation to a filter operation and
 * asks the module's filter class. convertToDO stamps the module on saved rows. Single gets and
 * lists are narrowed to that module and to the filter class's user scoping. The listing puts
 * computed filters ahead of stored rows, then lets the filter class pick and order what is shown.
 * The filter class is built anew on each call and never cached.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.customfilter.module.DefaultFilterImpl;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The list view filters of a module (CustomFilterDetails rows), reached under the module's path
 * (/tasks/list_view_filters): each module's filter class (metadata "filter_impl" of the module's
 * entity, else DefaultFilterImpl) says which filters a user lists, which are computed, and who may
 * add, change, delete or view one; a filter is saved for the module of its path.
 */
public class ListViewFilterHandler extends DefaultEntityHandler
{
    private static final Logger LOGGER = Logger.getLogger(ListViewFilterHandler.class.getName());

    public ListViewFilterHandler(Entity entity)
    {
        super(entity);
    }

    /** The module of the call: the entity whose filters the path names. */
    private static Entity getModule(NavigationInfo nav)
    {
        // Null when the request carries no navigation info.
        return nav == null ? null : nav.getParentEntity();
    }

    /** The filter class of the module. */
    public static DefaultFilterImpl getFilterImpl(Entity module)
    {
        // Reflection needs a public constructor taking an Entity. Any failure (missing class,
        // wrong type, throwing constructor) is logged and the default class is used instead, so a
        // bad metadata value does not stop the call; a null module also gets the default.
        String name = module == null ? null : module.getMetaJSON().optString("filter_impl", null);
        if (name != null) {
            try {
                return (DefaultFilterImpl) Class.forName(name).getConstructor(Entity.class).newInstance(module);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Cannot create the filter class " + name, e);
            }
        }
        return new DefaultFilterImpl(module);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
        Entity module = getModule(apiRequest.navigationInfo);
        // A missing module refuses outright, and the generic role check runs before the filter
        // class is asked.
        if (module == null || !super.isAuthorized(info, definedRoles, eob, apiRequest)) {
            return false;
        }
        DefaultFilterImpl impl = getFilterImpl(module);
        EntityOperation op = apiRequest.operation;
        // Any operation other than ADD, UPDATE or DELETE, GET included, is checked as VIEW_FILTER.
        FilterOperation filterOp = op == EntityOperation.ADD ? FilterOperation.ADD_FILTER : op == EntityOperation.UPDATE ? FilterOperation.UPDATE_FILTER
                : op == EntityOperation.DELETE ? FilterOperation.DELETE_FILTER : FilterOperation.VIEW_FILTER;
        // The filter checked is the stored one (oldBean) when present, the bean itself for a GET,
        // and null otherwise, as for an add where no filter exists yet.
        JSONObject filter = info.oldBean != null ? info.oldBean : op == EntityOperation.GET ? eob : null;
        if (!impl.isUserPermitted(apiRequest.userId, filterOp, filter)) {
            return false;
        }
        // Making a filter public needs a second permission, asked only when the input sets
        // is_public and the stored filter was not public or does not exist. Example: updating a
        // private filter with is_public true also asks CREATE_PUBLIC_FILTER; re-saving an already
        // public one does not.
        boolean madePublic = eob != null && op != EntityOperation.GET && eob.optBoolean("is_public") && (filter == null || !filter.optBoolean("is_public"));
        return !madePublic || impl.isUserPermitted(apiRequest.userId, FilterOperation.CREATE_PUBLIC_FILTER, filter);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception
    {
        DataObject dobj = super.convertToDO(apiRequest);
        // The module column comes from the path, not from input, so a filter is saved under the
        // module it was posted to.
        dobj.set("CustomFilterDetails", "FILTERMODULE", getModule(apiRequest.navigationInfo).getName());
        return dobj;
    }

    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception
    {
        SelectQuery sq = super.getSelectQueryForEntityGet(id);
        // The request is taken from the thread's API context because this method is not given one;
        // without it, the query is not narrowed to a module.
        APIRequest apiRequest = APIContext.getAPIRequest();
        Entity module = apiRequest == null ? null : getModule(apiRequest.navigationInfo);
        if (module != null) {
            // The module criterion is ANDed onto the base criteria, so the id of another module's
            // filter yields no row.
            sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), module.getName(), 0)));
        }
        return sq;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
    {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        // The filter class's per-user scoping is ANDed on after the base scoping rules.
        query.setCriteria(andCrit(query.getCriteria(), getFilterImpl(getModule(apiRequest.navigationInfo)).getScopingCriteria(apiRequest.userId)));
    }

    /** The module's computed filters, then the stored ones the user may list, as the module's filter class leaves them. */
    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception
    {
        JSONArray rows = super.converToJSONArray(apiRequest, query, listInfo);
        DefaultFilterImpl impl = getFilterImpl(getModule(apiRequest.navigationInfo));
        // names maps id to internal name for the filter class; filters maps id to the JSON shown.
        // Both keep insertion order, so computed filters come first.
        LinkedHashMap<String, String> names = new LinkedHashMap<>();
        Map<String, JSONObject> filters = new LinkedHashMap<>();
        for (Map.Entry<String, String> dynamic : impl.getDynamicFilters(apiRequest.userId).entrySet()) {
            names.put(dynamic.getKey(), dynamic.getValue());
            // Computed filters take their display name from the i18n key and are always marked
            // public.
            filters.put(dynamic.getKey(), new JSONObject().put("id", dynamic.getKey()).put("name", SDPAPIUtil.getI18NString(dynamic.getValue()))
                    .put("internal_name", dynamic.getValue()).put("is_public", true));
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // A stored row is keyed by its internal name, or by its display name when
            // internal_name is null. A stored row with a computed filter's id replaces it in both
            // maps.
            names.put(row.getString("id"), row.isNull("internal_name") ? row.optString("name") : row.getString("internal_name"));
            filters.put(row.getString("id"), row);
        }
        JSONArray listed = new JSONArray();
        // Only ids in the map the filter class returns are listed, in that map's order, so the
        // class can drop or reorder filters.
        for (String id : impl.finaliseFiltersListForUser(names, apiRequest.userId).keySet()) {
            listed.put(filters.get(id));
        }
        return listed;
    }
}
