// Stand-in for the XML editor's API, which is not part of this project.
package com.obdelio.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * File helpers.
 */
public final class FileUtil {
    private FileUtil() {
    }

    /**
     * The part of the file name after its last dot, or null when the name has no dot.
     */
    public static String getExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return (dot < 0) ? null : name.substring(dot + 1);
    }

    public static URL fileToURL(File file) {
        try {
            return file.getAbsoluteFile().toURI().toURL();
        } catch (MalformedURLException e) {
            // A file URI always makes a valid URL.
            throw new IllegalStateException(e);
        }
    }
}
