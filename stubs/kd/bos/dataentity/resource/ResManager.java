package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform's resource manager: the host's default language is the given text.
 */
public class ResManager {
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return description;
    }
}
