/*
 * Joins host, kind, optional ext and subPath, and path with slashes into one CDN address; null or
 * empty ext and subPath are skipped, so no empty segment appears.
 */
package unnamed;

import android.text.TextUtils;

/**
 * Addresses of files on the content CDN: http://host/kind/[ext/][subPath/]path, e.g.
 * http://cdn/thumbnail/jpeg/w1280/a.jpg. An empty path gives null.
 */
public class UrlBuilder {
    public static String buildUrl(String host, String kind, String ext, String subPath, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        if (!host.startsWith("http://") && !host.startsWith("https://")) {
            builder.append("http://");
        }
        builder.append(host).append('/').append(kind).append('/');
        if (!TextUtils.isEmpty(ext)) {
            builder.append(ext).append('/');
        }
        if (!TextUtils.isEmpty(subPath)) {
            builder.append(subPath).append('/');
        }
        builder.append(path);
        return builder.toString();
    }
}
