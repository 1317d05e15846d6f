/*
 * Approval listener whose database events do nothing here. Its shared instance also turns a list
 * of org roles into the users behind them.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * Base listener of the approval entities; also resolves org roles of approvals to users.
 */
public class ApprovalListener implements EntityListener
{
    public ApprovalListener()
    {
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception
    {
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {
    }
    /**
     * One shared instance, though the public constructor still lets others be made.
     */
    private static final ApprovalListener INSTANCE = new ApprovalListener();

    public static ApprovalListener getInstance()
    {
        return INSTANCE;
    }

    /** The user that each org role resolves to for the requester and group: see ServiceTemplateUtil. */
    public java.util.HashMap getUserIdforOrgRole(java.util.ArrayList orgRoleList, Long userId, Long queueId) throws Exception
    {
        return com.calvodex.servicedesk.utils.ServiceTemplateUtil.getInstance().getUserIdforOrgRole(orgRoleList, userId, queueId);
    }
}
