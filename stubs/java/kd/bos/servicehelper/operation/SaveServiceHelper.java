/*
 * Stand-in for the host platform's save service: writes the given rows to the store of ORM.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            ORM.write(row);
        }
    }

    public static void update(DynamicObject[] rows) {
        save(rows);
    }
}
