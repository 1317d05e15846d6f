package com.calvodex.sdpod.v3api.utils;

/**
 * RoleAssociationUtil: part of the v3 API entity framework.
 */
public class RoleAssociationUtil
{
}
