package kd.taxc.bdtaxr.common.util.db;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in for the kd.taxc.bdtaxr app's database utility: runs on the tax app's database.
 */
public class DBUtils {
    private static final DBRoute TAXC = DBRoute.of("taxc");

    public static DataSet queryDataSet(String algoKey, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, TAXC, sql, params);
    }

    public static void executeBatch(String sql, List<Object[]> paramsList) {
        DB.executeBatch(TAXC, sql, paramsList);
    }
}
