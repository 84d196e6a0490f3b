/*
 * Queries tctrc_element_result with the caller's fields and filters; RiskCalculateTask uses it to
 * build its element-id-to-value map.
 */
package kd.taxc.tctrc.business.element;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ElementResultBusiness {
    /**
     * 查询数据比对风险的要素结果
     */
    public static DynamicObjectCollection queryDataCompareRiskElementResult(QFilter[] filters, String selectFields) {
        return QueryServiceHelper.query("tctrc_element_result", selectFields, filters);
    }
}
