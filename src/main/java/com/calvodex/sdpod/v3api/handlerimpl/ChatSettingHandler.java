/*
 * Validates, saves and reads the chat settings. saveSettings works through the chat_settings array
 * and moves the include/exclude list parameters into a side array. It checks and clamps the
 * remaining scalar values, then passes inputData to the inherited save and the side array to
 * ChatUtil.addChatSettings. getSettings reads the inherited settings. For a portal that is not
 * Retired, it backfills missing rows and appends the non-empty lists and the external chat
 * snippet. For a Retired portal, it pads missing parameters with defaults in memory.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatSettingHandler extends SettingsDefaultHandler {
	
	private static Logger logger = Logger.getLogger(ChatSettingHandler.class.getName());
	public ChatSettingHandler(SettingsEntity settingsEntity) {
		super(settingsEntity);
	}

	protected void transformJSON(JSONObject obj, DataObject dobj) throws Exception{		
		super.transformJSON(obj, dobj);
	}
	
	public void saveSettings(InputData inputData, EntityOrRelationshipResponse er) throws SDPAPIException{
	
		// Entries in this array are removed or rewritten in place before inputData goes to
		// super.saveSettings.
		JSONArray data = inputData.getInputJSON().getJSONArray("chat_settings");
		JSONArray otherData = new JSONArray();
		
		// Held as a string because it is written back as a setting value. It becomes "true" when
		// the site list contains an entry with id -1.
		String is_default_site_added = "false";
		// Index of the IS_DEFAULT_SITE_ADDED entry, or -1 if it was not sent.
		int default_site_index = -1;
		
		for(int i=0;i<data.length();i++) {
			
			String paramName = data.getJSONObject(i).getString("parameter");
			// Groups, sites, user groups, technicians and accounts are filtered out here and saved separately via ChatUtil.addChatSettings
			if("EXCLUDE_INCLUDE_GROUPS".equals(paramName) || "EXCLUDE_INCLUDE_SITES".equals(paramName) || "EXCLUDE_INCLUDE_USER_GROUPS".equals(paramName) || "EXCLUDE_INCLUDE_TECHNICIANS".equals(paramName) || (ServiceDeskUtil.isMSPOrSCP() && "EXCLUDE_INCLUDE_ACCOUNTS".equals(paramName))) {
				
				if(data.getJSONObject(i).has("value")){
					if("EXCLUDE_INCLUDE_SITES".equals(paramName) ) {		
						// The site value is a JSON array stored in a string. The id -1 entry
						// stands for the default site, so it is taken out of the list and kept as
						// the flag instead.
						JSONArray siteArray = new JSONArray(data.getJSONObject(i).getString("value"));		
						for(int j=0;j < siteArray.length();j++) {							
							if(siteArray.getJSONObject(j).getLong("id") == -1) {								
								is_default_site_added = "true";								
								siteArray.remove(j);
							}
						}
						data.getJSONObject(i).put("value",siteArray.toString());
					}
					// A list parameter without a value is dropped completely and sent to neither
					// save.
					otherData.put(data.get(i));
				}
				// Removing shifts later entries down, so i is decremented to revisit the same
				// index. For example, after removing index 2 of 5, the old index 3 is checked next
				// as index 2. The checks below compare only paramName, which cannot match here, so
				// the stale i is not read.
				data.remove(i);
				i = i-1;
			}

			if("IS_DEFAULT_SITE_ADDED".equals(paramName)) {
				// Any later removal is at a higher index, so this index stays valid for the write
				// after the loop.
				default_site_index = i;
			}
			if("CHAT_WAIT_TIME".equals(paramName) && data.getJSONObject(i).has("value")) {//No I18N
				try{
					// Wait times over 300 are stored as "300". A non-numeric value is rejected
					// with error 4001.
					long chatWaitTime = Long.parseLong(data.getJSONObject(i).getString("value"));
					if(chatWaitTime > 300){
						data.getJSONObject(i).put("value","300");
					}
				}catch(Exception e){
					throw new SDPAPIException(4001,paramName);
				}
			}

			if("IS_CHAT_ENABLED".equals(paramName) || "IS_REQUESTER_CHAT_ENABLED".equals(paramName) || "AUTO_TECH_ASSIGN".equals(paramName) || "ALLOW_NEW_REQ_CHAT".equals(paramName) || "IS_TECH_CHAT_ENABLED".equals(paramName) || "IS_EXT_CHAT_ENABLED".equals(paramName) || "IS_DEFAULT_SITE_ADDED".equals(paramName) || "AUTO_REQUEST_CREATION".equals(paramName) || "MANDATE_SUPPORT_GROUP".equals(paramName) || "IS_COLLABORATORS_CHAT_ENABLED".equals(paramName)){//No I18N
				// Flags must be exactly "true" or "false", case-sensitive. A missing value makes
				// getString throw a JSONException.
				String value = data.getJSONObject(i).getString("value");
				if(!"true".equals(value) && !"false".equals(value)){//No I18N
					throw new SDPAPIException(4001,paramName);
				}
			}
			if("WELCOME_CHAT_MESSAGE".equals(paramName) || "MISSED_CHAT_MESSAGE".equals(paramName) || "TRANSFER_CHAT_MESSAGE".equals(paramName)){//No I18N
				String value = data.getJSONObject(i).getString("value");
				// Message texts longer than 1000 characters are rejected with 4001.
				if(value.length() > 1000){
					throw new SDPAPIException(4001,paramName);
				}
			}
			if("CHAT_INC_EXC_CRIT".equals(paramName)){//No I18N			
				String value = data.getJSONObject(i).getString("value");
				// For MSP or SCP, the criterion is copied to the side array and also kept in data.
				// An invalid value still throws before anything is saved.
				if(ServiceDeskUtil.isMSPOrSCP()) {
					otherData.put(data.get(i));
				}
				if(!"EXCLUDE".equals(value) && !"INCLUDE".equals(value)){//No I18N
					throw new SDPAPIException(4001,paramName);
				}
			}
		}
		// The client's flag is overwritten with the value derived from the site list. It is
		// "false" unless a site with id -1 was sent, including when no site list was sent at all.
		if(default_site_index != -1) {
			data.getJSONObject(default_site_index).put("value",is_default_site_added);//No I18N
		}
		// The inherited save runs first. A failure in addChatSettings afterwards is only printed,
		// so scalar settings can be saved without the lists.
		super.saveSettings(inputData, er);
		try{
		ChatUtil.getInstance().addChatSettings(otherData,ServiceDeskUtil.getInstance().getUserId());
		}catch(Exception e){e.printStackTrace();}
	}
	
	public void getSettings(InputData inputData, EntityOrRelationshipResponse er) throws SDPAPIException{
		super.getSettings(inputData, er);
		// The first read. In the Retired branch, er's data is never replaced, so data and
		// returnData are the same array.
		JSONObject[] data = (JSONObject[])er.getData();
		
		try {
			String portalStatus = MDHSettings.getInstance().getHelpdeskStatus();
			if(!"Retired".equals(portalStatus)){//No I18N
				// If fewer rows came back than ChatUtil's total count, the missing rows are added.
				// The response is then cleared and read again.
				if(data.length < ChatUtil.getInstance().getChatSettingTotalCount()) {//No I18N
					
					ChatUtil.getInstance().addChatSettingsMissingFields(data);
				
					er.setData(new JSONObject[0]);//No I18N
					super.getSettings(inputData, er);
				}
				
				JSONObject[] returnData = (JSONObject[]) er.getData();
				
				int size = returnData.length;

				String is_default_site_added = "false";//No I18N
				// Finds the default-site flag that is passed to getChatSettingsSites; it stays
				// "false" if the row is absent.
				for(int i=0,iLen=size;i<iLen;i++){	//No I18N
					if(returnData[i].getString("parameter").equals("IS_DEFAULT_SITE_ADDED")){//No I18N
						is_default_site_added = returnData[i].getString("value");//No I18N
						break;
					}
				}
				
				JSONArray groups = ChatUtil.getInstance().getChatSettingsGroups();
				JSONArray userGroups = ChatUtil.getInstance().getChatSettingsUserGroups();
				JSONArray techs = ChatUtil.getInstance().getChatSettingsTechs();
				JSONArray sites = ChatUtil.getInstance().getChatSettingsSites(is_default_site_added);
				// Counts the non-empty lists so the result array has a slot for each one.
				int missedSettingCount = 0;
				
				if(groups.length() > 0){
					missedSettingCount ++;
				}
				
				if(userGroups.length() > 0){
				    missedSettingCount ++;
				}
				
				if(techs.length() > 0){
					missedSettingCount ++;
				}
				
				if(sites.length() > 0){
					missedSettingCount ++;
				}
				
				JSONArray accounts = null;
				ServiceDeskUtil.getInstance();
				if(ServiceDeskUtil.isMSPOrSCP()) {
					accounts = ChatUtil.getInstance().getChatSettingsAccounts();
					if(accounts != null && accounts.length() > 0){
						missedSettingCount ++;
					}
				}
				
				// Sized as the total count, plus one per non-empty list, plus one for
				// EXTERNAL_CHAT. For example, a total of 20 with groups and techs non-empty gives
				// 23 slots. Slots are filled from index 0 upward, so any unfilled slots are at the
				// end.
				JSONObject[] dataclone = new JSONObject[ChatUtil.getInstance().getChatSettingTotalCount()+missedSettingCount+1];
				
				for(int i=(size-1);i>-1;i--){//No I18N
					dataclone[i] = returnData[i]; 
				}
				
		
				
				// Each list is written at size, which advances after each write. The order is
				// groups, sites, user groups, technicians, accounts, then the snippet.
				if(groups.length() > 0) {
					dataclone[size] = new JSONObject();
					dataclone[size].put("parameter","EXCLUDE_INCLUDE_GROUPS");
					dataclone[size++].put("value",groups);//No I18N
				}
								
				if(sites.length() > 0) {
					dataclone[size] = new JSONObject();
					dataclone[size].put("parameter","EXCLUDE_INCLUDE_SITES");
					dataclone[size++].put("value",sites); 
				}
				
				if(userGroups.length() > 0) {
					dataclone[size] = new JSONObject();
					dataclone[size].put("parameter","EXCLUDE_INCLUDE_USER_GROUPS");
					dataclone[size++].put("value",userGroups);
				}
				
				if(techs.length() > 0) {
					dataclone[size] = new JSONObject();
					dataclone[size].put("parameter","EXCLUDE_INCLUDE_TECHNICIANS");
					dataclone[size++].put("value",techs);
				}
				
				ServiceDeskUtil.getInstance();
				// accounts is non-null only when it was fetched above for MSP or SCP.
				if(ServiceDeskUtil.isMSPOrSCP() && accounts != null && accounts.length() > 0) {
					dataclone[size] = new JSONObject();
					dataclone[size].put("parameter","EXCLUDE_INCLUDE_ACCOUNTS");
					dataclone[size++].put("value",accounts);
				}
				
					// Adds the external chat snippet of the portal
					dataclone[size] = new JSONObject();
					dataclone[size].put("parameter","EXTERNAL_CHAT");
					dataclone[size++].put("value",ChatUtil.getInstance().getExternalChatSnippet());
					
				er.setData(dataclone);//No I18N
			}else{
				// Retired portal: no lists are added and nothing is backfilled. Defaults are added
				// only in the response, with one spare slot for EXTERNAL_CHAT.
				JSONObject[] settings_data = new JSONObject[ChatUtil.getInstance().getChatSettingTotalCount()+1];
				JSONObject[] returnData = (JSONObject[]) er.getData();
				
				int size = returnData.length;

				for(int i=(size-1);i>-1;i--){//No I18N
					settings_data[i] = returnData[i]; 
				}

				// Defaults start right after the read rows. For example, with 8 rows read, count
				// starts at 7 and the first default lands at index 8.
				int count = data.length-1;
				// Parameter names already read, used to decide which defaults to add.
				ArrayList settings = new ArrayList();
				for(int i=0,iLen=size;i<iLen;i++){
					settings.add(data[i].getString("parameter"));
				}
				if(!settings.contains("IS_REQUESTER_CHAT_ENABLED")) {//No I18N
					JSONObject temp = new JSONObject();
					temp.put("parameter","IS_REQUESTER_CHAT_ENABLED");
					temp.put("value","false");
					temp.put("description","Whether requester chat is enabled or not");
					count++;
					settings_data[count] = temp;
				}
				if(!settings.contains("AUTO_REQUEST_CREATION")) {//No I18N
					JSONObject temp = new JSONObject();
					temp.put("parameter","AUTO_REQUEST_CREATION");
					temp.put("value","false");
					temp.put("description","Allowed auto request creation or not");
					count++;
					settings_data[count] = temp;
				}
				if(!settings.contains("AUTO_TECH_ASSIGN")) {//No I18N
					JSONObject temp = new JSONObject();
					temp.put("parameter","AUTO_TECH_ASSIGN");
					temp.put("value","false");
					temp.put("description","Allowed auto tech assign or not");
					count++;
					settings_data[count] = temp;
				}
				// Unlike the other flags, this one defaults to "true".
				if(!settings.contains("ALLOW_NEW_REQ_CHAT")) {//No I18N
					JSONObject temp = new JSONObject();
					temp.put("parameter","ALLOW_NEW_REQ_CHAT");
					temp.put("value","true");
					temp.put("description","Whether new request chat is enabled or not");
					count++;
					settings_data[count] = temp;
				}
				
				if(!settings.contains("MANDATE_SUPPORT_GROUP")) {//No I18N
					JSONObject temp = new JSONObject();
					temp.put("parameter","MANDATE_SUPPORT_GROUP");
					temp.put("value","false");
					temp.put("description","Mandate support group while intiating a new chat");
					count++;
					settings_data[count] = temp;
				}				
				if(!settings.contains("IS_TECH_CHAT_ENABLED")) {//No I18N
					JSONObject temp = new JSONObject();
					temp.put("parameter","IS_TECH_CHAT_ENABLED");
					temp.put("value","false");
					temp.put("description","Whether technician chat is enabled or not");
					count++;
					settings_data[count] = temp;
				}
				if(!settings.contains("IS_COLLABORATORS_CHAT_ENABLED")) {//No I18N
					JSONObject temp = new JSONObject();
					temp.put("parameter","IS_COLLABORATORS_CHAT_ENABLED");
					temp.put("value","false");
					temp.put("description","Whether collaborators chat is enabled or not");
					count++;
					settings_data[count] = temp;
				}
				
				// Defaults to "EXCLUDE".
				if(!settings.contains("CHAT_INC_EXC_CRIT")) {//No I18N
					JSONObject temp = new JSONObject();
					temp.put("parameter","CHAT_INC_EXC_CRIT");
					temp.put("value","EXCLUDE");
					temp.put("description","Whether to include or exclude chat");
					count++;
					settings_data[count] = temp;
				}
				if(!settings.contains("IS_EXT_CHAT_ENABLED")) {//No I18N
					JSONObject temp = new JSONObject();
					temp.put("parameter","IS_EXT_CHAT_ENABLED");
					temp.put("value","false");
					temp.put("description","Whether to load SDP chat as an external widget or not");
					count++;
					settings_data[count] = temp;
				}
				if(!settings.contains("IS_DEFAULT_SITE_ADDED")) {//No I18N
					JSONObject temp = new JSONObject();
					temp.put("parameter","IS_DEFAULT_SITE_ADDED");
					temp.put("value","false");
					temp.put("description","Whether default site is selected or not");
					count++;
					settings_data[count] = temp;
				}
				if(!settings.contains("MISSED_CHAT_NOTIFICATION")) {//No I18N
					JSONObject temp = new JSONObject();
					temp.put("parameter","MISSED_CHAT_NOTIFICATION");
					temp.put("value","false");
					temp.put("description","Whether missed chat notification has to be sent or not");
					count++;
					settings_data[count] = temp;
				}
				// The snippet is fetched live from ChatUtil rather than being a fixed default.
				if(!settings.contains("EXTERNAL_CHAT")) {//No I18N
					JSONObject temp = new JSONObject();
					temp.put("parameter","EXTERNAL_CHAT");
					temp.put("value",ChatUtil.getInstance().getExternalChatSnippet());
					count++;
					settings_data[count] = temp;
				}
				er.setData(settings_data);
			}
		}
		catch (Exception e){
			// Any failure is printed and swallowed, leaving er with whatever data it held at that
			// point.
			e.printStackTrace();
		}
	}

}
