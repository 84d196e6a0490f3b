package kd.taxc.bdtaxr.common.upgrade;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.logging.Log;
import kd.bos.service.upgrade.IUpgradeService;

/**
 * Stand-in for the kd.taxc.bdtaxr app's base of upgrade services.
 */
public abstract class AbstractUpgradeFormPlugin implements IUpgradeService {
    protected static final String TAXC = "taxc";

    protected String getStackTraceMessage(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    protected abstract IUpgradeService getService();

    protected abstract Log getLogger();
}
