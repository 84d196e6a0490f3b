/*
 * Converts numeric risk definitions (risk type '1') that have no linked element into element rows,
 * then links each definition to its new element. The entry point checks that all five tables exist
 * and then runs one pass. That pass reads the definitions with their localized names and tax
 * types, and derives a calculation cycle for each definition from the elements its formula
 * references. It then builds three parameter lists and writes them in batches. Each new element
 * gets a generated id, used as both fid and fmasterid, plus a three-digit serial suffix on its
 * number and on every localized name.
 */
package kd.taxc.tctrc.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.tctrc.common.util.ElementUtil;

/**
 * 风险表升级服务模型=>风险升级风险数值指标
 *
 */
public class TctrcRiskConvertToElementUpgradeService extends AbstractUpgradeFormPlugin {

    private Log LOGGER = LogFactory.getLog(TctrcRiskConvertToElementUpgradeService.class);

    private static final String TCTRC_RISK_DEFINITION="t_tctrc_risk_definition";
    private static final String TCTRC_RISK_DEFINITION_L="t_tctrc_risk_definition_l";
    private static final String TCTRC_TAXTYPEMUL="t_tctrc_taxtypemul";
    private static final String TDM_ELEMENT_INFO="t_tdm_element_info";
    private static final String TDM_ELEMENT_INFO_L="t_tdm_element_info_l";

    /**
     * Written as ftype of every element this upgrade creates.
     */
    private static final Long NUMERIC_METRICS_ID = 1999957449376901120L;

    /**
     * Static, so it is shared by all instances and keeps its value between runs in the same JVM;
     * generateSerialNumber moves it through 1 to 1000.
     */
    private static int currentSerialNumber = 0;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(ResManager.loadKDString("风险数值指标数据升级处理成功。", "TctrcRiskConvertToElementUpgradeService_0",
                "taxc-tctrc-mservice"));
        try {
            LOGGER.info("开始执行风险数值指标数据升级处理===>>>>>>");
            List<String> tables = Stream.of(TCTRC_RISK_DEFINITION,
                    TCTRC_RISK_DEFINITION_L,
                    TCTRC_TAXTYPEMUL,
                    TDM_ELEMENT_INFO,
                    TDM_ELEMENT_INFO_L).collect(Collectors.toList());
            for (String table : tables) {
                // If any of the five tables is missing, the result is returned still marked
                // successful, with only a log naming the tables, and no data is touched.
                if (!DB.exitsTable(DBRoute.of(TAXC), table)) {
                    result.setLog("Not exist table,no run process," + JsonUtil.toJson(tables));
                    return result;
                }
            }
            LOGGER.info(">>>>>>开始升级");
            UpgradeRiskNumericMetrics();
            LOGGER.info(">>>>>>升级结束");
        } catch (Exception e) {
            result.setLog(ResManager.loadKDString("风险数值指标数据升级处理失败。", "TctrcRiskConvertToElementUpgradeService_1",
                    "taxc-tctrc-mservice"));
            LOGGER.error("TctrcDefinitionUpgradeService FAILURE", e);
            result.setSuccess(false);
            result.setErrorInfo(getStackTraceMessage(e));
        }
        return result;
    }

    /**
     * 升级数值指标
     */
    private void UpgradeRiskNumericMetrics() {
        // 查询所有风险数值指标
        String queryRiskNumericMetricsSql = "select fid,fnumber,fcreatorid,fcreatetime,fmodifytime,fmodifierid,fcaltype,fresultshow,fisvariable,fdescribe,fpreset,fjson " +
                "from t_tctrc_risk_definition where frisktype = '1' and (felement = 0 or felement is null);";
        // The felement condition selects only definitions not yet linked, so the update at the end
        // keeps a rerun from converting the same definition twice.
        DataSet numericMetricsDataSet = DBUtils.queryDataSet("TctrcRiskConvertToElementUpgradeService_queryRisk", queryRiskNumericMetricsSql, new Object[0]);
        if(numericMetricsDataSet.isEmpty()) {
            return;
        }
        // 获取指标计算周期，并查询所有风险数值语言表
        Map<Long, String> elementCalculationCycleMap = getElementCalculationCycle(numericMetricsDataSet.copy().select("fid,fjson"));
        // The code reads the dataset through copy() each time it needs another pass, so the row
        // loop further down can still iterate the original.
        List<Long> ids = new ArrayList<>(numericMetricsDataSet.copy().count("fid", false));
        numericMetricsDataSet.copy().select("fid").forEach(x -> ids.add(x.getLong("fid")));
        StringJoiner idJoiner = new StringJoiner(",");
        ids.forEach(x -> idJoiner.add(x.toString()));
        // The same comma-joined id list filters both the name query and the tax type query.
        String queryRiskNumericMetricsLanguageSql = "select fid,flocaleid,fname from t_tctrc_risk_definition_l where fid in (" + idJoiner + ")";
        DataSet numericMetricsLanguageDataSet = DBUtils.queryDataSet("TctrcRiskConvertToElementUpgradeService_queryRiskL", queryRiskNumericMetricsLanguageSql, new Object[0]);
        // 查询所有风险数值指标对应税种
        String queryRiskNumericMetricsTaxTypeSql = "select fid,fbasedataid from t_tctrc_taxtypemul where fid in (" + idJoiner + ")";
        DataSet numericMetricsTaxTypeDataSet = DBUtils.queryDataSet("TctrcRiskConvertToElementUpgradeService_queryRiskTaxType", queryRiskNumericMetricsTaxTypeSql, new Object[0]);


        String insertElementSql = "insert into t_tdm_element_info (fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable," +
                "fcreatetime,fmodifytime,fmasterid,ftype,fbottom,fpreset,fjson_tag,fdescribe,ftimedeviationtype,ftypevalue," +
                "fisvariable,fformula,ftaxtype,frisktimedeviationtype,fautorefresh) values " +
                "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        String insertElementLanguageSql = "insert into t_tdm_element_info_l(fpkid,fid,flocaleid,fname) values (?,?,?,?);";
        String updateRiskNumericMetricsSql = "update t_tctrc_risk_definition set felement = ? where fid = ?;";

        // One element id is generated per definition, and ids are consumed in row order by
        // elementIndex.
        long[] elementIds = DB.genLongIds(TDM_ELEMENT_INFO, ids.size());
        int numericMetricsLanguageCount = numericMetricsLanguageDataSet.copy().count("fid", false);
        // One string id is generated per name row and consumed by elementLanguageIndex across all
        // definitions.
        String[] elementLanguageIds = DB.genStringIds(TDM_ELEMENT_INFO_L, numericMetricsLanguageCount);

        List<Object[]> insertElementParams = new ArrayList<>(ids.size());
        List<Object[]> insertElementLanguageParams = new ArrayList<>(numericMetricsLanguageCount);
        List<Object[]> updateRiskNumericMetricsParams = new ArrayList<>(ids.size());

        int elementIndex = 0, elementLanguageIndex = 0;
        for (Row numericMetricsRow : numericMetricsDataSet) {
            // Matches this definition's tax type rows by fid. Only the first matching fbasedataid
            // is used, and 0 stays when none exists.
            DataSet numericMetricsTaxTypeFilterDataSet = numericMetricsTaxTypeDataSet.copy().filter("fid = " + numericMetricsRow.getString("fid"));
            Long taxTypeId = 0L;
            if(!numericMetricsTaxTypeFilterDataSet.isEmpty()) {
                taxTypeId = numericMetricsTaxTypeFilterDataSet.next().getLong("fbasedataid");
            }
            numericMetricsTaxTypeFilterDataSet.close();
            long id = elementIds[elementIndex++];
            // The same suffix goes on the element number and on all its names. For example, number
            // R01 with counter 5 becomes R01005.
            String serialNumber = generateSerialNumber();
            // Null when the definition's formula references no element codes; the insert then
            // writes an empty string.
            String calculationCycle = elementCalculationCycleMap.get(numericMetricsRow.getLong("fid"));
            // Values follow the column order of insertElementSql. fjson_tag gets the formula JSON
            // wrapper, ftypevalue the rate type flag, and fformula the raw fjson.
            insertElementParams.add(new Object[]{id,
                    numericMetricsRow.getString("fnumber") + serialNumber, "C",
                    numericMetricsRow.getLong("fcreatorid"), numericMetricsRow.getLong("fmodifierid"),
                    "1", numericMetricsRow.getDate("fcreatetime"), numericMetricsRow.getDate("fmodifytime"),
                    id, NUMERIC_METRICS_ID, "0", numericMetricsRow.getString("fpreset"),
                    getFormulaJson(numericMetricsRow), numericMetricsRow.getString("fdescribe"),
                    calculationCycle == null ? "" : calculationCycle,
                    getRateTypeValue(numericMetricsRow),
                    numericMetricsRow.getString("fisvariable"),
                    numericMetricsRow.getString("fjson"),
                    taxTypeId, "0", "1"});
            DataSet numericMetricsLanguageFilterDataSet = numericMetricsLanguageDataSet.copy().filter("fid = " + numericMetricsRow.getString("fid"));
            // Each localized name becomes a name row of the new element under the same locale.
            for (Row row : numericMetricsLanguageFilterDataSet) {
                insertElementLanguageParams.add(new Object[]{elementLanguageIds[elementLanguageIndex++],
                        id, row.getString("flocaleid"),
                        row.getString("fname") + serialNumber});
            }
            numericMetricsLanguageFilterDataSet.close();
            // Sets felement to the new element id, which links the definition and removes it from
            // the next run's query.
            updateRiskNumericMetricsParams.add(new Object[]{id, numericMetricsRow.getLong("fid")});
        }
        numericMetricsDataSet.close();
        numericMetricsTaxTypeDataSet.close();
        numericMetricsLanguageDataSet.close();
        // All three lists must be non-empty. If no definition has any name row, nothing is written
        // at all.
        if(!CollectionUtils.isEmpty(insertElementParams) &&
                !CollectionUtils.isEmpty(insertElementLanguageParams) &&
                !CollectionUtils.isEmpty(updateRiskNumericMetricsParams)) {
            DBUtils.executeBatch(insertElementSql, insertElementParams);
            DBUtils.executeBatch(insertElementLanguageSql, insertElementLanguageParams);
            DBUtils.executeBatch(updateRiskNumericMetricsSql, updateRiskNumericMetricsParams);
        }
    }

    /**
     * 获取计算周期
     * @param metricsDataSet       指标数据集
     */
    private Map<Long, String> getElementCalculationCycle(DataSet metricsDataSet) {
        // 指标计算公式配置要素集合
        Map<Long, List<String>> dependencyElementCodeMap = new HashMap<>(16);
        //遍历，获取元素集合
        for (Row row : metricsDataSet) {
            // Each returned entry is pipe-separated, and the second field is kept as the element
            // code. For example, "x|E01" yields E01.
            List<String> dependencyElementList = ElementUtil.getFormulaElementInfo(row.getString("fjson"));
            dependencyElementCodeMap.put(row.getLong("fid"),
                    dependencyElementList.stream().map(elementInfo -> elementInfo.split("\\|")[1]).collect(Collectors.toList()));
        }
        // 要素元数据编码集合
        List<String> elementCodes =
                dependencyElementCodeMap.values().stream().flatMap(codes -> codes.stream()).distinct().collect(Collectors.toList());
        // 要素计算周期
        if (CollectionUtils.isEmpty(elementCodes)) {
            // No definition references any element, so every definition gets no cycle.
            return new HashMap<>(0);
        }
        //遍历编码集合，然后组合在一起，形成字符串in的集合
        StringBuilder sqlBuilder = new StringBuilder(
                "select fnumber,ftimedeviationtype from t_tdm_element_info where fnumber in (");
        elementCodes.forEach(code -> sqlBuilder.append("?,"));
        // One placeholder is added per code, then the trailing comma is dropped. Three codes give
        // "in (?,?,?" and the closing parenthesis is added in the query call.
        String sql = sqlBuilder.substring(0, sqlBuilder.length() - 1);
        DataSet elementDataSet = DBUtils.queryDataSet("TctrcRiskConvertToElementUpgradeService_queryElement", sql + ")", elementCodes.toArray());
        //要素计算周期
        Map<String, Integer> elementCodeCalculationCycleMap = new HashMap<>(16);
        //遍历要素数据集，放到Map中
        elementDataSet.forEach(elementRow -> {
            // Codes with no element row are absent from this map and are ignored when the minimum
            // is taken.
            elementCodeCalculationCycleMap.put(elementRow.getString("fnumber"),
                    elementRow.getInteger("ftimedeviationtype"));
        });
        elementDataSet.close();
        //指标的计算优先取要素计算周期的最小值
        Map<Long, String> result = new HashMap<>(dependencyElementCodeMap.size());
        //遍历指标计算公式配置要素集合，赋值给计算周期
        for (Map.Entry<Long, List<String>> dependencyElementCodeEntry : dependencyElementCodeMap.entrySet()) {
            //要素集合为空，跳过
            if (CollectionUtils.isEmpty(dependencyElementCodeEntry.getValue())) {
                // Definitions without codes get no entry in the result.
                continue;
            }
            //否则，记录要素集合的第一项为存在的第一项
            Integer calculationCycle = elementCodeCalculationCycleMap.get(dependencyElementCodeEntry.getValue().get(0));
            //遍历要素集合，如果要素的计算周期小于已存在的要素，赋值给calculationCycle
            for (int i=1;i<dependencyElementCodeEntry.getValue().size();i++) {
                Integer elementCalculationCycle = elementCodeCalculationCycleMap.get(dependencyElementCodeEntry.getValue().get(i));
                // Keeps the smallest known cycle. A missing first value is replaced by the first
                // known one. For codes with cycles null, 3 and 1, the steps give 3 and then 1.
                if(elementCalculationCycle != null && (calculationCycle == null || elementCalculationCycle < calculationCycle)){
                    calculationCycle=elementCalculationCycle;
                }
            }

            //赋值给结果
            result.put(dependencyElementCodeEntry.getKey(), calculationCycle == null ? "" : calculationCycle.toString());
        }
        // Keys are definition fids, and values are the minimum cycle as text, or "" when none of
        // the codes was found.
        return result;
    }

    /**
     * 生成3位自增序列
     *
     */
    private String generateSerialNumber() {
        // The counter runs 1, 2, …, 1000 and then restarts at 1. Values are zero-padded to three
        // digits, so 7 becomes 007.
        if (currentSerialNumber >= 1000){
            currentSerialNumber = 1;
        }else {
            currentSerialNumber++;
        }
        return String.format("%03d", currentSerialNumber);
    }

    /**
     * 公式json
     * @param numericMetricsRow 风险数值指标
     *
     */
    private String getFormulaJson(Row numericMetricsRow) {
        Map<String,String> formulaMap = new HashMap<>(1);
        // Wraps the raw formula under a single key. For example, fjson X is stored as
        // {"formula":"X"}.
        formulaMap.put("formula", numericMetricsRow.getString("fjson"));
        return SerializationUtils.toJsonString(formulaMap);
    }

    /**
     * 获取费率管理方式
     * @param numericMetricsRow 风险数值指标
     *
     */
    private int getRateTypeValue(Row numericMetricsRow) {
        // Rate type 1 only when fresultshow is "2", otherwise 0.
        return "2".equals(numericMetricsRow.getString("fresultshow")) ? 1 : 0;
    }

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

}
