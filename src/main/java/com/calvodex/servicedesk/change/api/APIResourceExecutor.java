/*
 * Base for API resource handlers that consume URL path tokens. The constructor takes the leading
 * resource name, then either a numeric id or, failing that, a listed operation name, and leaves
 * the rest in unconsumedTokens. Subclasses implement get, add, update and delete. They use
 * findAndInitializeResource to reject leftover tokens, and getIdForOperation to combine the path
 * id with ids passed as parameters.
 */
package com.calvodex.servicedesk.change.api;

import com.adventnet.servicedesk.ServiceDeskException;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class APIResourceExecutor {
	String resourceName = null;
	ArrayList<String> unconsumedTokens = null;
	Boolean singleReturn = false;
	Long id = null;
	String operation = null;
	
	/**
	 * The tokens list is changed in place. With tokens [changeSLA, 12], id becomes 12. With
	 * [changeSLA, reorder] and properties {reorder}, operation becomes reorder. A first token that
	 * differs from resourceName throws. Operation names match ignoring case, but the token's own
	 * spelling is kept.
	 */
	public APIResourceExecutor(String resourceName, ArrayList<String> tokens, String[] properties) throws Exception
	{
		if(!resourceName.equals(tokens.get(0)))
		{
			throw new Exception("token does not match the particular resource name");
		}
		tokens.remove(0);
		this.resourceName = resourceName;
		this.unconsumedTokens = tokens;
		if(unconsumedTokens.size()>0)
		{
			String token = unconsumedTokens.get(0);
			try {
				this.id = new Long(token);
				unconsumedTokens.remove(0);
			}catch(NumberFormatException e) {
				this.id = null;
			}
			if((this.id==null) && (unconsumedTokens.size()>0))
			{
				for(int i = 0; i < properties.length; i++)
				{
					if(unconsumedTokens.get(0).equalsIgnoreCase(properties[i]))
					{
						this.operation = unconsumedTokens.remove(0);
						break;
					}
				}
			}
		}
	}
	public abstract JSONObject validateAndUpdate(HashMap<String, Object> inputData, ArrayList<Long> idParams) throws ServiceDeskException,Exception;
	public abstract JSONObject validateAndAdd(HashMap<String, Object> inputData) throws ServiceDeskException,Exception;
	public abstract JSONObject validateAndDelete(ArrayList<Long> idParams) throws ServiceDeskException,Exception;
	public abstract JSONObject validateAndGet(ArrayList<Long> idParams) throws ServiceDeskException,Exception;

	/**
	 * The base version only validates and always returns null.
	 */
	protected APIResourceExecutor findAndInitializeResource() throws ServiceDeskException
	{
		if((unconsumedTokens.size()>0) && (id==null)) //tokens left over without an id cannot be resolved
		{
			throw new ServiceDeskException("Bad URL"); //No I18N
		}
		return null;
	}

	/**
	 * A path id and id parameters cannot both be given; that case throws Bad URL. The path id
	 * alone yields a one-element list and sets singleReturn. Parameters alone are copied. Neither
	 * returns null.
	 */
	protected final ArrayList<Long> getIdForOperation(ArrayList<Long> idParams) throws ServiceDeskException
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		if((id!=null) && (idParams!=null))
		{
			throw new ServiceDeskException("Bad URL"); //No I18N
		}else if((id!=null) && (idParams==null))
		{
			singleReturn = true;
			ids.add(id);
		}
		else if((idParams!=null) && (id==null))
		{
			ids.addAll(idParams);
		}
		else
		{
			return null; //can be executed at top level
		}
		return ids;
	}
}
