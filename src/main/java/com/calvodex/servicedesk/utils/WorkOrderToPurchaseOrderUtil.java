/*
 * Creates and removes links between work orders and purchase orders in the
 * WorkOrderToPurchaseOrder table, records each change in the history of both sides, and builds the
 * queries and JSON used to list what is linked. Each public associate or detach call has a String
 * overload that parses the ids and returns false on any failure, and a Long overload that checks
 * the user's access to the work orders before calling one private worker and then
 * addHistoryEvents. Read methods combine live tables with their Arc_ counterparts so archived
 * requests still show their links. The HASPO and HASPR work order fields are set separately
 * through updateHasPOForWorkOrder and updateHasPRForWorkOrder, which the associate and detach
 * methods here do not call.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderToPurchaseOrderUtil {

	private static Logger logger = Logger.getLogger(WorkOrderToPurchaseOrderUtil.class.getName());

	private static final String PENDING_APPROVAL = "Pending Approval";
	private static final String APPROVED = "Approved";
	private static final String REJECTED = "Rejected";
	private static final String CANCELED = "Canceled";
	private static final String PARTIALLY_RECEIVED = "Partially Received";
	private static final String CLOSED = "Closed";
	private static final String OPEN = "Open";
	private static final String ORDERED = "Ordered";
	private static final String RECEIVED = "Items Received";
	private static final String INVOICED_RECEIVED = "Invoice Received";
	private static final String PAYMENT_DONE = "Payment Done";

	private static WorkOrderToPurchaseOrderUtil instance = null;

	/**
	 * Creates the shared instance on first call and returns that same object afterwards; the class
	 * keeps no per-call state in fields, so all callers share it.
	 */
	public static WorkOrderToPurchaseOrderUtil getInstance() {
		if (instance == null) {
			instance = new WorkOrderToPurchaseOrderUtil();
		}
		return instance;
	}

	/**
	 * Parses every id before any work is done, so one malformed id aborts the whole call with
	 * false and nothing is written; exceptions thrown by the Long overload are also printed and
	 * turned into false.
	 */
	public boolean associateWorkOrdersToPurchaseOrder(String[] strWoIds, String strPoId) {

		boolean toret = false;

		Long[] woIds = new Long[strWoIds.length];

		try {

			for (int itr = 0; itr < strWoIds.length; itr++) {
				woIds[itr] = Long.parseLong(strWoIds[itr]);
			}

			Long poId = Long.parseLong(strPoId);

			toret = associateWorkOrdersToPurchaseOrder(woIds, poId);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return toret;
	}

	/**
	 * All-or-nothing check: if the user lacks access to any one work order, or any one of them is
	 * not a service request, nothing is linked and false is returned. Otherwise every work order
	 * is linked to the single purchase order.
	 */
	public boolean associateWorkOrdersToPurchaseOrder(Long[] woIds, Long poId) throws Exception {

		boolean hasRequestAccess = true;

		for (int i = 0; i < woIds.length; i++) {
			ServiceCatalogUtil.getInstance().isServiceRequest(woIds[i]);
			if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(woIds[i]) || !ServiceCatalogUtil.getInstance().isServiceRequest(woIds[i])) {
				hasRequestAccess = false;
				break;
			}
		}
		boolean toret = false;
		if (hasRequestAccess) {
			toret = associateWorkOrderToPurchaseOrder(woIds, new Long[] { poId });
			// History is recorded whether or not the insert reported success, while the detach
			// paths record it only when the delete step returns true.
			addHistoryEvents(new Long[] { poId }, woIds, "PurchaseOrder", true);
		}
		return toret;
	}

	/**
	 * String overload for one work order and many purchase orders, with the same parse rule: any
	 * bad id gives false before anything is written.
	 */
	public boolean associatePurchaseOrdersToWorkOrder(String[] strPoIds, String strWoId) {

		boolean toret = false;

		Long[] poIds = new Long[strPoIds.length];

		try {

			for (int itr = 0; itr < strPoIds.length; itr++) {
				poIds[itr] = Long.parseLong(strPoIds[itr]);
			}

			Long woId = Long.parseLong(strWoId);

			toret = associatePurchaseOrdersToWorkOrder(poIds, woId);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return toret;
	}

	/**
	 * Access and the service request test are checked once for woId. The history call is told the
	 * change came from the WorkOrder side, so the work order gets one combined entry and each
	 * purchase order gets its own.
	 */
	public boolean associatePurchaseOrdersToWorkOrder(Long[] poIds, Long woId) throws Exception {

		boolean toret = false;
		if (WorkOrderUtil.getInstance().checkUserAccessPersmission(woId) && ServiceCatalogUtil.getInstance().isServiceRequest(woId)) {
			toret = associateWorkOrderToPurchaseOrder(new Long[] { woId }, poIds);
			addHistoryEvents(poIds, new Long[] { woId }, "WorkOrder", true);
		}
		return toret;
	}

	/**
	 * String overload for many work orders and one purchase order; parse failures and exceptions
	 * from the Long overload both return false.
	 */
	public boolean detachWorkOrdersFromPurchaseOrder(String[] strWoIds, String strPoId) {

		boolean toret = false;

		Long[] woIds = new Long[strWoIds.length];

		try {

			for (int itr = 0; itr < strWoIds.length; itr++) {
				woIds[itr] = Long.parseLong(strWoIds[itr]);
			}

			Long poId = Long.parseLong(strPoId);

			toret = detachWorkOrdersFromPurchaseOrder(woIds, poId);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return toret;
	}

	/**
	 * Unlike association, only access is checked here, not whether each id is a service request;
	 * one work order without access cancels the whole detach.
	 */
	public boolean detachWorkOrdersFromPurchaseOrder(Long[] woIds, Long poId) throws Exception {

		boolean hasRequestAccess = true;

		for (int i = 0; i < woIds.length; i++) {
			if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(woIds[i])) {
				hasRequestAccess = false;
				break;
			}
		}

		boolean toret = false;

		if (hasRequestAccess) {
			toret = detachWorkOrderAndPurchaseOrder(woIds, new Long[] { poId });
			if (toret) {
				addHistoryEvents(new Long[] { poId }, woIds, "PurchaseOrder", false);
			}
		}

		return toret;
	}

	/**
	 * String overload for one work order and many purchase orders; note the work order id comes
	 * first here, the reverse of the associate overload.
	 */
	public boolean detachPurchaseOrdersFromWorkOrder(String strWoId, String[] strPoIds) {

		boolean toret = false;

		Long[] poIds = new Long[strPoIds.length];

		try {

			for (int itr = 0; itr < strPoIds.length; itr++) {
				poIds[itr] = Long.parseLong(strPoIds[itr]);
			}

			Long woId = Long.parseLong(strWoId);

			toret = detachPurchaseOrdersFromWorkOrder(woId, poIds);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return toret;
	}

	/**
	 * Detaches from the work order side; history is written from the WorkOrder point of view only
	 * when the delete step reports success.
	 */
	public boolean detachPurchaseOrdersFromWorkOrder(Long woId, Long[] poIds) throws Exception {

		boolean toret = false;

		if (WorkOrderUtil.getInstance().checkUserAccessPersmission(woId)) {
			toret = detachWorkOrderAndPurchaseOrder(new Long[] { woId }, poIds);
			if (toret) {
				addHistoryEvents(poIds, new Long[] { woId }, "WorkOrder", false);
			}
		}
		return toret;
	}

	/**
	 * Inserts one WorkOrderToPurchaseOrder row per work order and purchase order pair, after
	 * dropping work orders reported by a QueryGenerator lookup over purchase request and purchase
	 * order data for these purchase orders.
	 */
	private boolean associateWorkOrderToPurchaseOrder(Long[] woIds, Long[] poIds) throws Exception {
		boolean toret = false;
		QueryGenerator queryObj = new QueryGenerator("purchaseRequest", "purchase_orders");
		queryObj.addFields(new String[] { "workorder_id", "request_id" });
		// This lookup runs outside the try below, so its exceptions reach the caller instead of
		// becoming false.
		queryObj.addCriteria(new Compare("purchase_order_id", poIds, 8));
		DataObject dObject = new DOManager().getDataObject(queryObj);

		// Each WORKORDERID returned under serviceRequests is removed from the candidate list, and
		// List.remove(Object) drops one matching entry. Example: woIds [5, 7] with a returned row
		// for 7 leaves [5]; if every id is removed, false is returned and nothing is inserted.
		if (dObject.containsTable("serviceRequests")) {
			List<Long> wo_List = new ArrayList<>(Arrays.asList(woIds));
			Iterator it = dObject.getRows("serviceRequests");
			while (it.hasNext()) {
				wo_List.remove((Long) ((Row) it.next()).get("WORKORDERID"));
			}
			woIds = wo_List.toArray(new Long[0]);
			if (woIds.length == 0) {
				return toret;
			}
		}
		try {
			DataObject daoToInsert = ResourcesUtil.getInstance().constructDataObject();
			// The nested loop builds the cross product, e.g. 2 work orders and 3 purchase orders
			// give 6 rows, all passed in one ResourcesUtil.add call. The service request test runs
			// again for each pair, so a work order that fails it adds no rows, yet the method
			// still returns true once add succeeds.
			for (int woItr = 0; woItr < woIds.length; woItr++) {
				for (int poItr = 0; poItr < poIds.length; poItr++) {
					if (ServiceCatalogUtil.getInstance().isServiceRequest(woIds[woItr])) {
						Row rowToAdd = new Row("WorkOrderToPurchaseOrder");
						rowToAdd.set("WORKORDERID", woIds[woItr]);
						rowToAdd.set("PURCHASEORDERID", poIds[poItr]);
						daoToInsert.addRow(rowToAdd);
					}
				}
			}
			ResourcesUtil.getInstance().add(daoToInsert);
			toret = true;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (DataAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toret;
	}

	/**
	 * Deletes mapping rows for one work order against several purchase orders, or one purchase
	 * order against several work orders. One of the two arrays must hold exactly one id, which the
	 * public callers ensure by wrapping the single side in a one-element array.
	 */
	private boolean detachWorkOrderAndPurchaseOrder(Long[] woIds, Long[] poIds) throws Exception {

		boolean toret = false;
		Criteria condition = null;
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder"));
			query.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"));
			query.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"));
			if (woIds.length == 1) {
				condition = new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"), woIds[0], 0);
				condition = condition.and(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"), poIds, 8));
			}
			// When both arrays have one element this block replaces the one above; both conditions
			// then select the same single pair.
			if (poIds.length == 1) {
				condition = new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"), poIds[0], 0);
				condition = condition.and(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"), woIds, 8));
			}
			// Adds a comparator-9 test against a subquery of WorkOrder ids whose ISPARENT is
			// false. Because it is part of the same condition, it governs both the existence read
			// and the delete below.
			SelectQueryImpl srSubQryForTrash = new SelectQueryImpl(Table.getTable("WorkOrder"));
			srSubQryForTrash.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			srSubQryForTrash.setCriteria(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.FALSE, 0));
			DerivedColumn srcondtlColumn = new DerivedColumn("WORKORDERID", srSubQryForTrash);
			condition = condition.and(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"), srcondtlColumn, 9));
			query.setCriteria(condition);
			// Reads the matching rows first: when no link matches, false is returned and the
			// delete is skipped.
			DataObject dObject = DataAccessUtil.getInstance().get(query);
			if (!dObject.containsTable("WorkOrderToPurchaseOrder")) {
				return toret;
			}
			// Deletes by the same Criteria object used for the read, so the rows matching that
			// read are the ones removed.
			ResourcesUtil.getInstance().delete(condition);

			// Only for a single purchase order: its archived requests are looked up, and if any
			// given work order id appears there the method returns false. The delete above has
			// already run at this point, so false here does not mean nothing was removed, and the
			// callers then skip history.
			if (poIds.length == 1) {
				QueryGenerator queryObj = new QueryGenerator("purchaseorders", "archieved_requests");
				queryObj.addFields(new String[] { "arc_req_workOrderId" });
				queryObj.addCriteria(new Compare("id", poIds, 8));
				DataObject dObj = new DOManager().getDataObject(queryObj);
				if (dObj.containsTable("Arc_WorkOrderToPurchaseOrder")) {
					List<Long> archievedRequestIds = new ArrayList<>(Arrays.asList(woIds));
					Iterator it = dObj.getRows("Arc_WorkOrderToPurchaseOrder");
					while (it.hasNext()) {
						if (archievedRequestIds.contains((Long) ((Row) it.next()).get("WORKORDERID"))) {
							return toret;
						}
					}
				}
			}

			toret = true;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (DataAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toret;
	}

	/**
	 * fromModule "WorkOrder" means one work order (woIds[0]) and many purchase orders; any other
	 * value means one purchase order (poIds[0]) and many work orders. isAssociation picks the
	 * associate or detach event keys, and poCustomIds is read by the same index as poIds. The
	 * callers in this class ignore the return value.
	 */
	private boolean addHistoryEvents(Long[] poIds, Long[] woIds, String fromModule, boolean isAssociation) {

		boolean toret = false;
		PurchaseFactory factory = new PurchaseFactory("PurchaseOrder");
		String[] poCustomIds = WOToPOCommonUtil.getInstance().getPoCustomIDs(poIds);
		try {
			// Each purchase order gets its own event naming the work order id; the work order then
			// gets one event whose value is the purchase order custom ids joined by commas, e.g.
			// custom ids A and B give "A,B".
			if ("WorkOrder".equals(fromModule)) {    // from Request
				String strPoIds = "";
				for (int itr = 0; itr < poIds.length; itr++) {
					strPoIds += poCustomIds[itr] + ",";
					if (isAssociation) {
						factory.addEventToPOHistory(poIds[itr], null, null, null, null, "WOID", Long.toString(woIds[0]), null, "ASSOCIATED_TO_WO");
					} else {
						factory.addEventToPOHistory(poIds[itr], null, null, null, null, "WOID", Long.toString(woIds[0]), null, "DETACHED_FROM_WO");
					}
				}
				// Cuts the trailing comma. With an empty poIds array the string is empty and
				// substring(0, -1) throws StringIndexOutOfBoundsException, which the catch turns
				// into false.
				strPoIds = strPoIds.substring(0, strPoIds.length() - 1);
				if (isAssociation) {
					WOToPOCommonUtil.getInstance().addEventToWOHistory(woIds[0], null, "ASSOCIATE_PO", "POID", strPoIds, null);
				} else {
					WOToPOCommonUtil.getInstance().addEventToWOHistory(woIds[0], null, "DETACH_PO", "POID", strPoIds, null);
				}
			} else {                                // from PO
				// Mirror of the branch above, except the purchase order's single event lists raw
				// numeric work order ids, e.g. [12, 15] gives "12,15", while each work order's
				// event carries poCustomIds[0].
				String strWoIds = "";
				for (int itr = 0; itr < woIds.length; itr++) {
					strWoIds += Long.toString(woIds[itr]) + ",";
					if (isAssociation) {
						WOToPOCommonUtil.getInstance().addEventToWOHistory(woIds[itr], null, "ASSOCIATED_TO_PO", "POID", poCustomIds[0], null);
					} else {
						WOToPOCommonUtil.getInstance().addEventToWOHistory(woIds[itr], null, "DETACHED_FROM_PO", "POID", poCustomIds[0], null);
					}
				}
				strWoIds = strWoIds.substring(0, strWoIds.length() - 1);
				if (isAssociation) {
					factory.addEventToPOHistory(poIds[0], null, null, null, null, "WOID", strWoIds, null, "ASSOCIATE_WO");
				} else {
					factory.addEventToPOHistory(poIds[0], null, null, null, null, "WOID", strWoIds, null, "DETACH_WO");
				}
			}
			toret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toret;
	}

	/**
	 * Returns {"requests": [...]} with one object per request linked to poId, live requests first
	 * and then archived ones, each with string fields isArchive, woid, title, owner and dueby. A
	 * failure before the array is stored leaves the object without "requests"; a failure on one
	 * row only skips that row.
	 */
	public JSONObject getAssociatedRequestsDetails(String viewName, Long poId) {
		Long userId = Long.valueOf(0L);
		SelectQuery assReqsQry = null;
		JSONObject retObj = null;
		JSONArray jsonArr = null;
		try {
			retObj = new JSONObject();
			jsonArr = new JSONArray();
			// The user id picks the locale for the unassigned label and is passed to the due date
			// formatter.
			userId = ServiceDeskUtil.getInstance().getUserId();
			SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
			Hashtable techniciansHash = ServiceDeskUtil.getInstance().getAllTechnician();
			assReqsQry = getSelectQueryForPOAssociatedRequests("view_associated_requests", "Service_Requests", viewName, userId, poId);
			DataObject dataObj = DataAccessUtil.getInstance().get(assReqsQry);
			if ((dataObj != null) && (!dataObj.isEmpty())) {

				Iterator rows = dataObj.getRows("WorkOrder");
				while (rows.hasNext()) {
					try {
						Row woRow = (Row) rows.next();
						JSONObject jsonRow = new JSONObject();
						Long woId = (Long) woRow.get("WORKORDERID");
						String subject = (String) woRow.get("TITLE");
						Long dueByTime = (Long) woRow.get("DUEBYTIME");
						String dueByStr = ServiceDeskUtil.getTimeAsString(userId, dueByTime, "-");

						// For live requests the owner comes from the WorkOrderStates row of the
						// same work order in the result, not from WorkOrder itself.
						Row wosRow = dataObj.getRow("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0));
						Long ownerId = (Long) wosRow.get("OWNERID");
						// Falls back to the localized unassigned label when the owner id is null,
						// the technician table is null, or the name found is null or empty.
						String ownerName = bnd.getString("sdp.requests.common.unAssign");
						if (ownerId != null) {
							if (techniciansHash != null) {
								String name = (String) techniciansHash.get(ownerId);
								if ((name != null) && (!"".equals(name))) {
									ownerName = name;
								}
							}
						}
						jsonRow.put("isArchive", "false");
						jsonRow.put("woid", woId.toString());
						jsonRow.put("title", subject);
						jsonRow.put("owner", ownerName);
						jsonRow.put("dueby", dueByStr);

						jsonArr.put(jsonRow);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}

			// Archived requests come from Arc_WorkOrder, comparing WORKORDERID (comparator 8) with
			// the work order ids that Arc_WorkOrderToPurchaseOrder maps to poId.
			SelectQuery arcReqsQry = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
			arcReqsQry.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
			arcReqsQry.addSelectColumn(Column.getColumn("Arc_WorkOrder", "TITLE"));
			arcReqsQry.addSelectColumn(Column.getColumn("Arc_WorkOrder", "DUEBYTIME"));
			arcReqsQry.addSelectColumn(Column.getColumn("Arc_WorkOrder", "OWNERID"));

			SelectQueryImpl subQry = new SelectQueryImpl(Table.getTable("Arc_WorkOrderToPurchaseOrder"));
			subQry.addSelectColumn(Column.getColumn("Arc_WorkOrderToPurchaseOrder", "WORKORDERID"));
			subQry.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrderToPurchaseOrder", "PURCHASEORDERID"), poId, 0));

			DerivedColumn condtlColumn = new DerivedColumn("WORKORDERID", subQry);
			arcReqsQry.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), condtlColumn, 8));

			DataObject arcDataObj = DataAccessUtil.getInstance().get(arcReqsQry);
			if ((arcDataObj != null) && (!arcDataObj.isEmpty())) {

				Iterator arcRows = arcDataObj.getRows("Arc_WorkOrder");
				while (arcRows.hasNext()) {
					try {
						Row woRow = (Row) arcRows.next();
						JSONObject jsonRow = new JSONObject();
						Long woId = (Long) woRow.get("WORKORDERID");
						String subject = (String) woRow.get("TITLE");
						Long dueByTime = (Long) woRow.get("DUEBYTIME");
						String dueByStr = ServiceDeskUtil.getTimeAsString(userId, dueByTime, "-");
						// Arc_WorkOrder carries OWNERID itself, so no states lookup is needed for
						// archived rows.
						Long ownerId = (Long) woRow.get("OWNERID");
						String ownerName = bnd.getString("sdp.requests.common.unAssign");
						if (ownerId != null) {
							if (techniciansHash != null) {
								String name = (String) techniciansHash.get(ownerId);
								if ((name != null) && (!"".equals(name))) {
									ownerName = name;
								}
							}
						}
						jsonRow.put("isArchive", "true");
						jsonRow.put("woid", woId.toString());
						jsonRow.put("title", subject);
						jsonRow.put("owner", ownerName);
						jsonRow.put("dueby", dueByStr);

						jsonArr.put(jsonRow);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
			retObj.put("requests", jsonArr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retObj;
	}

	/**
	 * For archived requests, loads every matching Arc_WOToPurchaseRequests row and counts them in
	 * memory. For live requests, asks the database for a count of UID, renamed back to UID under
	 * the WOToPurchaseRequests table so it can be read from the first row as an Integer; 0 is
	 * returned when that table is absent from the result.
	 */
	public int getAssociatedPRCount(Long serviceRequestId, boolean isArchivedRequest) throws Exception {
		if (isArchivedRequest) {
			SelectQuery query = new SelectQueryImpl(Table.getTable("Arc_WOToPurchaseRequests"));
			query.addSelectColumn(Column.getColumn("Arc_WOToPurchaseRequests", "*"));
			query.setCriteria(new Criteria(Column.getColumn("Arc_WOToPurchaseRequests", "WORKORDERID"), serviceRequestId, 0));
			return DataAccessUtil.getInstance().get(query).size("Arc_WOToPurchaseRequests");
		} else {
			SelectQuery query = new SelectQueryImpl(Table.getTable("WOToPurchaseRequests"));
			Column countColumn = Column.getColumn("WOToPurchaseRequests", "UID").count();
			countColumn.setColumnName("UID");
			countColumn.setColumnAlias("UID");
			countColumn.setTableAlias("WOToPurchaseRequests");
			query.addSelectColumn(countColumn);
			query.setCriteria(new Criteria(Column.getColumn("WOToPurchaseRequests", "WORKORDERID"), serviceRequestId, 0));
			DataObject dObject = DataAccessUtil.getInstance().get(query);
			if (dObject.containsTable("WOToPurchaseRequests")) {
				return (Integer) dObject.getFirstRow("WOToPurchaseRequests").get(1);
			}
		}
		return 0;
	}

	/**
	 * Maps each linked purchase order's custom id to its status name, plus the key
	 * "purchaseStatus" holding the name of the lowest STATUSID among them. The query asks for at
	 * most 25 rows, so at most 25 purchase orders appear. Errors are printed and the map built so
	 * far is returned, possibly without purchaseStatus.
	 */
	public Map<String, String> getAssociatedPOs(Long workOrderID, boolean isArchivedReq) {
		Map<String, String> toReturn = new HashMap<>();
		try {
			// Start value for the minimum search: each STATUSID below it replaces it. Example:
			// status ids 4 and 7 leave 4, whose name becomes purchaseStatus; if none is below 11,
			// the status 11 row is looked up, and if it is not in the result purchaseStatus stays
			// empty.
			long poStatus = 11L;
			String purchaseStatus = "";

			SelectQuery query = getSelectQueryForWOAssociatedPurchaseOrders("view_associated_pos", "ALL_POs", workOrderID, isArchivedReq);
			DataObject dataObj = DataAccessUtil.getInstance().get(query);
			if ((dataObj != null) && (!dataObj.isEmpty())) {

				Iterator rows = dataObj.getRows("PurchaseOrder");
				while (rows.hasNext()) {
					Row trow = (Row) rows.next();
					String poCustomId = (String) trow.get("POCUSTOMID");
					Long statusId = (Long) trow.get("STATUSID");
					if (statusId < poStatus) {
						poStatus = statusId;
					}
					// The status name is read from the joined POStatus row with the same STATUSID.
					Row srow = dataObj.getRow("POStatus", new Criteria(Column.getColumn("POStatus", "STATUSID"), statusId, 0));
					String status = (String) srow.get("STATUSNAME");
					toReturn.put(poCustomId.toString(), status);
				}
				Row frow = dataObj.getRow("POStatus", new Criteria(Column.getColumn("POStatus", "STATUSID"), new Long(poStatus), 0));
				if(frow != null) {
					purchaseStatus = (String) frow.get("STATUSNAME");
				}
				
			}
                        // Added even when no purchase order is found, as an empty string; code
                        // counting purchase orders must remove this key first, as
                        // updateHasPOForWorkOrder does.
                        toReturn.put("purchaseStatus", purchaseStatus);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (DataAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toReturn;
	}

	/**
	 * Users whose type is not Requester may always view. Requesters depend on the GlobalConfig row
	 * with CATEGORY WOToPOAssociation, where only a PARAMVALUE of "true" in any letter case grants
	 * access; a missing row or any other error is swallowed and yields false.
	 */
	public boolean canUserViewAssociatedPO() {
		boolean toReturn = false;
		try {
			if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
				DataObject gblCfg = ServiceDeskUtil.getInstance().getGlobalConfigCache();
				Criteria cond = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "WOToPOAssociation", 0);
				Row temp = gblCfg.getRow("GlobalConfig", cond);
				String paramval = (String) temp.get("PARAMVALUE");
				toReturn = Boolean.valueOf(paramval).booleanValue();
			} else {
				toReturn = true;
			}
		} catch (Exception e) {
		}
		return toReturn;
	}

	/**
	 * Same rule as canUserViewAssociatedPO, read from the WOToPRAssociation config row.
	 */
	public boolean canUserViewAssociatedPR() {
		boolean toReturn = false;
		try {
			if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
				DataObject gblCfg = ServiceDeskUtil.getInstance().getGlobalConfigCache();
				Criteria cond = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "WOToPRAssociation", 0);
				Row temp = gblCfg.getRow("GlobalConfig", cond);
				String paramval = (String) temp.get("PARAMVALUE");
				toReturn = Boolean.valueOf(paramval).booleanValue();
			} else {
				toReturn = true;
			}
		} catch (Exception e) {
		}
		return toReturn;
	}

	/**
	 * True only when the user may view associated purchase orders and the five-argument access
	 * check returns a non-null DataObject for this work order and operation; any exception yields
	 * false.
	 */
	public boolean checkUserPermission(Long workOrderID, String operation) {
		boolean toReturn = false;
		try {
			if (canUserViewAssociatedPO()) {
				DataObject personalityDO = WorkOrderUtil.getInstance().checkUserAccessPersmission(workOrderID, null, operation, null, true);
				if (personalityDO != null) {
					toReturn = true;
				}
			}
		} catch (Exception e) {
		}

		return toReturn;
	}

	/**
	 * Builds a PurchaseOrder query joined to POStatus and to AaaUser for the owner's first name.
	 * Operation "view_associated_pos" lists purchase orders linked to workOrderID; "associate_po"
	 * filters by poStatus and two subqueries; any other operation adds no criteria. Range and sort
	 * are set in a separate try so they still apply if building the criteria fails.
	 */
	public SelectQuery getSelectQueryForWOAssociatedPurchaseOrders(String operation, String poStatus, Long workOrderID, boolean isArchivedReq) {
		Table poTable = Table.getTable("PurchaseOrder");
		SelectQueryImpl query = new SelectQueryImpl(poTable);
		try {
			String[] baseTableColumns1 = { "STATUSID" };
			String[] referencedTableColumns1 = { "STATUSID" };
			Join join_po1_pos1 = new Join("PurchaseOrder", "POStatus", baseTableColumns1, referencedTableColumns1, 2);
			query.addJoin(join_po1_pos1);

			String[] baseTableColumns2 = { "OWNERID" };
			String[] referencedTableColumns2 = { "USER_ID" };
			Join join_po1_aaauser2 = new Join("PurchaseOrder", "AaaUser", baseTableColumns2, referencedTableColumns2, 1);
			query.addJoin(join_po1_aaauser2);

			query.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID", "PurchaseOrderID"));
			query.addSelectColumn(Column.getColumn("PurchaseOrder", "POCUSTOMID", "POCustomID"));
			query.addSelectColumn(Column.getColumn("PurchaseOrder", "PONAME", "POName"));
			query.addSelectColumn(Column.getColumn("PurchaseOrder", "OWNERID"));
			query.addSelectColumn(Column.getColumn("PurchaseOrder", "DATEORDERED"));
			query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "Owner"));
			query.addSelectColumn(Column.getColumn("PurchaseOrder", "DATEREQUIRED", "Required By"));
			query.addSelectColumn(Column.getColumn("PurchaseOrder", "STATUSID"));
			query.addSelectColumn(Column.getColumn("POStatus", "STATUSID"));
			query.addSelectColumn(Column.getColumn("POStatus", "STATUSNAME", "Status"));

			POUtil poUtil = new POUtil();
			Criteria condition = null;
			if ("view_associated_pos".equals(operation)) {
				String[] baseTableColumns3 = { "PURCHASEORDERID" };
				String[] referenceTableColumns3 = { "PURCHASEORDERID" };

				String mappedTable = null;
				// Archived requests keep their links in Arc_WorkOrderToPurchaseOrder, so the
				// mapping table follows isArchivedReq.
				if (isArchivedReq) {
					mappedTable = "Arc_WorkOrderToPurchaseOrder";
				} else {
					mappedTable = "WorkOrderToPurchaseOrder";
				}

				Join join_po_wtp = new Join("PurchaseOrder", mappedTable, baseTableColumns3, referenceTableColumns3, 1);
				query.addJoin(join_po_wtp);

				condition = new Criteria(Column.getColumn(mappedTable, "WORKORDERID"), workOrderID, 0);
				query.setCriteria(condition);
			} else if ("associate_po".equals(operation)) {
				// ALL_POs or null builds a two-part condition on the Rejected and Canceled status
				// ids using comparator 1. Each other name compares STATUSID with one status id,
				// and an unknown name leaves condition null so only the subquery criteria below
				// apply.
				if ((poStatus == null) || ("ALL_POs".equals(poStatus))) {
					condition = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), poUtil.getPOStatusId("Rejected"), 1);
					condition = condition.and(new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), poUtil.getPOStatusId("Canceled"), 1));
				} else if ("Pending_Approval_POs".equals(poStatus)) {
					condition = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), poUtil.getPOStatusId("Pending Approval"), 0);
				} else if ("Approved_POs".equals(poStatus)) {
					condition = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), poUtil.getPOStatusId("Approved"), 0);
				} else if ("Open_POs".equals(poStatus)) {
					condition = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), poUtil.getPOStatusId("Open"), 0);
				} else if ("PartiallyReceived_POs".equals(poStatus)) {
					condition = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), poUtil.getPOStatusId("Partially Received"), 0);
				} else if ("Closed_POs".equals(poStatus)) {
					condition = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), poUtil.getPOStatusId("Closed"), 0);
				} else if ("Ordered_POs".equals(poStatus)) {
					condition = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), poUtil.getPOStatusId("Ordered"), 0);
				} else if ("Received_POs".equals(poStatus)) {
					condition = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), poUtil.getPOStatusId("Items Received"), 0);
				}

				// Compares PURCHASEORDERID, using comparator 9, with the purchase orders already
				// mapped to this work order; the null check covers the unknown-status case above.
				SelectQueryImpl subQry = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder"));
				subQry.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"));
				subQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"), workOrderID, 0));

				DerivedColumn condtlColumn = new DerivedColumn("PURCHASEORDERID", subQry);
				if (condition == null) {
					condition = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), condtlColumn, 9);
				} else {
					condition = condition.and(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), condtlColumn, 9));
				}

				// A second comparator-9 test against purchase orders reached from this work
				// order's purchase requests through PRPOAssociation; condition is non-null here
				// because the step above always sets it.
				String[] purchaseRequestId = { "REQUESTID" };
				SelectQueryImpl poSubQry = new SelectQueryImpl(Table.getTable("WOToPurchaseRequests"));
				poSubQry.addSelectColumn(Column.getColumn("PRPOAssociation", "PURCHASEORDERID"));
				Join join_wopr_prassociation = new Join("WOToPurchaseRequests", "PRPOAssociation", purchaseRequestId, purchaseRequestId, 2);
				poSubQry.addJoin(join_wopr_prassociation);
				poSubQry.setCriteria(new Criteria(Column.getColumn("WOToPurchaseRequests", "WORKORDERID"), workOrderID, 0));

				DerivedColumn pocondtlColumn = new DerivedColumn("PURCHASEORDERID", poSubQry);
				Criteria poCriteria = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), pocondtlColumn, 9);

				condition = condition.and(poCriteria);
				query.setCriteria(condition);

				// Under an MSP license the purchase order's account must equal either the account
				// of the work order's site or the MSP organization account, and the account name
				// is selected as AccountName.
				if (ServiceDeskUtil.isMSPLicense()) {
					query.addJoin(new Join("PurchaseOrder", "POAccMapping", new String[] { "PURCHASEORDERID" }, new String[] { "PURCHASEORDERID" }, 2));
					query.addJoin(new Join("POAccMapping", "AccountDefinition", new String[] { "ACCOUNTID" }, new String[] { "ORG_ID" }, 2));
					query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME","AccountName"));

					SelectQueryImpl accSubQry = new SelectQueryImpl(Table.getTable("WorkOrder"));
					accSubQry.addJoin(new Join("WorkOrder", "AccountSiteMapping", new String[] { "SITEID" }, new String[] { "SITEID" }, 2));
					accSubQry.addSelectColumn(Column.getColumn("AccountSiteMapping", "ACCOUNTID"));
					accSubQry.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderID, 0));
					DerivedColumn woAccount = new DerivedColumn("ACCOUNTID", accSubQry);
					Criteria woAcccountCri = new Criteria(Column.getColumn("POAccMapping", "ACCOUNTID"), woAccount, 0);
					Criteria mspAccountCri = new Criteria(Column.getColumn("POAccMapping", "ACCOUNTID"), MSPFactory.getAccountUtil().getMSPOrganization(), 0);
					Criteria existingCri = query.getCriteria();
					query.setCriteria(existingCri.and(woAcccountCri.or(mspAccountCri)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Requests a Range starting at 1 for 25 rows, sorted on DATEORDERED; getAssociatedPOs
			// inherits this cap.
			query.setRange(new Range(Integer.valueOf(1), Integer.valueOf(25)));
			query.addSortColumn(new SortColumn(Column.getColumn("PurchaseOrder", "DATEORDERED"), false));
		}catch(Exception ex) {
			ex.printStackTrace();
		}

		return query;
	}

	/**
	 * Only operation "associate_requests" builds a query; any other value returns null. The base
	 * query and its criteria come from WorkOrderUtil.getSelectQuery for the given views, with
	 * WorkOrder under the alias "wo", and that criteria must be non-null for the and calls below.
	 */
	public SelectQuery getSelectQueryForPOAssociatedRequests(String operation, String globalViewName, String viewName, Long loggedInUserID, Long purchaseOrderID) {
		SelectQuery query = null;
		try {
			if ("associate_requests".equals(operation)) {
				query = WorkOrderUtil.getInstance().getSelectQuery(globalViewName, viewName, loggedInUserID, new HashMap());
				Criteria condition = query.getCriteria();

				// Comparator-9 test against the work orders already mapped to this purchase order.
				SelectQueryImpl subQry = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder"));
				subQry.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"));
				subQry.setCriteria(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"), purchaseOrderID, 0));

				DerivedColumn condtlColumn = new DerivedColumn("WORKORDERID", subQry);
				condition = condition.and(new Criteria(Column.getColumn("wo", "WORKORDERID"), condtlColumn, 9));

				String[] workOrderId = { "WORKORDERID" };
				String[] requestId = { "REQUESTID" };
				// Second comparator-9 test against work orders whose purchase requests are linked
				// to this purchase order through PRPOAssociation.
				SelectQueryImpl srSubQry = new SelectQueryImpl(Table.getTable("WOToPurchaseRequests"));
				srSubQry.addSelectColumn(Column.getColumn("WOToPurchaseRequests", "WORKORDERID"));
				Join joinPRtoWorkOrder = new Join("WOToPurchaseRequests", "WorkOrder", workOrderId, workOrderId, 1);
				srSubQry.addJoin(joinPRtoWorkOrder);

				Join joinPRtoPO = new Join("WOToPurchaseRequests", "PRPOAssociation", requestId, requestId, 1);
				srSubQry.addJoin(joinPRtoPO);

				srSubQry.setCriteria(new Criteria(Column.getColumn("PRPOAssociation", "PURCHASEORDERID"), purchaseOrderID, 0));

				DerivedColumn srcondtlColumn = new DerivedColumn("WORKORDERID", srSubQry);
				condition = condition.and(new Criteria(Column.getColumn("wo", "WORKORDERID"), srcondtlColumn, 9));
				query.setCriteria(condition);

				// Under an MSP license the account name is selected. When the purchase order
				// belongs to an account other than the MSP organization, requests are limited to
				// sites whose account is mapped to this purchase order in POAccMapping.
				if (ServiceDeskUtil.isMSPLicense()) {
					query.addJoin(new Join("WorkOrder", "AccountSiteMapping", new String[] { "SITEID" }, new String[] { "SITEID" }, "wo", "AccountSiteMapping", 2));
					query.addJoin(new Join("AccountSiteMapping", "AccountDefinition", new String[] { "ACCOUNTID" }, new String[] { "ORG_ID" }, 2));
                                        query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME","AccountName"));
					if (!MSPFactory.getMSPDeskUtil().getPOAccountId(purchaseOrderID).equals(MSPFactory.getAccountUtil().getMSPOrganization())) {
						query.addJoin(new Join("AccountSiteMapping", "POAccMapping", new String[] { "ACCOUNTID" }, new String[] { "ACCOUNTID" }, 2));
						Criteria accCriteria = new Criteria(Column.getColumn("POAccMapping", "PURCHASEORDERID"), purchaseOrderID, 0);
						Criteria existCriteria = query.getCriteria();
						existCriteria = existCriteria == null ? accCriteria : existCriteria.and(accCriteria);
						query.setCriteria(existCriteria);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return query;
	}

	/**
	 * Attaching sets HASPO to true without any query. Detaching recomputes it from the live,
	 * non-archived links that remain, after removing the purchaseStatus key that getAssociatedPOs
	 * adds; e.g. one purchase order left gives a map of size 1, so HASPO stays true.
	 */
	public void updateHasPOForWorkOrder(Long workOrderId, boolean isDetach) throws Exception {
		boolean hasAssociatedPO = true;
		if (isDetach) {
			Map poMap = getAssociatedPOs(workOrderId, false);
                        poMap.remove("purchaseStatus");
                        hasAssociatedPO = poMap.size() > 0;
		}
                logger.log(Level.INFO,":::hasAssociatedPO::: {0}", Boolean.valueOf(hasAssociatedPO));
		WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPO", hasAssociatedPO, workOrderId.longValue());
	}

	/**
	 * Same rule for HASPR: true on attach, otherwise true only if the live purchase request count
	 * for the work order is above 0.
	 */
	public void updateHasPRForWorkOrder(Long workOrderId, boolean isDetach) throws Exception {

		boolean hasAssociatedPR = true;
		if (isDetach) {
			int associatedPRCount = getAssociatedPRCount(workOrderId, false);
			hasAssociatedPR = associatedPRCount > 0;
		}
		WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPR", hasAssociatedPR, workOrderId.longValue());
	}
}
