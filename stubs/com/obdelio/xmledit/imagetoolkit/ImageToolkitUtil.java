// Stand-in for the XML editor's API, which is not part of this project.
package com.obdelio.xmledit.imagetoolkit;

/**
 * Helpers for image toolkits.
 */
public final class ImageToolkitUtil {
    private ImageToolkitUtil() {
    }

    /**
     * The size in pixels that a requested size gives to an image of natural size width x height,
     * or null when neither dimension is given. Without preserveAspect, a dimension that is not
     * given keeps its natural value; with it, that dimension follows the other's ratio, and when
     * both are given the result fits within both.
     */
    public static double[] computeScaledSize(double width, double height,
        double specWidth, SizeType specWidthType, double specHeight, SizeType specHeightType,
        boolean preserveAspect) {
        boolean hasWidth = specWidthType != SizeType.UNSPECIFIED;
        boolean hasHeight = specHeightType != SizeType.UNSPECIFIED;
        if (!hasWidth && !hasHeight) {
            return null;
        }
        double w = hasWidth ? toPixels(specWidth, specWidthType, width) : width;
        double h = hasHeight ? toPixels(specHeight, specHeightType, height) : height;
        if (preserveAspect) {
            double scale = !hasHeight ? w / width : !hasWidth ? h / height :
                Math.min(w / width, h / height);
            w = width * scale;
            h = height * scale;
        }
        return new double[] {w, h};
    }

    private static double toPixels(double spec, SizeType type, double natural) {
        return (type == SizeType.PERCENT) ? natural * spec / 100 : spec;
    }
}
