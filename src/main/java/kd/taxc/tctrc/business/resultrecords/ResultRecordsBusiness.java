/*
 * Looks up the tctrc_result_records rows whose resultid is in the given set. It returns resultid
 * and json_tag, the element list that RiskCalculateTask stores for each data-compare result.
 */
package kd.taxc.tctrc.business.resultrecords;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ResultRecordsBusiness {
    /**
     * 根据风险结果ID获取数据比对记录
     */
    public static DynamicObjectCollection getResultRecordsJsonTagByResultId(Set<Long> resultIds) {
        return QueryServiceHelper.query("tctrc_result_records", "resultid,json_tag",
                new QFilter[]{new QFilter("resultid", "in", resultIds)});
    }
}
