package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's query filter, evaluated on the in-memory entity store.
 * Conditions "=", "in" (a collection or an array) and "like" ('%' wildcards); and/or apply left to right.
 */
public class QFilter {
    private Predicate<DynamicObject> predicate;

    /**
     * Only "=", "in" and "like" are evaluated here, and any other condition throws
     * IllegalArgumentException; the platform's filter also accepts others, such as comparisons.
     */
    public QFilter(String property, String cp, Object value) {
        predicate = object -> matches(object.get(property), cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        predicate = predicate.and(filter::test);
        return this;
    }

    public QFilter or(QFilter filter) {
        predicate = predicate.or(filter::test);
        return this;
    }

    public boolean test(DynamicObject object) {
        return predicate.test(object);
    }

    private static boolean matches(Object actual, String cp, Object value) {
        switch (cp) {
            case "=":
                return equal(actual, value);
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return values.stream().anyMatch(item -> equal(actual, item));
            case "like":
                String regex = Arrays.stream(value.toString().split("%", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
                return actual != null && Pattern.compile(regex, Pattern.DOTALL).matcher(actual.toString()).matches();
            default:
                throw new IllegalArgumentException("Unsupported condition: " + cp);
        }
    }

    /**
     * Numbers compare by value and dates by time; other values by their text.
     */
    private static boolean equal(Object actual, Object value) {
        if (actual == null || value == null) {
            return actual == value;
        }
        if (actual instanceof Number && value instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(value.toString())) == 0;
        }
        if (actual instanceof Date && value instanceof Date) {
            return ((Date) actual).getTime() == ((Date) value).getTime();
        }
        return actual.toString().equals(value.toString());
    }
}
