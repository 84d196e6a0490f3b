/*
 * Translates template type numbers into the ids that risk results and controls store, either one
 * at a time or as a number-to-id map.
 */
package kd.taxc.tctrc.business.templatetype;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TemplateTypeBusiness {
    private static final String TCTRC_TEMPLATETYPE = "tctrc_templatetype";

    /**
     * 根据申报类型编码获取申报类型ID，未知编码返回null
     */
    public static String queryTemplateTypeIdByNumber(String number) {
        DynamicObjectCollection templateTypes = QueryServiceHelper.query(TCTRC_TEMPLATETYPE, "id",
                new QFilter[]{new QFilter("number", "=", number)});
        // If several rows share the number, the first one returned is used.
        return templateTypes.isEmpty() ? null : templateTypes.get(0).getString("id");
    }

    /**
     * 根据申报类型编码获取编码与ID的映射
     */
    public static Map<String, String> queryTemplateTypeNumberIdMapByNumber(List<String> numbers) {
        // Numbers that are not found are absent from the map, and a repeated number keeps its
        // first id through the (a, b) -> a merge.
        return QueryServiceHelper.query(TCTRC_TEMPLATETYPE, "id,number", new QFilter[]{new QFilter("number", "in", numbers)})
                .stream().collect(Collectors.toMap(p -> p.getString("number"), p -> p.getString("id"), (a, b) -> a));
    }
}
