package kd.bos.algo;

import java.util.Date;
import java.util.Map;

/**
 * Stand-in for the host platform's data set row: the column values of one row read from the database.
 */
public class Row {
    final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String field) {
        Object value = values.get(field);
        return value == null ? null : value.toString();
    }

    public Long getLong(String field) {
        Object value = values.get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public Integer getInteger(String field) {
        Object value = values.get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }

    public Date getDate(String field) {
        return (Date) values.get(field);
    }
}
