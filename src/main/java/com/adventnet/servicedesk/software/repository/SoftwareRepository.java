package com.adventnet.servicedesk.software.repository;



public class SoftwareRepository {
public Long getSoftwareTypeId(String p0) { return null; }
}
