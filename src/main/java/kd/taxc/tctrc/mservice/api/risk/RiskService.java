/*
 * Contract for a declaration's risk results and for risk-control checks, one declaration or a
 * list. The tests read a success flag and a data entry from each returned map.
 */
package kd.taxc.tctrc.mservice.api.risk;

import java.util.List;
import java.util.Map;

/**
 * 风险微服务：申报关联的风险指标结果与风险控制校验
 */
public interface RiskService {
    Map<String, Object> getRiskMetricsResult(String templateTypeNumber, String skssqq, String skssqz, Long orgId, String draftPurpose, Long taxTypeId);

    Map<String, Object> getRiskControlResult(String templateTypeNumber, String skssqq, String skssqz, Long orgId, String draftPurpose, Long taxTypeId, String operateType);

    Map<String, Object> getRiskControlResults(List<Map<String, Object>> parameters);
}
