/*
 * Fills in the handle option of risk handle records whose option is a single space or null,
 * building it from their suggestion rows. The entry point checks that both tables exist and then
 * runs the upgrade. That upgrade splits the pending record ids into chunks of 100000. For each
 * chunk it loads the matching suggestions and joins them into one text per record, and it writes
 * all updates in batches of 5000. Records without any suggestion are left unchanged, so they are
 * selected again on a later run.
 */
package kd.taxc.tctrc.mservice.upgrade;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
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
import kd.taxc.tctrc.common.enums.RiskHandleResultEnum;

/**
 * 风险表升级服务模型=>风险结果升级处理意见
 *
 */
public class TctrcRiskResulHandleOptionUpgradeService extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(TctrcRiskResulHandleOptionUpgradeService.class);

    private static final String TABLE_HANDLE_SUGGESTION="t_tctrc_handle_suggestion";
    private static final String TABLE_HANDLE_ENTITY="t_tctrc_handle_entity";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(ResManager.loadKDString("风险结果处理意见数据升级处理成功。", "TctrcRiskResulHandleOptionUpgradeService_0",
                "taxc-tctrc-mservice"));
        try {
            LOGGER.info("开始执行风险结果处理意见数据升级处理===>>>>>>");
            List<String> tables = Stream.of(TABLE_HANDLE_SUGGESTION,
                    TABLE_HANDLE_ENTITY).collect(Collectors.toList());
            for (String table : tables) {
                // A missing table returns a result still marked successful, with only a log naming
                // the tables.
                if (!DB.exitsTable(DBRoute.of(TAXC), table)) {
                    result.setLog("Not exist table,no run process," + JsonUtil.toJson(tables));
                    return result;
                }
            }
            LOGGER.info(">>>>>>开始升级");
            UpgradeRiskResultHandleOption();
            LOGGER.info(">>>>>>升级结束");
        } catch (Exception e) {
            result.setLog(ResManager.loadKDString("风险结果处理意见数据升级处理失败。", "TctrcRiskResulHandleOptionUpgradeService_1",
                    "taxc-tctrc-mservice"));
            LOGGER.error("TctrcRiskResulHandleOptionUpgradeService FAILURE", e);
            result.setSuccess(false);
            result.setErrorInfo(getStackTraceMessage(e));
        }
        return result;
    }

    /**
     * 风险结果处理意见
     */
    private void UpgradeRiskResultHandleOption() {
        // 查询风险处理结果记录表
        String queryHandleEntitySql = "select fid,fresult from t_tctrc_handle_entity where fhandleoption = ' ' or fhandleoption is null;";
        // Only records whose option is blank (a single space) or null are selected.
        DataSet handleEntityDataSet = DBUtils.queryDataSet("TctrcRiskResulHandleOptionUpgradeService_queryHandleEntity", queryHandleEntitySql, new Object[0]);
        if(handleEntityDataSet.isEmpty()) {
            handleEntityDataSet.close();
            return;
        }
        List<Long> ids = new ArrayList<>(handleEntityDataSet.copy().count("fid", false));
        handleEntityDataSet.copy().select("fid").forEach(x -> ids.add(x.getLong("fid")));
        List<Object[]> updateHandleEntityParams = new ArrayList<>(ids.size());

        // Chunks bound the size of each suggestion IN list. For example, 250000 ids give chunks of
        // 100000, 100000 and 50000.
        List<List<Long>> idList = Lists.partition(ids, 100000);
        for (List<Long> idCollection : idList) {
            // Every chunk scans a fresh copy of the full record set, and records outside the chunk
            // are skipped inside the method.
            setUpdateHandleEntityParams(handleEntityDataSet.copy(), new HashSet<>(idCollection),updateHandleEntityParams);
        }

        handleEntityDataSet.close();
        String updateHandleEntitySql = "update t_tctrc_handle_entity set fhandleoption = ? where fid = ?;";
        if (CollectionUtils.isEmpty(updateHandleEntityParams)){
            return;
        }
        // Updates are sent in groups of 5000 rows per batch.
        List<List<Object[]>> partitions = Lists.partition(updateHandleEntityParams, 5000);
        for (List<Object[]> partition : partitions) {
            DBUtils.executeBatch(updateHandleEntitySql, partition);
        }
    }

    /**
     * Appends one update (joined text, record id) for each record in ids that has at least one
     * suggestion row.
     */
    public void setUpdateHandleEntityParams(DataSet handleEntityDataSet, Set<Long> ids,
                                            List<Object[]> updateHandleEntityParams) {
        // 查询风险处理记录意见表
        StringJoiner idJoiner = new StringJoiner(",");
        ids.forEach(x -> idJoiner.add(x.toString()));
        String queryHandleSuggestionSql = "select fid,fsuggestion from t_tctrc_handle_suggestion where fid in (" + idJoiner + ")";
        DataSet handleSuggestionDataSet = DBUtils.queryDataSet("TctrcRiskResulHandleOptionUpgradeService_queryHandleSuggestion", queryHandleSuggestionSql, new Object[0]);

        for (Row row : handleEntityDataSet) {
            Long handleEntityId = row.getLong("fid");
            if(!ids.contains(handleEntityId)) {
                continue;
            }
            DataSet handleEntitySuggestionDataSet = handleSuggestionDataSet.copy().filter("fid = " + handleEntityId);
            // A record with no suggestions gets no update and keeps its blank option.
            if(handleEntitySuggestionDataSet.isEmpty()) {
                handleEntitySuggestionDataSet.close();
                continue;
            }
            String result = row.getString("fresult");
            // Suggestions are numbered only for the NORMAL or RISK result codes.
            boolean isNormalOrRisk = RiskHandleResultEnum.NORMAL.getCode().equals(result) || RiskHandleResultEnum.RISK.getCode().equals(result);
            StringJoiner suggestionJoiner = new StringJoiner("\r\n");
            int index = 1;
            for (Row suggestionRow : handleEntitySuggestionDataSet) {
                // Joined with CRLF. For NORMAL or RISK, suggestions a and b give "1.a\r\n2.b"; for
                // other results they give "a\r\nb".
                suggestionJoiner.add(isNormalOrRisk ? index++ + "." + suggestionRow.getString("fsuggestion") : suggestionRow.getString("fsuggestion"));
            }
            handleEntitySuggestionDataSet.close();
            updateHandleEntityParams.add(new Object[]{suggestionJoiner.toString(), handleEntityId});
        }
        handleSuggestionDataSet.close();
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
