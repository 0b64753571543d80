// Stand-in for the XML editor's API, which is not part of this project.
package com.obdelio.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * URL helpers.
 */
public final class URLUtil {
    private URLUtil() {
    }

    /**
     * The extension of the URL's path, or null when its last segment has no dot.
     */
    public static String getExtension(URL url) {
        String path = url.getPath();
        return FileUtil.getExtension(path.substring(path.lastIndexOf('/') + 1));
    }

    /**
     * Opens the URL with caches off, so an edited file is read anew.
     */
    public static InputStream openStreamNoCache(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setUseCaches(false);
        return connection.getInputStream();
    }
}
