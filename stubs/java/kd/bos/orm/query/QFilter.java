/*
 * Stand-in for the host platform's query filter: "=", ">", "like" (with %) and "in" (a
 * collection); the property may pass through a reference field with a dot.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public boolean test(DynamicObject row) {
        Object actual = row.get(property);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).get("id");
        }
        if (actual == null) {
            return false;
        }
        switch (cp) {
            case "=":
                return String.valueOf(value).equals(actual.toString());
            case ">":
                return new BigDecimal(actual.toString()).compareTo(new BigDecimal(value.toString())) > 0;
            case "like":
                return actual.toString().matches(Arrays.stream(value.toString().split("%", -1))
                        .map(Pattern::quote).collect(Collectors.joining(".*")));
            case "in":
                return ((Collection<?>) value).contains(actual);
            default:
                // Any other operator, such as "<" or "!=", throws here, though the platform's
                // QFilter accepts them.
                throw new UnsupportedOperationException(cp);
        }
    }
}
