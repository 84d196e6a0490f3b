package kd.bos.algo;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Stand-in for the host platform's data set: the rows a query read, consumed by iteration or next().
 * copy() reads them again from the start and leaves this one as it is.
 */
public class DataSet implements Iterable<Row>, Iterator<Row> {
    private final List<Row> rows;
    private int position;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public DataSet copy() {
        return new DataSet(rows);
    }

    /**
     * Keeps only the comma-separated fields, such as "fid,fjson".
     */
    public DataSet select(String fields) {
        List<String> names = Arrays.stream(fields.split(",")).map(String::trim).collect(Collectors.toList());
        return new DataSet(remaining().stream().map(row -> {
            Map<String, Object> values = new LinkedHashMap<>();
            names.forEach(name -> values.put(name, row.values.get(name)));
            return new Row(values);
        }).collect(Collectors.toList()));
    }

    /**
     * Keeps the rows that meet an equality written as "field = value", such as "fid = 123".
     */
    public DataSet filter(String expression) {
        String[] parts = expression.split("=", 2);
        String field = parts[0].trim();
        String value = parts[1].trim();
        return new DataSet(remaining().stream().filter(row -> value.equals(row.getString(field))).collect(Collectors.toList()));
    }

    public int count(String field, boolean distinct) {
        List<Object> values = remaining().stream().map(row -> row.values.get(field)).filter(Objects::nonNull).collect(Collectors.toList());
        return distinct ? (int) values.stream().distinct().count() : values.size();
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(position++);
    }

    /**
     * The rows are already read into memory, so there is nothing to release.
     */
    public void close() {
    }

    private List<Row> remaining() {
        return rows.subList(position, rows.size());
    }
}
