// Stand-in of the kd.bos platform (not its code): multi-language texts.
package kd.bos.dataentity.resource;

public class ResManager {
    /** Gives the text itself (one language only). */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
