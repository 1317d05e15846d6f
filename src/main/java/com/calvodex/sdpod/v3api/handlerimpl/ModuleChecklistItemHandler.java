/*
 * Sets a checklist item's completion flag on every edit from the value submitted for the item's
 * field type. After the base edit has run, the FIELD_TYPE of the first row decides which input key
 * sets ISCOMPLETED: text_value for "Single Line" and "Radio", long_value for "Numeric", and
 * bool_value for any other type.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class ModuleChecklistItemHandler extends DefaultEntityHandler{
    public ModuleChecklistItemHandler(Entity entity) {
        super(entity);
    }
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        super.updateDOForEdit(apiRequest, dobj);
        String tablename=apiRequest.entity.getIdentifierField().getTableName();
        EntityBeanObject inputJSON=apiRequest.inputData.getCurrentBeanObject();
       Row row=dobj.getFirstRow(tablename);
        // FIELD_TYPE must be set on the row, because toString is called on it directly.
        String fieldval=row.get("FIELD_TYPE").toString();
        if(fieldval.equals("Single Line")||fieldval.equals("Radio")){
            // A missing value and an empty string both mark the item as not completed.
            String value=inputJSON.optString("text_value");
            if(value!=null&&!value.isEmpty())
                row.set("ISCOMPLETED",true);
            else
                row.set("ISCOMPLETED",false);
            dobj.updateRow(row);
        }
       else if(fieldval.equals("Numeric")){
            String value=inputJSON.optString("long_value");
            if(value!=null&&!value.isEmpty())
                row.set("ISCOMPLETED",true);
            else
                row.set("ISCOMPLETED",false);

            dobj.updateRow(row);
        }
        else {
            boolean value=inputJSON.optBoolean("bool_value");

                row.set("ISCOMPLETED",value);
            dobj.updateRow(row);
        }
    }
}
