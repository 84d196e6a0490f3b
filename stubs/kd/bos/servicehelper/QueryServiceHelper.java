package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the host platform's query service, on the in-memory entity store.
 * Each row is keyed by the select fields exactly as written, so "risk.name" stays the key "risk.name".
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject object : SaveServiceHelper.getSaved(entityName)) {
            if (Arrays.stream(filters).allMatch(filter -> filter.test(object))) {
                DynamicObject row = new DynamicObject(entityName);
                Arrays.stream(selectFields.split(",")).map(String::trim).forEach(field -> row.set(field, object.get(field)));
                rows.add(row);
            }
        }
        return rows;
    }
}
