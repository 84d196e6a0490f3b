/*
 * Reads saved risk results of one declaration, keyed by template type, org, period, draft purpose
 * and, when given, tax type. getDeclareFilter builds that key. The risk-control variant adds the
 * control's own JSON filter on top of it. The period strings are parsed as yyyy-MM-dd and compared
 * for equality with the stored dates, so a result belongs only to the exact period it was
 * calculated for.
 */
package kd.taxc.tctrc.business.riskresult;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.business.templatetype.TemplateTypeBusiness;
import kd.taxc.tctrc.common.util.DateUtils;

public class RiskResultBusiness {
    private static final String TCTRC_RISK_RESULT = "tctrc_risk_result";

    /**
     * 获取申报草稿或申报报告关联的风险结果
     */
    public static DynamicObject[] getDeclareDraftOrReportRelationRiskResult(String templateTypeNumber, String skssqq, String skssqz,
                                                                            Long orgId, String draftPurpose, Long taxTypeId) {
        // Results store the template type id, so the number is translated first.
        String templateTypeId = TemplateTypeBusiness.queryTemplateTypeIdByNumber(templateTypeNumber);
        return QueryServiceHelper.query(TCTRC_RISK_RESULT,
                "id,risk.name,risk.risktype,riskdesc,result,targetvalue,runorg.id,startdate,enddate",
                new QFilter[]{getDeclareFilter(templateTypeId, skssqq, skssqz, orgId, draftPurpose, taxTypeId)})
                .toArray(new DynamicObject[0]);
    }

    public static BigDecimal getRiskResultTargetValue(DynamicObject riskResult) {
        return riskResult.getBigDecimal("targetvalue");
    }

    /**
     * 获取申报关联且满足风险控制过滤条件的风险结果；filterJson 为风险结果属性到值或值列表的映射
     */
    public static DynamicObjectCollection getDeclareReportRiskResultWithRiskControl(String filterJson, String templateTypeId, String skssqq,
                                                                                    String skssqz, Long orgId, String draftPurpose,
                                                                                    Long taxTypeId, String selectFields) {
        QFilter filter = getDeclareFilter(templateTypeId, skssqq, skssqz, orgId, draftPurpose, taxTypeId);
        // {"risk.number":["R001"]} yields risk.number in [R001], and {"risk.number":"R001"} yields
        // risk.number = R001. An empty object adds nothing, so every result of the declaration
        // matches.
        Map<?, ?> filterMap = SerializationUtils.fromJsonString(filterJson, Map.class);
        for (Map.Entry<?, ?> entry : filterMap.entrySet()) {
            filter.and(entry.getKey().toString(), entry.getValue() instanceof Collection ? "in" : "=", entry.getValue());
        }
        return QueryServiceHelper.query(TCTRC_RISK_RESULT, selectFields, new QFilter[]{filter});
    }

    private static QFilter getDeclareFilter(String templateTypeId, String skssqq, String skssqz, Long orgId, String draftPurpose, Long taxTypeId) {
        // Every condition is an equality, so a result saved under another org, purpose or period
        // is not found.
        QFilter filter = new QFilter("templatetype", "=", templateTypeId)
                .and("runorg", "=", orgId)
                .and("startdate", "=", DateUtils.stringToDate(skssqq))
                .and("enddate", "=", DateUtils.stringToDate(skssqz))
                .and("draftpurpose", "=", draftPurpose);
        // A null or zero tax type matches results of every tax type.
        if (taxTypeId != null && taxTypeId != 0L) {
            filter.and("taxtype", "=", taxTypeId);
        }
        return filter;
    }
}
