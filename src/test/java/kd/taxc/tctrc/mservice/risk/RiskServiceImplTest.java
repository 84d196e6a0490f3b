/*
 * Seeds template type SB01, a number risk and a data-compare risk, and their January 2024 results
 * for org 901 with records of the compared elements. It also seeds a March result without records,
 * element results and four risk controls, then checks RiskServiceImpl's metrics and control
 * answers. Each org control differs from an audit declaration in one condition, which exercises
 * RiskControlBusiness's org-first, all-org-fallback choice. data unwraps each answer after
 * asserting success.
 */
package kd.taxc.tctrc.mservice.risk;

import static kd.taxc.tctrc.mservice.example.RiskServiceExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.tctrc.common.util.DateUtils;

class RiskServiceImplTest {
    private static final RiskServiceImpl SERVICE = new RiskServiceImpl();

    @BeforeAll
    static void saveDeclaration() {
        // Id 9001 is what results and controls reference for the number SB01.
        save("tctrc_templatetype", "id", 9001L, "number", "SB01");
        // The risks' tax type 99 differs from the results' 51. getDeclareFilter filters on the
        // result's own taxtype, so only 51 matters here.
        DynamicObject numberRisk = save("tctrc_risk", "number", "R9101", "name", "税负率", "risktype", "1", "taxtype", 99L);
        DynamicObject verifyRisk = save("tctrc_risk", "number", "R9102", "name", "收入比对", "risktype", "2", "taxtype", 99L);
        for (DynamicObject risk : new DynamicObject[]{numberRisk, verifyRisk}) {
            // Both January results hold 0.5 against target 0.3. Each gets a record listing
            // elements 9201 and 9202.
            DynamicObject result = save("tctrc_risk_result", "risk", risk, "riskdesc", "tip", "result", "0.5", "targetvalue", new BigDecimal("0.3"),
                    "runorg", 901L, "startdate", DateUtils.stringToDate("2024-01-01"), "enddate", DateUtils.stringToDate("2024-01-31"),
                    "templatetype", 9001L, "draftpurpose", "1", "taxtype", 51L);
            save("tctrc_result_records", "resultid", result.getLong("id"), "json_tag", "[{\"element\":{\"id\":\"9201\"}},{\"element\":{\"id\":\"9202\"}}]");
        }
        // A VERIFY result of another period without result records.
        save("tctrc_risk_result", "risk", verifyRisk, "riskdesc", "tip", "result", "1,2", "runorg", 901L, "startdate", DateUtils.stringToDate("2024-03-01"),
                "enddate", DateUtils.stringToDate("2024-03-31"), "templatetype", 9001L, "draftpurpose", "1", "taxtype", 51L);
        // Element results 9201 to 9203 carry codes E9201 to E9203; the records above refer only to
        // 9201 and 9202.
        for (long elementId = 9201L; elementId <= 9203L; elementId++) {
            save("tctrc_element_result", "usetype", "0", "element", "E" + elementId, "elementdef", elementId, "name", "收入", "value", "100",
                    "isemptyfield", "0", "isdenominatorzero", "0", "org", 901L,
                    "startdata", DateUtils.stringToDate("2024-01-01"), "enddata", DateUtils.stringToDate("2024-01-31"));
        }
        // Org control for submit: purposes 1 and 2, tax type 51, and a list filter on R9101, so
        // only the number risk's result blocks a submit.
        saveControl(901L, false, ",1,2,", 51L, ",submit,", "{\"risk.number\":[\"R9101\"]}");
        // This control differs from an audit declaration of purpose 1 only in its purpose.
        saveControl(901L, false, ",2,", 51L, ",audit,", "{\"risk.number\":\"R9101\"}");
        // This control differs only in its tax type, 52.
        saveControl(901L, false, ",1,", 52L, ",audit,", "{\"risk.number\":\"R9101\"}");
        // All-org control for submit and audit with an empty filter, so every result of a
        // declaration blocks. It is used only when no org control matches.
        saveControl(0L, true, ",1,", 51L, ",submit,audit,", "{}");
    }

    private static void saveControl(Long orgId, boolean allOrg, String draftPurpose, Long taxTypeId, String operateType, String filterJson) {
        save("tctrc_risk_control", "sbbtype.fbasedataid.id", 9001L, "entryentity.org.id", orgId, "isallorg", allOrg,
                "draftpurpose", draftPurpose, "taxtype.fbasedataid.id", taxTypeId, "operatetype", operateType, "filterjson_tag", filterJson);
    }

    @Test
    void listsNumberAndVerifyResultsOfDeclaration() {
        // The number result is expected first and the data-compare result second.
        List<Map<String, String>> data = data(SERVICE.getRiskMetricsResult("SB01", "2024-01-01", "2024-01-31", 901L, "1", 51L));
        assertEquals(2, data.size());
        Map<String, String> numberResult = data.get(0);
        assertEquals("税负率异常", numberResult.get("title"));
        assertEquals("0.5", numberResult.get("indexValue"));
        assertEquals("0.3", numberResult.get("targetValue"));
        Map<String, String> verifyResult = data.get(1);
        assertEquals("2", verifyResult.get("metricsType"));
        // A data-compare answer has no targetValue, even though its saved result holds 0.3.
        assertFalse(verifyResult.containsKey("targetValue"));
        List<Object> elementCodes = SerializationUtils.fromJsonStringToList(verifyResult.get("involvingData"), Map.class).stream()
                .map(p -> p.get("elementCode")).collect(Collectors.toList());
        assertEquals(Arrays.asList("E9201", "E9202"), elementCodes);

        // No results exist for February, so the list is empty.
        List<Map<String, String>> unknown = data(SERVICE.getRiskMetricsResult("SB01", "2024-02-01", "2024-02-29", 901L, "1", 51L));
        assertTrue(unknown.isEmpty());
        // The March result has no records, so involvingData is an empty JSON array rather than
        // absent.
        List<Map<String, String>> withoutRecords = data(SERVICE.getRiskMetricsResult("SB01", "2024-03-01", "2024-03-31", 901L, "1", 51L));
        assertEquals("[]", withoutRecords.get(0).get("involvingData"));
    }

    @Test
    void controlBlocksWhenResultsFallUnderItsFilter() {
        // Submit matches the first org control, whose filter keeps R9101's result. So verifyResult
        // is 0 and the message names 税负率 with the submit wording.
        Map<String, String> submit = data(SERVICE.getRiskControlResult("SB01", "2024-01-01", "2024-01-31", 901L, "1", 51L, "submit"));
        assertEquals("0", submit.get("verifyResult"));
        assertEquals("风险指标“税负率”异常，提交失败，请前往风险结果处理。", submit.get("tipMsg"));

        // The unknown template type XX finds no control, and the check passes with verifyResult 1.
        Map<String, String> noControl = data(SERVICE.getRiskControlResult("XX", "2024-01-01", "2024-01-31", 901L, "1", 51L, "submit"));
        assertEquals("1", noControl.get("verifyResult"));
        // Org 902 falls back to the all-org control but has no results, so the check passes.
        Map<String, String> noResult = data(SERVICE.getRiskControlResult("SB01", "2024-01-01", "2024-01-31", 902L, "1", 51L, "submit"));
        assertEquals("1", noResult.get("verifyResult"));
    }

    @Test
    void controlOfOrgMustMatchPurposeTaxTypeAndOperateTypeBeforeAllOrgOne() {
        // Each org control differs from the declaration in one of them, so the all-org control with its empty filter is taken.
        Map<String, String> audit = data(SERVICE.getRiskControlResult("SB01", "2024-01-01", "2024-01-31", 901L, "1", 51L, "audit"));
        // The all-org control's empty filter keeps both results, so both names appear, joined by
        // 、, with the audit wording.
        assertEquals("风险指标“税负率、收入比对”异常，审核失败，请前往风险结果处理。", audit.get("tipMsg"));
    }

    @Test
    void checksEachDeclarationOfList() {
        // Three declarations: an unknown template type, SB01 for org 901, and SB01 for org 902.
        List<Map<String, Object>> parameters = Arrays.asList(parameter("1", "XX", 901L), parameter("2", "SB01", 901L), parameter("3", "SB01", 902L));
        List<Map<String, String>> data = data(SERVICE.getRiskControlResults(parameters));
        // toMap throws on a repeated id, so each declaration must be answered once; the size check
        // confirms all three are answered.
        Map<String, Map<String, String>> byId = data.stream().collect(Collectors.toMap(p -> p.get("id"), p -> p));
        assertEquals(3, byId.size());
        assertEquals("1", byId.get("1").get("verifyResult"));
        assertEquals("0", byId.get("2").get("verifyResult"));
        // The list answer prefixes the message with the declaration's number, here N2.
        assertEquals("N2：风险指标“税负率”异常，提交失败，请前往风险结果处理。", byId.get("2").get("tipMsg"));
        assertEquals("1", byId.get("3").get("verifyResult"));
        // A passing declaration carries no tipMsg.
        assertFalse(byId.get("3").containsKey("tipMsg"));
    }

    /**
     * Every entry submits for January 2024 with purpose 1 and tax type 51, and its number is N
     * followed by the id.
     */
    private static Map<String, Object> parameter(String id, String templateTypeNumber, Long orgId) {
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("id", id);
        parameter.put("number", "N" + id);
        parameter.put("templateTypeNumber", templateTypeNumber);
        parameter.put("skssqq", "2024-01-01");
        parameter.put("skssqz", "2024-01-31");
        parameter.put("orgId", orgId);
        parameter.put("draftPurpose", "1");
        parameter.put("taxTypeId", 51L);
        parameter.put("operateType", "submit");
        return parameter;
    }

    @SuppressWarnings("unchecked")
    static <T> T data(Map<String, Object> envelope) {
        assertEquals(Boolean.TRUE, envelope.get("success"));
        return (T) envelope.get("data");
    }
}
