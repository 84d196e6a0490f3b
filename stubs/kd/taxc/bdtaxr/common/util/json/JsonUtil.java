package kd.taxc.bdtaxr.common.util.json;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Stand-in for the kd.taxc.bdtaxr app's JSON utility.
 */
public class JsonUtil {
    public static String toJson(Object value) {
        return SerializationUtils.toJsonString(value);
    }
}
