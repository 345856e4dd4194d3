/*
 * Stand-in for the platform's localised-text lookup: the given text is the text. Without
 * arguments it comes back unchanged; with arguments "{0}", "{1}", ... and "%s"-style
 * placeholders are filled.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        if (result.contains("%")) {
            result = String.format(result, args);
        }
        return result;
    }
}
