/*
 * Builds the map that the risk services return, with a success flag, a code, a message and a data
 * payload. The public overload fills the first three from the success error code.
 */
package kd.taxc.tctrc.mservice.common;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;

public class CommonService {
    public static Map<String, Object> createReturnResultObject(Object data) {
        return createReturnResultObject(Boolean.TRUE, TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(),
                TaxcErrorCode.TAXC_SUCCESS_CODE.getMessage(), data);
    }

    /**
     * Private, so callers outside this class can only build success results; data goes into the
     * map as given, even when it is null or empty.
     */
    private static Map<String, Object> createReturnResultObject(Boolean success, String code, String message, Object data) {
        Map<String, Object> returnResult = new HashMap<>(4);
        returnResult.put("success", success);
        returnResult.put("code", code);
        returnResult.put("message", message);
        returnResult.put("data", data);
        return returnResult;
    }
}
