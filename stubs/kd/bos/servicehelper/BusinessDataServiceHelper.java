package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's business data service: a new, unsaved object of an entity.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }
}
