/*
 * Handles the changeSLA API resource. The base constructor parses the path tokens, with reorder as
 * the only named operation. Each verb validates ids and input through ChangeAPIValidator, then
 * passes a small map to ChangeSLAUtil. SLA has no nested resources, so the subResource checks
 * never return early.
 */
package com.calvodex.servicedesk.change.api;

import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SLAExecutor extends APIResourceExecutor {
	private static String[] operations = {"reorder"};
	private ChangeAPIValidator validator = null;
	public SLAExecutor(ArrayList<String> tokens) throws Exception {
		super("changeSLA",tokens,operations);
		validator = new ChangeAPIValidator();
	}
	/**
	 * GET accepts a path id, id parameters or neither; in the last case ids is null and is passed
	 * to the validator and to getSLA unchanged.
	 */
	public JSONObject validateAndGet(ArrayList<Long> idParams) throws ServiceDeskException,Exception {
		JSONObject returnJson = new JSONObject();
		APIResourceExecutor subResource = this.findAndInitializeResource();
		if(subResource!=null)
		{
			return null;
		}
		ArrayList<Long> ids = this.getIdForOperation(idParams);
		validator.validateSLAIds(ids,false);
		HashMap inp = new HashMap();
		inp.put("id",ids);
		returnJson = ChangeSLAUtil.getInstance().getSLA(inp);
		return returnJson;
	}

	/**
	 * POST accepts only the bare collection path, so any id or operation in the path is a Bad URL.
	 * The input must hold a changeSLA map; a missing or non-map value falls through to the
	 * DATA_ERROR throw.
	 */
	public JSONObject validateAndAdd(HashMap<String, Object> inputData) throws ServiceDeskException,Exception {
		JSONObject returnJson = new JSONObject();
		APIResourceExecutor subResource = this.findAndInitializeResource();
		if(subResource!=null)
		{
			return null;
		}
		Object slaMap = (inputData==null)?null:inputData.get("changeSLA");
		if(this.id!=null || this.operation!= null)
		{
			throw new ServiceDeskException("Bad URL"); //No I18N
		}
		else if(slaMap != null)
		{
			if(slaMap instanceof HashMap)
			{
				validator.validateInputSLA((HashMap<String,Object>) slaMap,"addSLA");
				HashMap inp = new HashMap();
				inp.put("changeSLA",slaMap);
				returnJson = ChangeSLAUtil.getInstance().addSLA(inp);
				return returnJson;
			}
		}
		throw new ServiceDeskException("DATA_ERROR. Bad input : INPUT_DATA"); /*No I18N*/  
	}

	/**
	 * DELETE rejects any operation and needs at least one id, taken from the path or from the
	 * parameters but not both.
	 */
	public JSONObject validateAndDelete(ArrayList<Long> idParams) throws ServiceDeskException,Exception {
		APIResourceExecutor subResource = this.findAndInitializeResource();
		JSONObject returnJson = new JSONObject();
		if(subResource!=null)
		{
			return null;
		}
		if(operation!=null)
		{
			throw new ServiceDeskException("Cannot DELETE"); /*No I18N*/  
		}
		ArrayList<Long> ids = this.getIdForOperation(idParams);
		if(ids==null || ids.size()==0)
		{
			throw new ServiceDeskException("ID_ERROR. id not defined"); /*No I18N*/  
		}
		validator.validateSLAIds(ids,false);
		HashMap inp = new HashMap();
		inp.put("id",ids);
		returnJson = ChangeSLAUtil.getInstance().deleteSLA(inp);
		return returnJson;
	}
	/**
	 * Always returns null; the base call still throws Bad URL when tokens are left over.
	 */
	protected APIResourceExecutor findAndInitializeResource() throws ServiceDeskException
	{
		super.findAndInitializeResource(); //always root
		return null;
	}

	/**
	 * PUT without an operation updates the SLAs named by the ids with the changeSLA map, for
	 * example PUT changeSLA/5 updates SLA 5. With reorder, the ids are not used: the
	 * changeSLA_order list is passed on and the answer is status success.
	 */
	public JSONObject validateAndUpdate(HashMap<String, Object> inputData, ArrayList<Long> idParams) throws ServiceDeskException,Exception {
		APIResourceExecutor subResource = this.findAndInitializeResource();
		JSONObject returnJson = new JSONObject();
		if(subResource!=null)
		{
			return null;
		}
		if(operation==null)
		{
			ArrayList<Long> ids = this.getIdForOperation(idParams);
			if(ids==null || ids.size()==0)
			{
				throw new ServiceDeskException("ID_ERROR. id is not defined"); /*No I18N*/  
			}
			validator.validateSLAIds(ids,false);
			if(inputData==null || inputData.get("changeSLA")==null || !(inputData.get("changeSLA") instanceof HashMap))
			{
				throw new ServiceDeskException("DATA_ERROR. Bad input : INPUT_DATA is invalid or not defined."); /*No I18N*/  
			}
			validator.validateInputSLA((HashMap<String, Object>) inputData.get("changeSLA"),"updateSLA");
			HashMap inp = new HashMap();
			inp.put("id",ids);
			inp.put("changeSLA",inputData.get("changeSLA"));
			returnJson = ChangeSLAUtil.getInstance().updateSLA(inp);
			return returnJson;
		}
		else if("reorder".equals(operation)){ /* No I18N*/
			// changeSLA_order must be an ArrayList; a missing key or any other type is rejected
			// before the validator runs.
			if(inputData.get("changeSLA_order")==null || !(inputData.get("changeSLA_order") instanceof ArrayList))
			{
				throw new ServiceDeskException("DATA_ERROR. Bad input"); /*No I18N*/  
			}
			ArrayList slaOrder = (ArrayList)inputData.get("changeSLA_order");
			validator.validateSLAReorderInp(slaOrder,null);
			HashMap inp = new HashMap();
			inp.put("changeSLA_order",slaOrder);
			ChangeSLAUtil.getInstance().reorderSLA(inp);
			returnJson.put("status", "success");
			return returnJson;
		}
		// Reached when the operation differs from reorder only in case, for example REORDER: it
		// matches in the constructor but not in the equals check above.
		throw new ServiceDeskException("Bad URL"); /*No I18N*/
	}
}
