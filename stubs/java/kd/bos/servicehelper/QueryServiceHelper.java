/*
 * Stand-in for the host platform's query service: flat rows keyed by the requested field names,
 * one per entry row where a field names an entry; a reference field gives the referenced id.
 */
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split(",");
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : ORM.find(entityName, filters)) {
            List<DynamicObject> entries = Collections.singletonList(null);
            for (String field : fields) {
                Object head = row.get(field.split("\\.")[0]);
                if (head instanceof DynamicObjectCollection) {
                    entries = (DynamicObjectCollection) head;
                }
            }
            for (DynamicObject entry : entries) {
                DynamicObject flat = new DynamicObject(entityName);
                for (String field : fields) {
                    int dot = field.indexOf('.');
                    Object value = dot > 0 && row.get(field.substring(0, dot)) instanceof DynamicObjectCollection
                            ? entry.get(field.substring(dot + 1)) : row.get(field);
                    flat.set(field, value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
                }
                result.add(flat);
            }
        }
        return result;
    }

    /**
     * orderBy is ignored: ids come in the id order of ORM.find, unlike the platform's service,
     * which sorts by it.
     */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int limit) {
        return ORM.find(entityName, filters).stream()
                .map(row -> row.get("id"))
                .limit(limit < 0 ? Long.MAX_VALUE : limit)
                .collect(Collectors.toList());
    }
}
