/*
 * Stand-in: full URLs of stored files: the file server's address (setting "hrpi.fileserver",
 * default http://localhost:8080/fileserver) joined with the stored path; a path that already is
 * a full URL stays as it is.
 */
package kd.bos.url;

public class UrlService {

    public static String getAttachmentFullUrl(String path) {
        return fullUrl(path);
    }

    public static String getImageFullUrl(String path) {
        return fullUrl(path);
    }

    private static String fullUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String base = System.getProperty("hrpi.fileserver", "http://localhost:8080/fileserver");
        return base.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
    }
}
