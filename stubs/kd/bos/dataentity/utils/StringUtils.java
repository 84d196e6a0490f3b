package kd.bos.dataentity.utils;

/**
 * Stand-in for the host platform's string utilities.
 */
public class StringUtils {
    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
