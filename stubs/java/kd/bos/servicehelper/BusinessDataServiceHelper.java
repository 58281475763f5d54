/*
 * Stand-in for the host platform's record service, over the in-memory store of ORM.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = ORM.find(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * selectProperties is ignored, so whole rows come back, unlike the platform's load, which
     * fills only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return ORM.find(entityName, filters).toArray(new DynamicObject[0]);
    }
}
