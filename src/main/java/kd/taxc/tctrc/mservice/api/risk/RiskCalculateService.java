/*
 * Contract for starting a declaration's risk calculation without waiting for it to finish.
 */
package kd.taxc.tctrc.mservice.api.risk;

import java.util.Map;

/**
 * 风险计算微服务
 */
public interface RiskCalculateService {
    void calculateRiskAsync(Map<String, Object> params);
}
