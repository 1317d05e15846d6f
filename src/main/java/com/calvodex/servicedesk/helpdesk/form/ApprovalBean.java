/*
 * Holds the fields of an approval action form and, where some are left unset, derives them from
 * the approval's stored record. The setters take Object and cast, so a value of the wrong type
 * fails with ClassCastException when it is set. getApprovalDob loads the record by approvalId and
 * caches it, and getEntityId and getApproverId build on that record and cache their own results.
 * Either approvalId or setApprovalDob must therefore be supplied before those derived getters are
 * called.
 */
package com.calvodex.servicedesk.helpdesk.form;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.HashMap;

public final class ApprovalBean extends ActionForm
{
	private String approvalAction = null;
	private String aprovalKey = null;
	private String approvalId = null;
	private String entityId = null;
	private String approvedBy = null;
	private String comment = null;
	/**
	 * Defaults to "Request" until setModule replaces it.
	 */
	private String module = "Request";
	/**
	 * Has no setter; callers fill it by changing the map that getAttributeMap returns.
	 */
	private HashMap attributeMap = new HashMap();
	private Long approverId = null;
	private DataObject approvalDob = null;
	private boolean isFromMail = false;
	private boolean isFromZia = false;
	private boolean isRqstrAppr = false;
	private boolean isApprovalAutomated = false;
	private boolean isBackupApprResolved = false;
	private Long approvalLevelId = null;
   
    

    /**
     * @return the approvalAction
     */
    public String getApprovalAction() {
        return approvalAction;
    }

    /**
     * @param approvalAction the approvalAction to set
     */
    public void setApprovalAction(Object approvalAction) {
        this.approvalAction = (String)approvalAction;
    }
  /**
     * Getter for property comment
     * @return comment
     */
    public String getComment() {
        return comment;
    }

    /**
     * Setter for property comment
     * @param comment
     */
    public void setComment(Object comment) {
        this.comment = (String)comment;
    }
	 public void setApprovalKey(Object key) {
        aprovalKey = (String)key;
    }

    
    public String getApprovalKey() {
        return aprovalKey;
    } 
  
	public String getApprovalId() {
		return approvalId;
	}

	public void setApprovalId(Object approvalId) {
		this.approvalId = (String)approvalId;
	}

	public String getEntityId() {
		// Computed only while unset; a failed lookup leaves it null, so the next call tries again.
		if(entityId == null){
			try {
				// Goes through getApprovalDob, so this call may trigger the record load as well.
				entityId = String.valueOf(ApprovalUtil.getInstance().getEntityId(getApprovalDob()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return entityId;
	}

	public void setEntityId(Object entityId) {
		this.entityId = (String)entityId;
	}

	public String getApprovedBy() {
		return approvedBy;
	}

	public void setApprovedBy(Object approvedBy) {
		this.approvedBy = (String)approvedBy;
	}

	public String getModule() {
		return module;
	}

	public void setModule(Object module) {
		this.module = (String)module;
	}

	public HashMap getAttributeMap() {
		return attributeMap;
	}

	public void setApproverId(Object approverId) {
		this.approverId = (Long)approverId;
	}	
	
	public Long getApproverId() {
		// Derived only while unset; like entityId, it stays null after a failure and is retried on
		// the next call.
		if(approverId == null){
			DataObject approvalDo = getApprovalDob();
			try {
				// Yields null when there is no record or the record has no ApprovalDetails table.
				if(approvalDo != null && approvalDo.containsTable("ApprovalDetails")){
					approverId = (Long)approvalDo.getRow("ApprovalDetails").get("APPROVERID");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return approverId;
	}

	public DataObject getApprovalDob() {
		if(approvalDob == null){
			// The parse runs outside the try, so a null or non-numeric approvalId throws
			// NumberFormatException to the caller instead of being logged.
			Long approvalID = Long.valueOf(getApprovalId());
			try {
				// On failure the field stays null, so this call returns null and the next call
				// retries the load.
				approvalDob = ApprovalUtil.getInstance().getApprovalDetails(approvalID);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return approvalDob;
	}

	/**
	 * Supplying the record here lets getApprovalDob skip its lookup, and with it the need for an
	 * approvalId.
	 */
	public void setApprovalDob(DataObject approvalDob) {
		this.approvalDob = approvalDob;
	}

	public boolean isFromMail() {
		return isFromMail;
	}

	public void setIsFromMail(boolean isFromMail) {
		this.isFromMail = isFromMail;
	}

	/**
	 * @return the isFromZia
	 */
	public boolean isFromZia() {
		return isFromZia;
	}

	/**
	 * @param isFromZia the isFromZia to set
	 */
	public void setIsFromZia(boolean isFromZia) {
		this.isFromZia = isFromZia;
	}

	/**
	 * @return the isApprovalAutomated
	 */
	public boolean isApprovalAutomated() {
		return isApprovalAutomated;
	}

	/**
	 * @param isApprovalAutomated the isApprovalAutomated to set
	 */
	public void setIsApprovalAutomated(boolean isApprovalAutomated) {
		this.isApprovalAutomated = isApprovalAutomated;
	}
   /**
	* @return the isRqstrAppr
	*/
	public boolean isRqstrAppr() {
		return isRqstrAppr;
	}
	
	/**
	* @param isRqstrAppr the isRqstrAppr to set
	*/
	public void setIsRqstrAppr(boolean isRqstrAppr) {
		this.isRqstrAppr = isRqstrAppr;
	}
    
    /**
	 * @return the isBackupApprResolved
	 */
	public boolean isBackupApprResolved() {
		return isBackupApprResolved;
	}

	/**
	 * @param isBackupApprResolved the isBackupApprResolved to set
	 */
	public void setIsBackupApprResolved(boolean isBackupApprResolved) {
		this.isBackupApprResolved = isBackupApprResolved;
	}
	
	public Long getApprovalLevelId() {
		return approvalLevelId;
	}

	public void setApprovalLevelId(Long approvalLevelId) {
		this.approvalLevelId = approvalLevelId;;
	}
	

}
