package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * MtoNRelationshipHandlerImpl: part of the v3 API entity framework.
 */
public class MtoNRelationshipHandlerImpl extends DefaultEntityHandler
{
}
