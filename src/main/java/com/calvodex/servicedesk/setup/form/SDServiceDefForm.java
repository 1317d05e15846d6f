/*
 * A form bean, extending ActionForm, that carries one service category's submitted fields along
 * with bulk ids and the uploaded image. All values start as null, and the setters store them
 * unchecked.
 */
package com.calvodex.servicedesk.setup.form;

import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The service category (service definition) form: its name, deletion flag and image, the ids
 * of a bulk operation, "save and add another", and the uploaded image with the client address it
 * came from.
 */
public class SDServiceDefForm extends ActionForm {

	private String ciName = null;
	private String serviceName = null;
	/**
	 * Kept as the submitted text, not as a boolean, so readers must interpret it themselves.
	 */
	private String isDeleted = null;
	private String serviceImageName = null;
	private String saveAndAddAnother = null;
	/**
	 * The array is stored and returned as given, without copying, so the caller and the form share
	 * it.
	 */
	private String[] bulkIDs = null;
	private String ipAddress = null;
	private UploadedFileItem uploadedFileItem = null;

	public String getCiName() {
		return ciName;
	}

	public void setCiName(String ciName) {
		this.ciName = ciName;
	}

	/**
	 * Falls back to ciName when no service name was set: with ciName "Email" and serviceName
	 * unset, this returns "Email".
	 */
	public String getServiceName() {
		return serviceName != null ? serviceName : ciName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(String isDeleted) {
		this.isDeleted = isDeleted;
	}

	public String getServiceImageName() {
		return serviceImageName;
	}

	public void setServiceImageName(String serviceImageName) {
		this.serviceImageName = serviceImageName;
	}

	public String getSaveAndAddAnother() {
		return saveAndAddAnother;
	}

	public void setSaveAndAddAnother(String saveAndAddAnother) {
		this.saveAndAddAnother = saveAndAddAnother;
	}

	public String[] getBulkIDs() {
		return bulkIDs;
	}

	public void setBulkIDs(String[] bulkIDs) {
		this.bulkIDs = bulkIDs;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public UploadedFileItem getUploadedFileItem() {
		return uploadedFileItem;
	}

	public void setUploadedFileItem(UploadedFileItem uploadedFileItem) {
		this.uploadedFileItem = uploadedFileItem;
	}

	@Override
	public String toString() {
		// Prints only ciName, so logging the form leaves out the upload, the address and the other
		// fields.
		return "SDServiceDefForm[" + ciName + "]";
	}
}
