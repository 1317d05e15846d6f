/*
 * Both fields are filled once, when the class is initialised, from PersistenceImpl.getInstance.
 * They hold whatever that call returns at that time.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;

/**
 * The persistence beans that work across all portals: one for reads only, one whose writes
 * raise no notification. There is one helpdesk, so both are the persistence service itself.
 */
public class SDPersistenceBeanUtil
{
	public static final Persistence ALL_PORTAL_READONLY_PERSISTENCE = PersistenceImpl.getInstance();
	public static final Persistence ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION = PersistenceImpl.getInstance();
}
