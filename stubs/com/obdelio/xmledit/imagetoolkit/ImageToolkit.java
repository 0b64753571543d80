// Stand-in for the XML editor's API, which is not part of this project.
package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xml.doc.Element;

import java.io.File;
import java.net.URL;

/**
 * An image-toolkit plug-in. The editor creates one by class name. A getter that returns null
 * means the toolkit cannot handle that input.
 */
public interface ImageToolkit {
    String getName();

    String getDescription();

    double getDefaultResolution();

    String getDefaultFontFamily();

    int getDefaultFontSize();

    int getDefaultImageWidth();

    int getDefaultImageHeight();

    ImageRenderer getImageRenderer(URL url);

    ImageRenderer getImageRenderer(byte[] data);

    ImageRenderer getImageRenderer(Element element);

    ImageConverter getImageConverter(File srcFile, File destFile);
}
