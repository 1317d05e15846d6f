/*
 * Serves the timesheet configuration API entity. performOperation first requires an MSP or SCP
 * setup with timesheets enabled. It then wraps the first entity input as a request and either
 * updates the configuration, for admins only, or fetches it, for technicians only. Results and
 * status messages go onto the shared apiForm, and every path returns null. The remaining methods
 * describe the input contract: field types, the nine fields required on update, and the permitted
 * values for the AllowedValues types.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.timesheet;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.utils.TimesheetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimesheetConfigExecutor extends SDPAPIV2ModuleExecutor {

    private static final Logger LOGGER = Logger.getLogger(TimesheetConfigExecutor.class.getName());
    private static MessageUtil messageUtil = MessageUtil.getInstance();



    public TimesheetConfigExecutor(SDPAPIForm apiForm) {
        super(apiForm);

    }

    public Object performOperation() throws SDPAPIException, Exception {

        // If either condition is false, only an authorization error status is added and nothing
        // else runs.
        if (!(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED)) {
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
            return null;
        }

        // Entity input at index 0 is wrapped as a request before either branch runs; the call's
        // return value is discarded.
        SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);

        // The single parameter is the entity name, resolved through a resource bundle built for
        // the requesting technician ID, and it fills the success messages.
        List paramsList = new LinkedList();
        SDResourceBundle bnd= new SDResourceBundle(apiForm.getTechnicianID());
        paramsList.add(bnd.getString("sdp.msp.timesheet.configurations"));
        JSONObject configurationsJson = new JSONObject();

        // Operation names are compared exactly; a name other than "update" or "GET_ALL" adds no
        // output or status and falls through to return null.
        if ("update".equals(apiForm.getOperationName())) {

            if (HdServiceDeskUtil.getInstance().isSDAdmin()) {
                JSONArray inputData = apiForm.getEntityInputArray();
                // The whole entity input array is handed over, and whatever JSON the update
                // returns is echoed back as the entity output.
                configurationsJson = TimesheetUtil.getInstance().updateTimesheetConfigs(inputData);
                apiForm.addOutput(apiForm.getEntity(), configurationsJson);
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.updated.success",paramsList));
            } else {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
            }
        } else if ("GET_ALL".equals(apiForm.getOperationName())) {

            if (HdServiceDeskUtil.getInstance().isTechnician()) {
                // List info is switched off for this fetch, whose output is a single configuration
                // object.
                apiForm.setListInfoRequired(false);
                configurationsJson = TimesheetUtil.getInstance().getTimesheetConfiguration();
                apiForm.addOutput(apiForm.getEntity(), configurationsJson);
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.fetched.success",paramsList));
            } else {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
            }

         }
        return null;
    }


    @Override
    public Map getFieldTypeMap() throws Exception {

        // Keys are API field names and values are type names. A type "AllowedValues_X" pairs with
        // getAllowedValues("X"); for example, "period" maps to AllowedValues_Period, which matches
        // the "Period" branch.
        Map attributeToType = new HashMap();
        attributeToType.put("is_enabled", "AllowedValues_IsEnabled");
        attributeToType.put("add_worklog_after_timesheet_approval", "AllowedValues_Add_Worklog_After_Timesheet_Approval");
        attributeToType.put("total_hours_per_period", "String");
        attributeToType.put("period", "AllowedValues_Period");
        attributeToType.put("total_hours_per_day", "String");
        attributeToType.put("exclude_technicians", "String_Array");
        attributeToType.put("multiday_worklog_addition", "AllowedValues_Multiday_Worklog_Addition");
        attributeToType.put("start_of_period", "AllowedValues_Start_Of_Period");
        attributeToType.put("timezone", "Timezone_IsEnabled");

        return attributeToType;
    }

    /**
     * Fields are required only for update; any other operation gets an empty list, so nothing is
     * mandatory for a fetch.
     */
    public List getMandatoryInputFields() throws Exception {
        List mandatoryFields = new ArrayList();
        if ("update".equals(apiForm.getOperationName())) {
            mandatoryFields.add("is_enabled");
            mandatoryFields.add("add_worklog_after_timesheet_approval");
            mandatoryFields.add("total_hours_per_period");
            mandatoryFields.add("period");
            mandatoryFields.add("total_hours_per_day");
            mandatoryFields.add("exclude_technicians");
            mandatoryFields.add("multiday_worklog_addition");
            mandatoryFields.add("start_of_period");
            mandatoryFields.add("timezone");
        }

        return mandatoryFields;
    }

    /**
     * An empty array means this entity declares no default fields.
     */
    public String[] getDefaultFields() throws Exception {
        String[] gtDefaultFields = new String[0];
        return gtDefaultFields;
    }

    /**
     * Matching is exact and case-sensitive; an unmatched attribute gets an empty array, and a null
     * attribute throws NullPointerException from equals.
     */
    public JSONArray getAllowedValues(String attribute) throws Exception {

        JSONArray allowedValues = new JSONArray();
        // These four attributes accept only the strings "true" and "false", not JSON booleans.
        if (attribute.equals("Multiday_Worklog_Addition") || attribute.equals("Add_Worklog_After_Timesheet_Approval") || attribute.equals("IsEnabled")||attribute.equals("timezone")) {
            allowedValues.put("true");
            allowedValues.put("false");

        }else if(attribute.equals("Period")){
            // The values include the space, so "2 Weeks" must be sent verbatim.
            allowedValues.put("Daily");
            allowedValues.put("Week");
            allowedValues.put("2 Weeks");

        }else if(attribute.equals("Start_Of_Period")){
            // The seven day names are listed from Sunday through Saturday.
            allowedValues.put("Sunday");
            allowedValues.put("Monday");
            allowedValues.put("Tuesday");
            allowedValues.put("Wednesday");
            allowedValues.put("Thursday");
            allowedValues.put("Friday");
            allowedValues.put("Saturday");

        }


        return allowedValues;
    }
}
