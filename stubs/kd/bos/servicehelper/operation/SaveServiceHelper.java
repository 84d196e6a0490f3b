package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

/**
 * Stand-in for the host platform's save service, with the entity store in memory: saved objects by entity, in save order.
 */
public class SaveServiceHelper {
    private static final Map<String, List<DynamicObject>> STORE = new HashMap<>();

    /**
     * Gives a new object an id and keeps it; an object saved before stays where it is.
     */
    public static synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            List<DynamicObject> saved = STORE.computeIfAbsent(object.getEntityName(), name -> new ArrayList<>());
            if (object.getLong("id") == 0L) {
                object.set("id", DB.genLongIds(object.getEntityName(), 1)[0]);
            }
            if (!saved.contains(object)) {
                saved.add(object);
            }
        }
        return objects;
    }

    public static synchronized List<DynamicObject> getSaved(String entityName) {
        return new ArrayList<>(STORE.getOrDefault(entityName, new ArrayList<>()));
    }
}
