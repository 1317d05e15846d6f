/*
 * Serves the channel API entity of a chat feature. It gates each request by chat enablement,
 * channel membership, visibility, status and per-action permissions. It narrows channel lists by a
 * named filter, and runs the archive, trash, restore, join, leave and default_permissions
 * operations. isAuthorized refuses a request by throwing SDPAPIException. handleOperation
 * re-checks membership for single-channel requests, dispatches on the operation name and otherwise
 * falls back to the parent handler. Each status change writes the channel row, the channel cache
 * and the linked chat, then notifies the chat through the ChannelUtil and ChatUtil singletons.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.ChannelUtil;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelHandler extends DefaultEntityHandler {

	/**
	 * Shared across calls on this handler instance. isAuthorized, getFilterCriteria and
	 * handleOperation each reassign it from ChannelUtil.getInstance() before using it, so no
	 * method relies on a value left by another.
	 */
	private ChannelUtil channelutil = null;
	/**
	 * Set and read only inside getFilterCriteria.
	 */
	private ServiceDeskUtil sdUtil = null;
	private static final Logger LOGGER = Logger.getLogger(ChannelHandler.class.getName());

	public ChannelHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Whitelist for includeFieldInMetainfo. A field whose name is not listed here is left out of
	 * metainfo before the parent is consulted.
	 */
	private static final ArrayList<String> METAFIELDS = new ArrayList<>(
			Arrays.asList("site_sys_attribute", "department", "jobtitle", "support_group"));

	/**
	 * Ignores the bean and returns the technician entity for every call.
	 */
	public Entity getRefferedEntity(EntityBeanObject beanObj) {

		return Entity.getByName("technician");
	}

	/**
	 * Calls the parent check first and returns its result; the channel checks below can only add
	 * refusals, by throwing SDPAPIException, and never turn a parent refusal into acceptance.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		// Returns before the chat-enabled check, so neither skip flag is affected by a disabled
		// chat feature.
		if (apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation) {
			return true;
		}
		ChatUtil chatUtil = ChatUtil.getInstance();
		channelutil = ChannelUtil.getInstance();
		Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		Long userId = apiRequest.userId;
		String entity = apiRequest.getEntityOrRelationshipName();
		// When chat is disabled the request is refused by exception, whatever the parent check
		// returned.
		if (!chatUtil.getIsSDPChatEnabled()) {
			isAuthorized = false;
			throw new SDPAPIException("api.channel.chat.disabled", 4002);
		} else {
			// The channel checks run only when the parent allowed the request and the bean carries
			// a channel id; a bean without "id" keeps the parent's result unchanged.
			if (isAuthorized && (eob != null && eob.has("id"))) {
				Long channelId = eob.getLong("id");
				EntityOperation operation = apiRequest.operation;
				// Applies to every operation on channel_user, so a user who has left the channel
				// can no longer list, add or remove its members.
				if ("channel_user".equals(apiRequest.getEntityOrRelationshipName())
						&& (!channelutil.isActiveChannelUser(channelId, userId))) {
					// Not allowed to get the channel user related APIs if no longer part of the
					// group
					throw new SDPAPIException("sdp.api.unauthorized", 4002);
				}

				String channelType = channelutil.getChannelType(channelId);
				// Team channels are closed to Requesters for every operation, not only GET.
				if ("team".equals(channelType) && "Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
					throw new SDPAPIException("sdp.api.unauthorized", 4002);
				}

				if (EntityOperation.GET.equals(operation)) {

					Boolean channelVisibility = channelutil.isChannelPublic(channelId);
					// Public channels are open to reading, except their permissions, which need
					// membership.
					if (channelVisibility) {
						// if criteria is present in channel, then user with permission & filter only be
						// allowed to get
						if (entity.equals("channel_permission")) {
							if (!channelutil.isActiveChannelUser(channelId, userId)) {
								throw new SDPAPIException("sdp.api.unauthorized", 4002);
							}
						}
						// A null criteria leaves a public channel open to everyone. Active members
						// skip the criteria test; only non-members must satisfy it.
						JSONArray channelCriteria = channelutil.getChannelCriteria(channelId);
						if (channelCriteria != null && !channelutil.isActiveChannelUser(channelId, userId)) {
							if (!channelutil.isChannelCriteriaSatisfied(userId, channelCriteria)) {
								throw new SDPAPIException("sdp.api.unauthorized", 4002);
							}
						}
					} else {
						// private channel: only active members can get the channel, its permissions
						// and media
						if (entity.equals("channel") || entity.equals("channel_permission")
								|| entity.equals("media")) {
							// Only channel, channel_permission and media are gated here; other GET
							// targets on a private channel pass.
							if (!channelutil.isActiveChannelUser(channelId, userId)) {
								throw new SDPAPIException("sdp.api.unauthorized", 4002);
							}
						}
					}
				} else if (EntityOperation.UPDATE.equals(operation)) {
					// only if channel is active, can update be done
					String convenienceOperationName = apiRequest.convenienceOperationName;
					// Example: a plain update of an Archived channel fails with
					// channel.operations.status.error, while restore on the same channel passes
					// this check and is judged in handleOperation.
					if ((convenienceOperationName == null || !convenienceOperationName.equals("restore")) // Except for restore operation all other operations can be done only in Running channel
							&& !"Running".equals(channelutil.getChannelStatus(channelId))) {
						throw new SDPAPIException("channel.operations.status.error", 4002);
					}
					// edit_channel is required only for a plain update of the channel itself;
					// convenience operations such as archive or trash check their own permissions
					// in handleOperation.
					if (convenienceOperationName == null && entity.equals("channel")) {
						// permission check for channel update
						if (!channelutil.checkIfUserPermittedForAction(channelId, userId, "edit_channel")) {
							throw new SDPAPIException("sdp.api.unauthorized", 4002);
						}
					}
				} else if (EntityOperation.ADD.equals(operation)) {
					// add_member operation - permission check
					if (entity.equals("channel_user")
							&& (!channelutil.checkIfUserPermittedForAction(channelId, userId, "add_member"))) {
						// Adding members needs add_member permission on the channel from the bean;
						// other ADD targets are not checked here.
						throw new SDPAPIException("sdp.api.unauthorized", 4002);
					}
				} else if (EntityOperation.DELETE.equals(operation)) {
					// delete member from channel
					if (entity.equals("channel_user") && !apiRequest.requestPolicy.skipAuthorization) {
						// permission check & user exists
						if (!ChannelUtil.getInstance().checkIfUserPermittedForAction(channelId, userId,
								"remove_member")) {
							throw new SDPAPIException("api.channel.user.permission.error", 4002);
						}
						// user cannot remove himself, only other users
						Long channelUserId = apiRequest.entityId;
						// entityId is the channel-user record id, mapped to a user id so it can be
						// compared with the caller and the creator. Example: caller 7 deleting a
						// record that maps to user 7 is refused.
						Long useridToDelete = channelutil.getUserIdFromChannelUserId(channelId, channelUserId);
						if (userId.equals(useridToDelete)) {
							throw new SDPAPIException("sdp.api.unauthorized", 4002);
						} else {
							// current logged in shouldn't be able to remove created user
							if (useridToDelete.equals(channelutil.getChannelCreatedUser(channelId))) {
								throw new SDPAPIException("api.channel.degrade.admin.permission", 4002);
							}
						}
					}
				}
			}
			// Reached only when no refusal was thrown, so this is the parent's result.
			return isAuthorized;
		}
	}

	/**
	 * Builds the list restriction from filter_by's "name"; each branch compares CHANNEL columns
	 * with comparator codes passed straight to Criteria.
	 */
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) {
		// Stays null for an unrecognized filter name. Any exception is rethrown unchecked, so the
		// list is never left unrestricted.
		Criteria criteria = null;
		try {
			channelutil = ChannelUtil.getInstance();
			sdUtil = ServiceDeskUtil.getInstance();
			// Its returned criteria is not kept; only the criteria built below is returned.
			super.getFilterCriteria(sq, input, navigationInfo);

			String filterBy = input.getFilterBy();
			String filterName = null;
			if (filterBy != null) {
				// filter_by arrives as a JSON string; the name is matched case-insensitively
				// below.
				JSONObject filterByJson = new JSONObject(filterBy);
				// A filter_by without "name" makes getString throw, which fails the list
				// request.
				filterName = filterByJson.getString("name");
			} else {
				// Without filter_by the list behaves as my_channels.
				filterName = "my_channels";
			}

			Long userId = APIContext.getAPIRequest().userId;
			String userType = sdUtil.getUserType(userId);
			DerivedColumn channelIds = null;
			Long archivedStatusId = null;
			Long trashedStatusId = null;
			// Both status ids are looked up once, before branching, because several branches use
			// them.
			archivedStatusId = channelutil.getChannelStatusId("Archived");
			trashedStatusId = channelutil.getChannelStatusId("Trashed");
			if ("my_channels".equalsIgnoreCase(filterName)) {
				// Create criteria to list only the channels in which current logged in user
				// belongs
				channelIds = channelutil.getChannelIdsForUser(userId);
				// Channel ids come from a derived column, a subquery of the user's channels, not a
				// materialized list.
				criteria = new Criteria(Column.getColumn("CHANNEL", "ID"), channelIds, 8);
				criteria = criteria.and(new Criteria(Column.getColumn("CHANNEL", "STATUS"),
						new Long[] { archivedStatusId, trashedStatusId }, 9));
				// Requesters are further limited to channels whose TYPE is "org".
				if ("Requester".equals(userType)) {
					criteria = criteria
							.and(new Criteria(Column.getColumn("CHANNEL", "TYPE"), "org", 0));
				}
			} else if ("all_channels".equalsIgnoreCase(filterName)) {
				// Identify all public channels & channels where logged in user is part of &
				// channels where user satisfies criteria & Subqueries are also required for all
				// channels where user not part of & is public & then criteria needs to be built
				// based on that
				DerivedColumn joinedAndPublicChannels = channelutil.getJoinedandPublicChannelsListForUser(userId);
				// A channel qualifies through either the criteria-matching list or the
				// joined-and-public subquery, as the two are joined with OR.
				ArrayList criteriaChannels = channelutil.getWithCriteriaChannelsList(userId, userType);
				criteria = new Criteria(Column.getColumn("CHANNEL", "ID"), criteriaChannels.toArray(),
						8)
						.or(new Criteria(Column.getColumn("CHANNEL", "ID"), joinedAndPublicChannels,
								8));
				// Unlike my_channels, only the Trashed status id takes part in the status
				// condition here.
				criteria = criteria.and(new Criteria(Column.getColumn("CHANNEL", "STATUS"), trashedStatusId,
						1));

			} else if ("my_trashed".equalsIgnoreCase(filterName)) {
				// Logged in user channel ids + Trashed state + channel created by loggedinuser
				channelIds = ChannelUtil.getInstance().getChannelIdsForUser(userId);
				// Three conditions, all joined with AND: the channel is one of the user's, in
				// Trashed status, and created by the user.
				criteria = new Criteria(Column.getColumn("CHANNEL", "ID"), channelIds, 8);
				criteria = criteria.and(new Criteria(Column.getColumn("CHANNEL", "STATUS"), trashedStatusId,
						0));
				criteria = criteria
						.and(new Criteria(Column.getColumn("CHANNEL", "CREATED_BY"), userId, 0));
			} else if ("my_archived".equalsIgnoreCase(filterName)) {
				// Get channelIds where user has permission to archive + Archived state
				ArrayList archiveChannelIds = ChannelUtil.getInstance()
						.getArchiveAllowedChannelIdsForUser(userId);
				// Uses channels where the user may archive rather than channels the user belongs
				// to.
				criteria = new Criteria(Column.getColumn("CHANNEL", "ID"), archiveChannelIds.toArray(),
						8);
				criteria = criteria.and(new Criteria(Column.getColumn("CHANNEL", "STATUS"), archivedStatusId,
						0));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Wrapped unchecked because the overridden signature declares no checked exceptions.
			throw new RuntimeException(e);
		}
		return criteria;
	}

	/**
	 * Returns failures inside the APIResult, not as exceptions, for per-channel problems, so one
	 * bad channel in a bulk request does not stop the others, except as noted for trash.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String convenienceOperationName = apiRequest.convenienceOperationName;
		channelutil = ChannelUtil.getInstance();
		ChatUtil chatUtil = ChatUtil.getInstance();
		Long channelId = null;
		Long userId = apiRequest.userId;
		boolean isBulk = apiRequest.isBulkOperation();
		// For a single-channel request, non-members get a 4002 failure here unless the operation
		// is join or metainfo; bulk requests skip this and rely on per-channel permission checks
		// below.
		if (!isBulk) {
			channelId = apiRequest.entityId;
			if (channelId != null && !convenienceOperationName.equals("join")) {
				if (!(channelutil.isActiveChannelUser(channelId, userId))
						&& !convenienceOperationName.equals("metainfo")) {
					EntityMessages messages = new EntityMessages();
					Exception errorException = new SDPAPIException(4002);
					messages.addFailure(errorException);
					APIResult apiResult = new APIResult(apiRequest.er);
					apiResult.er.addMessages(messages);
					return apiResult;
				}
			}
		}
		/*
		 * This operation will accept bulk and single operation
		 */

		if (convenienceOperationName.equals("archive")) {

			EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("channel_archive", isBulk);
			// A single request is treated as a one-element bulk, so the same loop serves both.
			Long[] channelIds = isBulk ? apiRequest.inputData.getEntityIDs() : new Long[] { apiRequest.entityId };

			int channelslen = channelIds.length;
			for (int i = 0; i < channelslen; i++) {
				EntityMessages em = new EntityMessages();
				channelId = channelIds[i];
				em.setEntityID(channelId);
				try {
					// Check whether user has permission to archive the channel to perform archive
					// action, can archive only active channels, can get the reason for archive
					if (!(channelutil.checkIfUserPermittedForAction(channelId, userId, "archive_channel"))) {
						em.addLocalizedMesasge(MessageType.FAILED, "api.chat.operation.not.allowed");
					} else {
						String currentStatus = channelutil.getChannelStatus(channelId);
						// A channel with no status is archived as well as a Running one.
						if (currentStatus == null || "Running".equals(currentStatus)) {
							JSONObject inputData = apiRequest.inputData.getInputJSON();
							JSONObject statusObj = new JSONObject();
							statusObj.put("id", channelutil.getChannelStatusId("Archived"));
							JSONObject channelJson = new JSONObject();
							channelJson.put("status", statusObj.toString());
							// A missing archive_note makes getString throw; the catch below
							// records it as this channel's failure and the loop goes on.
							String archivenote = inputData.getString("archive_note");
							channelJson.put("archive_note", archivenote);

							// Update channel DB
							channelutil.updateChannelStatus(channelId, "Archived", userId, archivenote);
							Long chatId = channelutil.getChatId(channelId);
							// update Cache
							JSONObject cacheUpdateJson = new JSONObject();
							JSONObject statusObj1 = new JSONObject();
							statusObj1.put("id", channelutil.getChannelStatusId("Archived"));
							cacheUpdateJson.put("change_status", statusObj1);
							channelutil.updateChannelCache(channelId, cacheUpdateJson, "change_status");

							chatUtil.updateChatStatus(chatId, "archived");
							chatUtil.updateChatMap(chatId, null, "Archived", null);
							chatUtil.addChatAction("chat.action.channel.archive", userId, chatId, null, null, null);

							JSONObject msgObj = new JSONObject();
							msgObj.put("archive_note", archivenote);

							// The archive note travels with the notification to the chat.
							chatUtil.intimateChannelStatus("archived", userId, chatId, msgObj);
							em.addLocalizedSuccessMessage("channel.channel.archived");
						} else {
							String message = "";
							// Example: archiving a Trashed channel fails with
							// channel.status.trashed, and any other status except Running fails
							// with channel.channel.archived.
							if (currentStatus.equals("Trashed")) {
								message = "channel.status.trashed";
							} else {
								message = "channel.channel.archived";
							}
							em.addLocalizedMesasge(MessageType.FAILED, message);
						}
					}
				} catch (Exception ex) {
					// Any failure in the archive steps is attached to this channel's messages and
					// logged.
					ex.printStackTrace();
					em.addFailure(ex);
					LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
				}
				// Each channel adds exactly one message set, success or failure.
				response.addMessages(em);
			}

			return new APIResult(response);

		}

		if (convenienceOperationName.equals("trash")) {
			EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("channel_trash", isBulk);
			Long[] channelIds = isBulk ? apiRequest.inputData.getEntityIDs() : new Long[] { apiRequest.entityId };

			// This loop has no per-channel catch, so an exception from any ChannelUtil or ChatUtil
			// call ends the whole request.
			for (int i = 0; i < channelIds.length; i++) {
				channelId = channelIds[i];
				EntityMessages em = new EntityMessages();
				em.setEntityID(channelId);
				// Lacking delete_channel adds a 4002 failure for this channel and moves to the
				// next.
				if (!channelutil.checkIfUserPermittedForAction(channelId, userId, "delete_channel")) {
					em.addFailure(new SDPAPIException(4002));
					response.addMessages(em);
				} else {

					String currentStatus = channelutil.getChannelStatus(channelId);
					// The condition reduces to a status other than Trashed: Running, Archived and
					// null channels are trashed, and an already Trashed one gets a 4016 failure.
					if (!(currentStatus != null && "Trashed".equals(currentStatus) && !("Archived").equals(currentStatus))) {

						JSONObject statusObj = new JSONObject();
						statusObj.put("id", channelutil.getChannelStatusId("Trashed"));
						JSONObject channelJson = new JSONObject();
						channelJson.put("status", statusObj.toString());

						// Update channel DB
						channelutil.updateChannelStatus(channelId, "Trashed", userId, null);
						Long chatId = channelutil.getChatId(channelId);
						// update cache
						JSONObject cacheUpdateJson = new JSONObject();
						// The cache receives the same status object built above for the Trashed
						// id.
						cacheUpdateJson.put("change_status", statusObj);
						channelutil.updateChannelCache(channelId, cacheUpdateJson, "change_status");

						chatUtil.updateChatStatus(chatId, "trashed");
						chatUtil.updateChatMap(chatId, null, "Trashed", null);
						chatUtil.addChatAction("chat.action.channel.trash", userId, chatId, null, null, null);

						JSONObject msgObj = new JSONObject();
						chatUtil.intimateChannelStatus("trashed", userId, chatId, msgObj);
						em.addLocalizedSuccessMessage("channel.status.trashed");
						response.addMessages(em);
					} else {
						em.addFailure(new SDPAPIException(4016));
						response.addMessages(em);
					}
				}
			}
			return new APIResult(response);
		}
		/*
		 * This operation will accept bulk and single operation
		 */
		if (convenienceOperationName.equals("restore")) {
			EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("channel_restore", isBulk);
			Long[] channelIds = isBulk ? apiRequest.inputData.getEntityIDs() : new Long[] { apiRequest.entityId };
			int ids_len = channelIds.length;
			for (int i = 0; i < ids_len; i++) {
				channelId = channelIds[i];
				EntityMessages em = new EntityMessages();
				em.setEntityID(channelId);
				try {
					// restore channels that are in ARCHIVED/TRASHED State
					// channel trash - trash permission holder
					// channel archived - archive permission holder
					if (!(channelutil.checkIfUserPermittedForAction(channelId, userId, "delete_channel"))
							&& !(channelutil.checkIfUserPermittedForAction(channelId, userId, "archive_channel"))) {
						em.addFailure(new SDPAPIException(4002));
						response.addMessages(em);
						continue;
					} else {
						String currentStatus = channelutil.getChannelStatus(channelId);
						// A null status counts as non-Running and goes on to restore without a
						// status-specific permission check.
						if (!(currentStatus != null && "Running".equals(currentStatus))) {
							if ("Trashed".equals(currentStatus)) {
								if (!channelutil.checkIfUserPermittedForAction(channelId, userId, "delete_channel")) {
									em.addFailure(new SDPAPIException("api.chat.operation.not.allowed", 4001));
									response.addMessages(em);
									continue;
								}
							} else if ("Archived".equals(currentStatus)) {
								if (!(channelutil.checkIfUserPermittedForAction(channelId, userId, "archive_channel"))) {
									em.addFailure(new SDPAPIException("api.chat.operation.not.allowed", 4001));
									response.addMessages(em);
									continue;
								}
							}

							JSONObject statusObj = new JSONObject();
							statusObj.put("id", channelutil.getChannelStatusId("Running"));
							JSONObject channelJson = new JSONObject();
							channelJson.put("status", statusObj.toString());

							// Update channel DB
							channelutil.updateChannelStatus(channelId, "Running", userId, null);
							Long chatId = channelutil.getChatId(channelId);

							// update cache
							JSONObject cacheUpdateJson = new JSONObject();
							cacheUpdateJson.put("change_status", statusObj);
							channelutil.updateChannelCache(channelId, cacheUpdateJson, "change_status");

							// The chat returns to ongoing, paired with Running on the channel.
							chatUtil.updateChatStatus(chatId, "ongoing");
							chatUtil.updateChatMap(chatId, null, "Running", null);
							chatUtil.addChatAction("chat.action.channel.restore", userId, chatId, null, null, null);

							JSONObject msgObj = new JSONObject();
                            // The notification carries the channel's name, visibility, type,
                            // optional description and icon.
                            msgObj.put("name",channelutil.getChannelName(channelId));
                            msgObj.put("is_public",channelutil.isChannelPublic(channelId));
                            String desc = channelutil.getChannelDescription(channelId);
                            if(desc != null)
                               msgObj.put("description",desc);
                            msgObj.put("type", channelutil.getChannelType(channelId));
                            
                            Long mediaId = channelutil.getChannelIconMediaId(channelId);
                            if(mediaId != null){
                                JSONObject iconJson = new JSONObject();
                                iconJson.put("id",mediaId);
                                // content-url is built from the channel id and the media id.
                                iconJson.put("content-url","/api/v3/channels/" + channelId + "/images/" + mediaId);
                                msgObj.put("icon",iconJson);
                            }

							chatUtil.intimateChannelStatus("restored", userId, chatId, msgObj);
							// Success falls through to the shared addMessages after the try block;
							// each failure path adds its message and continues, so no channel gets
							// two entries.
							em.addLocalizedSuccessMessage("channel.status.restore");

						} else {
							// Restoring a Running channel fails with channel.status.active.
							em.addFailure(new SDPAPIException("channel.status.active", 4001));
							response.addMessages(em);
							continue;
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					em.addFailure(ex);
					LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
				}
				response.addMessages(em);
			}
			return new APIResult(response);
		}

		// channelId is set only for non-bulk requests, above; join works on that single channel.
		if (convenienceOperationName.equals("join")) {
			EntityMessages messages = new EntityMessages();
			// Checks run in order, and only the first failing one is reported: public, Running,
			// allowed for the user, then not already a member.
			if (!(channelutil.isChannelPublic(channelId))) {
				Exception errorException = new SDPAPIException("api.chat.operation.not.allowed", 4002);
				messages.addFailure(errorException);
			} else if (!"Running".equals(channelutil.getChannelStatus(channelId))) {
				Exception errorException = new SDPAPIException("api.chat.operation.not.allowed", 4002);
				messages.addFailure(errorException);
			} else if (!channelutil.isUserAllowed(channelId, userId)) {
				Exception errorException = new SDPAPIException("api.chat.operation.not.allowed", 4002);
				messages.addFailure(errorException);
			} else if (channelutil.isActiveChannelUser(channelId, userId)) {
				Exception errorException = new SDPAPIException("channel.member.already.error", 4002);
				messages.addFailure(errorException);
			} else {
				// The Member role id is fetched twice: once for the database and once for the
				// cache entry.
				channelutil.addMemberToChannel(channelId, userId, channelutil.getChannelUserRoleId("Member"), false);
				/* Add user to channel Cache */
				JSONObject modificationJson = new JSONObject();
				JSONObject detailsJson = new JSONObject();
				detailsJson.put("userId", userId);
				detailsJson.put("roleId", channelutil.getChannelUserRoleId("Member"));

				modificationJson.put("add_user", detailsJson);
				channelutil.updateChannelCache(channelId, modificationJson, "add_user");
				messages.addLocalizedSuccessMessage("channel.join.success");
			}

			// join and leave reply through the request's own response holder rather than a new
			// EntityOrRelationshipResponse.
			APIResult apiResult = new APIResult(apiRequest.er);
			apiResult.er.addMessages(messages);
			return apiResult;
		}

		if (convenienceOperationName.equals("leave")) {
			EntityMessages messages = new EntityMessages();
			// Membership here is tested against the channel's user list, not isActiveChannelUser.
			if (!channelutil.getChanneluserslist(channelId).contains(userId)) {
				Exception errorException = new SDPAPIException("channel.member.not.contributer", 4002);
				messages.addFailure(errorException);
			} else if (userId.equals(channelutil.getChannelCreatedUser(channelId))) { // created user can't leave channel
				Exception errorException = new SDPAPIException("channel.member.leave.created", 4002);
				messages.addFailure(errorException);
			} else {
				// Remove user from channeluser db
				channelutil.removeMemberFromChannel(channelId, userId);
				// Update channel cache
				JSONObject modificationJson = new JSONObject();
				JSONObject detailsJson = new JSONObject();
				detailsJson.put("userId", userId);
				modificationJson.put("remove_member", detailsJson);
				// The cache change mirrors the database removal so the two agree on membership.
				channelutil.updateChannelCache(channelId, modificationJson, "remove_member");
				messages.addLocalizedSuccessMessage("chat.channel.left.success");

			}
			APIResult apiResult = new APIResult(apiRequest.er);
			apiResult.er.addMessages(messages);
			return apiResult;
		}

		if (convenienceOperationName.equals("default_permissions")) {
			EntityOrRelationshipResponse response = null;
			// Returns the default permission set as a list whose count equals the array length,
			// with an empty ListInfo.
			JSONArray permissions = channelutil.getDefaultChannelPermissions();
			response = new ListResponse("channel_permissions", permissions, new ListInfo(), new EntityMessages(),
					permissions.length(), false);
			return new APIResult(response);
		}

		// Any other operation name goes to the parent handler.
		return super.handleOperation(apiRequest);
	}

	/**
	 * Always allows copying media values, whatever the row, field or entity.
	 */
	protected boolean canCopyMediaTypeValue(Row mediaDetailRow, Field referringField, Long referringEntityId) {

		return true;
	}

	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		try {
			String fieldname = field.getName();
			if (!METAFIELDS.contains(fieldname)) {
				return false;
			}
		} catch (Exception e) {
			// The exception is only printed; the field then goes to the parent check as if it were
			// whitelisted.
			e.printStackTrace();
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		// Under an SCP license the metainfo is returned unchanged.
		if (ServiceDeskUtil.isSCPLicense()) {
		   return metaInfo;
        }
		// Moves site_sys_attribute under the key "department.site". If fields lacks
		// site_sys_attribute, getJSONObject throws and the metainfo request fails.
		JSONObject siteObject = metaInfo.getJSONObject("fields").getJSONObject("site_sys_attribute");
		metaInfo.getJSONObject("fields").remove("site_sys_attribute");
		metaInfo.getJSONObject("fields").put("department.site", siteObject);
		return metaInfo;
	}
}
