package kd.bos.service.upgrade;

/**
 * Stand-in for the host platform's upgrade service contract, called by its upgrade engine.
 */
public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
