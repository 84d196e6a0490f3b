/*
 * Tests the upgrade service that turns risk definitions into element rows. It seeds element, risk
 * definition, localized name and tax type tables in the stub H2 database, then runs the service.
 * It checks the element made for risk 7001, the cycle chosen for risk 7003, and that risk 7002 of
 * type "2" gets no element. A second run must add no element rows. The second test points the
 * database at an empty in-memory database, where the risk table is absent, and expects success
 * with a "Not exist table" log.
 */
package kd.taxc.tctrc.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

class TctrcRiskConvertToElementUpgradeServiceTest {
    /**
     * Refers to elements by code inside brackets; E701 and E702 are both seeded, so risk 7001 uses
     * two known elements.
     */
    private static final String FORMULA = "[收入|E701]/[成本|E702]";

    @Test
    void convertsNumericRisksToElementsOnce() {
        // Time deviation types "3" and "1" differ, so the element for R701, which uses both, must
        // take the smaller one, "1"; R703 uses only E701 among known codes, so it gets "3".
        DBUtils.executeBatch("insert into t_tdm_element_info (fid,fnumber,ftimedeviationtype) values (?,?,?)",
                Arrays.asList(new Object[]{701L, "E701", "3"}, new Object[]{702L, "E702", "1"}));
        // Risk 7002 has the same formula as 7001 but risk type "2", and it is expected to stay
        // unconverted; 7003 also cites E799, which has no element row.
        DBUtils.executeBatch("insert into t_tctrc_risk_definition (fid,fnumber,frisktype,fresultshow,fjson) values (?,?,?,?,?)",
                Arrays.asList(new Object[]{7001L, "R701", "1", "2", FORMULA}, new Object[]{7002L, "R702", "2", "2", FORMULA},
                        new Object[]{7003L, "R703", "1", "2", "[收入|E701]+[未知|E799]"}));
        DBUtils.executeBatch("insert into t_tctrc_risk_definition_l (fid,flocaleid,fname) values (?,?,?)",
                Arrays.asList(new Object[]{7001L, "zh_CN", "毛利率"}, new Object[]{7001L, "en_US", "Margin"}, new Object[]{7003L, "zh_CN", "收入"}));
        // Only 7001 has a tax type link; its base data id 88 must reach the element's ftaxtype.
        DBUtils.executeBatch("insert into t_tctrc_taxtypemul (fid,fbasedataid) values (?,?)",
                Collections.singletonList(new Object[]{7001L, 88L}));

        assertTrue(new TctrcRiskConvertToElementUpgradeService().beforeExecuteSqlWithResult("1", "1", "taxc", "x.sql").isSuccess());

        // The element made for a risk is found through the risk's felement column.
        Row element = query("select e.* from t_tdm_element_info e join t_tctrc_risk_definition r on r.felement = e.fid where r.fid = 7001").next();
        // The number is the risk number plus three digits, so cutting the four characters of
        // "R701" leaves the serial, for example "R701005" gives "005".
        String serial = element.getString("fnumber").substring(4);
        assertTrue(element.getString("fnumber").matches("R701\\d{3}"));
        assertEquals("1", element.getString("ftimedeviationtype"));
        assertEquals(1, element.getInteger("ftypevalue"));
        assertEquals(88L, element.getLong("ftaxtype"));
        assertEquals(FORMULA, element.getString("fformula"));
        // fjson_tag wraps the formula as the one field "formula" of a JSON object.
        assertEquals("{\"formula\":\"" + FORMULA + "\"}", element.getString("fjson_tag"));
        assertEquals(element.getLong("fid"), element.getLong("fmasterid"));
        // Under this order the Latin name comes before the Chinese one, which fixes the order of
        // the two checks below.
        DataSet names = query("select fname from t_tdm_element_info_l where fid = " + element.getLong("fid") + " order by fname");
        // Each locale's name gets the same serial appended.
        assertEquals("Margin" + serial, names.next().getString("fname"));
        assertEquals("毛利率" + serial, names.next().getString("fname"));
        // An element code with no element row is passed over when the smallest cycle is taken.
        assertEquals("3", query("select e.ftimedeviationtype from t_tdm_element_info e join t_tctrc_risk_definition r on r.felement = e.fid where r.fid = 7003")
                .next().getString("ftimedeviationtype"));
        // The column is null, so the stub's getLong gives null rather than 0.
        assertNull(query("select felement from t_tctrc_risk_definition where fid = 7002").next().getLong("felement"));

        // The count covers every element row, the two seeded ones included.
        int elements = query("select fid from t_tdm_element_info").count("fid", false);
        // A rerun must find the converted risks already linked and create nothing, so the count
        // stays the same.
        new TctrcRiskConvertToElementUpgradeService().beforeExecuteSqlWithResult("1", "1", "taxc", "x.sql");
        assertEquals(elements, query("select fid from t_tdm_element_info").count("fid", false));
    }

    @Test
    void missingTableRunsNothing() {
        // This URL has no schema script, so the risk table is missing and the service should stop
        // before doing any work.
        System.setProperty("taxc.db.url", "jdbc:h2:mem:empty");
        try {
            UpgradeResult result = new TctrcRiskConvertToElementUpgradeService().beforeExecuteSqlWithResult("1", "1", "taxc", "x.sql");
            assertTrue(result.isSuccess());
            assertTrue(result.getLog().startsWith("Not exist table"));
        } finally {
            // Without clearing the property, later tests in the same JVM would reach the empty
            // database instead of the seeded default one.
            System.clearProperty("taxc.db.url");
        }
    }

    /**
     * In the stub, the key "test" appears only in error messages.
     */
    private static DataSet query(String sql) {
        return DBUtils.queryDataSet("test", sql, new Object[0]);
    }
}
