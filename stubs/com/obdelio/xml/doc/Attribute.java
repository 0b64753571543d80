// Stand-in for the XML editor's API, which is not part of this project.
package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;

/**
 * An attribute of an element.
 */
public final class Attribute {
    public final Name name;
    public final String value;

    public Attribute(Name name, String value) {
        this.name = name;
        this.value = value;
    }
}
