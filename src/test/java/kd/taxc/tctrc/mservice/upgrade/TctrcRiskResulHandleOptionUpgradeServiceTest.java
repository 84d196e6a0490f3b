/*
 * Seeds handle entities and their suggestion rows, runs the upgrade, and checks which handle
 * options are filled from suggestions and which are kept.
 */
package kd.taxc.tctrc.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.taxc.bdtaxr.common.util.db.DBUtils;

class TctrcRiskResulHandleOptionUpgradeServiceTest {
    @Test
    void fillsBlankOptionsFromSuggestions() {
        // 801 has a blank option and result "1"; 802 has a null option and result "3"; 803 is
        // blank with no suggestions; 804 already has text.
        DBUtils.executeBatch("insert into t_tctrc_handle_entity (fid,fresult,fhandleoption) values (?,?,?)", Arrays.asList(
                new Object[]{801L, "1", " "}, new Object[]{802L, "3", null}, new Object[]{803L, "2", " "}, new Object[]{804L, "2", "done"}));
        DBUtils.executeBatch("insert into t_tctrc_handle_suggestion (fid,fsuggestion) values (?,?)", Arrays.asList(
                new Object[]{801L, "A"}, new Object[]{801L, "B"}, new Object[]{802L, "A"}, new Object[]{802L, "B"}, new Object[]{804L, "C"}));

        assertTrue(new TctrcRiskResulHandleOptionUpgradeService().beforeExecuteSqlWithResult("1", "1", "taxc", "x.sql").isSuccess());

        // Both suggestions are joined with CRLF, numbered "1." and "2." for 801 and unnumbered for
        // 802; 803 keeps its blank because it has nothing to fill from, and 804 keeps its own
        // text.
        assertEquals("1.A\r\n2.B", option(801L));
        assertEquals("A\r\nB", option(802L));
        assertEquals(" ", option(803L));
        assertEquals("done", option(804L));
    }

    private static String option(Long id) {
        return DBUtils.queryDataSet("test", "select fhandleoption from t_tctrc_handle_entity where fid = ?", new Object[]{id})
                .next().getString("fhandleoption");
    }
}
