/*
 * Manages the links between knowledge-base solutions and service-desk requests that are stored in
 * the SolutionToRequest table. It can create a link, remove one, change the comments on one, copy
 * links to linked requests, and read them back. commonExecute reads "submitaction", builds a
 * SolutionAssociationForm from the request parameters and passes it to one handler. Each handler
 * checks roles and request access, refuses trashed or archived requests, writes the change and
 * adds a WorkOrderHistory row with a JSON description. It then copies the stored row back into the
 * form. The static messageUtil is assigned only in getInstance, so getInstance must have run
 * before any method here builds a message.
 */
package com.calvodex.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.kbase.form.SolutionAssociationForm;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SolutionAssociationUtil {
	
	private static Logger logger = Logger.getLogger(SolutionAssociationUtil.class.getName());
	
	/**
	 * Created lazily by getInstance, which also fills messageUtil at the same moment.
	 */
	private static SolutionAssociationUtil solutionAssocUtil 	= null;

	/**
	 * Shared by every instance. It builds the success and error status forms and the
	 * not-authorized exceptions used throughout, and stays null until getInstance runs.
	 */
	private static MessageUtil messageUtil = null;
	
	/**
	 * The "submitaction" parameter is required, since equalsIgnoreCase is called on it directly.
	 * An unrecognised value runs no handler, and only the form's status message is published.
	 */
	public void commonExecute(SDRequestWrapper requestWrapper) throws Exception
	{		
		String submitaction = requestWrapper.getParameter("submitaction");
		
		SolutionAssociationForm assocForm = getAssocForm(requestWrapper);
		
		if(submitaction.equalsIgnoreCase("associateSolution"))
		{
			associateSolutionToRequest(requestWrapper,assocForm);
		}
		else if(submitaction.equalsIgnoreCase("dissociateSolution"))
		{
			dissociateSolutionFromRequest(requestWrapper,assocForm);
		}
		else if(submitaction.equalsIgnoreCase("updateSolutionToRequest"))
		{
			updateSolutionToRequestAssociation(requestWrapper,assocForm);
		}
		// Runs after every branch. The handlers turn ServiceDeskException into status messages on
		// the form, so this attribute carries both success and error results.
		requestWrapper.setAttribute("StatusMessage", assocForm.getStatusMSG());

	}
	
	public static SolutionAssociationUtil getInstance() throws Exception 
	{
		if (solutionAssocUtil == null) 
		{
			messageUtil 		= MessageUtil.getInstance();
			solutionAssocUtil 	= new SolutionAssociationUtil();
		}
		return solutionAssocUtil;
	}
	/**
	 * Maps request parameter names to form property names for loadEntityhtmlTOJForm; the
	 * LinkedHashMap keeps the entries in insertion order.
	 */
	private Map getHTMLToJform() throws Exception
	{
		Map htmlToJForm = new LinkedHashMap();
		htmlToJForm.put("id","MappingID");
		htmlToJForm.put("solutionID","SolutionID");
		htmlToJForm.put("requestID","RequestID");
		htmlToJForm.put("association_type","AssociationType");
		htmlToJForm.put("comments","Comments");
		
		return htmlToJForm;
	}
	/**
	 * Maps "Table:COLUMN" keys to form properties and is used in both directions: loadFormToDO
	 * goes from form to row and updateDOTOForm goes from row to form. The extra "uvhPKColumn"
	 * entry maps to the MAPPINGID column key rather than to a form property.
	 */
	private Hashtable getDBToJForm() throws Exception
	{
		Hashtable dbToJForm = new Hashtable();
		dbToJForm.put("SolutionToRequest:MAPPINGID","MappingID");
		dbToJForm.put("SolutionToRequest:SOLUTIONID","SolutionID");
		dbToJForm.put("SolutionToRequest:REQUESTID","RequestID");
		dbToJForm.put("SolutionToRequest:ASSOCIATIONTYPE","AssociationType");
		dbToJForm.put("SolutionToRequest:COMMENTS","Comments");
		dbToJForm.put("SolutionToRequest:ASSOCIATEDBY","AssociatedBy");
		dbToJForm.put("SolutionToRequest:ASSOCIATEDTIME","AssociatedTime");
		dbToJForm.put("uvhPKColumn","SolutionToRequest:MAPPINGID");
		return dbToJForm;
	}
	
	/**
	 * Both roles are required. isRequestViewable throws instead of returning false, so a request
	 * the user cannot see ends in the catch block as a not-authorized message.
	 */
	public void associateSolutionToRequest(SDRequestWrapper requestWrapper,SolutionAssociationForm assocForm) throws Exception 
	{
		try
		{
			Long requestID               = assocForm.getRequestID();
			Long solutionID 			 = assocForm.getSolutionID();
			SolutionForm  solForm 		 = null;
			JSONObject historyJson 		 = new JSONObject();
			
			if(!(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) || !(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyResolution")) || !(isRequestViewable(requestID)))
			{
				logger.log(Level.INFO, "UNAUTHORIZED ACCESS");
				throw messageUtil.constructNotAuthorizedSDException();
			}
			// isTrashRequest and isArchiveRequest either return false or throw. The body therefore
			// runs only for a request that is neither trashed nor archived; the other cases exit
			// through the catch.
			if(!(isTrashRequest(requestID)) && !(isArchiveRequest(requestID)))
			{				
				// A SolutionForm already placed on the wrapper is used as is; otherwise the
				// solution details are loaded by the form's solution ID.
				if(requestWrapper.getAttribute("SolutionForm") != null)
				{
					solForm = (SolutionForm)requestWrapper.getAttribute("SolutionForm");
				}
				else
				{
					solForm = SolutionUtil.getInstance().getSolutionDetails(solutionID);
				}
				// Inserts the row, or throws ServiceDeskException for a duplicate, an unapproved
				// solution or a resolved/closed request. When it throws, no history row is
				// written.
				DataObject dob				 = addAssociationDetails(assocForm,solForm,requestWrapper);
				
				historyJson.put("solutionID",solutionID);
				
				// Comments take priority over the type. For example, type "applied" with a comment
				// still records SOLUTIONTRIED_AND_COMMENTSADDED. The type checked here may already
				// have been rewritten from "solution_to_request" to "applied".
				if(assocForm.getComments() != null)
				{
					historyJson.put("message","SOLUTIONTRIED_AND_COMMENTSADDED");
				}
				else if(assocForm.getAssociationType().equals("applied"))
				{
					historyJson.put("message","SOLUTIONAPPLIED");
					if(requestWrapper.getParameter("submitaction") != null && requestWrapper.getParameter("submitaction").equals("associateSolution"))
					{
						
					}
				}
				else
				{
					historyJson.put("message","SOLUTIONTRIED");
				}
				addWorkOrderHistory(assocForm, "SOLUTIONASSOCIATION", historyJson.toString());
				// Copies the inserted row back into the form through the same column map, so later
				// readers of the wrapper attribute see the stored values.
				SDFormUtil.getInstance().updateDOTOForm(dob,assocForm,getDBToJForm());
				requestWrapper.setAttribute("SolutionAssociationForm", assocForm);
				assocForm.appendStatusMSG(messageUtil.constructMSGForm("success", "sdp.api.solution.association.request.success"));
			}
		}
		catch(Exception e)
		{
			if(e instanceof ServiceDeskException)
			{
				assocForm.appendStatusMSG(((ServiceDeskException)e).getStatusMessageForm());
			}
			else
			{
				logger.log(Level.SEVERE, "Exception while associating solution to request. Message ---> ", e);
			}
		}
	}
	
	/**
	 * Looks for an existing row with the same request and solution. The lookup result doubles as
	 * the DataObject that is filled and added when no row exists.
	 */
	private DataObject addAssociationDetails(SolutionAssociationForm assocForm,SolutionForm solForm,SDRequestWrapper requestWrapper) throws Exception
	{
		String fromModule 	= (String)requestWrapper.getAttribute("From");
		Long statusID 		= null;
		String status 		=  null;
		ServiceDeskException sde = new ServiceDeskException();
		Criteria crit = new Criteria(Column.getColumn("SolutionToRequest", "REQUESTID"),assocForm.getRequestID(),0);
		crit = crit.and(new Criteria(Column.getColumn("SolutionToRequest", "SOLUTIONID"),assocForm.getSolutionID(),0));
		DataObject dob =  DataAccessUtil.getInstance().get("SolutionToRequest", crit);
		
		// The request's status is looked up by its ID as a string and turned into an internal
		// name, which the resolved/closed check below compares case-insensitively.
		statusID            =   new Long(WorkOrderUtil.getInstance().getWorkOrderStatus(String.valueOf(assocForm.getRequestID())));
		status              =   SDUtil.getStatusInternalName(statusID,null);
		
		if(dob.containsTable("SolutionToRequest"))
		{
			logger.log(Level.INFO, "ASSOCIATION ALREADY EXISTS");
			sde.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.api.solution.association.request.exists"));
			throw sde;
		}
		// The approval and resolved/closed checks are skipped when the type is
		// "solution_to_request" or the From attribute is "Solution" or "Problem". For example,
		// From="Problem" with type "tried" links an unapproved solution. solForm is read only
		// inside this branch.
		if(!("solution_to_request".equals(assocForm.getAssociationType()))&&((fromModule == null) || (!fromModule.equals("Solution") && !fromModule.equals("Problem"))) )
		{
			if(!solForm.getApprovalStatusID().equals(SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved")))
			{
				logger.log(Level.INFO, "GIVEN SOLUTION IS NOT A APPROVED SOLUTION");
				sde.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.api.solution.association.request.notpermittedsolution"));
				throw sde;
			}
			if(status != null && ("Resolved".equalsIgnoreCase(status) || "closed".equalsIgnoreCase(status)))
			{
				logger.log(Level.INFO, "ACTION CANNOT BE PERFORMED ON RESOLVED/CLOSED REQUEST");
				sde.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.api.solution.association.request.resolvedorclosed"));
				throw sde;
			}
		}
		// "solution_to_request" is stored as "applied". This rewrite comes after the checks above,
		// which depend on the original value.
		if("solution_to_request".equals(assocForm.getAssociationType()))
		{
			assocForm.setAssociationType("applied");
		}
		// Fills the empty lookup result from the form, then persists it as a new row.
		dob = SDFormUtil.getInstance().loadFormToDO(assocForm,getDBToJForm(),dob);
		ResourcesUtil.getInstance().add(dob);
		return dob;
	}
	
	/**
	 * Loads the row by MappingID and overwrites the form with it before any check. The request,
	 * solution and type used below therefore come from the stored row, not from the request
	 * parameters. Unlike association, this also requires the ViewSolutions role.
	 */
	public void dissociateSolutionFromRequest(SDRequestWrapper requestWrapper,SolutionAssociationForm assocForm) throws Exception
	{
		try
		{
			JSONObject historyJson = new JSONObject();
			Criteria crit = new Criteria(Column.getColumn("SolutionToRequest", "MAPPINGID"),assocForm.getMappingID(),0);
			DataObject dob =  DataAccessUtil.getInstance().get("SolutionToRequest", crit);
			if(dob.containsTable("SolutionToRequest"))
			{
				SDFormUtil.getInstance().updateDOTOForm(dob,assocForm,getDBToJForm());
			}
			else
			{
				assocForm.appendStatusMSG(messageUtil.constructMSGForm("error", "sdp.api.solution.association.request.notexists"));
				// A missing mapping is reported as an error message with no exception, so callers
				// looping over rows are not interrupted.
				return;
			}
			Long requestID = assocForm.getRequestID();
			if(!(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) || !(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyResolution")) || !(isRequestViewable(requestID)) || ! (HdServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions")))
			{
				logger.log(Level.INFO, "UNAUTHORIZED ACCESS");
				throw messageUtil.constructNotAuthorizedSDException();
			} 
			if(!(isTrashRequest(requestID)) && !(isArchiveRequest(requestID)))
			{
				// Deletes with the same MappingID criteria used to load the row.
				ResourcesUtil.getInstance().delete(crit);
				
				historyJson.put("solutionID",assocForm.getSolutionID());
				
				// The history message follows the stored type: "applied" gives
				// REMOVEAPPLIEDSOLUTION and any other value gives REMOVETRIEDSOLUTION.
				if(assocForm.getAssociationType().equals("applied"))
				{
					historyJson.put("message","REMOVEAPPLIEDSOLUTION");
				}
				else
				{
					historyJson.put("message","REMOVETRIEDSOLUTION");
				}
				addWorkOrderHistory(assocForm, "SOLUTIONDISSOCIATION", historyJson.toString());
				if(requestWrapper != null)
				{
					requestWrapper.setAttribute("SolutionAssociationForm", assocForm);
				}
				assocForm.appendStatusMSG(messageUtil.constructMSGForm("success", "sdp.api.solution.dissociation.request.success"));
			}
		}
		catch(Exception e)
		{
			if(e instanceof ServiceDeskException)
			{
				assocForm.appendStatusMSG(((ServiceDeskException)e).getStatusMessageForm());
			}
			else
			{
				logger.log(Level.SEVERE, "Exception while associating solution to request. Message ---> ", e);
			}
		}
	}
	
	/**
	 * The "requestID" parameter is required. Each linked request the user may access first loses
	 * its own links of the parameter's association_type, then receives copies of the source
	 * request's links of that type. For example, with source 10 linked to 11 and 12, request 11 is
	 * cleared and filled from 10, then request 12 is. The target is passed through the
	 * "linkedRequestID" attribute, which is overwritten on each pass and left set afterwards.
	 */
	public void associateLinkedRequests(SDRequestWrapper requestWrapper) throws Exception
	{

		ArrayList linkedRequestList = null;
		Long requestID = new Long(requestWrapper.getParameter("requestID"));
		linkedRequestList = WorkOrderUtil.getInstance().getLinkedRequests(requestID);
		linkedRequestList = WorkOrderUtil.getInstance().checkUserPermissionForList(linkedRequestList);
		if(linkedRequestList.size()>0)
		{
			int size = linkedRequestList.size();
			for(int i=0;i<size;i++)
			{
				Long linkedId = (Long)linkedRequestList.get(i);
				requestWrapper.setAttribute("linkedRequestID",linkedId);
				dissociateAllSolutionsFromRequest(requestWrapper);
				associateSolutionToLinkedRequest(requestWrapper,requestID);
			}
		}	
	}
	/**
	 * Builds a fresh form from the parameters and retargets it to the linked request when that
	 * attribute is present.
	 */
	public void dissociateAllSolutionsFromRequest(SDRequestWrapper requestWrapper) throws Exception
	{
		SolutionAssociationForm assocForm = getAssocForm(requestWrapper);
		if(requestWrapper.getAttribute("linkedRequestID") != null)
		assocForm.setRequestID(requestWrapper.getAttribute("linkedRequestID"));
		dissociateAllSolutionsFromRequest(requestWrapper,assocForm);
	}
	
	/**
	 * Selects every row for the request with the form's association type. For each row it sets the
	 * MappingID and reuses dissociateSolutionFromRequest, which reloads the form from that row
	 * each time.
	 */
	public void dissociateAllSolutionsFromRequest(SDRequestWrapper requestWrapper,SolutionAssociationForm assocForm) throws Exception
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("SolutionToRequest", "REQUESTID"),assocForm.getRequestID(),0);
			crit = crit.and(new Criteria(Column.getColumn("SolutionToRequest", "ASSOCIATIONTYPE"),assocForm.getAssociationType(),0));
			DataObject dob =  DataAccessUtil.getInstance().get("SolutionToRequest", crit);
			if(dob.containsTable("SolutionToRequest"))
			{
				Iterator iter = dob.getRows("SolutionToRequest");
				while(iter.hasNext())
				{
					Row row = (Row)iter.next();
					assocForm.setMappingID((Long)row.get("MAPPINGID"));
					// The inner call turns its own ServiceDeskException into a status message. A
					// failure on one row therefore does not stop the remaining rows.
					dissociateSolutionFromRequest(requestWrapper,assocForm);
				}				
			}
		}
		catch(Exception e)
		{
			// Only exceptions from the lookup itself land here, and they are handed to
			// handleServiceDeskException on the wrapper.
			logger.log(Level.SEVERE, "Exception while dissociating solution from linked requests. Message ---> ", e);
			messageUtil.handleServiceDeskException(requestWrapper,e);
		}
	}
	
	/**
	 * Reads the source request's rows of the form's type and links each solution to the linked
	 * request. The same form is reused, so parameter comments apply to every copy and status
	 * messages accumulate across the copies.
	 */
	public void associateSolutionToLinkedRequest(SDRequestWrapper requestWrapper,Long requestID) throws Exception
	{
		try
		{
			SolutionAssociationForm assocForm = getAssocForm(requestWrapper);
			// Without a "linkedRequestID" attribute nothing is copied and the method ends
			// silently.
			if(requestWrapper.getAttribute("linkedRequestID") != null)
			{
				assocForm.setRequestID(requestWrapper.getAttribute("linkedRequestID"));
				Criteria crit = new Criteria(Column.getColumn("SolutionToRequest", "REQUESTID"),requestID,0);
				crit = crit.and(new Criteria(Column.getColumn("SolutionToRequest", "ASSOCIATIONTYPE"),assocForm.getAssociationType(),0));
				DataObject dob =  DataAccessUtil.getInstance().get("SolutionToRequest", crit);
				if(dob.containsTable("SolutionToRequest"))
				{
					Iterator iter = dob.getRows("SolutionToRequest");
					while(iter.hasNext())
					{
						Row row = (Row)iter.next();
						assocForm.setSolutionID((Long)row.get("SOLUTIONID"));
						associateSolutionToRequest(requestWrapper,assocForm);
					}				
				}		
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while associating solution to linked requests. Message ---> ", e);
			messageUtil.handleServiceDeskException(requestWrapper,e);
		}
		
	}
	/**
	 * Changes only the comments of a "tried" association. The checks run in this order: the row
	 * exists, its type is tried, roles and view access, resolved/closed status, then trash and
	 * archive. The request ID comes from the stored row, not from the form.
	 */
	public void updateSolutionToRequestAssociation(SDRequestWrapper requestWrapper,SolutionAssociationForm assocForm) throws Exception
	{
		try
		{
			JSONObject historyJson = new JSONObject();
			Long statusID	=  null;
			String status        	=  null;
			Criteria crit = new Criteria(Column.getColumn("SolutionToRequest", "MAPPINGID"),assocForm.getMappingID(),0);
			DataObject dob 		  =  DataAccessUtil.getInstance().get("SolutionToRequest", crit);
			if(!dob.containsTable("SolutionToRequest"))
			{
				assocForm.appendStatusMSG(messageUtil.constructMSGForm("error", "sdp.api.solution.association.request.notexists"));
				return;
			}				
			Row mappedRow = dob.getRow("SolutionToRequest");
			Long requestID = (Long)mappedRow.get("REQUESTID");
			statusID            =   new Long(WorkOrderUtil.getInstance().getWorkOrderStatus(requestID.toString()));
			status              =   SDUtil.getInstance().getStatusInternalName(statusID,null);
			// The stored type must be exactly "tried"; an "applied" row is rejected with a message
			// and left unchanged.
			if(!((String)mappedRow.get("ASSOCIATIONTYPE")).equals("tried"))
			{
				logger.log(Level.INFO, "ONLY COMMENTS OF THE TRIED SOLUTION CAN BE UPDATED");
				assocForm.appendStatusMSG(messageUtil.constructMSGForm("error", "sdp.api.solution.association.request.update.onlytried"));
				return;
			}
			if(!(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) || !(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyResolution")) || !(isRequestViewable(requestID)) || ! (HdServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions")))
			{
				logger.log(Level.INFO, "UNAUTHORIZED ACCESS");
				throw messageUtil.constructNotAuthorizedSDException();
			}
			// Unlike association, a resolved or closed request here only gets a status message; no
			// exception is thrown.
			if(status != null && ("Resolved".equalsIgnoreCase(status) || "closed".equalsIgnoreCase(status)))
			{
				logger.log(Level.INFO, "ACTION CANNOT BE PERFORMED ON RESOLVED/CLOSED REQUEST");
				assocForm.appendStatusMSG(messageUtil.constructMSGForm("error", "sdp.api.solution.association.request.resolvedorclosed"));
				return;
			}
			if(!(isTrashRequest(requestID)) && !(isArchiveRequest(requestID)))
			{
				// Only COMMENTS is changed. updateRow records the change on the DataObject and
				// update persists it.
				mappedRow.set("COMMENTS",assocForm.getComments());
				dob.updateRow(mappedRow);
				ResourcesUtil.getInstance().update(dob);
				
				// Reloads the form from the updated row, so the history entry uses the solution
				// and request IDs that are actually stored.
				SDFormUtil.getInstance().updateDOTOForm(dob,assocForm,getDBToJForm());
				historyJson.put("solutionID",assocForm.getSolutionID());
				historyJson.put("message","UPDATECOMMENTS");
				addWorkOrderHistory(assocForm, "UPDATE_SOLUTIONASSOCIATION", historyJson.toString());
				requestWrapper.setAttribute("SolutionAssociationForm", assocForm);
				assocForm.appendStatusMSG(messageUtil.constructMSGForm("success", "sdp.api.solution.association.request.update.success"));
			}
		}
		catch(Exception e)
		{
			if(e instanceof ServiceDeskException)
			{
				assocForm.appendStatusMSG(((ServiceDeskException)e).getStatusMessageForm());
			}
			else
			{
				logger.log(Level.SEVERE, "Exception while associating solution to request. Message ---> ", e);
			}
		}		
	}	
	/**
	 * Returns a new form on every call, filled from the request parameters through getHTMLToJform.
	 */
	public SolutionAssociationForm getAssocForm(SDRequestWrapper requestWrapper) throws Exception
	{
		SolutionAssociationForm assocForm = new SolutionAssociationForm();
		SDFormUtil.getInstance().loadEntityhtmlTOJForm(assocForm,requestWrapper,getHTMLToJform());
		return assocForm;
	}
	
	/**
	 * Collects the solution IDs linked to a request. Errors are logged and whatever was collected,
	 * possibly an empty list, is returned. A null requestID leaves the query without criteria, so
	 * it reads all rows.
	 */
	public ArrayList<Long> getAssociatedSolutionIDs(Long requestID) throws Exception
	{
		ArrayList<Long> result  = new ArrayList<Long>();
		try{
			SolutionAssociationForm assocForm 	= new  SolutionAssociationForm();
			assocForm.setRequestID(requestID);
			SelectQuery assocSelectQuery = getSolutionToRequestQuery(assocForm);
			DataObject dob =  DataAccessUtil.getInstance().get(assocSelectQuery);
			Iterator iter = dob.getRows("SolutionToRequest");
			while(iter.hasNext())
			{
				Row row = (Row)iter.next();
				result.add((Long)row.get("SOLUTIONID"));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while loading associated solutions. Message ---> ", e);
		}
		return result;
	}
	
	/**
	 * Builds search text from the request title plus the names of its category, subcategory and
	 * item. For example, title "Printer offline" with a category whose definition maps its ID to
	 * "Hardware" gives "Printer offline Hardware". An ID missing from its definition table adds
	 * nothing.
	 */
	public String getSearchString(Long requestID) throws Exception
	{
		DataObject woDO 			= WorkOrderUtil.getInstance().getWorkOrderDOforID(requestID);
		Row woRow 					= woDO.getRow("WorkOrder");
		String searchString			= (String)woRow.get("TITLE");
		Row woStatesRow 			= woDO.getRow("WorkOrderStates");
		String[] requestColumns 	= new String[]{"CATEGORYID","SUBCATEGORYID","ITEMID"};
		for(int i=0;i<requestColumns.length;i++)
		{
			if(woStatesRow.get(requestColumns[i]) != null)
			{
				Long colValue 			= (Long)woStatesRow.get(requestColumns[i]);
				Hashtable catHash 		= getRequestColumnDefinition(requestColumns[i],colValue);
				searchString 			= searchString+ (catHash.containsKey(colValue) ? " "+catHash.get(colValue) : "");
			}
		}
		return searchString;
	}
	
	/**
	 * Selects every column of SolutionToRequest, filtered by request ID only when one is set;
	 * otherwise the criteria stay null.
	 */
	private SelectQuery getSolutionToRequestQuery(SolutionAssociationForm assocForm) throws Exception
	{
		Criteria criteria  = null;
		SelectQuery assocSelectQuery =  new SelectQueryImpl(Table.getTable("SolutionToRequest"));
		assocSelectQuery.addSelectColumn(Column.getColumn("SolutionToRequest","*"));
		if(assocForm.getRequestID() != null)
		{
			criteria = new Criteria(Column.getColumn("SolutionToRequest", "REQUESTID"),assocForm.getRequestID(),0);
		}
		assocSelectQuery.setCriteria(criteria);
		return assocSelectQuery;
	}
	
	/**
	 * Picks the WorkOrderUtil definition lookup for the column. Any other column name gives null;
	 * getSearchString passes only the three names handled here.
	 */
	private Hashtable getRequestColumnDefinition(String colName,Long idValue) throws Exception
	{		
		if("CATEGORYID".equals(colName))
		{
			return WorkOrderUtil.getInstance().categoryDefinition(idValue);
		}
		if("SUBCATEGORYID".equals(colName))
		{
			return WorkOrderUtil.getInstance().subCategoryDefinition(idValue);
		}
		if("ITEMID".equals(colName))
		{
			return WorkOrderUtil.getInstance().itemDefinition(idValue);
		}
		return null;   
	}

	/**
	 * Never returns false: access is either granted, which returns true, or the method throws a
	 * not-authorized exception.
	 */
	public boolean isRequestViewable(Long requestID) throws Exception
	{
		boolean permissionGranted = WorkOrderUtil.getInstance().checkUserAccessPersmission(requestID);
		if(permissionGranted)
		{
			return true;
		}
		logger.log(Level.INFO, "USER NOT AUTHORIZED TO VIEW THE REQUEST " + requestID);
		throw messageUtil.constructNotAuthorizedSDException();
	}
	
	// Returns false when the trash check passes, otherwise throws
	public boolean isTrashRequest(Long requestID) throws Exception
	{
		boolean trashCheckPassed = WorkOrderUtil.getInstance().checkTrash(requestID);
		if(trashCheckPassed)
		{
			return false;
		}
		// The error message travels inside the exception, and the callers' catch blocks append it
		// to the form.
		ServiceDeskException sde = new ServiceDeskException();
		sde.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.api.solution.association.request.trashrequest.cannnotupdate"));
		logger.log(Level.INFO, "ACTION CANNOT BE PERFORMED ON TRASH REQUEST");
		throw sde;
	}
	
	// Returns false for a request that is not archived, otherwise throws
	public boolean isArchiveRequest(Long requestID) throws Exception
	{
		// A non-null parent archived request marks the request as archived.
		if(SDArchiveWOUtil.getInstance().getParentArchivedRequest(requestID) == null)
		{
			return false;
		}
		ServiceDeskException sde = new ServiceDeskException();
		sde.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.api.solution.association.request.archiverequest.cannnotupdate"));
		logger.log(Level.INFO, "ACTION CANNOT BE PERFORMED ON ARCHIVE REQUEST");
		throw sde;
	}
	
	/**
	 * Writes one history row on the form's request ID, owned by the current user and timestamped
	 * in epoch milliseconds. Callers must make sure the form holds the target request before
	 * calling.
	 */
	private void addWorkOrderHistory(SolutionAssociationForm assocForm,String operation,String description) throws Exception
	{
		DataObject addDO = ResourcesUtil.getInstance().constructDataObject();
		Row workorderRow = new Row("WorkOrderHistory");
		workorderRow.set("WORKORDERID",assocForm.getRequestID());
		workorderRow.set("OPERATIONOWNERID",ServiceDeskUtil.getInstance().getUserId());
		workorderRow.set("OPERATION",operation);
		workorderRow.set("DESCRIPTION",description);
		workorderRow.set("OPERATIONTIME",Long.valueOf(System.currentTimeMillis()));
		addDO.addRow(workorderRow);
		ResourcesUtil.getInstance().add(addDO);
	}
}
