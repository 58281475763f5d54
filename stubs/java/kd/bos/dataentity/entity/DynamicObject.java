/*
 * Stand-in for the host platform's record: one row of an entity, its values by field name. A
 * reference field holds another DynamicObject, an entry field a DynamicObjectCollection; a name
 * such as "fpy_businesstype.eafc_billid" reads through a reference.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DynamicObject {

    private final String entityName;

    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0 || values.containsKey(name)) {
            return values.get(name);
        }
        Object reference = values.get(name.substring(0, dot));
        return reference instanceof DynamicObject ? ((DynamicObject) reference).get(name.substring(dot + 1)) : null;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /**
     * A copy that shares no record or entry with this one, as the store hands out and keeps.
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityName);
        values.forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
                value = rows;
            }
            copy.set(name, value instanceof DynamicObject ? ((DynamicObject) value).copy() : value);
        });
        return copy;
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
