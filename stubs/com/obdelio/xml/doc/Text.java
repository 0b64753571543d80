// Stand-in for the XML editor's API, which is not part of this project.
package com.obdelio.xml.doc;

/**
 * A text node.
 */
public final class Text extends Node {
    private final String text;

    public Text(String text) {
        this.text = text;
    }

    public Type getType() {
        return Type.TEXT;
    }

    public String getText() {
        return text;
    }
}
