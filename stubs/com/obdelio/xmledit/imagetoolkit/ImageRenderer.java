// Stand-in for the XML editor's API, which is not part of this project.
package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xml.doc.Element;

import java.awt.Image;
import java.net.URL;

/**
 * Renders an image, from a URL, from bytes (with the URL they came from, or null) or from an
 * element tree, and tells its natural size in pixels at a resolution in DPI.
 */
public interface ImageRenderer {
    Image createImage(URL url, double width, SizeType widthType, double height,
        SizeType heightType, boolean preserveAspect, boolean interpolate, double resolution)
        throws Exception;

    Image createImage(byte[] data, URL url, double width, SizeType widthType, double height,
        SizeType heightType, boolean preserveAspect, boolean interpolate, double resolution)
        throws Exception;

    Image createImage(Element element, double width, SizeType widthType, double height,
        SizeType heightType, boolean preserveAspect, boolean interpolate, double resolution)
        throws Exception;

    int[] getImageSize(URL url, double resolution) throws Exception;

    int[] getImageSize(byte[] data, URL url, double resolution) throws Exception;

    int[] getImageSize(Element element, double resolution) throws Exception;
}
