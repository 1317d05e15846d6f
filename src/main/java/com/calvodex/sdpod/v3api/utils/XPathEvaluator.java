/*
 * Resolves dotted path expressions such as "request.requester.email" against entity bean objects,
 * following each segment to its field values, related records, standalone sub-entity lists or
 * "get" operations. parseXPath splits the string into XPathItem segments, each holding a name and
 * an optional "[?(@.f==v)]" filter turned into an "is" criterion. The single-path evaluate finds
 * the root objects, then walks the remaining segments level by level, fetching data through
 * WorkflowSDPODAPIUtil when a value is not already on the object. The multi-path evaluate runs it
 * for each path and merges the results without duplicates. Further static helpers validate
 * notification targets against users and inactive change or release roles, and turn a path into a
 * display name.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class XPathEvaluator {

    /**
     * One parsed path segment: either a bare word or "$word$" taken as is, or a word followed by a
     * bracketed filter list whose "?(@.field==value)" entries become search criteria.
     */
    public static class XPathItem {
        /**
         * Entity name, field name or operation name that this segment selects; for the root
         * segment it may also be an entity path without its leading slash.
         */
        public String entityOrFieldName;
        /**
         * Stays null when the segment has no usable filter; several filters are merged with "or".
         */
        public JSONObject searchCriteria = null;

        /**
         * Worked example: "requester[?(@.department.name==IT)]" gives name "requester" and
         * criteria {field "department.name", value "IT", condition "is"}.
         */
        public XPathItem(String itemString) throws Exception {
            if (itemString.matches("[\\w]+") || itemString.matches("\\$[\\w]+\\$")) {
                this.entityOrFieldName = itemString;
            } else {
                // The bracket part is optional in the regex, so a segment like "foo-bar" still
                // matches "foo" with a null filters group; the null then fails inside the try and
                // surfaces as the malformed-filter error.
                Matcher m = Pattern.compile("(?<field>[\\w]+)((\\[(?<filters>.+)\\])|)").matcher(itemString);
                m.find();

                this.entityOrFieldName = m.group("field");

                try {
                    String filtersString = m.group("filters");
                    // Splitting on commas separates several filters; any filter not of the form
                    // "?(...)" or whose left side lacks the "@." prefix is skipped without error.
                    String[] filters = filtersString.split(",");

                    for (String filter : filters) {
                        if (filter.startsWith("?")) {
                            filter = filter.substring(1);
                            if (filter.startsWith("(") && filter.endsWith(")")) {
                                filter = filter.substring(1, filter.length() - 1);
                                String[] filterTokens = filter.split("==");
                                String field = filterTokens[0];
                                String value = filterTokens[1];
                                if (field.startsWith("@")) {
                                    // substring(2) assumes the two characters "@." follow each
                                    // other, so "@.status.name" yields the dotted field path
                                    // "status.name".
                                    field = field.substring(2); // Remove "@."
                                    JSONObject newCriteria = new JSONObject()
                                            .put("field", field)
                                            .put("value", value)
                                            .put("condition", "is");
                                    // The first filter is used as is; each later one is combined
                                    // with the earlier ones under "or" by RuleParser.combine.
                                    this.searchCriteria = this.searchCriteria == null ? newCriteria : RuleParser.combine(this.searchCriteria, newCriteria, "or");
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while parsing filters, including a missing "==" (index out of
                    // range) or no bracket part, is reported as this 4001 error.
                    throw new SDPAPIException(4001, "Malformed filter " + itemString + " in xpath");
                }
            }
        }

        /**
         * Reads only the top-level "field" and "value" of the criteria and walks the dotted field
         * path through nested JSONObjects; e.g. field "status.name" checks object.status.name. A
         * null or JSONObject.NULL at any step means no match. The final test is String.equals, so
         * the leaf must be a String equal to the value.
         */
        private boolean matches(Object object) {
            String[] fields = this.searchCriteria.optString("field").split("\\.");
            String value = this.searchCriteria.optString("value");
            for (int i = 0; i < fields.length; i++) {
                if (object == null || object.equals(JSONObject.NULL)) {
                    return false;
                }
                object = ((JSONObject) object).opt(fields[i]);
            }
            return value.equals(object);
        }

        /**
         * Keeps the order of the input and returns a new array; the input array is not modified.
         */
        public JSONArray filter(JSONArray objects) {
            JSONArray filteredObjects = new JSONArray();
            for (int o = 0; o < objects.length(); o++) {
                Object child = objects.opt(o);
                if (this.matches(child)) {
                    filteredObjects.put(child);
                }
            }
            return filteredObjects;
        }

        public String toString() {
            // Used in error messages; prints the name alone, or the name followed by the criteria
            // JSON.
            return this.searchCriteria == null ? this.entityOrFieldName : this.entityOrFieldName + this.searchCriteria;
        }

    }

    /**
     * Splits on dots outside brackets, so "request.requester[?(@.dept.name==IT)].email" gives
     * three segments and the dots inside the filter stay put. A leading dot or a doubled dot
     * produces an empty segment and a 4001 error. Trailing empty pieces are dropped by
     * String.split.
     */
    public static XPathItem[] parseXPath(String xpathString) throws Exception {
        if (xpathString == null || xpathString.trim().isEmpty()) {
            throw new SDPAPIException(4001, "XPath cannot be null or empty");
        }
        // The negative lookahead skips any dot that is followed by non-"[" characters and then
        // "]", which is true only for dots inside a bracket.
        String[] xpath = xpathString.split("\\.(?![^\\[]+\\])");
        XPathItem[] parsed = new XPathItem[xpath.length];
        for (int i = 0; i < xpath.length; ++i) {
            if (xpath[i].trim().isEmpty()) {
                throw new SDPAPIException(4001, "XPath contains blank entity/field name: " + xpathString);
            }
            parsed[i] = new XPathItem(xpath[i]);
        }
        return parsed;
    }

    /**
     * Each element of xpaths must be a JSONObject with an "xpath" string. Results from all paths
     * are merged into one array, keyed by bean id or by the string form of non-bean values, so a
     * user reached through two paths appears once. Order follows HashMap iteration, not path
     * order.
     */
    public static JSONArray evaluate(Object input, JSONArray xpaths) throws Exception {
        HashMap<Object, Object> objects = new HashMap<Object, Object>();
        boolean foundRequester = false;
        boolean foundOboUser = false;

        // When the requester is targeted, the on-behalf-of user is targeted as well
        for (int index = 0; index < xpaths.length(); index++) {
            JSONObject xpath = xpaths.getJSONObject(index);
            String sXpath = xpath.optString("xpath");

            if ("request.requester".equals(sXpath)) {
                foundRequester = true;
            } else if ("request.on_behalf_of".equals(sXpath)) {
                foundOboUser = true;
            }
        }

        // This appends to the caller's xpaths array, so the caller sees the added
        // "request.on_behalf_of" entry after the call; it is added only when the requester path is
        // present and the on-behalf-of path is not.
        if (foundRequester && !foundOboUser) {
            JSONObject oboPath = new JSONObject().put("xpath", "request.on_behalf_of");
            xpaths.put(oboPath);
        }

        for (int index = 0; index < xpaths.length(); index++) {
            JSONObject xpath = xpaths.getJSONObject(index);
            String sXpath = xpath.optString("xpath");
            JSONArray tgtEntities = evaluate(input, sXpath);
            for (int i = 0; i < tgtEntities.length(); i++) {
                Object obj = tgtEntities.opt(i);
                if (obj instanceof EntityBeanObject) {
                    // Beans with the same id from different paths overwrite each other, so only
                    // the last one stored is kept.
                    objects.put(((EntityBeanObject) obj).getId(), obj);
                } else {
                    objects.put(String.valueOf(obj), obj);
                }
            }
        }
        return new JSONArray(objects.values());
    }

    /**
     * An empty path returns the input itself, normalised to an array: null gives an empty array,
     * and a single object is wrapped.
     */
    public static JSONArray evaluate(Object input, String xpathString) throws Exception {
        if (xpathString.isEmpty()) {
            return input == null ? new JSONArray() : input instanceof JSONArray ? (JSONArray) input : new JSONArray().put(input);
        }

        // Parsing runs before the org-role branch, so malformed org-role paths are still rejected
        // with 4001.
        XPathItem[] xpath = parseXPath(xpathString);

        if (xpathString.startsWith("orgroles.")) {
            return handleOrgLevelOrgRoles(xpathString);
        }

        // Determine entity or field
        Entity entity = Entity.getByName(xpath[0].entityOrFieldName);

        // Get root objects
        JSONArray objects = getRootObjects(input, xpath);

        // Loop through the xpaths and refer bean objects / get them from DB
        for (int t = 1; t < xpath.length && objects.length() != 0; t++) {
            // Field metadata is available only while the current level has a known entity; once
            // entity is null, later segments can only read keys already present on the objects.
            Field field = entity == null ? null : EntityFields.getFieldByName(entity, xpath[t].entityOrFieldName);
            JSONArray children = new JSONArray();
            for (int oi = 0; oi < objects.length(); oi++) {
                // Assumes every object at this level is a JSONObject; the bean casts below further
                // rely on it being an EntityBeanObject.
                JSONObject object = objects.optJSONObject(oi);

                Object currentChildren = object.opt(xpath[t].entityOrFieldName);

                // In standalone CRUD entities, sub entity gettings has to be optimized, in the form /{parent_id}/{field_name}
                if (currentChildren == null) {
                    // Three ways to obtain a value that is not already on the object: a standalone
                    // sub-entity list, reloading the full bean, or an entity "get" operation when
                    // the name is not a field.
                    if (field != null) {
                        //TODO: If the standalone field is from sdp module, handle it
                        if (field.isStandaloneCRUD() && !field.isAddRefEntityEnabled()) {
                            // The "_url" transient value lets nested standalone entities build
                            // paths such as "/changes/5/tasks/9/worklogs"; without it the entity's
                            // own path is used.
                            String url = (String) ((EntityBeanObject) object).getTransientValue("_url");
                            url = url == null ? entity.getPath() : url;
                            url = url + "/" + ((EntityBeanObject) object).getId() + "/" + field.getName();
                            // The segment's criteria are passed to the list call here, and the
                            // returned list is filtered again after the loop.
                            currentChildren = WorkflowSDPODAPIUtil.getList(field.getRefEntityName(), field.getName(), url, xpath[t].searchCriteria);

                            for (int index = 0; index < ((JSONArray) currentChildren).length(); index++) {
                                ((EntityBeanObject) ((JSONArray) currentChildren).get(index)).setTransientValue("_url", url);
                            }

                            // Optimization while fetching the object again while the field is a partial field and not a collection. TODO: Apply the same strategy for standalone CRUD too
                        } else if (field.isCollection() || !field.isPartialField()) {
                            // Reloads the bean by its identifier field so that collection or full
                            // fields left out of a partial object become available; the reloaded
                            // bean is used only for reading this child.
                            object = WorkflowSDPODAPIUtil.getEntityBeanObject(entity.getName(), object.getLong(entity.getIdentifierField().getName()));
                            currentChildren = object.opt(xpath[t].entityOrFieldName);
                        }
                    } else if (entity != null && object instanceof EntityBeanObject) {
                        currentChildren = checkAndGetOperation(entity, xpath[t].entityOrFieldName, ((EntityBeanObject) object));
                    }
                }

                // Array values are flattened into the next level; elements that are not
                // JSONObjects are dropped by optJSONObject.
                if (currentChildren instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) currentChildren).length(); i++) {
                        Object v = ((JSONArray) currentChildren).optJSONObject(i);
                        if (v != null && !v.equals(JSONObject.NULL)) {
                            children.put(v);
                        }
                    }
                } else if (currentChildren != null && !currentChildren.equals(JSONObject.NULL)) {
                    children.put(currentChildren);
                }
            }

            // The filter is applied after the children of all parents are gathered, so it selects
            // across the whole level.
            if (xpath[t].searchCriteria != null && children.length() > 0) {
                children = xpath[t].filter(children);
            }

            objects = children;
            // A segment with no field metadata, such as an operation name, leaves entity null for
            // the remaining segments.
            entity = field == null ? null : field.getRefEntity();
        }

        // Stops early with an empty array once a level yields no objects, without visiting later
        // segments.
        return objects;
    }

    /**
     * Two modes: if the first segment names an entity, the given input supplies the roots and must
     * contain beans of that entity; otherwise the segment is treated as an entity path and one
     * record is loaded by the id in its filter.
     */
    private static JSONArray getRootObjects(Object input, XPathItem[] xpath) throws SDPAPIException {
        // Determine entity or field
        Entity entity = Entity.getByName(xpath[0].entityOrFieldName);

        // Get root objects
        JSONArray objects;
        if (entity != null) {
            // Validate the input
            if (input == null) {
                objects = new JSONArray();
            } else if (input instanceof JSONArray) {
                objects = (JSONArray) input;
            } else {
                objects = new JSONArray().put(input);
            }
            for (int index = 0; index < objects.length(); index++) {
                Object obj = objects.opt(index);
                if (!(obj instanceof EntityBeanObject)) {
                    throw new SDPAPIException(4001, "XPath Input must be EntityBeanObject or JSONArray of EntityBeanObjects");
                }
                // Each input bean's entity or relation name must equal the root segment name
                // exactly; a mismatch aborts with 4001.
                if (!xpath[0].entityOrFieldName.equals(((EntityBeanObject) obj).getEntityOrRelationName())) {
                    throw new SDPAPIException(4001, "XPath Input entity is different from root object " + xpath[0] + " in xpath " + xpath);
                }
            }
        }
        // Get the object using a filter
        else {
            // Example: "requests[?(@.id==12)]" looks up the entity at path "/requests" and loads
            // record 12 on behalf of the current API user, or with a null user when no API request
            // is set.
            entity = Entity.getByPath("/" + xpath[0].entityOrFieldName);
            try {
                if (xpath[0].searchCriteria == null || !xpath[0].searchCriteria.optString("field").equals(entity.getIdentifierField().getName())) {
                    // This throw sits inside the try, so callers receive the "Invalid filter"
                    // error from the catch instead of this message; an unknown path (null entity)
                    // or a non-numeric id ends the same way.
                    throw new SDPAPIException(4001, "Filter is mandatory on root object " + xpath[0] + " for evaluating xpath " + xpath);
                }
                Long id = new Long(xpath[0].searchCriteria.optString("value"));
                Long userId = APIContext.getAPIRequest() != null ? APIContext.getAPIRequest().userId : null;
                objects = new JSONArray().put(WorkflowSDPODAPIUtil.getEntityBeanObject(entity.getName(), id, userId));
            } catch (Exception ex) {
                throw new SDPAPIException(4001, "Invalid filter " + xpath[0].searchCriteria + " for root object");
            }
        }

        return objects;
    }

    /*
     * Resolves an org-level role xpath to the first user of that role, evaluating any remaining path on that user.
     */
    private static JSONArray handleOrgLevelOrgRoles(String xpathString) throws Exception {
        // The limit of 3 keeps the rest of the path together: "orgroles.5.manager.email" gives
        // "orgroles", "5" and "manager.email".
        String[] xpath = xpathString.split("\\.", 3);
        String associatedColumnname = xpath[1];
        Entity entity = Entity.getByName("org_role");
        // The second segment is used as the org role id criterion, and only the first matching
        // role is used.
        JSONArray orgroles = WorkflowSDPODAPIUtil.getList(entity.getName(), RuleParser.getCriteriaObject("id", associatedColumnname, 0));
        if (orgroles.length() > 0) {
            Long roleId = ((EntityBeanObject) orgroles.getJSONObject(0)).getId();
            JSONArray users = RoleUtils.getInstance().getUsersForRole(new JSONObject(), roleId).optJSONArray("users");
            if (users != null && users.length() > 0) {
                EntityBeanObject user = EntityBeanObject.getNewBeanObject(Entity.getByName("user"), users.optJSONObject(0));
                // With no further segments the first user of the role is returned as a user bean;
                // otherwise the rest is evaluated from that user, so users after the first are
                // never considered.
                if (xpath.length <= 2) {
                    return new JSONArray().put(user);
                }
                return evaluate(user, "user." + xpath[2]);
            }
        }
        return new JSONArray();
    }

    /**
     * Check if the field name is a valid get operation name, if so, perform the get operations and return the array object.
     */
    private static JSONArray checkAndGetOperation(Entity entity, String operationName, EntityBeanObject object) throws Exception {
        //        TODO: prefetch entity operations from metadata
        // Check if the entity has the field, if not then get from operation
        JSONArray operations = entity.getOperations();
        // Only operations whose name matches the segment and whose method is "get" are run; if
        // none match, the result is an empty array, which adds no children.
        for (int index = 0; index < operations.length(); index++) {
            JSONObject operation = operations.optJSONObject(index);
            if (operation.optString("name").equals(operationName) && operation.optString("method").equals("get")) {
                APIResult result = WorkflowSDPODAPIUtil.getAPIResultFormJSON(object.getId(), null, EntityOperation.GET, entity.getName(), new JSONObject(), entity.getPath(), false, false, null, null, true, operationName, false);
                JSONObject resultJSON = result.er.getResultJSON(EntityOperation.GET);

                // If a list is returned, get the list, if not get the first key
                Object children = resultJSON.opt(operationName);

                if (children == null) {
                    // The first remaining key depends on the JSONObject's key iteration order.
                    for (Iterator keys = resultJSON.keys(); keys.hasNext(); ) {
                        String key = (String) keys.next();
                        if (!"response_status".equals(key) && !"list_info".equals(key)) {
                            children = resultJSON.opt(key);
                            break;
                        }
                    }
                }

                // Normalises the value to a JSONArray: arrays are returned as they are, object
                // arrays are converted, and a single value is wrapped.
                if (children == null) {
                    return null;
                } else if (children instanceof JSONArray) {
                    return (JSONArray) children;
                } else if (children instanceof JSONObject[]) {
                    return new JSONArray(children);
                } else {
                    return new JSONArray().put(children);
                }
            }

        }
        return new JSONArray();
    }

    /**
     * A null notifyTo passes without checks; otherwise every listed user id must load and have a
     * non-empty email_id, and no listed xpath may point to an inactive change or release role.
     */
    public static void validateXpaths(JSONObject notifyTo, String entityName) throws Exception {
        if (notifyTo == null) {
            return;
        }
        JSONArray xpaths = notifyTo.optJSONArray("xpaths");
        JSONArray users = notifyTo.optJSONArray("users");

        if (users != null && users.length() > 0) {
            for (int index = 0; index < users.length(); index++) {
                // Each entry is parsed as a long from its string form, so a non-numeric id throws
                // NumberFormatException rather than the invalid-value error.
                EntityBeanObject userObject = WorkflowSDPODAPIUtil.getEntityBeanObject("user", Long.valueOf(Long.parseLong(users.get(index).toString())));
                if (userObject == null) {
                    throw new SDPAPIException("sdp.admin.action.fupdate.error.invalidvalue", new Object[]{"users"}, 4001, "notify_to");
                } else if (userObject.isNull("email_id") || userObject.optString("email_id").isEmpty()) {
                    throw new SDPAPIException("sdp.admin.workflow.comments.notification.failure.noemail", new Object[]{userObject.optString("name")}, 4001, "notify_to");
                }
            }
        }

        if (xpaths != null && xpaths.length() > 0) {
            HashMap<String, String> inactiveXpaths = new HashMap<String, String>();
            String xpathReferedEntity = null;
            String entityDisplayName = "";
            // The role table is chosen by a substring of the entity name, so any name containing
            // "change" is checked against change roles; other entities skip the role check.
            if (entityName.contains("change")) {
                xpathReferedEntity = "change_role";
                entityDisplayName = "sdp.change.changeroles";
            } else if (entityName.contains("release")) {
                xpathReferedEntity = "release_role";
                entityDisplayName = "sdp.release.role.plural";
            }
            if (xpathReferedEntity != null) {
                inactiveXpaths = getAllInactiveXpaths(xpathReferedEntity);
            }
            // When there are no inactive roles, or no role table applies, the xpath loop is
            // skipped entirely.
            if (inactiveXpaths.isEmpty()) {
                return;
            }
            for (int index = 0; index < xpaths.length(); index++) {
                JSONObject xpath = xpaths.optJSONObject(index);
                String sXpath = xpath.optString("xpath");
                if (sXpath != null && inactiveXpaths.keySet().contains(sXpath)) {
                    throw new SDPAPIException("sdp.admin.orgrole.invalid.xpath.disabled", new Object[]{SDResourceBundle.getI18nMsg(entityDisplayName), inactiveXpaths.get(sXpath)}, 4001, "notify_to");
                }
            }
        }
    }

    /**
     * Maps each inactive role's xpath to its name for error messages; when two roles share an
     * xpath, the later one in the list wins.
     */
    private static HashMap<String, String> getAllInactiveXpaths(String referedEntity) throws Exception {
        JSONArray inactiveObjects = WorkflowSDPODAPIUtil.getList(referedEntity, RuleParser.getCriteriaObject("inactive", Boolean.valueOf(true), 0));
        HashMap<String, String> inactiveXpaths = new HashMap<String, String>();
        for (int i = 0; i < inactiveObjects.length(); i++) {
            inactiveXpaths.put(inactiveObjects.getJSONObject(i).optString("xpath"), inactiveObjects.getJSONObject(i).getString("name"));
        }
        return inactiveXpaths;
    }

    /**
     * Any exception in any branch is swallowed and yields null, so callers get null for unknown or
     * malformed paths rather than an error.
     */
    public static String getXPathDisplayName(String xpathString, final String module) {
        try {
            XPathItem[] xpath = parseXPath(xpathString);
            if (xpathString.contains("orgroles")) {
                String column = null;
                // Takes the segment right after "orgroles"; if "orgroles" is the last segment, the
                // index runs past the end and the method returns null through the catch.
                for (int i = 0; i < xpath.length; i++) {
                    if (xpath[i].entityOrFieldName.equals("orgroles")) {
                        column = xpath[i + 1].entityOrFieldName;
                    }
                }
                JSONArray roles = WorkflowSDPODAPIUtil.getList("org_role", "org_roles", "/org_roles", new JSONObject().put("id", column), null, false, null, null, module);
                if (roles.length() > 0) {
                    // A role without "paths" is shown by its own name; otherwise only a path entry
                    // whose xpath equals the whole string supplies the name, and no match gives
                    // null.
                    if (roles.optJSONObject(0).isNull("paths")) {
                        return roles.optJSONObject(0).optString("name");
                    } else {
                        JSONArray paths = roles.optJSONObject(0).optJSONArray("paths");
                        for (int index = 0; index < paths.length(); index++) {
                            JSONObject path = paths.optJSONObject(index);
                            if (path.optString("xpath").equals(xpathString)) {
                                return path.optString("display_name");
                            }
                        }
                        return null;
                    }
                }
            } else if (xpath[0].entityOrFieldName.equals("cabs")) {
//                CAB Objects
                JSONArray cabs = null;
                Map locals = null;
                String cabThreadLocalCacheKey = null;
                // CAB and user lookups are cached in the thread-local map under keys built from
                // the filter id, so repeated calls on one thread reuse the first result. The root
                // segment must carry a filter, or the access fails and null is returned.
                locals = SDPThreadLocal.get();
                Long cabID = xpath[0].searchCriteria.optLong("value");
                cabThreadLocalCacheKey = "XPathEvaluator_CAB_" + cabID;
                cabs = (JSONArray) locals.get(cabThreadLocalCacheKey);
                if (cabs == null) {
                    cabs = WorkflowSDPODAPIUtil.getList("cab", xpath[0].searchCriteria);
                    locals.put(cabThreadLocalCacheKey, cabs);
                }
                if (cabs.length() > 0) {
                    String cabName = cabs.optJSONObject(0).optString("name");
                    // Without a filter on the second segment the CAB name alone is returned; at
                    // least two segments are required here.
                    if (xpath[1].searchCriteria == null) {
                        return cabName;
                    }
//                    Getting User(cab object, not full user object)
                    JSONArray users = null;
                    String cabUserThreadLocalCacheKey = null;
                    Long cabUserID = xpath[1].searchCriteria.optLong("value");
                    cabUserThreadLocalCacheKey = "XPathEvaluator_User_" + cabUserID;
                    users = (JSONArray) locals.get(cabUserThreadLocalCacheKey);
                    if (users == null) {
                        users = WorkflowSDPODAPIUtil.getList("user", xpath[1].searchCriteria);
                        locals.put(cabUserThreadLocalCacheKey, users);
                    }
                    if (users.length() > 0) {
                        // Example: "cabs[?(@.id==7)].users[?(@.id==42)]" gives the CAB name, " » "
                        // and the user name.
                        return cabName + " » " + users.optJSONObject(0).optString("name");
                    }
                }
            } else if (xpathString.startsWith("request.")) {
                // Only these three request paths have display names; any other "request." path
                // falls through to null.
                if ("request.requester".equals(xpathString)) {
                    return SDResourceBundle.getI18nMsg("sdp.header.requester");
                } else if ("request.technician".equals(xpathString)) {
                    return SDResourceBundle.getI18nMsg("sdp.requests.common.technician");
                } else if ("request.group.technicians".equals(xpathString)) {
                    return SDResourceBundle.getI18nMsg("sdp.common.group_members");
                }
            } else if (xpathString.startsWith("change.")) {
//                Hard code the role names
                String value = null;
                if (xpathString.equals("change.cabs")) {
                    value = "CAB";
                } else if (xpathString.equals("change.change_manager")) {
                    value = "ChangeManager";
                } else if (xpathString.equals("change.change_owner")) {
                    value = "ChangeOwner";
                } else if (xpathString.equals("change.change_requester")) {
                    value = "ChangeRequester"; //NO I18N
                }
                // Known built-in change paths map to fixed role keys; other change paths use the
                // role id in the second segment's filter, then fall back to looking up a change
                // role by its xpath.
                if (value != null) {
                    return ChangeAdminUtil.getInstance().getRoleDisplayName(value);
                } else {
                    String roleName = null;
                    if (xpath[1].searchCriteria != null) {
                        roleName = ChangeAdminUtil.getInstance().getRoleDisplayName(Long.parseLong(xpath[1].searchCriteria.optString("value")));
                    }
                    if (roleName != null) {
                        return roleName;
                    } else {
                        JSONArray roles = WorkflowSDPODAPIUtil.getList("change_role", RuleParser.getCriteriaObject("xpath", xpathString, 0));
                        if (roles.length() > 0) {
                            return roles.optJSONObject(0).optString("name");
                        }
                    }
                }
            } else if (xpathString.startsWith("release.")) {
                JSONArray roles = WorkflowSDPODAPIUtil.getList("release_role", RuleParser.getCriteriaObject("xpath", xpathString, 0));
                if (roles.length() > 0) {
                    return roles.optJSONObject(0).optString("name");
                }
            } else {
                // Paths outside these prefixes return null directly, and branches that find
                // nothing reach the final return null.
                return null;
            }
        } catch (Exception ex) {

        }
        return null;
    }
}
