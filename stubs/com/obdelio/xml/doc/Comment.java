// Stand-in for the XML editor's API, which is not part of this project.
package com.obdelio.xml.doc;

/**
 * A comment node.
 */
public final class Comment extends Node {
    private final String text;

    public Comment(String text) {
        this.text = text;
    }

    public Type getType() {
        return Type.COMMENT;
    }

    public String getText() {
        return text;
    }
}
