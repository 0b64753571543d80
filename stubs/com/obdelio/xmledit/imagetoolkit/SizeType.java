// Stand-in for the XML editor's API, which is not part of this project.
package com.obdelio.xmledit.imagetoolkit;

/**
 * How a requested width or height is given.
 */
public enum SizeType {
    /** Not given. */
    UNSPECIFIED,
    PIXELS,
    /** A percentage of the natural size. */
    PERCENT
}
