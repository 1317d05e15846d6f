/*
 * Declares two create variants, one with no arguments and one taking the service's DataObject. The
 * other life-cycle methods take no arguments and return nothing.
 */
package com.calvodex.servicedesk.service;

import com.adventnet.persistence.DataObject;

/**
 * The life cycle of the persistence-change interceptor service, as the start-up drives it: create,
 * start, stop and destroy.
 */
public interface OperationsHandleInterceptorMBean {

	public void create();

	public void create(DataObject serviceDO);

	public void start();

	public void stop();

	public void destroy();
}
