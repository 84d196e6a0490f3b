/*
 * Runs one declaration's risk calculation. It loads the org's element results for the exact period
 * into an element-id-to-value map, then walks the risks of the declaration's tax type. A number
 * risk is abnormal when its element value is above its target. A data-compare risk is abnormal
 * when its elements' values are not all numerically equal. Each abnormal risk is saved as a
 * tctrc_risk_result stamped with the declaration's org, period, template type, purpose and tax
 * type. A data-compare result also gets a tctrc_result_records row holding the compared elements.
 * The code only adds rows, so a second run adds another set.
 */
package kd.taxc.tctrc.common.task;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctrc.business.element.ElementResultBusiness;
import kd.taxc.tctrc.business.templatetype.TemplateTypeBusiness;
import kd.taxc.tctrc.common.entity.FilterElement;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.util.DateUtils;

/**
 * 风险计算任务：按申报参数计算税种下的风险，保存异常风险的风险结果
 */
public class RiskCalculateTask implements Runnable {
    /**
     * Keys read in run: orgId and taxTypeId as Long, skssqq and skssqz as yyyy-MM-dd strings,
     * templateTypeNumber, and draftPurpose.
     */
    private final Map<String, Object> params;

    public RiskCalculateTask(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public void run() {
        Long orgId = (Long) params.get("orgId");
        Long taxTypeId = (Long) params.get("taxTypeId");
        Date startDate = DateUtils.stringToDate(params.get("skssqq").toString());
        Date endDate = DateUtils.stringToDate(params.get("skssqz").toString());
        String templateTypeId = TemplateTypeBusiness.queryTemplateTypeIdByNumber(params.get("templateTypeNumber").toString());
        // 要素结果：要素ID => 值
        Map<String, String> elementValueMap = ElementResultBusiness.queryDataCompareRiskElementResult(new QFilter[]{
                new QFilter("usetype", "=", "0").and("org", "=", orgId).and("startdata", "=", startDate).and("enddata", "=", endDate)},
                "elementdef,value").stream().collect(Collectors.toMap(p -> p.getString("elementdef"), p -> p.getString("value"), (a, b) -> b));
        // A null or zero tax type evaluates every risk; otherwise only risks of that tax type are
        // evaluated. If two element results share an elementdef, the map above keeps the one read
        // later.
        QFilter[] riskFilters = taxTypeId == null || taxTypeId == 0L ? new QFilter[0] : new QFilter[]{new QFilter("taxtype", "=", taxTypeId)};
        for (DynamicObject risk : QueryServiceHelper.query("tctrc_risk", "id,number,name,risktype,describe,element,targetvalue,json_tag", riskFilters)) {
            DynamicObject riskResult = BusinessDataServiceHelper.newDynamicObject("tctrc_risk_result");
            // Example: a value of 0.08 against a target of 0.05 compares as 1, so a result holding
            // 0.08 and the target 0.05 is saved. A value equal to the target, or no value for the
            // element, is skipped.
            if (RiskTypeEnum.NUMBER.getKey().equals(risk.getString("risktype"))) {
                String value = elementValueMap.get(risk.getString("element"));
                if (value == null || new BigDecimal(value).compareTo(risk.getBigDecimal("targetvalue")) <= 0) {
                    continue;
                }
                riskResult.set("result", value);
                riskResult.set("targetvalue", risk.getBigDecimal("targetvalue"));
            } else {
                // Each json_tag entry names an element id. Ids with no element result are dropped,
                // so the list holds only existing values, in json_tag order.
                List<String> values = SerializationUtils.fromJsonStringToList(risk.getString("json_tag"), FilterElement.class).stream()
                        .map(p -> elementValueMap.get(p.getElement().getId())).filter(p -> p != null).collect(Collectors.toList());
                // Values are compared as numbers with trailing zeros stripped, so "150" and
                // "150.00" count as one. Zero or one distinct number means no result. Example: 150
                // and 120 are two distinct numbers, so the original strings are saved as
                // "150,120".
                if (values.stream().map(p -> new BigDecimal(p).stripTrailingZeros()).distinct().count() <= 1) {
                    continue;
                }
                riskResult.set("result", String.join(",", values));
            }
            riskResult.set("risk", risk);
            riskResult.set("riskdesc", risk.getString("describe"));
            riskResult.set("runorg", orgId);
            riskResult.set("startdate", startDate);
            riskResult.set("enddate", endDate);
            riskResult.set("templatetype", templateTypeId);
            riskResult.set("draftpurpose", params.get("draftPurpose"));
            riskResult.set("taxtype", taxTypeId);
            if (RiskTypeEnum.VERIFY.getKey().equals(risk.getString("risktype"))) {
                // The record is saved first, so that a reader never sees a data-compare result without it.
                riskResult.set("id", DB.genLongIds("tctrc_risk_result", 1)[0]);
                DynamicObject resultRecord = BusinessDataServiceHelper.newDynamicObject("tctrc_result_records");
                resultRecord.set("resultid", riskResult.getLong("id"));
                resultRecord.set("json_tag", risk.getString("json_tag"));
                SaveServiceHelper.save(new DynamicObject[]{resultRecord});
            }
            // Each result is saved on its own, so results from earlier iterations stay stored even
            // if a later risk throws.
            SaveServiceHelper.save(new DynamicObject[]{riskResult});
        }
    }
}
