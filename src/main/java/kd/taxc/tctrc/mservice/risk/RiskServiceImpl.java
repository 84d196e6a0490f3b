/*
 * Answers risk queries for declaration drafts and reports, and wraps every answer in
 * CommonService's success map. getRiskMetricsResult turns stored risk results into display maps.
 * For verify-type results it also parses each result's records into filter elements, then joins
 * them to element results fetched with one OR-combined query, to list the data involved.
 * getRiskControlResult and getRiskControlResults find the risk control that matches a declaration,
 * then look up risk results under that control's filter. verifyResult "1" means there is no
 * control or no result; "0" means failing results exist and comes with a submit or audit tip
 * naming them.
 */
package kd.taxc.tctrc.mservice.risk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.tctrc.business.element.ElementResultBusiness;
import kd.taxc.tctrc.business.resultrecords.ResultRecordsBusiness;
import kd.taxc.tctrc.business.riskcontrol.RiskControlBusiness;
import kd.taxc.tctrc.business.riskresult.RiskResultBusiness;
import kd.taxc.tctrc.business.templatetype.TemplateTypeBusiness;
import kd.taxc.tctrc.common.entity.FilterElement;
import kd.taxc.tctrc.common.enums.RiskTypeEnum;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.mservice.api.risk.RiskService;
import kd.taxc.tctrc.mservice.common.CommonService;

import org.apache.commons.collections4.MapUtils;

public class RiskServiceImpl implements RiskService {
    /**
     * 根据参数获取申报草稿或申报报告关联的风险指标结果
     *
     * @param templateTypeNumber 申报类型
     * @param skssqq 税款所属期起
     * @param skssqz 税款所属期止
     * @param orgId 组织ID
     * @param draftPurpose 申报目的
     * @param taxTypeId 税种
     * @return 风险指标结果
     */
    @Override
    public Map<String, Object> getRiskMetricsResult(String templateTypeNumber, String skssqq, String skssqz, Long orgId, String draftPurpose, Long taxTypeId) {
        DynamicObject[] riskResults = RiskResultBusiness.getDeclareDraftOrReportRelationRiskResult(templateTypeNumber, skssqq, skssqz, orgId, draftPurpose, taxTypeId);

        List <Map <String, String>> maps = new ArrayList <>(riskResults.length);
        // With no risk results, the empty list is returned at once as the data payload and nothing
        // else is queried.
        if (riskResults.length == 0) {
            return CommonService.createReturnResultObject(maps);
        }

        // Only verify-type results are kept, keyed by id; Collectors.toMap throws
        // IllegalStateException if two results share an id.
        Map <Long, DynamicObject> verifyRiskMap = Arrays.stream(riskResults)
                .filter(p -> RiskTypeEnum.VERIFY.getKey().equals(p.getString("risk.risktype")))
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // 用于记录查找数据比对风险
        DynamicObjectCollection resultRecords = ResultRecordsBusiness.getResultRecordsJsonTagByResultId(verifyRiskMap.keySet());
        // Groups result records by result id, so each verify result gets all of its records; a
        // result with no record has no key here.
        Map <Long, List <DynamicObject>> resultIdRecordsMap = resultRecords.stream().collect(Collectors.groupingBy(k -> k.getLong("resultid")));
        // Each record's json_tag is parsed as a JSON list of FilterElement, and the lists of one
        // result are joined; for example, records holding 2 and 3 elements give that result 5
        // elements.
        Map <Long, List <FilterElement>> resultIdElementMap = resultIdRecordsMap.entrySet().stream().collect(Collectors.toMap(
                k -> k.getKey(),
                v -> v.getValue().stream()
                        .flatMap(p -> SerializationUtils.fromJsonStringToList(p.getString("json_tag"), FilterElement.class).stream())
                        .collect(Collectors.toList())
        ));
        // Stays empty when there are no verify results, so the element query is skipped.
        DynamicObjectCollection elementResults = new DynamicObjectCollection();
        // The guard also keeps the OR filter non-null, because that filter is built only from
        // verify entries.
        if (MapUtils.isNotEmpty(verifyRiskMap)) {
            QFilter queryVerifyRiskResultElementResultFilter = getQueryVerifyRiskResultElementResultFilter(verifyRiskMap, resultIdElementMap);
            // Element rows are limited to usetype 0 and to the org, period and element ids of some
            // verify result; the fields listed are the ones the matching and output code reads.
            elementResults = ElementResultBusiness.queryDataCompareRiskElementResult(new QFilter[]{new QFilter("usetype", "=", "0"), queryVerifyRiskResultElementResultFilter}, "id,element,elementdef,name,value,isemptyfield,isdenominatorzero,startdata,enddata,org");
        }

        for (DynamicObject riskResult : riskResults) {
            // Each risk result becomes one map; the title puts the risk name into a localized
            // anomaly pattern.
            Map <String, String> mapResult = new HashMap <>(10);
            mapResult.put("id", riskResult.getString("id"));
            mapResult.put("title", String.format(ResManager.loadKDString("%s异常", "RiskServiceImpl_0", "taxc-tctrc-mservice"), riskResult.getString("risk.name")));
            mapResult.put("tip", riskResult.getString("riskdesc"));
            mapResult.put("metricsType", riskResult.getString("risk.risktype"));
            mapResult.put("indexValue", riskResult.getString("result"));
            // Only number-type risks carry a targetValue, which RiskResultBusiness computes from
            // the result.
            if (riskResult.getString("risk.risktype").equals(RiskTypeEnum.NUMBER.getKey())) {
                mapResult.put("targetValue", RiskResultBusiness.getRiskResultTargetValue(riskResult).toString());
            }

            // Non-verify results are added as they are; verify results first get involvingData, a
            // JSON string of the element rows matched to that result.
            if (!RiskTypeEnum.VERIFY.getKey().equals(riskResult.getString("risk.risktype"))) {
               maps.add(mapResult);
            } else {
                // This is null when the result had no records; the helper then returns an empty
                // list, so involvingData holds an empty list.
                List<FilterElement> filterElements = resultIdElementMap.get(riskResult.getLong("id"));
                List <Map <String, String>> verifyRiskInvolvingData = getVerifyRiskInvolvingData(riskResult, filterElements, elementResults);
                mapResult.put("involvingData", SerializationUtils.toJsonString(verifyRiskInvolvingData));
                maps.add(mapResult);
            }
        }

        return CommonService.createReturnResultObject(maps);
    }

    /**
     * 获取申报草稿或申报报告的风险控制结果
     *
     * @param templateTypeNumber 申报类型
     * @param skssqq 申报开始日期
     * @param skssqz 申报结束日期
     * @param orgId  组织ID
     * @param draftPurpose 申报目的
     * @param taxTypeId 税种ID
     * @param operateType   当前点击的按钮
     * @return 风险控制结果
     */
    @Override
    public Map<String, Object> getRiskControlResult(String templateTypeNumber, String skssqq, String skssqz, Long orgId, String draftPurpose, Long taxTypeId, String operateType) {
        // The template type number is turned into an id because both the control lookup and the
        // result lookup take the id.
        String templateTypeId = TemplateTypeBusiness.queryTemplateTypeIdByNumber(templateTypeNumber);
        // 获取匹配风险控制
        DynamicObject riskControl = RiskControlBusiness.getDeclareReportMatchRiskControl(templateTypeId, orgId, draftPurpose, taxTypeId, operateType, "filterjson_tag");
        Map <String, String> data = new HashMap <>(2);
        // When no control matches, nothing blocks the operation, so verifyResult is "1" and no
        // tipMsg is set.
        if (riskControl == null) {
            data.put("verifyResult", "1");
            return CommonService.createReturnResultObject(data);
        }
        // The control's filterjson_tag narrows which risk results count; only risk.name is
        // fetched, since only the names go into the message.
        DynamicObjectCollection riskResults = RiskResultBusiness.getDeclareReportRiskResultWithRiskControl(riskControl.getString("filterjson_tag"), templateTypeId, skssqq, skssqz, orgId, draftPurpose, taxTypeId, "risk.name");
        if (CollectionUtils.isEmpty(riskResults)) {
            data.put("verifyResult", "1");
            return CommonService.createReturnResultObject(data);
        } else {
            // verifyResult "0" marks the operation as blocked; tipMsg joins every failing risk
            // name with the Chinese enumeration comma, so risks A and B give A、B.
            data.put("verifyResult", "0");
            List <String> riskNames = riskResults.stream().map(p -> p.getString("risk.name")).collect(Collectors.toList());
            // Only the exact value "submit" picks the submit wording; any other operateType, null
            // included, gets the audit wording.
            if ("submit".equals(operateType)) {
                data.put("tipMsg", String.format(ResManager.loadKDString("风险指标“%1$s”异常，提交失败，请前往风险结果处理。", "RiskServiceImpl_1", "taxc-tctrc-mservice"), String.join("、", riskNames)));
            } else {
                data.put("tipMsg", String.format(ResManager.loadKDString("风险指标“%1$s”异常，审核失败，请前往风险结果处理。", "RiskServiceImpl_2", "taxc-tctrc-mservice"), String.join("、", riskNames)));
            }


            return CommonService.createReturnResultObject(data);
        }
    }

    /**
     * 根据申报参数获取风险控制结果
     *
     * @param parameters 申报参数
     * @return 风险控制结果
     */
    @Override
    public Map<String, Object> getRiskControlResults(List<Map<String, Object>> parameters) {
        // templateTypeNumber, id, number and draftPurpose are read with toString, so each
        // parameter must hold them non-null; matched parameters also need skssqq, skssqz and
        // operateType.
        List <String> templateTypeNumbers = parameters.stream().map(p -> p.get("templateTypeNumber").toString()).collect(Collectors.toList());
        // One query maps all template numbers to ids, and one query loads every candidate control
        // with the fields that the in-memory matcher reads.
        Map <String, String> sbbNumberIdMap = TemplateTypeBusiness.queryTemplateTypeNumberIdMapByNumber(templateTypeNumbers);
        // 获取匹配风险控制
        DynamicObjectCollection riskControls = RiskControlBusiness.getDeclareReportMatchRiskControl(sbbNumberIdMap, parameters,
                "sbbtype.fbasedataid.id,draftpurpose,taxtype.fbasedataid.id,entryentity.org.id,isallorg,filterjson_tag");

        List <Map <String, String>> data = new ArrayList <>(parameters.size());
        List <Map <String, Object>> parameterList = new ArrayList <>(16);
        // 匹配不上的规则
        for (Map <String, Object> parameter : parameters) {
            DynamicObject riskControl = getDeclareReportMatchRiskControl(parameter, sbbNumberIdMap.get(parameter.get("templateTypeNumber").toString()), riskControls);
            // A parameter with no matching control is answered at once with verifyResult "1" and
            // takes no part in the second loop.
            if (riskControl == null) {
                Map <String, String> mapData = new HashMap <>(3);
                mapData.put("id", parameter.get("id").toString());
                mapData.put("number", parameter.get("number").toString());
                mapData.put("verifyResult", "1");
                data.add(mapData);
                continue;
            }

            // This writes the control's filter into the caller's own parameter map under
            // filterJson, which the second loop reads back.
            parameter.put("filterJson", riskControl.getString("filterjson_tag"));
            parameterList.add(parameter);
        }

        // 批量校验
        for (Map <String, Object> param : parameterList) {
            DynamicObjectCollection riskResults = RiskResultBusiness.getDeclareReportRiskResultWithRiskControl(param.get("filterJson").toString(), sbbNumberIdMap.get(param.get("templateTypeNumber").toString()),
                    param.get("skssqq").toString(), param.get("skssqz").toString(), (Long) param.get("orgId"), param.get("draftPurpose").toString(), (Long) param.get("taxTypeId"), "risk.name");
            Map <String, String> mapData = new HashMap <>(4);
            if (CollectionUtils.isEmpty(riskResults)) {
                mapData.put("id", param.get("id").toString());
                mapData.put("number", param.get("number").toString());
                mapData.put("verifyResult", "1");
                data.add(mapData);
                continue;
            }

            mapData.put("id", param.get("id").toString());
            mapData.put("number", param.get("number").toString());
            mapData.put("verifyResult", "0");
            String operateType = param.get("operateType").toString();
            List <String> riskNames = riskResults.stream().map(p -> p.getString("risk.name")).collect(Collectors.toList());
            if ("submit".equals(operateType)) {
                // The batch message puts the parameter's number first, so each tip names its own
                // declaration.
                mapData.put("tipMsg", String.format(ResManager.loadKDString("%1$s：风险指标“%2$s”异常，提交失败，请前往风险结果处理。", "RiskServiceImpl_3", "taxc-tctrc-mservice"), param.get("number").toString(), String.join("、", riskNames)));
            } else {
                mapData.put("tipMsg", String.format(ResManager.loadKDString("%1$s：风险指标“%2$s”异常，审核失败，请前往风险结果处理。", "RiskServiceImpl_4", "taxc-tctrc-mservice"), param.get("number").toString(), String.join("、", riskNames)));
            }
            data.add(mapData);
        }

        return CommonService.createReturnResultObject(data);
    }

    /**
     * Matches controls in memory: the template id must be equal, draftpurpose must contain the
     * purpose wrapped in commas when a purpose is given, and taxtype must be equal when the tax
     * type id is non-zero.
     */
    private DynamicObject getDeclareReportMatchRiskControl(Map <String, Object> parameter,
                                                           String templateTypeId,
                                                           DynamicObjectCollection riskControls) {
        Predicate <DynamicObject> predicate = p -> p.getString("sbbtype.fbasedataid.id").equals(templateTypeId);
        String draftPurpose = parameter.get("draftPurpose").toString();
        if (StringUtils.isNotEmpty(draftPurpose)) {
            // The commas make this an exact match on a comma-delimited list; for example, purpose
            // 1 matches ",1,3," but not ",12,".
            predicate = predicate.and(p -> p.getString("draftpurpose").contains("," + draftPurpose + ","));
        }
        Long taxTypeId = (Long) parameter.get("taxTypeId");
        // A null or zero tax type adds no tax-type condition.
        if (taxTypeId != null && taxTypeId != 0L) {
            predicate = predicate.and(p -> p.getLong("taxtype.fbasedataid.id") == taxTypeId);
        }
        // 先匹配1对1规则
        DynamicObject riskControl = riskControls.stream()
                .filter(predicate.and(p -> p.getLong("entryentity.org.id") == (Long) parameter.get("orgId"))).findFirst().orElse(null);
        // A control tied to the parameter's org wins. Only when none matches is the first control
        // flagged isallorg used, and with neither the method returns null.
        if (riskControl == null) {
            riskControl = riskControls.stream()
                    .filter(predicate.and(p -> p.getBoolean("isallorg"))).findFirst().orElse(null);
        }
        return riskControl;
    }

    /**
     * Builds an OR of one condition per verify result. Each condition requires that result's run
     * org, its start and end dates cut to the day, and an elementdef among that result's filter
     * element ids. It returns null when the map is empty.
     */
    private QFilter getQueryVerifyRiskResultElementResultFilter(Map <Long, DynamicObject> verifyRiskMap, Map <Long, List <FilterElement>> resultIdElementMap) {
        QFilter filter = null;
        for (Map.Entry <Long, DynamicObject> verifyRiskEntry : verifyRiskMap.entrySet()) {
            QFilter verifyRiskFilter = new QFilter("org", "=", verifyRiskEntry.getValue().get("runorg.id")).and("startdata", "=", DateUtils.getFirstDateOfDay(verifyRiskEntry.getValue().getDate("startdate")))
                    .and("enddata", "=", DateUtils.getFirstDateOfDay(verifyRiskEntry.getValue().getDate("enddate")));
            // A VERIFY result without records gets an empty list, so its condition matches no element row.
            List <FilterElement> filterElements = resultIdElementMap.getOrDefault(verifyRiskEntry.getKey(), new ArrayList<>(0));
            // Element ids come as strings and are parsed to Long for the in condition; a
            // non-numeric id throws NumberFormatException.
            List <Long> elementIds = filterElements.stream().map(p -> Long.parseLong(p.getElement().getId())).collect(Collectors.toList());
            verifyRiskFilter = verifyRiskFilter.and("elementdef", "in", elementIds);
            if (filter == null) {
                filter = verifyRiskFilter;
            } else {
                filter = filter.or(verifyRiskFilter);
            }
        }
        return filter;
    }

    /**
     * Filters the prefetched element rows in memory with the same org, day-cut period and
     * element-id conditions as the query, so rows fetched for other verify results are left out.
     */
    private List <Map<String,String>> getVerifyRiskInvolvingData(DynamicObject riskResult, List<FilterElement> filterElements, DynamicObjectCollection elementResults) {
        // A null or empty element list gives an empty result without scanning the rows.
        if (CollectionUtils.isEmpty(filterElements)) {
            return new ArrayList<>(0);
        }
        List <String> elementIds = filterElements.stream().map(p -> p.getElement().getId()).collect(Collectors.toList());
        // Here element ids stay strings and are compared with elementdef read as a string, unlike
        // the Long ids used in the query filter.
        Predicate <DynamicObject> predicate = p -> p.getLong("org") == riskResult.getLong("runorg.id") &&
                elementIds.contains(p.getString("elementdef")) &&
                p.getDate("startdata").compareTo(DateUtils.getFirstDateOfDay(riskResult.getDate("startdate"))) == 0 &&
                p.getDate("enddata").compareTo(DateUtils.getFirstDateOfDay(riskResult.getDate("enddate"))) == 0;
        List <DynamicObject> riskElementResults = elementResults.stream().filter(predicate).collect(Collectors.toList());
        List <Map <String, String>> result = new ArrayList <>(riskElementResults.size());
        // Each matched row becomes a map of element code, name, value and the denominator-zero and
        // empty-field flags, all as strings.
        for (DynamicObject riskElementResult : riskElementResults) {
            Map <String, String> resultMap = new HashMap <>(5);

            resultMap.put("elementCode", riskElementResult.getString("element"));
            resultMap.put("elementName", riskElementResult.getString("name"));
            resultMap.put("value", riskElementResult.getString("value"));
            resultMap.put("isDenominatorZero", riskElementResult.getString("isdenominatorzero"));
            resultMap.put("isEmptyField", riskElementResult.getString("isemptyfield"));

            result.add(resultMap);
        }

        return result;
    }
}
