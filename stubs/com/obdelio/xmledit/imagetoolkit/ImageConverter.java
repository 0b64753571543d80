// Stand-in for the XML editor's API, which is not part of this project.
package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.util.Console;

import java.io.File;

/**
 * Converts an image file into another format. params is a flat list of name/value pairs.
 */
public interface ImageConverter {
    void convertImage(File srcFile, File destFile, String[] params, Console console)
        throws Exception;
}
