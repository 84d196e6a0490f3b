/*
 * Seeds a template type, five risks and four element results, then runs the asynchronous
 * calculation for org 931 in February 2024 with tax type 61. It polls the metrics service until
 * the V1 result appears. It then expects exactly the abnormal risks N1 and V1, in that order, with
 * their index values, target and involved element code.
 */
package kd.taxc.tctrc.mservice.risk;

import static kd.taxc.tctrc.mservice.example.RiskServiceExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.taxc.tctrc.common.util.DateUtils;

class RiskCalculateServiceImplTest {
    @Test
    void savesAbnormalRisksOfDeclaration() throws InterruptedException {
        save("tctrc_templatetype", "id", 9003L, "number", "SB03");
        // Saved in this order, so the last abnormal risk's result is saved after any wrong one.
        save("tctrc_risk", "name", "N2", "risktype", "1", "taxtype", 61L, "element", 9302L, "targetvalue", new BigDecimal("500"));
        // V2 is normal: 9301 holds 150 and 9304 holds 150.00, which are equal once trailing zeros
        // are stripped.
        save("tctrc_risk", "name", "V2", "risktype", "2", "taxtype", 61L, "json_tag", "[{\"element\":{\"id\":\"9301\"}},{\"element\":{\"id\":\"9304\"}}]");
        // N1 is abnormal, because 150 is above 100.
        save("tctrc_risk", "name", "N1", "risktype", "1", "taxtype", 61L, "element", 9301L, "targetvalue", new BigDecimal("100"));
        // V1 is abnormal: 150 and 120 differ, which gives the index value "150,120".
        save("tctrc_risk", "name", "V1", "risktype", "2", "taxtype", 61L, "json_tag", "[{\"element\":{\"id\":\"9301\"}},{\"element\":{\"id\":\"9303\"}}]");
        // X has tax type 62, so the tax-type filter excludes it even though 150 exceeds 0.
        save("tctrc_risk", "name", "X", "risktype", "1", "taxtype", 62L, "element", 9301L, "targetvalue", BigDecimal.ZERO);
        String[] values = {"150", "150", "120", "150.00"};
        for (int i = 0; i < values.length; i++) {
            // Iteration i saves elementdef 9301 + i with code E930(i+1), pairing elements 9301 to
            // 9304 with the values 150, 150, 120 and 150.00.
            save("tctrc_element_result", "usetype", "0", "element", "E930" + (i + 1), "elementdef", 9301L + i, "name", "e", "value", values[i],
                    "org", 931L, "startdata", DateUtils.stringToDate("2024-02-01"), "enddata", DateUtils.stringToDate("2024-02-29"));
        }
        Map<String, Object> params = new HashMap<>();
        params.put("templateTypeNumber", "SB03");
        params.put("skssqq", "2024-02-01");
        params.put("skssqz", "2024-02-29");
        params.put("orgId", 931L);
        params.put("draftPurpose", "1");
        params.put("taxTypeId", 61L);

        new RiskCalculateServiceImpl().calculateRiskAsync(params);

        List<Map<String, String>> data = null;
        // Polls until a title "V1异常" appears, at most 100 times at 50 ms each.
        for (int i = 0; i < 100 && (data == null || data.stream().noneMatch(p -> "V1异常".equals(p.get("title")))); i++) {
            Thread.sleep(50);
            data = RiskServiceImplTest.data(new RiskServiceImpl().getRiskMetricsResult("SB03", "2024-02-01", "2024-02-29", 931L, "1", 61L));
        }
        // Each title is the risk name followed by 异常.
        assertEquals(Arrays.asList("N1异常", "V1异常"), data.stream().map(p -> p.get("title")).collect(Collectors.toList()));
        assertEquals("150", data.get(0).get("indexValue"));
        assertEquals("100", data.get(0).get("targetValue"));
        assertEquals("150,120", data.get(1).get("indexValue"));
        // involvingData lists the compared elements by code, so V1's entry must mention E9303.
        assertTrue(data.get(1).get("involvingData").contains("E9303"));
    }
}
