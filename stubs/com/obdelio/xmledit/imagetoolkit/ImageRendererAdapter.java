// Stand-in for the XML editor's API, which is not part of this project.
package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xml.doc.Element;

import java.awt.Image;
import java.net.URL;

/**
 * An ImageRenderer that refuses every call; a renderer overrides the forms it handles.
 */
public abstract class ImageRendererAdapter implements ImageRenderer {
    public Image createImage(URL url, double width, SizeType widthType, double height,
        SizeType heightType, boolean preserveAspect, boolean interpolate, double resolution)
        throws Exception {
        throw new UnsupportedOperationException();
    }

    public Image createImage(byte[] data, URL url, double width, SizeType widthType,
        double height, SizeType heightType, boolean preserveAspect, boolean interpolate,
        double resolution) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Image createImage(Element element, double width, SizeType widthType, double height,
        SizeType heightType, boolean preserveAspect, boolean interpolate, double resolution)
        throws Exception {
        throw new UnsupportedOperationException();
    }

    public int[] getImageSize(URL url, double resolution) throws Exception {
        throw new UnsupportedOperationException();
    }

    public int[] getImageSize(byte[] data, URL url, double resolution) throws Exception {
        throw new UnsupportedOperationException();
    }

    public int[] getImageSize(Element element, double resolution) throws Exception {
        throw new UnsupportedOperationException();
    }
}
