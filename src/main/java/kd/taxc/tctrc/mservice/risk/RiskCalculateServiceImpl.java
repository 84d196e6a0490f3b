/*
 * Starts a risk calculation without waiting for it: the params map is wrapped in a
 * RiskCalculateTask, handed to ThreadPoolsService's pool, and the method returns.
 */
package kd.taxc.tctrc.mservice.risk;

import java.util.Map;

import kd.taxc.tctrc.common.task.RiskCalculateTask;
import kd.taxc.tctrc.common.threadpools.ThreadPoolsService;
import kd.taxc.tctrc.mservice.api.risk.RiskCalculateService;

public class RiskCalculateServiceImpl implements RiskCalculateService {


    @Override
    public void calculateRiskAsync(Map<String, Object> params) {
        ThreadPoolsService.getInstance().submitAsync(new RiskCalculateTask(params));
    }
}
