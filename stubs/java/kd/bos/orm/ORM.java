/*
 * Stand-in for the host platform's data store: one in-memory store per JVM, safe for the analysis
 * pools' threads, holding per entity name its rows by id. A row without an id gets a new long id
 * when it is written. Rows go in and come out as copies, so only a write changes the store.
 */
package kd.bos.orm;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class ORM {

    private static final Map<String, Map<Long, DynamicObject>> STORE = new ConcurrentHashMap<>();

    private static final AtomicLong IDS = new AtomicLong();

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return find(entityName, filters).size();
    }

    /**
     * Copies of the rows that match every filter, in id order.
     */
    public static List<DynamicObject> find(String entityName, QFilter[] filters) {
        return STORE.getOrDefault(entityName, Collections.emptyMap()).values().stream()
                .filter(row -> Arrays.stream(filters).allMatch(filter -> filter.test(row)))
                .map(DynamicObject::copy)
                .collect(Collectors.toList());
    }

    public static void write(DynamicObject row) {
        if (row.get("id") == null) {
            row.set("id", IDS.incrementAndGet());
        }
        STORE.computeIfAbsent(row.getEntityName(), name -> new ConcurrentSkipListMap<>())
                .put(((Number) row.get("id")).longValue(), row.copy());
    }
}
