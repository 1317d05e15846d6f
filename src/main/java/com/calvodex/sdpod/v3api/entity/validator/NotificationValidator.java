package com.calvodex.sdpod.v3api.entity.validator;

import java.util.ArrayList;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Base validator of notification entities (mails sent from a module's record).
 */
public class NotificationValidator extends DefaultEntityValidator
{
    public NotificationValidator(Entity entity)
    {
        super(entity);
    }

    /**
     * The parent chains of the module records a notification belongs to: the record it is sent
     * from and, when it was copied from another module's record, that one.
     */
    protected ArrayList<NavigationInfo> getModuleNavInfo(Long entityId, Long copiedFromModuleID, String copiedFromModule) throws Exception
    {
        ArrayList<NavigationInfo> list = new ArrayList<>();
        if (copiedFromModule != null && copiedFromModuleID != null) {
            Entity module = Entity.getByName(copiedFromModule);
            if (module != null) {
                Field field = EntityFields.getCollectionFieldFromParentEntity(entity, module);
                list.add(new NavigationInfo(module, copiedFromModuleID, field, null));
            }
        }
        return list;
    }
}
