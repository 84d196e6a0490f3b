package kd.bos.logging;

/**
 * Stand-in for the host platform's log factory.
 */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }
}
