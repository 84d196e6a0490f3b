/*
 * Finds the risk controls that apply to declarations. Controls store draft purposes and operation
 * types as comma-wrapped lists such as ",1,2,", so a single value is matched with like "%,v,%" and
 * "1" never matches "11". The single-declaration lookup prefers controls bound to the org and
 * falls back to all-org controls. The list lookup narrows only by template type and operation
 * type.
 */
package kd.taxc.tctrc.business.riskcontrol;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RiskControlBusiness {
    private static final String TCTRC_RISK_CONTROL = "tctrc_risk_control";

    /**
     * 获取申报匹配的风险控制：先匹配指定组织的规则，再匹配全部组织的规则
     */
    public static DynamicObject getDeclareReportMatchRiskControl(String templateTypeId, Long orgId, String draftPurpose,
                                                                 Long taxTypeId, String operateType, String selectFields) {
        // With operateType "submit" the pattern is "%,submit,%". It matches ",submit,audit," but
        // not ",resubmit,".
        QFilter filter = new QFilter("sbbtype.fbasedataid.id", "=", templateTypeId)
                .and("operatetype", "like", "%," + operateType + ",%");
        // An empty draft purpose adds no condition, so controls of every purpose qualify.
        if (StringUtils.isNotEmpty(draftPurpose)) {
            filter.and("draftpurpose", "like", "%," + draftPurpose + ",%");
        }
        // A null or zero tax type likewise drops the tax-type condition.
        if (taxTypeId != null && taxTypeId != 0L) {
            filter.and("taxtype.fbasedataid.id", "=", taxTypeId);
        }
        DynamicObjectCollection riskControls = QueryServiceHelper.query(TCTRC_RISK_CONTROL, selectFields,
                new QFilter[]{filter, new QFilter("entryentity.org.id", "=", orgId)});
        // All-org controls are queried only when no control bound to the org matches. A matching
        // org control therefore wins even if an all-org one would match too.
        if (riskControls.isEmpty()) {
            riskControls = QueryServiceHelper.query(TCTRC_RISK_CONTROL, selectFields,
                    new QFilter[]{filter, new QFilter("isallorg", "=", Boolean.TRUE)});
        }
        // When several controls match, the first row returned is taken; the query sets no order.
        return riskControls.isEmpty() ? null : riskControls.get(0);
    }

    /**
     * 获取申报类型范围内、操作类型为参数之一的风险控制
     */
    public static DynamicObjectCollection getDeclareReportMatchRiskControl(Map<String, String> sbbNumberIdMap,
                                                                           List<Map<String, Object>> parameters, String selectFields) {
        // The conditions of all parameters are OR-ed, so a control matches if it covers any
        // requested operation type.
        QFilter operateTypeFilter = null;
        for (Map<String, Object> parameter : parameters) {
            QFilter filter = new QFilter("operatetype", "like", "%," + parameter.get("operateType") + ",%");
            operateTypeFilter = operateTypeFilter == null ? filter : operateTypeFilter.or(filter);
        }
        return QueryServiceHelper.query(TCTRC_RISK_CONTROL, selectFields,
                new QFilter[]{new QFilter("sbbtype.fbasedataid.id", "in", sbbNumberIdMap.values()), operateTypeFilter});
    }
}
