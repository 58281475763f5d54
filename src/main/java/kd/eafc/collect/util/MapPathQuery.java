package kd.eafc.collect.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads the maps of XmlToMapConverter by "/"-separated paths such as 凭证信息/ID.
 */
public class MapPathQuery {

    /**
     * The text at the path, or null where there is none.
     */
    public static String getValueByPath(Map<String, Object> map, String path) {
        Object value = get(map, path);
        return value instanceof String ? (String) value : null;
    }

    /**
     * The maps at the path: a list as it is, a single map as a list of one, else an empty list.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getListByPath(Map<String, Object> map, String path) {
        Object value = get(map, path);
        if (value instanceof List) {
            return (List<Map<String, Object>>) value;
        }
        return value instanceof Map ? Collections.singletonList((Map<String, Object>) value) : Collections.emptyList();
    }

    private static Object get(Map<String, Object> map, String path) {
        Object value = map;
        for (String key : path.split("/")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }
}
