/*
 * Seeds a declaration's template type, two risk definitions, three element results and a
 * submit-time risk control through the entity store. It then calls the risk services the way a
 * host would. First it starts the asynchronous calculation and polls tctrc_risk_result until two
 * results for org 1 exist. It prints the metrics and control checks for that declaration, and the
 * list check for it and a copy for org 2. Next it inserts raw rows for two upgrade services, runs
 * each one, and prints its return value beside the rows it concerns. Last, it prints every
 * RiskSkillEnum number with its name.
 */
package kd.taxc.tctrc.mservice.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.mservice.constant.RiskSkillEnum;
import kd.taxc.tctrc.mservice.risk.RiskCalculateServiceImpl;
import kd.taxc.tctrc.mservice.risk.RiskServiceImpl;
import kd.taxc.tctrc.mservice.upgrade.TctrcRiskConvertToElementUpgradeService;
import kd.taxc.tctrc.mservice.upgrade.TctrcRiskResulHandleOptionUpgradeService;

/**
 * Does the host platform's part: puts a small input into the entity store and the database, calls the module's
 * services as the host would, and prints each result as JSON.
 */
public class RiskServiceExample {
    public static void main(String[] args) throws InterruptedException {
        // 申报类型、风险定义（数值指标与数据比对）、组织 1 在 2024 年 1 月的要素结果、提交时的风险控制
        save("tctrc_templatetype", "id", 1001L, "number", "ZZS");
        // R001 is a number risk on element 2001 with target 0.05. The element result below gives
        // 2001 the value 0.08, so under RiskCalculateTask's rule it is above the target and counts
        // as abnormal. Its tax type 11 matches the declaration's taxTypeId.
        save("tctrc_risk", "number", "R001", "name", "增值税税负率", "risktype", "1", "describe", "税负率超过上限",
                "taxtype", 11L, "element", 2001L, "targetvalue", new BigDecimal("0.05"));
        // R002 compares elements 2002 and 2003. Their values 1300 and 1200 differ, so under
        // RiskCalculateTask's rule it is abnormal too, which is why the poll below waits for two
        // results.
        save("tctrc_risk", "number", "R002", "name", "销项税额比对", "risktype", "2", "describe", "申报表与发票的销项税额不一致",
                "taxtype", 11L, "json_tag", "[{\"element\":{\"id\":\"2002\"}},{\"element\":{\"id\":\"2003\"}}]");
        // Each row is elementdef id, element code, name and value. The ids match the element and
        // json_tag references above.
        String[][] elements = {{"2001", "SFL", "税负率", "0.08"}, {"2002", "SBXX", "申报表销项税额", "1300"}, {"2003", "FPXX", "发票销项税额", "1200"}};
        for (String[] element : elements) {
            // usetype 0, org 1 and the exact January 2024 start and end dates are what
            // RiskCalculateTask filters element results on, so any other value would leave the map
            // empty.
            save("tctrc_element_result", "usetype", "0", "elementdef", Long.valueOf(element[0]), "element", element[1], "name", element[2],
                    "value", element[3], "isemptyfield", "0", "isdenominatorzero", "0", "org", 1L,
                    "startdata", DateUtils.stringToDate("2024-01-01"), "enddata", DateUtils.stringToDate("2024-01-31"));
        }
        // The commas around each list let RiskControlBusiness match one value with a like "%,v,%"
        // pattern. The filter JSON holds a list, so RiskResultBusiness turns it into risk.number
        // in [R001] and only R001's result can block a submit.
        save("tctrc_risk_control", "sbbtype.fbasedataid.id", 1001L, "draftpurpose", ",1,", "taxtype.fbasedataid.id", 11L,
                "entryentity.org.id", 0L, "isallorg", true, "operatetype", ",submit,", "filterjson_tag", "{\"risk.number\":[\"R001\"]}");

        // The period strings must be yyyy-MM-dd, since DateUtils.stringToDate parses them that
        // way.
        Map<String, Object> declaration = new HashMap<>();
        declaration.put("templateTypeNumber", "ZZS");
        declaration.put("skssqq", "2024-01-01");
        declaration.put("skssqz", "2024-01-31");
        declaration.put("orgId", 1L);
        declaration.put("draftPurpose", "1");
        declaration.put("taxTypeId", 11L);
        new RiskCalculateServiceImpl().calculateRiskAsync(declaration);
        RiskServiceImpl riskService = new RiskServiceImpl();
        List<String> savedResults = new ArrayList<>();
        // The calculation returns before its results are saved, so this polls up to 100 times at
        // 50 ms. It stops as soon as two results with runorg 1 are found.
        for (int i = 0; i < 100 && savedResults.size() < 2; i++) {
            Thread.sleep(50);
            savedResults = QueryServiceHelper.query("tctrc_risk_result", "risk.name,result", new QFilter[]{new QFilter("runorg", "=", 1L)})
                    .stream().map(p -> p.getString("risk.name") + ": " + p.getString("result")).collect(Collectors.toList());
        }
        print("calculateRiskAsync", savedResults);
        print("getRiskMetricsResult", riskService.getRiskMetricsResult("ZZS", "2024-01-01", "2024-01-31", 1L, "1", 11L));
        print("getRiskControlResult", riskService.getRiskControlResult("ZZS", "2024-01-01", "2024-01-31", 1L, "1", 11L, "submit"));
        // The copy is taken before id, number and operateType are added below, and it sets its own
        // values for each. Org 2 has no saved results, so the list check covers one declaration
        // with results and one without.
        Map<String, Object> otherOrg = new HashMap<>(declaration);
        otherOrg.put("orgId", 2L);
        otherOrg.put("id", "2");
        otherOrg.put("number", "SB-002");
        otherOrg.put("operateType", "submit");
        declaration.put("id", "1");
        declaration.put("number", "SB-001");
        declaration.put("operateType", "submit");
        print("getRiskControlResults", riskService.getRiskControlResults(Arrays.asList(declaration, otherOrg)));

        // 待升级的风险数值指标及其名称、税种、公式引用的要素
        DBUtils.executeBatch("insert into t_tdm_element_info (fid,fnumber,ftimedeviationtype) values (?,?,?)",
                Arrays.asList(new Object[]{3001L, "YYSR", "3"}, new Object[]{3002L, "YYCB", "1"}));
        // R101's formula references YYSR and YYCB in the [name|code] form that
        // ElementUtil.getFormulaElementInfo splits out. The two element rows above carry those
        // codes.
        DBUtils.executeBatch("insert into t_tctrc_risk_definition (fid,fnumber,frisktype,fresultshow,fjson) values (?,?,?,?,?)",
                Collections.singletonList(new Object[]{4001L, "R101", "1", "2", "([营业收入|YYSR]-[营业成本|YYCB])/[营业收入|YYSR]"}));
        DBUtils.executeBatch("insert into t_tctrc_risk_definition_l (fid,flocaleid,fname) values (?,?,?)",
                Arrays.asList(new Object[]{4001L, "zh_CN", "毛利率"}, new Object[]{4001L, "en_US", "Gross margin"}));
        DBUtils.executeBatch("insert into t_tctrc_taxtypemul (fid,fbasedataid) values (?,?)", Collections.singletonList(new Object[]{4001L, 11L}));
        Map<String, Object> convert = new LinkedHashMap<>();
        convert.put("result", new TctrcRiskConvertToElementUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "taxc", "upgrade.sql"));
        // The query joins through t_tctrc_risk_definition.felement, so only element rows that a
        // risk definition points to are listed, with their zh_CN or other locale names.
        convert.put("elements", rows("select e.fid,e.fnumber,l.fname,e.fformula,e.ftimedeviationtype,e.ftypevalue,e.ftaxtype "
                + "from t_tdm_element_info e join t_tdm_element_info_l l on l.fid = e.fid join t_tctrc_risk_definition r on r.felement = e.fid",
                "fid,fnumber,fname,fformula,ftimedeviationtype,ftypevalue,ftaxtype"));
        print("TctrcRiskConvertToElementUpgradeService", convert);

        // 处理意见为空的风险处理记录及其处理意见
        DBUtils.executeBatch("insert into t_tctrc_handle_entity (fid,fresult,fhandleoption) values (?,?,?)",
                Arrays.asList(new Object[]{5001L, "2", " "}, new Object[]{5002L, "3", null}));
        // Entity 5001 has a blank option and 5002 a null one. 5001 has two suggestions and 5002
        // has one.
        DBUtils.executeBatch("insert into t_tctrc_handle_suggestion (fid,fsuggestion) values (?,?)", Arrays.asList(
                new Object[]{5001L, "核对发票"}, new Object[]{5001L, "补充说明"}, new Object[]{5002L, "无需处理"}));
        Map<String, Object> handleOption = new LinkedHashMap<>();
        handleOption.put("result", new TctrcRiskResulHandleOptionUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "taxc", "upgrade.sql"));
        // All handle entities are read back after the upgrade ran, so the printed fhandleoption
        // shows their state at that point.
        handleOption.put("entities", rows("select fid,fresult,fhandleoption from t_tctrc_handle_entity", "fid,fresult,fhandleoption"));
        print("TctrcRiskResulHandleOptionUpgradeService", handleOption);

        // Collectors.toMap throws on a repeated key, so this line needs every RiskSkillEnum number
        // to be distinct.
        print("RiskSkillEnum", Arrays.stream(RiskSkillEnum.values()).collect(Collectors.toMap(RiskSkillEnum::getNumber, RiskSkillEnum::getName)));
    }

    /**
     * Saves an object of the entity with the given property names and values, in pairs.
     */
    public static DynamicObject save(String entityName, Object... namesAndValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
        // Arguments alternate name and value. With an odd count the last name has no value, and
        // namesAndValues[i + 1] runs past the array.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        // Returns the saved object; the tests read its generated id from it, for example to link
        // result records to a result.
        return SaveServiceHelper.save(new DynamicObject[]{object})[0];
    }

    /**
     * Runs the SQL without parameters. It turns each row into a map kept in the order of the
     * comma-separated column list, with every value read as a string.
     */
    private static List<Map<String, String>> rows(String sql, String columns) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Row row : DBUtils.queryDataSet("RiskServiceExample", sql, new Object[0])) {
            Map<String, String> values = new LinkedHashMap<>();
            Arrays.stream(columns.split(",")).forEach(column -> values.put(column, row.getString(column)));
            rows.add(values);
        }
        return rows;
    }

    private static void print(String title, Object result) {
        // Each result becomes one line: the title, then the result serialized to JSON.
        System.out.println(title + ": " + SerializationUtils.toJsonString(result));
    }
}
