package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Stand-in for the host platform's database access: JDBC on H2. The URL comes from the system property
 * taxc.db.url; by default it is an in-memory database in PostgreSQL mode that runs schema.sql when it opens.
 */
public class DB {
    private static final String DEFAULT_URL =
            "jdbc:h2:mem:taxc;MODE=PostgreSQL;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
    private static final AtomicLong LAST_ID = new AtomicLong(System.currentTimeMillis());

    public static boolean exitsTable(DBRoute route, String table) {
        return !queryDataSet("exitsTable", route, "select table_name from information_schema.tables where lower(table_name) = ?",
                new Object[]{table.toLowerCase()}).isEmpty();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = LAST_ID.incrementAndGet();
        }
        return ids;
    }

    public static String[] genStringIds(String table, int count) {
        String[] ids = new String[count];
        long[] longIds = genLongIds(table, count);
        for (int i = 0; i < count; i++) {
            ids[i] = Long.toString(longIds[i]);
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            setParameters(statement, params);
            List<Row> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> values = new HashMap<>();
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        values.put(metaData.getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
                    }
                    rows.add(new Row(values));
                }
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(algoKey + ": " + e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                setParameters(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static Connection getConnection() throws SQLException {
        // The route passed to each method is ignored, and every call opens its own connection to
        // the one URL; the platform instead picks the database by route.
        return DriverManager.getConnection(System.getProperty("taxc.db.url", DEFAULT_URL));
    }

    private static void setParameters(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }
}
